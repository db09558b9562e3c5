import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable
{
    public static GameCanvas canvas;
    public static Main app;
    public static final Object inputLock = new Object();
    public static int sharedCount;
    public static int sharedIndex;
    public static int sharedFlags;
    public static int sharedSelection = -1;
    private static final byte[] headerBytes = new byte[6];
    private static String storedName;
    public static final int[] valueTable = new int[91];
    public static final byte[] fontData;
    public static DataInputStream resourceStream;
    public static int sharedValue;
    public static int sharedWidth;
    public static int sharedHeight;
    public static int sharedX;
    public static int sharedY;
    public static int sharedOffsetX;
    public static int sharedOffsetY;
    public static int sharedStep;
    public static int sharedLimit;
    public static byte[][] glyphMaps;
    public static byte[][] fonts;
    private static int cheatCode;

    // game actions held / released in the frame they were pressed
    private static long keyState;
    private static long keyState_2;
    // key codes held (>= 0 and < 0) and released in the frame they were pressed
    private static long keyState_4;
    private static long keyState_5;
    private static long keyState_6;
    private static long keyState_7;

    public static int pressTime;
    public static int releaseTime;
    private static int pressFrame;
    public static int[][] animTile;
    public static int[] mapY;
    public Timer timer;
    public FrameTask frameTask;
    public int gameState;
    public String language;
    public int languageIndex;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static final TextPager[] textPagers;
    private static short[] lineLengths;
    public static int frameCount;
    public static final GameWorld world;
    public static int screenId;
    public static int[] screenHistory;
    public static int screenDuration;
    public static int screenTime;
    public static TextPager activePager;
    public static boolean firstValueApplied;
    public static boolean trackApplied;
    public static boolean screenEntered;
    public static boolean paused;
    public static boolean soundEnabled;
    public static int cursorX;
    public static int cursorY;
    public static int cursorIndex;
    public static int[] itemIds;
    public static int[] itemValues;
    public static int[] itemFlags;
    public static int[] positionsX;
    public static int[] positionsY;
    public static int[] colorTable;
    public static boolean loaded;
    public static boolean saveNeeded;
    public static String statusText;
    public static int bufferSize;
    public static int commandCode;

    public static final int textWidth(int font, Object text) {
        if (text instanceof String) {
            return textWidth(font, text, 0, ((String) text).length());
        }
        return textWidth(font, text, 0, ((char[]) text).length);
    }

    public static final int textWidth(int font, Object text, int offset, int length) {
        byte type;
        if ((type = fonts[font][0]) == 1) {
            return measureText(font, text, offset, length);
        }
        return 0;
    }

    public static final int lineHeight(int font) {
        byte type;
        if ((type = fonts[font][0]) == 1) {
            return computeLineHeight(font);
        }
        return 0;
    }

    public static final int fontHeight(int font) {
        byte type;
        if ((type = fonts[font][0]) == 1) {
            return computeFontHeight(font);
        }
        return 0;
    }

    /* checks for unsupported characters, returns true at first occurence */
    public static final boolean hasUnsupportedChar(String text, int font) {
        int length = text.length();
        for (int index = 0; index < length; index++) {
            char ch;
            int glyph;
            if ((ch = text.charAt(index)) != '{' && ch != '}' && ch != '|' && ch != '_'
                    && (glyph = glyphIndex(font, ch)) == -2) {
                return true;
            }
        }
        return false;
    }

    public static final int fontType(int font) {
        return fonts[font][0];
    }

    private static final int drawText(int font, Graphics graphics, Object text, int offset, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        byte[] info = fonts[font];
        boolean isString = text instanceof String;
        int drawY = y + info[3];
        byte sheet = info[7];
        byte overlaySheet = info[9];
        int hasOverlay = info[8] != 0 ? 1 : 0;
        int height = computeFontHeight(font);
        int width = glyphWidth(sheet);
        byte overlayOffset = info[6];
        if ((anchor & 8) > 0) {
            x -= measureText(font, text, offset, length);
        } else if ((anchor & 1) > 0) {
            x -= measureText(font, text, offset, length) >> 1;
        }
        if ((anchor & 0x20) > 0) {
            drawY -= height;
        } else if ((anchor & 2) > 0) {
            drawY -= height >> 1;
        } else if ((anchor & 0x40) > 0) {
            drawY -= height - info[4];
        }
        int startX = x;
        int spacing = 0;
        for (int index = offset; index < offset + length; index++) {
            int glyphX = x + spacing;
            char ch = isString ? ((String) text).charAt(index) : ((char[]) text)[index];
            int glyph = glyphIndex(font, ch);
            spacing = charSpacing(info, ch);
            if (glyph == -2) {
                // unsupported character: red box
                graphics.setColor(16711680);
                fillRect(graphics, glyphX, drawY, width, height);
            } else if (glyph != -1) {
                drawGlyph(graphics, sheet, glyphX, drawY, glyph);
                int overlay;
                if (hasOverlay != 0 && (overlay = overlayGlyphIndex(font, ch)) != -1) {
                    drawGlyph(graphics, overlaySheet, glyphX, drawY + overlayOffset, overlay);
                }
            }
            x = glyphX + charAdvance(info, ch);
            if (glyph == -1 && index == offset + length - 1) {
                x += spacing;
            }
        }
        if (length == 0) {
            return 0;
        }
        return x - startX;
    }

    private static final int glyphIndex(int font, char ch) {
        if (ch >= '!' && ch <= '\u00ff') {
            byte map = fonts[font][11];
            return glyphMaps[map][ch - 33];
        }
        return -1;
    }

    private static final int overlayGlyphIndex(int font, char ch) {
        if (ch >= '!' && ch <= '\u00ff') {
            byte map = fonts[font][11];
            return glyphMaps[map][223 + ch - 33];
        }
        return -1;
    }

    private static final int charAdvance(byte[] info, char ch) {
        if (ch >= '!' && ch <= '\u00ff') {
            if (info[10] != 0) {
                return info[12 + ch - 33] - info[1] + glyphWidth(info[7]);
            }
            return glyphWidth(info[7]);
        }
        return 0;
    }

    private static final int charSpacing(byte[] info, char ch) {
        if (ch >= '!' && ch <= '\u00ff') {
            return info[1] - glyphWidth(info[7]);
        }
        byte space;
        if ((space = info[2]) < 0) {
            return glyphWidth(info[7]);
        }
        return info[2];
    }

    private static final int measureText(int font, Object text, int offset, int length) {
        byte[] info = fonts[font];
        if (length == 0) {
            return 0;
        }
        int width = 0;
        String str = null;
        char[] chars = null;
        if (text instanceof String) {
            str = (String) text;
        } else {
            chars = (char[]) text;
        }
        for (int index = length - 1; index >= 0; index--) {
            char ch;
            if ((ch = str != null ? str.charAt(offset + index) : chars[offset + index]) != '|') {
                if (ch == '}') {
                    index -= 2;
                } else {
                    width += charAdvance(info, ch);
                    if (index < length - 1) {
                        width += charSpacing(info, ch);
                    }
                }
            }
        }
        return width;
    }

    private static final int computeFontHeight(int font) {
        byte[] info;
        return glyphHeight((info = fonts[font])[7]) + info[3] + info[4];
    }

    private static final int computeLineHeight(int font) {
        byte[] info;
        return glyphHeight((info = fonts[font])[7]) + info[3] + fonts[font][5];
    }

    /* direction mask of the held game actions */
    public static final int readDirection() {
        if (isKeyPressed_2(1)) {
            return 1;
        }
        if (isKeyPressed_2(6)) {
            return 4;
        }
        if (isKeyPressed_2(2)) {
            return 8;
        }
        if (isKeyPressed_2(5)) {
            return 2;
        }
        return 0;
    }

    public static final boolean isKeyDown(int kid) {
        if (kid >= 0) { if ((Main.keyState_4 & (1L << kid)) > 0L) return true; }
        else { if ((Main.keyState_5 & (1L << -kid)) > 0L) return true; }
        return false;
    }
    public static final boolean isKeyPressed_2(int kid) { if ((Main.keyState & (1L << kid)) > 0L) return true; return false; }
    public static final void clearKeys_2() { Main.keyState = 0L; }
    public static final void clearKeys() { Main.keyState_4 = 0L; Main.keyState_5 = 0L; }

    public static final void resetKeyTimes() {
        pressTime = 0;
        releaseTime = 0;
    }

    public static final int checkPress(int time, int minHold) {
        int current = now();
        int pressed = Main.pressTime;
        int released = Main.releaseTime;
        if (time == pressed && (pressed < released || current - pressed < minHold)) {
            return -pressed;
        }
        return pressed;
    }

    /* drops the keys that were released in the frame they were pressed */
    public static final void loseFocus(){ Main.keyState &= ~Main.keyState_2;
    									  Main.keyState_2 = 0L;
     									  Main.keyState_4 &= ~Main.keyState_6;
     									  Main.keyState_6 = 0L;
    									  Main.keyState_5 &= ~Main.keyState_7;
    									  Main.keyState_7 = 0L; }

    public static final void onKeyPressed(int keyCode) {
        synchronized (inputLock) {
            pressFrame = frameCount;
            if (keyCode == 0) {
                return;
            }
            pressTime = now();
            if (keyCode >= 0 && keyCode <= 63) {
                keyState_4 |= 1L << keyCode;
                keyState_6 &= ~(1L << keyCode);
            } else if (keyCode < 0 && keyCode >= -63) {
                keyState_5 |= 1L << -keyCode;
                keyState_7 &= ~(1L << -keyCode);
            }
            int code = keyCode;
            boolean consumed;
            if (isPopupShown()) {
                if (code == -6) {
                    closePopup();
                }
                consumed = true;
            } else if (code == -6) {
                if (triggerSoftKey(0)) {
                    consumed = true;
                } else {
                    triggerSoftKey(5);
                    consumed = true;
                }
            } else if (code == -7) {
                if (triggerSoftKey(1)) {
                    consumed = true;
                } else {
                    triggerSoftKey(3);
                    consumed = true;
                }
            } else if (code != 0) {
                consumed = false;
            } else {
                triggerSoftKey(3);
                consumed = true;
            }
            if (consumed) {
                return;
            }
            int action;
            if ((action = toGameAction(keyCode)) != 0) {
                keyState |= 1L << action;
                keyState_2 &= ~(1L << action);
            }
            handleCheatKey(keyCode);
            if (processCommands()) {
                return;
            }
            boolean moved;
            if (menuItemCount() == 0) {
                moved = false;
            } else {
                int selected;
                int next = selected = selectedMenuItem();
                switch (screenId) {
                    case 2:
                    case 5:
                    case 26:
                    case 33:
                    case 57:
                    case 60:
                        next = stepWithInput(selectedMenuItem(), menuItemCount(), true);
                        break;
                    default:
                        break;
                }
                if (next != selected) {
                    selectMenuItem(next);
                    moved = true;
                } else {
                    moved = false;
                }
            }
            if (moved) {
                return;
            }
            if (action != 0) {
                int actionCode = action;
                if (action == 8 && fireButton(5) || actionCode == -8 && fireButton(4) || postEvent(-actionCode)) {
                    return;
                }
            }
            postEvent(49);
        }
    }

    public static final void onKeyReleased(int keyCode) {
        synchronized (inputLock) {
            if (keyCode == 0) {
                return;
            }
            releaseTime = now();
            // a key released in the frame it was pressed is only dropped after that frame
            if (frameCount > pressFrame) {
                if (keyCode >= 0 && keyCode <= 63) {
                    keyState_4 &= ~(1L << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    keyState_5 &= ~(1L << -keyCode);
                }
            } else if (keyCode >= 0 && keyCode <= 63) {
                keyState_6 |= 1L << keyCode;
            } else if (keyCode < 0 && keyCode >= -63) {
                keyState_7 |= 1L << -keyCode;
            }
            int action;
            if ((action = toGameAction(keyCode)) != 0) {
                if (frameCount > pressFrame) {
                    keyState &= ~(1L << action);
                } else {
                    keyState_2 |= 1L << action;
                }
            }
        }
    }

	/* moves an index by dir inside [0, count), cycling or clamping at the edges */
	public final static int dirXFromMask(int minscrcap, int maxscrcap, boolean canCycle, int dir) {
		if (dir != 0)
		{
			minscrcap+= dir;

			maxscrcap--;

			if (minscrcap < 0) if (!canCycle) minscrcap=0; else minscrcap= maxscrcap;
			if (minscrcap > maxscrcap) if (!canCycle) minscrcap= maxscrcap; else minscrcap= 0;
			clearKeys_2();
		}
		return(minscrcap);
	}

    public static final int stepWithInput(int index, int count, boolean canCycle) {
        return dirXFromMask(index, count, canCycle, directionDelta(readDirection()));
    }

    public static final int toGameAction(int keyCode) {
        if (keyCode == 0) {
            return 8;
        }
        if (keyCode == -6) {
            return 0;
        }
        if (keyCode == -7) {
            return 0;
        }
        return ((Canvas) canvas).getGameAction(keyCode);
    }

    /* '*' starts a code, digits are collected as hex nibbles, '#' submits it */
    private static final void handleCheatKey(int keyCode) {
        if (keyCode == 42) {
            cheatCode = 0;
            return;
        }
        if (keyCode == 35) {
            showCode(cheatCode);
            if (cheatCode == 1927 && app.language != null) {
                applyCheat();
            }
            cheatCode = -1;
            return;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            cheatCode <<= 4;
            cheatCode |= keyCode - 48;
        }
    }

    public final static void loadFromStore(String file) {
            try {
                RecordStore loadStream = RecordStore.openRecordStore(file, false);
                if (null != loadStream)
                if (0 != loadStream.getNumRecords())
                {
	              loadStream.getRecord(1, fontData, 0);
	              app.readRecord(file, fontData, 0);
            	  loadStream.closeRecordStore();
            	  return;
                }
            } catch (Exception e) {}
            app.handleRecord(file);
    }
    public final static void saveToStore(String file){
            int size = 0;
            try {
                size = app.writeRecord(file, fontData, 0);
                RecordStore saveStream = RecordStore.openRecordStore(file, true);
                if (0 == (saveStream.getNumRecords())) saveStream.addRecord(fontData, 0, size);
                else saveStream.setRecord(1, fontData, 0, size);
                saveStream.closeRecordStore();
            }
            catch (Exception e2) {
            }
    }

    public final static int writeInt32LE(byte[] target,  int target_,  int value) {
        target[target_++] = (byte) (value & 0xFF);
        value >>= 8;
        target[target_++] = (byte) (value & 0xFF);
        value >>= 8;
        target[target_++] = (byte) (value & 0xFF);
        value >>= 8;
        target[target_++] = (byte) (value & 0xFF);
        return target_;
    }

    /* row-major table lookup, mapY holds the row width of each table */
    public static int findFishType(int item, int K1, int K2)
    {
        return animTile[item][mapY[item] * K1 + K2];
    }

    public static int getAnimYsize(int item)
    { return animTile[item].length/mapY[item]; }

    /* 20.12 fixed point */
    public static final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    public static final int divFixed(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    public static final int divFixed2(int a, int b) {
        int numerator = a;
        return (a << 12) / b;
    }

	public static final Image loadImageFromFile(final String path){
		try{
			return Image.createImage(path);
		}
        catch(Exception e){
        	return null;
        }
	}

    public static final Image createImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    public static final void drawImageDirect(Graphics graphics, Image image, int x, int y, int anchor, int manipulation) {
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, manipulation);
    }

    /* draws one frame of a sprite sheet, rotated by 90 * (transform & 3) and flipped by (transform & 0xc) */
    public static final void drawFrame(Graphics graphics, int x, int y, int frameWidth, int frameHeight, Image image, int frame, int transform) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = image.getWidth();
        int height = image.getHeight();
        int columns = width / frameWidth;
        int srcX = frame % columns * frameWidth;
        int srcY = frame / columns * frameHeight;
        int left = max(x, clipX);
        int top = max(y, clipY);
        setClip(graphics, left, top, min(x + frameWidth, clipX + clipWidth) - left, min(y + frameHeight, clipY + clipHeight) - top);
        boolean swapped = false;
        switch (transform & 3) {
            case 1:
                {
                    int tmp = srcY;
                    srcY = width - srcX - frameWidth;
                    srcX = tmp;
                    swapped = true;
                    break;
                }
            case 2:
                srcX = width - srcX - frameWidth;
                srcY = height - srcY - frameHeight;
                break;
            case 3:
                {
                    int tmp = height - srcY - frameHeight;
                    srcY = srcX;
                    srcX = tmp;
                    swapped = true;
                    break;
                }
            default:
                break;
        }
        int drawX;
        int drawY;
        switch (transform & 0xc) {
            case 4:
                drawX = x - (swapped ? height - (srcX + frameHeight) : width - (srcX + frameWidth));
                drawY = y - srcY;
                break;
            case 8:
                drawX = x - srcX;
                drawY = y - (swapped ? width - (srcY + frameWidth) : height - (srcY + frameHeight));
                break;
            case 12:
                drawX = x - (swapped ? height - (srcX + frameHeight) : width - (srcX + frameWidth));
                drawY = y - (swapped ? width - (srcY + frameWidth) : height - (srcY + frameHeight));
                break;
            default:
                drawX = x - srcX;
                drawY = y - srcY;
                break;
        }
        int manipulation;
        if ((manipulation = (transform & 3) * 90 | (transform & 0xc) << 11) == 0) {
            graphics.drawImage(image, drawX, drawY, 20);
        } else {
            drawImageDirect(graphics, image, drawX, drawY, 20, manipulation);
        }
        setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static void paintFrame(Graphics graphics, int width, int height) {
        if (!isPopupShown()) {
            world.update();
            if (screenTime >= screenDuration) {
                postEvent(48);
            }
            int entry;
            applyScreenValue((entry = findFishType(0, screenId, 0)) & 0xff);
            if (screenEntered) {
                if (!firstValueApplied) {
                    firstValueApplied = true;
                    applyScreenValue(entry >>> 24);
                }
                if (!trackApplied) {
                    trackApplied = true;
                    int track;
                    if ((track = findFishType(0, screenId, 1) >> 8 & 0xff) != 255) {
                        applyScreenTrack(track);
                    }
                }
            }
            if (activePager != null) {
                activePager.tick();
                updatePager();
            }
            loseFocus();
        }
        setClip(graphics, 0, 0, width, height);
        drawScreen(graphics);
        processCommands();
    }

    public final void applyLanguage() { this.language = splitToken("en,de,es,fr,it", this.languageIndex, ','); }
    private final static String readDeviceLanguage() { return null; }
    private void countLanguages(){ // dynamically count the number of possible languages
		gameState = 1;
    	for (int idx = "en,de,es,fr,it".indexOf(',',0); idx != -1; idx = "en,de,es,fr,it".indexOf(',',idx+1))
    		gameState++;
    }
    public final void nextLanguage(){ this.languageIndex++; if (languageIndex>= gameState) languageIndex = 0; refreshText(true); }
    public final void previousLanguage() { this.languageIndex--; if (languageIndex < 0) languageIndex = gameState-1; refreshText(true); }

    public final void detectLanguage() { language = readDeviceLanguage(); if (language != null) { while(!language.equals(splitToken("en,de,es,fr,it", languageIndex, ','))) { languageIndex++; } } }
    public final void initLanguages() { countLanguages(); }
    public final boolean needsLanguageSelection(){ detectLanguage(); if (language==null) return true;
    							else return false; }

    public static final void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static final void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /* blends two RGB colours, amount in 0..256 */
    public static final int blendColor(int from, int to, int amount) {
        return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * amount >> 8) & 0xff00ff
                | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * amount >> 8) & 0xff00;
    }

    public static final TextPager pagerForScreen() {
        int entry;
        if (((entry = findFishType(0, displayedScreen(), 2)) & 0xff) != 1) {
            return null;
        }
        return textPagers[entry >> 8 & 0xff];
    }

    public static final TextPager openPager() {
        TextPager pager = pagerForScreen();
        int textId = findFishType(0, displayedScreen(), 2) >> 16 & 0xff;
        pager.setText(textId == 0 ? app.defaultTitle() : getText(85 + textId));
        return pager;
    }

    public static final void registerPager(TextPager pager, int slot, long position, int width, int height, int style) {
        pager.packedPos = position;
        pager.x = unpackX(position);
        pager.y = unpackY(position);
        pager.width = width;
        pager.height = height;
        TextPager.scrollOffset = 0;
        TextPager.scrollTarget = 0;
        TextPager.needsLayout = true;
        pager.style = style;
        TextPager.layout();
        textPagers[slot] = pager;
    }

    public static final void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text, int baseFont, int options, int anchor) {
        int totalHeight = layoutText(width, height, text, baseFont, options);
        int start = 0;
        int font = -1;
        for (int line = 0; line < 20; line++) {
            short length;
            if ((length = lineLengths[line]) < 0) {
                return;
            }
            int lineH = fontHeight(font = lineFont(font, text, start, baseFont, options)) + 0;
            if (line == 0) {
                if ((anchor & 2) != 0) {
                    y = y + (height >> 1) - (totalHeight >> 1) + (lineH >> 1);
                } else if ((anchor & 0x20) != 0) {
                    y = y + height - totalHeight + lineH;
                }
            }
            drawTextLine(graphics, font, text, start, length, -1, x, y, anchor, false, width);
            y += lineH;
            start += length;
        }
    }
}
