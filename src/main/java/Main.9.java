import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
	public static GameScreen screen;
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int mode;
	public static int subMode;
	public static int selectedIndex = -1;
	private static boolean loopMusicEnabled = true;
	private static boolean audioLoaded;
	private static boolean musicOn;
	public static DataInputStream resourceStream;
	public static int inputState;
	public static int lastInput;
	private static boolean exitRequested;
	private static boolean initDone;
	private static boolean actionsDone;
	private static boolean imagesDone;
	private static boolean loading;
	public static int cameraX;
	public static int cameraY;
	private static long keyState;
	private static long elapsedTime;
	public GameCanvas currentScreen;
	public static int scrollY;
	public static volatile int frameTick;
	private static boolean busy;
	public static int touchX;
	public static int touchY;
	public static int touchState;
	private static boolean flashing2;
	private static boolean active2;
	private static boolean dragging2;
	public static StringBuffer textBuffer;
	public static Effect[] entries;
	public static int spriteCount;
	public static boolean[] activeFlags;
	public static boolean[] enemyVisible;
	public static boolean[] dirtyFlags;
	public static int[] bulletX;
	public static int[] bulletY;
	public static int[] bulletLife;
	public static int[] particleX;
	public static int[] angleV;
	public static int[] accelY;
	public static int[] angle;
	public static int[] cellValues;
	public static int viewOffset;
	public static int viewShift;
	public static int barX;
	public static int barY;
	public static int barWidth;
	public static int pendingRoll;
	public static String errorText;
	public static boolean drivingOnGround;
	public static int animTick;
	public static int hudTick;
	public static boolean firstRun;
	public static int dashDir;
	public static int phase;
	public static int phaseStartTime;
	public static int rank;
	public static int airTime;
	public static int anchorY;
	public static int jumpStartX;
	public static int baseHeight;
	public static int maxHeight;
	public static boolean rollActive;
	public static int activeIndex;
	public static boolean canSit;
	public static boolean lies;
	public static int standAngle;
	public static int carIndex;
	public static int ladderHeight;
	public static int ladderTop;
	public static boolean frozen;
	public static boolean boosting;
	public static int boostTicks;
	public static boolean recording;
	public static byte[] recordingBuffer;
	public static int inputPos;
	public static int inputFlags;
	public static boolean airborne;
	public static int crashX;
	public static int stopX;
	public static int airCounter;
	public static int crashCount;
	public static int menuScrollY;
	public static boolean accelerating;
	public static boolean headerDirty;
	public static String playerName;
	public static int gameMode;
	public static int currentStage;
	public static boolean flashing;
	public static int hiTime;
	public static RandomSource cacheHolder;
	public static Effect[] activeSprites;
	public static int statValue;
	public static Image[] frameImages;

	public static final int scaleLeft(int val) {
		return allocSlot(3, val, 100 << 12, fixedRatio(3, 4), fixedRatio(-18, 8), -1 << 12);
	}

	public static final int scaleRight(int val) {
		return allocSlot(3, val, 100 << 12, fixedRatio(3, 4), fixedRatio(13, 8), -1 << 12);
	}

	public static final int computeTrackPoint(int x, int y) {
		int body = allocSlot(4, -1, 1000 << 12, fixedRatio(5, 3), x, y);
		allocSlot(2, body, 0, fixedRatio(4, 3), fixedRatio(-29, 10), fixedRatio(-2, 10));
		allocSlot(2, body, 0, fixedRatio(4, 3), fixedRatio(25, 10), fixedRatio(2, 10));
		return body;
	}

	public static final int scaleWheelLeft(int val) {
		return allocSlot(3, val, 100 << 12, fixedRatio(3, 4), fixedRatio(-20, 8), fixedRatio(-15, 10));
	}

	public static final int scaleWheelRight(int val) {
		return allocSlot(3, val, 100 << 12, fixedRatio(3, 4), fixedRatio(15, 8), fixedRatio(-15, 10));
	}

	public static final void updateInput() {
		boolean boost = menuScrollY > 0 && isBoostPressed();
		boolean left;
		if ((left = isLeftPressed(false)) && airTime < 0) {
			airCounter++;
		}

		int drive = (isRightPressed(false) ? 1 : 0) - (left ? 1 : 0);
		int tilt = (isUpPressed(false) ? 1 : 0) - (isDownPressed(false) ? 1 : 0);
		updatePhysics(drive, tilt, boost);
		if (recording) {
			recordInput(drive, tilt, accelerating);
		}

	}

	public static final void updatePhysics(int drive, int steer, boolean boost) {
		boolean rearDown = activeFlags[barY];
		boolean frontDown = activeFlags[barWidth];
		boolean rearVisible = enemyVisible[barY];
		boolean frontVisible = enemyVisible[barWidth];
		boolean bodyDown = activeFlags[barX];
		// body angle converted to degrees
		int bodyAngle = angle[barX] * 57 >> 12;
		int x = bulletX[barX];
		int y = bulletY[barX];
		int speed = bulletLife[barX];
		if (x < entries[0].posX && speed < 0) {
			bulletLife[barX] = 0;
			speed = 0;
		}

		int vertical = particleX[barX];
		accelerating = boost;
		boolean reversing = signOf(drive) != signOf(speed);
		if (speed < 0) {
			crashCount++;
		}

		if (rearVisible && !frontVisible && speed > 0) {
			drawBoxLeft(x, false);
			recordLeft(x, true);
		} else if (frontVisible && !rearVisible && speed > 0) {
			recordLeft(x, false);
			drawBoxLeft(x, true);
		} else {
			recordLeft(x, true);
			drawBoxLeft(x, true);
		}

		if (!frontDown && !rearDown && bodyDown) {
			pendingRoll++;
			if (pendingRoll > 10) {
				failChallenge(14);
			}
		} else {
			pendingRoll = 0;
		}

		if (rearDown && frontDown && speed > 0) {
			if (!drivingOnGround) {
				drivingOnGround = true;
				animTick = x;
			}

			int meters;
			if ((meters = x - animTick >> 12) > 0) {
				addScore(meters * 5);
				animTick = x - (x - animTick & 0xfff);
			}
		} else {
			drivingOnGround = false;
		}

		if (!frontDown && !rearDown && !bodyDown) {
			if (!airborne) {
				airborne = true;
				inputFlags = bodyAngle;
				crashX = x;
			}

			if (rollActive && maxHeight < y) {
				maxHeight = y;
			}

			if (jumpStartX > 0) {
				statValue = Math.abs(x - jumpStartX >> 12);
				errorText = String.valueOf(statValue);
			} else if (rollActive) {
				statValue = Math.abs(baseHeight - maxHeight >> 12);
				errorText = String.valueOf(statValue);
			} else if (canSit) {
				statValue = bodyAngle - standAngle;
				errorText = String.valueOf(statValue);
			} else if (lies) {
				statValue = standAngle - bodyAngle;
				errorText = String.valueOf(statValue);
			}
		} else {
			if (airborne) {
				airborne = false;
				int turned;
				if (inputFlags <= bodyAngle) {
					if ((turned = Math.abs(bodyAngle - inputFlags)) >= 900 && !hasAchievement(1024)) {
						setAchievement(1024, true);
						flashing = true;
					}
				} else {
					if ((turned = Math.abs(inputFlags - bodyAngle)) >= 900 && !hasAchievement(512)) {
						setAchievement(512, true);
						flashing = true;
					}
				}

				addScore(turned > 180 ? (turned - 180) * 5 : 0);
				if (x - crashX >= 491520 && !hasAchievement(2)) {
					setAchievement(2, true);
					flashing = true;
				}

				if (vertical < -20000) {
					int percent = smaller(Math.abs(vertical + 20000), 40000) * 100 / 40000;
					if (!rearDown && !frontDown) {
						addImpact(25 * percent / 100);
					} else {
						addImpact(10 * percent / 100);
					}
				}
			}

			if (rollActive) {
				clearSelection();
				rollActive = false;
				if (maxHeight < entries[activeIndex].posY) {
					failChallenge(3);
				} else {
					addScore(25 * Math.abs(baseHeight - maxHeight >> 12));
				}
			} else if (jumpStartX > 0) {
				clearSelection();
				int startX = jumpStartX;
				jumpStartX = 0;
				if (bulletX[barX] < entries[activeIndex].posX) {
					failChallenge(4);
				} else {
					addScore(25 * Math.abs(x - startX >> 12));
				}
			} else if (canSit) {
				clearSelection();
				int turned = bodyAngle - standAngle;
				canSit = false;
				if (turned < 180) {
					failChallenge(9);
				} else {
					addScore(5 * turned);
				}
			} else if (lies) {
				clearSelection();
				int turned = standAngle - bodyAngle;
				lies = false;
				if (turned < 180) {
					failChallenge(10);
				} else {
					addScore(5 * turned);
				}
			}
		}

		if (rearDown) {
			int force = drive * (!reversing && drive <= 0 ? 7 : 7);
			bulletLife[barY] += accelY[barY] * force;
			particleX[barY] -= angleV[barY] * force;
		}

		if (frontDown && reversing) {
			int force = drive * 7;
			bulletLife[barWidth] += accelY[barWidth] * force;
			particleX[barWidth] -= angleV[barWidth] * force;
		}

		if (gameMode == 1) {
			if (airTime > 0) {
				errorText = String.valueOf(Math.abs(entries[activeIndex].posX - bulletX[barX] >> 12) - 2);
				if (x > entries[activeIndex].posX) {
					failChallenge(12);
				} else if (speed <= 0) {
					bulletLife[barX] = 0;
					bulletLife[barWidth] = 0;
					bulletLife[barY] = 0;
					dirtyFlags[barX] = true;
					dirtyFlags[barWidth] = true;
					dirtyFlags[barY] = true;
					stopX = x;
					completeStop();
				}
			} else if (anchorY > 0) {
				errorText = String.valueOf(Math.abs(entries[activeIndex].posX - x >> 12) - 2);
				if (x > entries[activeIndex].posX) {
					failChallenge(11);
				}
			}
		}

		if (steer != 0) {
			cellValues[barX] += steer * 6144;
		}

		if (boost) {
			int push = 2 << 12;
			bulletLife[barX] += (int) ((long) sinLookup((bodyAngle + 90) * 5825 >> 12) * push >> 16);
			particleX[barX] += (int) ((long) sinLookup(bodyAngle * 5825 >> 12) * push >> 16);
			menuScrollY -= 2;
			menuScrollY = menuScrollY < 0 ? 0 : menuScrollY;
			headerDirty = true;
		}

	}

	public static final void renderCar() {
		updateView(bounded(bulletX[barX] + (bulletLife[barX] >> 3), viewOffset - viewShift + 43690), bulletY[barX]);
	}

	public static final void updateStartSequence() {
		if (phase == 1) {
			firstRun = true;
			if (enterMenu()) {
				phase++;
				phaseStartTime = cacheHolder.time;
				firstRun = false;
				activateMenu(true);
			}
		} else if (phase == 2) {
			if (cacheHolder.time - phaseStartTime > 3000) {
				phase++;
				slideMenuIn();
			}
		} else if (phase == 3 && slideMenuOut()) {
			phase = 0;
			changeState(52);
		}
	}

	public static final void hideMenu() {
		dashDir = -53;
	}

	public static final boolean enterMenu() {
		dashDir = 35;
		return true;
	}

	public static final void slideMenuIn() {
		dashDir = 35;
	}

	public static final boolean slideMenuOut() {
		dashDir = -53;
		return true;
	}

	public static final void drawMenuHeader() {
		setupLayerAt(23644142859714651L, 0, (dashDir < 0 ? 35 + -1 * dashDir : 35 - dashDir) + 0);
		drawSprite(graphics, 23, screenWidth, screenHeight);
		flushLayer();
	}

	public static final void drawMenuPanel(boolean showStatus) {
		setupLayer(536879300643L);
		Graphics gfx = graphics;
		int offset = dashDir < 0 ? 35 + -1 * dashDir : 35 - dashDir;
		gfx.setColor(2505302);
		fillRect(gfx, 0, 0 + offset, screenWidth, screenHeight);
		gfx.setColor(4742264);
		drawLine(gfx, 1, 1 + offset, screenWidth - 2, 1 + offset);
		int bottom = screenHeight - 12;
		gfx.setColor(1714235);
		fillRect(gfx, 0, bottom + offset, screenWidth, 12);
		gfx.setColor(2505302);
		int left = screenWidth / 3;
		drawLine(gfx, left, bottom + 0 + offset, screenWidth - 44, bottom + 0 + offset);
		drawLine(gfx, left + 3, bottom + 1 + offset, screenWidth - 44 - 3, bottom + 1 + offset);
		drawLine(gfx, left + 5, bottom + 2 + offset, screenWidth - 44 - 5, bottom + 2 + offset);
		drawLine(gfx, left + 8, bottom + 3 + offset, screenWidth - 44 - 9, bottom + 3 + offset);
		drawLine(gfx, left + 12, bottom + 4 + offset, screenWidth - 44 - 14, bottom + 4 + offset);
		gfx.setColor(1714235);
		int step = screenWidth >> 3;

		// slanted edge above the bottom bar
		for (int row = 0; row < 10; row++) {
			drawLine(gfx, 0, screenHeight - 12 - 9 + row + offset, step + 3 * row, screenHeight - 12 - 9 + row + offset);
		}

		gfx.setColor(2505302);
		drawLine(gfx, 0, screenHeight - 12 - 9 + offset, 3, screenHeight - 12 - 9 + offset);
		flushLayer();
		if (dashDir == 35 && showStatus) {
			drawStatus(false, 4090504);
		}

	}

	public static final void drawOverlay() {
		setupLayer(563499714609172L);
		TextPager pager;
		if ((pager = findFrame()) != null) {
			pager.paint(graphics);
		}

		flushLayer();
	}

	public static final void drawHud() {
		setupLayerAt(23644142859714651L, 0, dashDir < 0 ? 35 + -1 * dashDir : 35 - dashDir);
		Graphics gfx = graphics;
		gfx.setColor(2172207);
		fillRect(gfx, 4, 63, 36, 22);
		gfx.setColor(0);
		fillRect(gfx, 4, 59, 35, 24);
		gfx.setColor(6186096);
		fillRect(gfx, 5, 64, 34, 1);
		gfx.setColor(10857138);
		fillRect(gfx, 5, 84, 34, 1);
		gfx.setColor(6186096);
		fillRect(gfx, 5, 83, 34, 1);

		for (int i = 0; i < 4; i++) {
			drawSpriteFrame(gfx, 24, 4 + i * 9, 60, 1);
			if (firstRun) {
				drawSpriteFrame(gfx, 25, 2 + i * 5, 53 - (i + 1) * 3 + i * -2, 1);
			} else {
				drawSpriteFrame(gfx, 24, 4 + i * 9, 56, 0);
			}
		}

		if (gameMode == 1) {
			drawText(1, playerName, 22, 72, 3);
		}

		flushLayer();
	}

	public static final void renderFrame(boolean showHud, boolean showStatus) {
		int offset = dashDir < 0 ? 0 : dashDir;
		prepareFrame(false, false);
		drawScene(offset);
		if (shouldDrawPanel() || dashDir < 35) {
			drawMenuPanel(showStatus);
		}

		if (showHud) {
			drawHud();
		} else {
			drawMenuHeader();
		}

		if (dashDir == 35) {
			drawOverlay();
		}

	}

	public static final String describeEntry(Effect entry, int index) {
		int flags = entry.flags;
		switch (entry.heading) {
			case 0:
				textBuffer.setLength(0);
				textBuffer.append(getString(113));
				return textBuffer.toString();
			case 1:
				return getString(114);
			case 2:
			case 3:
			case 4:
			case 22:
				if ((flags & 0x10) != 0) {
					return getString(115);
				}
				if ((flags & 0x20) != 0) {
					return getString(116);
				}
				if ((flags & 0x40) == 0 && (flags & 0x80) == 0) {
					break;
				}
				return getString(118);
			case 5:
				if ((flags & 0x20) != 0) {
					return getString(117);
				}
				if ((flags & 0x40) == 0 && (flags & 0x80) == 0) {
					break;
				}
				return getString(118);
			case 11:
				return getString(131 + currentStage);
			case 12:
				return getString(134 + currentStage);
			case 13:
				return getString(136);
			case 14:
				return getString(123);
			case 15:
				return getString(124);
			case 16:
				return getString(126);
			case 17:
				return getString(128);
			case 18:
				return getString(121);
			case 19:
				return getString(122);
			case 20: {
				int nextY = 0;

				for (int i = index + 1; i < spriteCount; i++) {
					if (entries[i].heading == 25) {
						nextY = entries[i].posY;
						break;
					}
				}

				int height = Math.abs(nextY - entry.posY);
				int meters = Math.abs(height >> 12);
				textBuffer.setLength(0);
				textBuffer.append(getString(120));
				replacePlaceholder(textBuffer, 0, String.valueOf(meters));
				return textBuffer.toString();
			}
			case 21: {
				int nextX = 0;

				for (int i = index + 1; i < spriteCount; i++) {
					if (entries[i].heading == 25) {
						nextX = entries[i].posX;
						break;
					}
				}

				int distance = Math.abs(nextX) - Math.abs(entry.posX);
				int meters = Math.abs(distance >> 12);
				textBuffer.setLength(0);
				textBuffer.append(getString(119));
				replacePlaceholder(textBuffer, 0, String.valueOf(meters));
				return textBuffer.toString();
			}
			case 23:
				return getString(125);
			case 24:
				return getString(127);
			case 26:
				for (int i = index + 1; i < spriteCount; i++) {
					int nextFlags = entries[i].flags;
					if ((nextFlags & 0x40) != 0) {
						return getString(129);
					}

					if ((nextFlags & 0x80) != 0) {
						return getString(130);
					}
				}
				break;
			default:
				break;
		}

		return " ";
	}

	public static final String getRankName() {
		return rank >= 0 ? getString(137 + rank) : " ";
	}

	public static final void findStartEntry() {
		carIndex = -1;
		frozen = false;

		for (int i = 0; i < spriteCount; i++) {
			int heading;
			if ((heading = entries[i].heading) == 14 || heading == 15) {
				spawnCar(entries[i].posX, entries[i].posY, heading == 14);
				return;
			}
		}

	}

	public static final void spawnCar(int x, int y, boolean fast) {
		boosting = fast;
		int startY = y + 4096;
		if (hiTime != 2) {
			carIndex = pickStart(x, startY);
			ladderHeight = scaleLeft(carIndex);
			ladderTop = scaleRight(carIndex);
		} else {
			carIndex = computeTrackPoint(x, startY);
			ladderHeight = scaleWheelLeft(carIndex);
			ladderTop = scaleWheelRight(carIndex);
		}

		for (int i = 0; i < 20; i++) {
			updateAllUnits(fixedRatio(60, 1000));
		}

		dirtyFlags[carIndex] = true;
		dirtyFlags[ladderHeight] = true;
		dirtyFlags[ladderTop] = true;
	}

	public static final void startBoost() {
		frozen = true;
		boostTicks = 0;
		bulletLife[carIndex] = boosting ? 5 * bulletLife[barX] / 10 : 10 * bulletLife[barX] / 10;
		dirtyFlags[carIndex] = false;
		dirtyFlags[ladderHeight] = false;
		dirtyFlags[ladderTop] = false;
	}

	public static final void stopBoost() {
		frozen = false;
	}

	public static final void updateBoost() {
		if (bulletLife[carIndex] <= 0) {
			bulletLife[carIndex] = 35000;
		}

		boostTicks++;
		boolean tooFast = bulletLife[carIndex] > 140000;
		int direction = tooFast ? -1 : 1;
		int power = boosting ? 7 : 8;
		if (activeFlags[ladderHeight] || tooFast && activeFlags[ladderTop]) {
			int force = direction * power;
			bulletLife[ladderHeight] += accelY[ladderHeight] * force;
			particleX[ladderHeight] -= angleV[ladderHeight] * force;
		}

		// turn the car back when it tilts beyond 60 degrees
		int carAngle = angle[carIndex] * 57 >> 12;
		if (carAngle < -60 || carAngle > 60) {
			int turn = carAngle < 0 ? 1 : -1;
			cellValues[carIndex] += (turn << 1) << 12;
		}

		int playerX = bulletX[barX];
		int carX = bulletX[carIndex];
		if (boosting && playerX > carX + 16384) {
			stopBoost();
			return;
		}

		if (!boosting && boostTicks > 5 && playerX + 32768 < carX) {
			bulletLife[carIndex] = bulletLife[carIndex] >> 1;
			stopBoost();
			failChallenge(6);
		}
	}

	public static final void recordInput(int drive, int tilt, boolean boost) {
		if (inputPos < recordingBuffer.length) {
			byte bits = 0;
			if (drive == 1) {
				bits = 1;
			} else if (drive == -1) {
				bits = 2;
			}

			if (tilt == 1) {
				bits = (byte)(bits | 4);
			} else if (tilt == -1) {
				bits = (byte)(bits | 8);
			}

			if (boost) {
				bits = (byte)(bits | 16);
			}

			recordingBuffer[inputPos] = bits;
			++inputPos;
		}

	}
}
