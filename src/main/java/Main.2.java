import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable
{
	public static int frameRate           = 60;
	public static Main midlet;
	public static Graphics graphics;
	public static int screenHeight;
	public static int mode;
	public static int cursorX3;

	public static final Object[] playerCache = new Object[6];
	public static final int[]    slotTimestamps = new int[6];

	public static int selectedIndex = -1;

	private static final String[] stringTable = new String[181];
	public static final int[]     resourceOffsets = new int[181];
	private static String statusText;

	public static final int[] sineTable = new int[91];

	public static int[]           cursorPos;

	public static final byte[] fontData;

	public static DataInputStream resourceStream;
	public static int             featureMask;
	public static int             currentLevel;
	public static int             coins;

	public static int counter;
	public static int lastKeyValue;

	private static boolean flashing2;
	private static boolean imagesDone;
	private static boolean active2;
	private static boolean actionsDone;
	private static long    lastCheckTime;
	private static boolean initDone;

	public static byte[][]  outfitData;
	public static byte[][]  entryData;
	public static byte[][]  colorData;
	public static Image[]   frameImages;
	public static byte[]    flags;
	public static int       entryCount;
	public static boolean   dirty;
	public static int       borderColor;
	public static int       cameraY;
	public static int       count;

	private static int pendingFlags;

	private static byte[] frameBuffer;
	public static boolean frameChained;

	public static byte[][]  fontChunks;
	public static byte[][]  bitmapData;
	public static Font[]    fonts;

	private static long keyState, keyStatePending, heldKeys;

	public static int colCount;
	public static int[][] animTable;

	public static volatile int frameTick;

	public static int bestTime;
	public static boolean needRepaint;

	public static int exitCode;
	public static int flagValue;
	public static int barWidth;

	public static String errorText;
	public static int flashStart;
	public static int loopState;
	public static int bufferSize;

	public static int bonusValue;

	public static int columnWidth;
	public static int baselineY;
	public static boolean pendingRepaint;

	public final void playerUpdate(Player player, String event, Object data) {
		if ("deviceAvailable".equals(event)) {
			refreshTrack2();
		} else
		if ("deviceUnavailable".equals(event)) {
		}
	}

	private final Player createPlayer(int index) {
		Player player = null;
		try {
			player = (Player)getTrackPlayer(index);
			player.prefetch();
			player.addPlayerListener(this);
			setPlayerVolume(player);
		} catch (Exception ex) {
		}
		return player;
	}

	private static void configurePlayer(Player player, boolean loop) {
		player.setLoopCount(loop ? -1 : 1);
		try {
            player.realize();
        } catch (Exception ex) {
        }
	}

	public static final String getString(int index) {
		if (index < 0)      return null;
		return stringTable[index];
	}

	public static final String getLabel(int index) {
		return stringTable[index + 0x28];
	}

	public static final int countMissingStrings() {
		int count = 0;
		for (int i = 0; i < 181; i++) {
			if ((getTileValue(5, i, 0) & featureMask) != 0) {
				if (stringTable[i] == null && resourceOffsets[i] != 0)
					count++;
			} else
				stringTable[i] = null;
		}
		return count;
	}

	public static final void openStringStream() {
		if (resourceStream == null) {
			resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + midlet.language));
			coins = 0;
			currentLevel = -1;
			advanceIndex();
		}
	}

	public static final boolean readNextString() {
		boolean readString = false;
		while (currentLevel < 181 && !readString) {
			try {
				resourceStream.skipBytes(resourceOffsets[currentLevel] - coins);
				int length = resourceStream.readUnsignedShort();
				if (stringTable[currentLevel] == null) {
					stringTable[currentLevel] = resourceStream.readUTF();
					cursorPos[1]++;
					readString = true;
				} else
					resourceStream.skipBytes(length);
				coins = resourceOffsets[currentLevel] + 2 + length;
				advanceIndex();
			} catch (Exception ex) {
			}
		}
		if (currentLevel == 181) {
			try {
				resourceStream.close();
			} catch (Exception ex) {
			}
			resourceStream = null;
			return true;
		}
		return false;
	}

	public static final void validateResources() {
		if (statusText != null) {
			statusText = null;
			resetStatus(true);
		} else {
			int mask = featureMask;
			featureMask = -1;
			countMissingStrings();
			openStringStream();
			while (!readNextString()) ;
			StringBuffer sb = new StringBuffer();
			try {
				DataInputStream dataStream = new DataInputStream(midlet.getClass().getResourceAsStream("/$check"));
				for (short key = dataStream.readShort(); key != -1; key = dataStream.readShort()) {
					int arg1 = dataStream.readUnsignedShort();
					int arg2 = dataStream.readUnsignedByte();
					boolean arg3 = dataStream.readBoolean();

					String text;
					if ((text = getString(key)) != null && !isValidEntry(text, arg1, arg2, arg3)) {
						if (sb.length() != 0) sb.append(", ");
						sb.append(key);
					}
				}
				dataStream.close();
				System.gc();
				try {
					Thread.sleep(50);
				} catch (Exception ex) {
				}
			} catch (Exception ex0) {
			}
			featureMask = mask;
			countMissingStrings();
			openStringStream();
			while (!readNextString());
			statusText = sb.toString();
		}
	}

	public static final void drawStatus(Graphics g, int arg1, int arg2) {
		if (statusText != null) {
			if (statusText.length() > 0) {
				g.setColor(0x00FF0000);
				fillRectangle(g, 0, 0, arg1, (arg2 >> 1));
				g.setColor(0x00FFFFFF);
				g.drawString(statusText, 0, 0, 0);
			} else {
				g.setColor(0x0000FF00);
				fillRectangle(g, 0, 0, arg1, (arg2 >> 1));
			}
		}
	}

	private static void advanceIndex() {
		currentLevel++;
		while (currentLevel < 181 && (((getTileValue(5, currentLevel, 0) & featureMask) == 0) || (resourceOffsets[currentLevel] == 0))) {
			currentLevel++;
		}
	}

	private static final boolean isValidEntry(String text, int maxWidth, int fontType, boolean multiline) {
		if (getFontType(fontType) == 1 && hasUnsupportedChar(text, fontType))
			return false;
		if (multiline)
			return isWordAligned(text, maxWidth, fontType);
		int width;
		if ((width = stringWidth(fontType, text)) > maxWidth)
			return false;
		return true;
	}

	private static final boolean isWordAligned(String text, int maxWidth, int fontType) {
		int length  = text.length();
		int pos     = 0;
		while (pos < length) {
			int offset;
			if ((offset = measureLine(fontType, maxWidth, text, pos)) == 0)
				return true;
			pos += offset;
			if (pos < length) {
				char chr = text.charAt(pos - 1);
				if (chr != ' ' && chr != '-' && chr != '_' && chr != '|')
					return false;
			}
		}
		return true;
	}

	public static final int normalizeAngle(int angle) {
		while (angle < 0)
			angle += 360;
		while (angle >= 360)
			angle -= 360;
		return angle;
	}

	public static final int signOf(int value) {
		if (value == 0)
			return 0;
		if (value < 0)
			return -1;
		return 1;
	}

	public static final int larger(int a, int b) {
		if (a > b)
			return a;
		return b;
	}

	public static final int smaller(int a, int b) {
		if (a < b)
			return a;
		return b;
	}

	public static final int clamp(int value, int min, int max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}

	public static final int scaledSin(int angle, int scale) {
		angle %= 360;
		if (angle < 0)      angle += 360;
		long value = 0;
		switch (angle / 90) {
		case 0:     value =  sineTable[angle  ]; break;
		case 1:     value =  sineTable[180 - angle]; break;
		case 2:     value = -sineTable[angle - 180]; break;
		default:    value = -sineTable[360 - angle]; break;
		}
		return (int)((value * scale) >> 16);
	}

	public static final void replacePlaceholder(StringBuffer sb, int index, String replacement) {
		for (int i = 0; i < sb.length(); ++i) {
			char chr;
			if ((chr = sb.charAt(i)) == '{') {
				int slot = 0;
				int j = i + 1;
				while (j < i + 4 && j < sb.length()) {
					chr = (char)(sb.charAt(j) - 48);
					if (chr >= 0 && chr < 10)
						slot = slot * 10 + chr;
					else
					if (chr == '}' - 48 && slot == index) {
						sb.delete(i, ++j);
						sb.insert(i, replacement);
						i += (replacement.length() - 1);
						break;
					}
					else
						break;
					j++;
				}
			}
		}
	}

	public static final String splitToken(String src, int index, char tokenChar) {
		int length = src.length();
		for (int start = 0; start < length - 1; ) {
			int end;
            if ((end = src.indexOf(tokenChar, start)) == -1)
				end = length;
			if (index == 0) {
				return src.substring(start, end);
			}
			start = end + 1;
			index--;
		}
		return null;
	}

	public static final int bitCount(int mask) {
		int count = 0;
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((mask & bit) != 0)
				count++;
		}
		return count;
	}

	public static final int dirXFromMask(int mask) {
		return (((mask & 2) == 0) ? 0 : 1) + (((mask & 8) == 0) ? 0 : -1);
	}

	public static final int dirYFromMask(int mask) {
		return (((mask & 4) == 0) ? 0 : 1) + (((mask & 1) == 0) ? 0 : -1);
	}

	// Runs one step of the staged resource loading for the given feature mask;
	// true once everything has been loaded.
	public static final boolean loadResources(int mask) {
		return updateState(mask, -1, -1, true, true);
	}

	public static final int getFeatureMask() {
		return featureMask;
	}

	public static final int readResource(String path) {
		int length = 0;
		try {
			DataInputStream resource = new DataInputStream(midlet.getClass().getResourceAsStream(path));
			length = resource.read(fontData);
			resource.close();
		} catch (Exception ex) {
		}
		return length;
	}

	public static final int readFully(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception {
		stream.readFully(buffer, offset, length);
		return length;
	}

	private static final boolean updateState(int keyState, int goalX, int goalY, boolean hasGoal, boolean scanEnemies) {
		long ticks = System.currentTimeMillis();
		int bitCount;

		if (!initDone) {
			lastCheckTime = ticks;
			int count = 0;
			int pending;
			if ((pending = flagValue & 0x00FFFFFF) != 0) {
				exitCode |= pending;
				count += bitCount(pending);
			}
			actionsDone = (count == 0);
			if (!actionsDone) { cursorPos[0] = count; cursorPos[1] = 0; }
			initDone = true;
		}
		if (keyState != featureMask || goalX != counter || goalY != lastKeyValue) {
			// the requested set changed: work out what still has to be loaded
			featureMask  = keyState;
			counter          = goalX;
			lastKeyValue         = goalY;
			if (actionsDone) { cursorPos[0] =  0;         cursorPos[1] = 0; }
			bitCount = 0;
			for (int i = 0; i < entryCount; i++) flags[i] = 0;
			for (int i = 0; i < 0x003A; i++) {
				if (isSpriteVisible(i)) {
					int frames = getSpriteFrameCount(i);
					for (int k = 0; k < frames; k++) {
						int index = getFrameIndex(i, k);
						flags[index] = 1;
					}
				}
			}
			for (int i = 0; i < entryCount; i++) {
				if (flags[i] == 0)
					frameImages[i] = null;
				else
				if (frameImages[i] == null)
					bitCount++;
			}
			currentLevel   = 0;
			dirty = true;
			imagesDone     = (bitCount == 0);
			int space2         = countMissingTracks();
			active2       = (space2 == 0);
			int space3         = countMissingStrings();
			flashing2    = (space3 == 0);
			cursorPos[0] +=
			bitCount + space2 + space3;
			if (scanEnemies)
				System.gc();
			return false;
		}
		if (flashing2 && imagesDone && active2 && actionsDone) {
			if (ticks - lastCheckTime < 1000)
				return false;
			initDone = false;
			return true;
		}
		else {
			int space = frameRate;
			while (processPending() && hasGoal && System.currentTimeMillis() - ticks < space) ;

			return false;
		}
	}

	// Loads the next pending piece of data; false when nothing is left.
	private static boolean processPending() {
		try {
			if (!imagesDone) {
				int continueProcessing = 0;
				while (currentLevel < entryCount && continueProcessing == 0) {
					continueProcessing = 0;
					if (resourceStream == null) {
						resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream("/images"));
						resourceStream.skipBytes(5);
					}
					int key = getFrameKey(currentLevel);
					if (currentLevel != 0)
						if (key != getFrameKey(currentLevel - 1)) {
							frameChained = false;
							// skip the previous group's data if it was not read
							if (dirty) {
								borderColor = resourceStream.readUnsignedByte();
								int size;
								if (borderColor == 2) {
									cameraY = resourceStream.readUnsignedShort();
									count = resourceStream.readUnsignedShort();
									size = cameraY * count;
								} else
									size = resourceStream.readUnsignedShort();
								resourceStream.skipBytes(size);
							}
							dirty = true;
						}
					boolean loaded = isPrevFrameLoaded(key, currentLevel);
					if (flags[currentLevel] == 1 && frameImages[currentLevel] == null) {
						dirty = false;
						frameImages[currentLevel] = readFrame(loaded);
						continueProcessing = 1;
					}
					currentLevel++;
				}
				boolean done;
				if (currentLevel == entryCount) {
					resourceStream.close();
					resourceStream = null;
					for (int i = 0; i < 0x003A; i++) {
						if (isSpriteVisible(i)) {
							int frames = getSpriteFrameCount(i);
							if (frames > 0) {
								int index = getFrameIndex(i, 0);
								Image frame = frameImages[index];
								outfitData[i][8] = (byte)frameCountOf(outfitData[i], frame, frames);
							}
						}
					}
					done = true;
				} else
					done = false;
				imagesDone = done;

				return true;
			}
			else
				if (!active2) {
					openAudioStream();
					active2 = loadNextTrack();
					return true;
				}
			else
				if (!flashing2) {
					openStringStream();
					flashing2 = readNextString();
					return true;
				}
                else
                    if (!actionsDone) {
                        Main dummy = Main.midlet;
                        if ((exitCode & 0x0002) != 0) {
                            loadFromStore("stuntman2gamedata");
                            exitCode &= 0xFFFFFFFF ^ 0x0002;
                            cursorPos[1]++;
                        } else
                            if ((exitCode & 0x0001) != 0) {
                                saveToStore("stuntman2gamedata");
                                exitCode &= 0xFFFFFFFF ^ 0x0001;
                                cursorPos[1]++;
                            }
                            else
                                if ((exitCode & 0x0008) != 0) {
                                    loadFromStore("gamefile");
                                    exitCode &= 0xFFFFFFFF ^ 0x0008;
                                    cursorPos[1]++;
                                }
                                else
                                    if ((exitCode & 0x0004) != 0) {
                                        saveToStore("gamefile");
                                        exitCode &= 0xFFFFFFFF ^ 0x0004;
                                        cursorPos[1]++;
                                    }
                                    else
                                        if ((exitCode & 0x0010) != 0) {
                                            dummy.prepareGame();
                                            exitCode &= 0xFFFFFFFF ^ 0x0010;
                                            cursorPos[1]++;
                                        }
                                        else
                                            if ((exitCode & 0x0020) != 0) {
                                                initPalette();
                                                exitCode &= 0xFFFFFFFF ^ 0x0020;
                                                cursorPos[1]++;
                                            }
                                            else
                                                if ((exitCode & 0x0040) != 0) {
                                                    createBackgroundImage();
                                                    exitCode &= 0xFFFFFFFF ^ 0x0040;
                                                    cursorPos[1]++;
                                                }
                                                else
                                                    if ((exitCode & 0x0080) != 0) {
                                                        prepareSprites();
                                                        exitCode &= 0xFFFFFFFF ^ 0x0080;
                                                        cursorPos[1]++;
                                                    }
                                                    else
                                                        if ((exitCode & 0x0100) != 0) {
                                                            if (pendingRepaint) { renderTiles(); pendingRepaint = false; }
                                                            exitCode &= 0xFFFFFFFF ^ 0x0100;
                                                            cursorPos[1]++;
                                                        }
                        actionsDone = (exitCode == 0);
                        return true;
                    }
			return false;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static final void drawSprite(Graphics gfx, int index, int arg2, int arg3) {
		drawSpriteFrame(gfx, index, arg2, arg3, 0);
	}

	public static final void drawSpriteFrame(Graphics gfx, int type, int v1, int v2, int frame) {
		drawSpriteData(gfx, type, outfitData[type], v1, v2, frame);
	}

	public static final void drawSpriteAnchored(Graphics gfx, int type, int x, int y, int frame, int sub, int part) {
		int anchor = outfitData[type][2];
		if ((anchor & 0x08) > 0) x += frame;
		else
		if ((anchor & 0x01) > 0) x += frame >> 1;
		if ((anchor & 0x20) > 0) y += sub;
		else
		if ((anchor & 0x02) > 0) y += sub >> 1;
		drawSpriteData(gfx, type, outfitData[type], x, y, part);
	}

	public static final int getSpriteWidth(int type) {
		int width;
		if ((width = outfitData[type][6] & 0x00FF) == 0)
			return getFrameImage(type, 0).getWidth();
		return width;
	}

	public static final int getSpriteHeight(int type) {
		int height;
		if ((height = outfitData[type][7] & 0x00FF) == 0)
			return getFrameImage(type, 0).getHeight();
		return height;
	}

	public static final Image getFrameImage(int type, int frame) {
		int index = getFrameIndex(type, frame);
		return frameImages[index];
	}

	public static final boolean isSpriteVisible(int level) {
		return ((outfitData[level] != null)
		 &&     ((getTileValue(6, level, 0) & featureMask) == 0 && !(counter <= level && level <= lastKeyValue)) == false);
	}

	public static final boolean isPrevFrameLoaded(int key, int level) {
        if (frameChained) {
    		if (level > 0)
    			if (key == getFrameKey(level - 1)) {
    				if (frameImages[level - 1] != null)
    					return true;
    				return isPrevFrameLoaded(key, level - 1);
    			}
        }
		return false;
	}

	public static final int getFrameKey(int level) {
		byte[] data = entryData[level];
		return ((data[3] & 0x00FF) << 8) | (data[4] & 0x00FF);
	}

	public static final int getSpriteFrameCount(int type) {
		byte[] data = outfitData[type];
		int slot    = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		return (data[slot + 2] & 0xFF) << 8 | (data[slot + 3] & 0xFF);
	}

	public static final int getFrameIndex(int type, int frame) {
		byte[] data = outfitData[type];
		int slot    = ((data[0] & 0xFF) << 8);
		int offset  = slot | (data[1] & 0xFF);
		int index   = offset + 4 + (frame << 1);
		return (data[index] & 0xFF) << 8 | (data[index + 1] & 0xFF);
	}

	public static final Image readFrame(boolean skipHeader) throws Exception {
		Image image   = null;
		if (skipHeader == false)
			borderColor = resourceStream.readUnsignedByte();
		if (borderColor == 2)
			image = readCompressedFrame(skipHeader);
		if (image == null)
			image = readPlainFrame(skipHeader);
		cursorPos[1]++;
		return image;
	}

	private static final Image readCompressedFrame(boolean skipHeader) throws Exception {
		byte[] data = entryData[currentLevel];
		int key     = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		int offset  = data[2] & 0xFF;
		byte[] palette;
		if (skipHeader == false) {
            cameraY         = resourceStream.readUnsignedShort();
            count        = resourceStream.readUnsignedShort();
            frameBuffer = new byte[cameraY * count];
            frameChained     = true;
			readFully(resourceStream, frameBuffer, 0, cameraY * count);
		}
		palette = colorData[key];
		int length = writePng(fontData, frameBuffer, cameraY, count, palette, offset, true);
		return createImageFromBytes(fontData, length);
    }

	private static final Image readPlainFrame(boolean skipHeader) throws Exception {
		if (skipHeader == false) {
			pendingFlags =         resourceStream.readUnsignedShort();
			readFully(resourceStream, fontData,  0, pendingFlags);
            frameChained     = true;
			frameBuffer = null;
		}
		return createImageFromBytes(fontData, pendingFlags);
	}

	private static final void drawSpriteData(Graphics g, int type, byte[] data, int offsetX, int offsetY, int frame) {
		offsetX += data[4];
		offsetY += data[5];
		int frameW  = data[6] & 0xFF;
		int frameH  = data[7] & 0xFF;
		byte anchor = data[2];
		int frames  = data[8] & 0xFF;
		if (frames != 0) {
			int step   = data[3];
			int speed  = (step & 0x80) != 0 ? ((step & 0x7F) * 10) : (step & 0x7F);
			int pos    = speed > 0 ? (frame / speed) % frames : 0;
			int flip = 0;
			int slot;
			if ((slot = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) != 7) {
				int offset  = 9 + (pos << 2);
				flip = (data[1 + offset] & ~0xF0);
				offsetX += data[2 + offset];
				offsetY += data[3 + offset];
				pos = data[0 + offset];
			}
			if (frameW == 0) {
				Image   image  =            getFrameImage(type, pos);
				int rotation   = (flip & 0x0003) *  90 |
				                 (flip & 0x000C) << 11;
				if (rotation == 0)
					g.drawImage(image, offsetX, offsetY, anchor);
				else
					drawImageRegion(g, image, offsetX, offsetY, anchor, rotation);
				return;
			}

			if      ((anchor & 0x08) > 0)   offsetX -= frameW;
			else
			if      ((anchor & 0x01) > 0)   offsetX -= (frameW >> 1);
			if      ((anchor & 0x20) > 0)   offsetY -= frameH;
			else
			if      ((anchor & 0x02) > 0)   offsetY -= (frameH >> 1);
			if      ((flip & 0x0001) == 1) { int tmp = frameW; frameW = frameH; frameH = tmp; }

			Image image;
			if ((image = getFrameImage(type, 0)) == null) {
				drawWidget(g, type, offsetX, offsetY, frameW, frameH, frame);
				return;
			}
			drawTransformedFrame(g, offsetX, offsetY, frameW, frameH, image, pos, flip);
			return;
		}
		drawWidget      (g, type, offsetX, offsetY, frameW, frameH, frame);
	}

	public static final int frameCountOf(byte[] arg0, Image arg1, int widget) {
		int type;
		if ((type = ((arg0[0] & 0xFF) << 8) | (arg0[1] & 0xFF)) != 7) {
			return (type - 7) >> 2;
		}
		int width  = arg0[6] & 0x00FF;
		int height = arg0[7] & 0x00FF;
		if (width == 0) {
			return widget;
		}
		else
			return ((arg1.getWidth() / width) * (arg1.getHeight() / height));
	}

	public static final Font getDefaultFont() {
		return Font.getFont(0, 0, 0);
	}

    public static final int drawText(int index, String arg0, int arg1, int arg2, int arg3) {
        return drawFontString(index, graphics, arg0, arg1, arg2, arg3);
    }

    public static final int drawFontObject(int index, Graphics graphics, Object arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        byte b0;
        if ((b0 = bitmapData[index][0]) == 1) {
            return drawBitmapText(index, graphics, arg1, arg2, arg3, arg4, arg5, arg6);
        }
        return 0;
    }

	public static final int drawFontString(int index, Graphics arg0, String arg1, int arg2, int arg3, int arg4) {
        return drawFontObject(index, arg0, arg1, 0, arg1.length(), arg2, arg3, arg4);
	}

	public static final int glyphWidth(int arg, char arg0) {
		byte b0;
        if ((b0 = bitmapData[arg][0]) == 1) {
            return charAdvance(bitmapData[arg], arg0);
        }
		return 0;
	}

	public static final int glyphAdvance(int arg, char arg0) {
		byte b0;
        if ((b0 = bitmapData[arg][0]) == 1) {
            return charTrailing(bitmapData[arg], arg0);
        }
		return 0;
	}
}
