import java.io.DataInputStream;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    // Replays one recorded input byte: bits 0-1 steer horizontally, bits 2-3 vertically, bit 4 is the action key.
    public static final void handleInput() {
        if (inputLen - 20 < inputPos) {
            byte keys = inputBuffer[smaller(inputLen, inputPos - 1)];
            inputLen++;
            int dx = 0;
            if ((keys & 1) != 0) {
                dx = 1;
            } else if ((keys & 2) != 0) {
                dx = -1;
            }
            int dy = 0;
            if ((keys & 4) != 0) {
                dy = 1;
            } else if ((keys & 8) != 0) {
                dy = -1;
            }
            updatePhysics(dx, dy, (keys & 0x10) != 0 && inputLen < inputPos);
            return;
        }
        setState(54);
    }

    // Layout: recorded length, board, stage, game mode, then the recorded input bytes.
    public static int writeRecording(byte[] data, int offset) {
        int pos = writeInt(data, offset, inputPos);
        data[pos++] = (byte) boardIndex;
        data[pos++] = (byte) currentStage;
        data[pos++] = (byte) gameMode;
        for (int n = 0; n < inputPos; n++) {
            data[pos++] = inputBuffer[n];
        }
        return pos;
    }

    public static int readRecording(byte[] data, int offset) {
        inputPos = data[offset++] & 0xff | data[offset++] << 8 & 0xff00 | data[offset++] << 16 & 0xff0000 | data[offset++] << 24 & ~0xffffff;
        boardIndex = data[offset++];
        currentStage = data[offset++];
        gameMode = data[offset++];
        for (int n = 0; n < inputPos; n++) {
            inputBuffer[n] = data[offset++];
        }
        startStage = currentStage;
        return offset;
    }

    public static void cancelRecording() {
        hasSavedData = false;
        inputPos = 0;
    }

    public static boolean hasRecording() {
        return hasSavedData;
    }

    public static void startPlayback() {
        inputLen = 0;
        finished = false;
        collisionEnabled = true;
        cacheHolder.clear();
        resetStartPosition();
    }

    public static void resetGame() {
        cacheHolder.reset();
        loopState = 0;
    }

    public static void runGameLoop() {
        for (int pass = 0; pass < 1; pass++) {
            frameHandled = false;
            final boolean replaying = inputLen < inputPos;
            cacheHolder.update();
            updateSprites();
            final int frameTicks = divFixedRaw(60, 1000);
            updateAllUnits(frameTicks);
            if (frozen && replaying) {
                updateBoost();
            }
            if ((gameOver || paused) && replaying) {
                updateRace();
            }
            handleInput();
            if (replaying) {
                renderCar();
            }
        }
    }

    public static void save() {
        if (menuActive) {
            menuActive = false;
            resetFrameCounter();
            return;
        }
        hasSavedData = true;
        flagValue = 5;
        if (refreshAll(5)) {
            flagValue = 0;
            menuActive = true;
            setState(52);
        }
    }

    public static void reset() {
        if (menuActive) {
            menuActive = false;
            resetFrameCounter();
            return;
        }
        inputPos = 0;
        hasSavedData = false;
        flagValue = 5;
        if (refreshAll(3)) {
            flagValue = 0;
            menuActive = true;
            setState(52);
        }
    }

    public static void options() {
        if (menuActive) {
            menuActive = false;
            resetFrameCounter();
            return;
        }
        flagValue = 8;
        if (refreshAll(5)) {
            flagValue = 0;
            menuActive = true;
            setState(52);
        }
    }

    public static final void resetEventState() {
        inputMark = 0;
        crashX = -1;
        eventTime = -1;
        airCounter = 0;
        crashCount = 0;
        menuRows = -1;
    }

    public static final void saveMark() {
        savedCursorX = inputMark;
    }

    public static final void restoreMark() {
        inputMark = savedCursorX;
    }

    public static final String textOf(final int index) {
        return getString(96 + index);
    }

    public static final void setFlagIf(final int flag, final boolean value) {
        if (value) {
            inputMark |= flag;
        }
    }

    public static boolean hasFlag(final int flag) {
        return (inputMark & flag) != 0;
    }

    // Awards 50 points for every 4096 units covered; a long enough run also earns flag 0x20.
    public static final void updateDistanceScore(final int time, final boolean z) {
        if (!z) {
            if (!flagN) {
                flagN = true;
                hitTimer = time;
                recoilTimer = time;
            }
            final int i = (time - recoilTimer) >> 12;
            if (i > 0) {
                addScore(i * 50);
                recoilTimer = time - ((time - recoilTimer) & 0xfff);
            }
            return;
        }
        if (flagN) {
            flagN = false;
            final int i = (time - recoilTimer) >> 12;
            if (i > 0) {
                addScore(i * 50);
                recoilTimer = time - ((time - recoilTimer) & 0xfff);
            }
            if (!hasFlag(0x20) && time - hitTimer >= 49152) {
                setFlagIf(0x20, true);
                flashing = true;
            }
        }
    }

    public static final void updateFalling(final int frame, final boolean z) {
        if (!z) {
            if (!falling) {
                falling = true;
                animFrame = frame;
                blinkTimer = frame;
            }
            final int i = (frame - blinkTimer) >> 12;
            if (i > 0) {
                addScore(i * 50);
                blinkTimer = frame - ((frame - blinkTimer) & 0xfff);
            }
            return;
        }
        if (falling) {
            falling = false;
            final int i2 = (frame - blinkTimer) >> 12;
            if (i2 > 0) {
                addScore(i2 * 50);
                blinkTimer = frame - ((frame - blinkTimer) & 0xfff);
            }
            if (!hasFlag(64) && frame - animFrame >= 65536) {
                setFlagIf(64, true);
                flashing = true;
            }
        }
    }

    // Each achievement is one bit of inputMark.
    public static final boolean checkAchievement(final int index) {
        switch (1 << index) {
            case 32:
                return hasFlag(0x20);
            case 64:
                return hasFlag(64);
            case 4096:
                setFlagIf(4096, gameMode == 1 && fullVersion && menuRows <= 8192);
                return hasFlag(0x1000);
            case 8192:
                setFlagIf(0x2000, !fullVersion && healthPercent == 100);
                return hasFlag(0x2000);
            case 32768:
                setFlagIf(32768, gameMode != 1 && crashCount >= 40);
                return hasFlag(32768);
            case 65536:
                setFlagIf(65536, airCounter >= 10);
                return hasFlag(65536);
            case 256:
                if (hasSpecialA) {
                    for (int i = 0; i < spriteCount; i++) {
                        final Effect effect = entries[i];
                        if (isSolidType(effect.type)) {
                            return false;
                        }
                    }

                    setFlagIf(256, true);
                }
                return hasFlag(256);
            case 2:
                return hasFlag(2);
            case 1024:
                return hasFlag(1024);
            case 512:
                return hasFlag(512);
            case 1:
                setFlagIf(1, gameMode == 1 && getExtra(boardIndex, currentStage) == 1);
                return hasFlag(1);
            case 2048:
                setFlagIf(0x800, gameMode == 1 && getExtra(boardIndex, currentStage) > 9);
                return hasFlag(0x800);
            case 4:
                setFlagIf(4, fullVersion && airCounter == 0);
                return hasFlag(4);
            case 8:
                setFlagIf(8, fullVersion && healthPercent == 100);
                return hasFlag(8);
            case 16384:
                return hasFlag(16384);
            case 128:
                if (finished2) {
                    for (int i = 0; i < spriteCount; i++) {
                        final Effect effect2 = entries[i];
                        if (effect2.type == 7 || effect2.type == 6) {
                            return false;
                        }
                    }

                    setFlagIf(128, true);
                }
                return hasFlag(128);
            default:
                return false;

            case 16:
                setFlagIf(16, eventTime > 0 && crashX < eventTime && eventTime - crashX <= 32768);
                return hasFlag(0x10);
        }
    }

    public static final void grantAchievements() {
        for (int i = 0; i < 17; i++) {
            if (checkAchievement(i)) {
                addScore(shadeOf(i));
            }
        }
    }

    public static final void describeAchievements() {
        boolean anyAchievements = false;
        textBuffer.append("|");
        textBuffer.append(getString(20));
        for (int i = 0; i < 17; i++) {
            if (checkAchievement(i)) {
                anyAchievements = true;
                String name = textOf(i);
                String score = String.valueOf(shadeOf(i));
                textBuffer.append("|");
                textBuffer.append(name);
                textBuffer.append(" +");
                textBuffer.append(score);
            }
        }

        if (!anyAchievements) {
            textBuffer.append("|");
            textBuffer.append(getString(19));
        }
    }

    public static final void resetGameState() {
        menuSelY = 0;
        healthPercent = 0;
        menuScrollY = 0;
        currentStage = startStage;
        fullVersion = false;
        creditsRunning = false;
        collisionEnabled = false;
        active = false;
        flashing = false;
        flashStart = -1;
        confirmPrompt = false;
        hiScore = -1;
        inGame = false;
        barHeight = shadeMid(boardIndex, currentStage);
        hiTime = shadeHigh(boardIndex, currentStage);
        menuAnimating = true;
        headerDirty = true;
        gameWon = false;
        gameLost = false;
        cheatEnabled = false;
        hasCheat = false;
        accelerating = false;
        if (gameMode == 1) {
            playerName = String.valueOf(getExtra(boardIndex, currentStage) + 1);
        }
        setPalette(boardIndex, currentStage);

        if (boardIndex == 0) {
            barColor = 0x957550;
        } else {
            if (boardIndex == 1) {
                barColor = 0x666531;
            } else {
                barColor = 0x96c7db;
            }
        }

        finished = gameMode == 1;
        dashTimer = 0;
        rank = -1;
        airTime = -1;
        activeIndex = -1;
        anchorY = -1;
        jumpStartX = -1;
        brakeStartX = -1;
        braking = false;
        canClimb = false;
        climbing = false;
        angleStep = 0;
        resetStartPosition();
        resetEventState();
        for (int i = 0; i < boardValues.length; i++) {
            boardValues[i] = 0;
        }

        cameraMode = 0;
        hintCount = 0;
        hintText = "0";
    }

    public static final void updateTimeLeft() {
        advanceTarget(divFixedRaw(60, 1000), barX);
        int timeLeft = targetDeltaX(barX);
        menuRows = (menuRows < 0) ? timeLeft : ((menuRows > timeLeft) ? timeLeft : menuRows);
        active = timeLeft < 40000;
        if (timeLeft <= 0) {
            finishGame(0);
        }
    }

    public static final void finishGame(final int result) {
        if (creditsRunning) {
            return;
        }

        clearSelection();
        cancelTarget();
        stopBoost();
        if (!fadeOut) {
            rank = result;
            fullVersion = false;
            startPhaseFive();
            setState(51);
            creditsRunning = true;
        }
    }

    public static final void checkLevelEnd() {
        if (creditsRunning) {
            return;
        }

        clearSelection();
        if (!fadeDone && !fadeOut && frozen && boosting) {
            finishGame(7);
            return;
        }
        if (gameMode == 1 && !fadeDone && anyEffectFlagged()) {
            finishGame(8);
            return;
        }
        if (gameMode == 1 && !fadeDone && climbing) {
            finishGame(10);
            return;
        }
        if (gameMode == 1 && !fadeDone && canClimb) {
            finishGame(9);
            return;
        }
        cancelTarget();
        stopBoost();
        fullVersion = true;
        startPhaseFour();
        fadeDone = false;
        setState(51);
        creditsRunning = true;
    }

    public static final boolean anyEffectFlagged() {
        for (int i = 0; i < spriteCount; i++) {
            final Effect effect = entries[i];
            if (effect.type != -1 && (effect.flags & 0x10) != 0) {
                return true;
            }
        }
        return false;
    }

    public static final void finishRound() {
        flagU = false;
        if (gameMode == 1) {
            setExtra(boardIndex, currentStage, getExtra(boardIndex, currentStage) + 1);
        }
        if (gameMode == 1 && !fullVersion) {
            setValue(gameMode, boardIndex, currentStage, -1);
        } else {
            if (gameMode == 1) {
                setLocked(boardIndex, currentStage, true);
                setFilled(boardIndex, currentStage, true);
            }
            grantAchievements();
            if (getLimit(boardIndex, currentStage) < menuSelY) {
                setValue(gameMode, boardIndex, currentStage, menuSelY);
                cheatEnabled = true;
            }
            if (gameMode == 2) {
                if (mapHeight == 0) {
                    hasCheat = true;
                }
                if (menuSelY > mapHeight) {
                    mapHeight = menuSelY;
                    System.arraycopy(boardValues, 0, flashTimers, 0, flashTimers.length);
                    gameWon = true;
                } else if (menuSelY < mapHeight) {
                    gameLost = true;
                }
            }
        }
        accelerating = false;
        dragging = fullVersion;
        creditsPos = menuSelY;
        infiniteLives = gameWon;
        slowMotion = gameLost;
        fastForward = cheatEnabled;
        restartPending = hasCheat;
        saveMark();
    }

    public static final void addScore(final int amount) {
        menuSelY += amount;
        menuSelY = (menuSelY > 9999990) ? 9999990 : menuSelY;
        menuAnimating = true;
        if (gameMode == 2) {
            final int stage = bulletX[barX] >> 13;
            if (stage > cameraMode && stage < boardValues.length) {
                cameraMode = stage;
                boardValues[cameraMode] = menuSelY;
            }
        }
    }

    public static final void addScroll(final int amount) {
        menuScrollY += amount;
        menuScrollY = (menuScrollY > 128) ? 128 : menuScrollY;
        headerDirty = true;
    }

    public static final void changeHealth(final int amount) {
        if (inGame) {
            return;
        }
        // A cheap hash of health and score picks the particle style.
        final int seed = (healthPercent + menuSelY) ^ 0xdeece66d;
        Effect.spawnScatter(bulletX[barWidth], bulletY[barWidth], 5, 90, 30, (((seed * -554899859 + 11) & 0x7fffffff) & 1) == 0 ? 4 : 2);
        healthPercent += amount;
        confirmPrompt = true;
        healthPercent = (healthPercent > 100) ? 100 : healthPercent;
        if (healthPercent == 100) {
            Effect.spawnTimed(bulletX[barX], bulletY[barX], 0, 7, 10, 10);
            bulletLife[barX] = 0;
            inGame = true;
        }
        if (healthPercent == 100 && anchorY > 0) {
            checkLevelEnd();
        } else if (healthPercent == 100) {
            finishGame(13);
        }
    }

    public static final boolean canPlace(final int x, final int y) {
        if (gameMode == 1) {
            return x > creditsSpeed || (x == creditsSpeed && y > creditsMax);
        }
        return !isFilled(x, y);
    }

    public static boolean hasAnyExtra() {
        for (int i = 0; i < 27; i++) {
            if (extraValues[i] >= 1) {
                return true;
            }
        }
        return false;
    }

    public static void startCampaignMode() {
        gameMode = 1;
        loadCampaign();
    }

    public static void setCampaignMode() {
        gameMode = 1;
    }

    public static void setPracticeMode() {
        gameMode = 0;
    }

    public static void startChallengeMode() {
        gameMode = 2;
        clearBestSplits();
        mapHeight = 0;
    }

    public static void abandonStage() {
        if (gameMode == 1) {
            setValue(1, boardIndex, currentStage, -1);
            setLocked(boardIndex, currentStage, false);
        }
    }

    public final void quitStage() {
        if (gameMode == 1) {
            setValue(1, boardIndex, currentStage, -1);
            setLocked(boardIndex, currentStage, false);
        }
        resetChallenge();
    }

    public static boolean isCampaignMode() {
        return gameMode == 1;
    }

    public static boolean isPracticeMode() {
        return gameMode == 0;
    }

    public static boolean isChallengeMode() {
        return gameMode == 2;
    }

    public static boolean isCampaignWon() {
        return gameMode == 1 && fullVersion;
    }

    public static boolean allStagesPlayed() {
        for (int stage = 0; stage < 9; stage++) {
            if (getLimit(boardIndex, stage) < 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isLastBoard() {
        return boardIndex == 2;
    }

    public static boolean isBeyondUnlockedBoard() {
        if (gameMode == 1) {
            return boardIndex > creditsSpeed;
        }
        return false;
    }

    // Picks the first unlocked stage of the board that has no result yet.
    public static final void selectFirstOpenStage(final int board) {
        startStage = 0;
        if (gameMode == 1) {
            for (int stage = 0; stage < 9; stage++) {
                int limit = getLimit(board, stage);
                if (!canPlace(board, stage) && limit < 0) {
                    startStage = stage;
                    return;
                }
            }
        }
    }

    public static void selectFirstBoard() {
        boardIndex = 0;
        boardChanged = true;
        selectFirstOpenStage(boardIndex);
    }

    public static void selectSecondBoard() {
        boardIndex = 1;
        boardChanged = true;
        selectFirstOpenStage(boardIndex);
    }

    public static void selectThirdBoard() {
        boardIndex = 2;
        boardChanged = true;
        selectFirstOpenStage(boardIndex);
    }

    // Unlocks three more stages once every unlocked stage has a result, moving on to the next board when full.
    public static void advanceUnlocks() {
        resetLimits();
        if (gameMode == 1) {
            for (int stage = 0; stage < creditsMax + 1; stage++) {
                if (getLimit(creditsSpeed, stage) < 0) {
                    return;
                }
            }
            creditsMax += 3;
            if (creditsMax > 8 && creditsSpeed < 2) {
                creditsMax = 2;
                creditsSpeed++;
                return;
            }
            if (creditsMax > 8 && creditsSpeed == 2) {
                creditsMax = 8;
            }
        }
    }

    public static void restoreRoundResult() {
        fullVersion = dragging;
        menuSelY = creditsPos;
        gameWon = infiniteLives;
        gameLost = slowMotion;
        cheatEnabled = fastForward;
        hasCheat = restartPending;
        restoreMark();
    }

    public static boolean canContinue() {
        return true;
    }

    public static final void clearBestSplits() {
        for (int i = 0; i < flashTimers.length; i++) {
            flashTimers[i] = 0;
        }
    }

    public static final void updateBestSplit() {
        int segment = bulletX[barX] >> 13;
        if (segment >= 0 && segment < flashTimers.length && flashTimers[segment] > hintCount) {
            hintCount = flashTimers[segment];
            hintText = String.valueOf(hintCount);
        }
    }

    public static void resetChallenge() {
        clearBestSplits();
        hintCount = 0;
        hintText = "0";
        mapHeight = 0;
    }

    public static final void loadCheatSetting() {
        String appProperty = instance.getAppProperty("Enable-Cheats");
        cheatsAllowed = appProperty != null && "true".equals(appProperty);
    }

    // Marks every stage of the current board as completed; the first stages get their preset scores.
    public static final void completeBoardCheat(final int screen, int presetCount) {
        if (screen == 16 && gameMode == 1) {
            for (int stage = 0; stage < 9; stage++) {
                int score = 100;
                if (presetCount > 0) {
                    score = shadeDark(boardIndex, stage);
                    presetCount--;
                }
                setValue(1, boardIndex, stage, score);
                setLocked(boardIndex, stage, true);
                setFilled(boardIndex, stage, true);
                if (stage == currentStage) {
                    menuSelY = score;
                }
                if (creditsMax < stage) {
                    creditsMax = stage;
                }
            }
            fadeDone = true;
            checkLevelEnd();
        }
    }

    public static void handleCheatCode(final int code) {
        if (cheatsAllowed) {
            int key = currentKey();
            switch (code) {
                case 4369:
                    fadeActive = true;
                    return;
                case 4370:
                    if (key == 16) {
                        checkLevelEnd();
                        return;
                    }
                    break;
                case 4371:
                    creditsMax = 8;
                    creditsSpeed = 2;
                    for (int i = 0; i < 27; i++) {
                        filledCells[i] = true;
                    }
                    break;
                case 4372:
                    fadeActive = true;
                    fadeOut = true;
                    return;
                case 8736:
                    completeBoardCheat(key, 0);
                    break;
                case 8737:
                    completeBoardCheat(key, 1);
                    return;
                case 8738:
                    completeBoardCheat(key, 2);
                    return;
                case 8739:
                    completeBoardCheat(key, 3);
                    return;
                case 8740:
                    completeBoardCheat(key, 4);
                    return;
                case 8741:
                    completeBoardCheat(key, 5);
                    return;
                case 8742:
                    completeBoardCheat(key, 6);
                    return;
                case 8743:
                    completeBoardCheat(key, 7);
                    return;
                case 8744:
                    completeBoardCheat(key, 8);
                    return;
                case 8745:
                    completeBoardCheat(key, 9);
                    return;
                default:
                    break;
            }
        }
    }

    public static Main instance;
    public static int screenWidth;
    public static int screenHeight;
    public static int keyState;
    private static boolean loading;
    public static DataInputStream dataInput;
    public static int counter;
    public static int lastKeyValue;
    public static int count;
    public static int rowCount;
    public static int pageOffset;
    public static int cursorX;
    public static int cursorY;
    public static int selectedItem;
    public static int menuIndex;
    public static boolean soundEnabled;
    private static boolean busy;
    private static boolean initialized;
    public static int flagValue;
    public static StringBuffer textBuffer;
    public static boolean menuActive;
    public static boolean frameHandled;
    public static Effect[] entries;
    public static int spriteCount;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletLife;
    public static int[] bulletVelX;
    public static int[] bulletVelY;
    public static int[] bulletAngle;
    public static int[] bulletState;
    public static int worldWidth;
    public static int worldHeight;
    public static boolean hasSpecialA;
    public static boolean finished2;
    public static int barX;
    public static int barWidth;
    public static boolean flagL;
    public static boolean falling;
    public static boolean flagN;
    public static int animFrame;
    public static int hitTimer;
    public static int blinkTimer;
    public static int recoilTimer;
    public static boolean firstRun;
    public static int dashTimer;
    public static int rank;
    public static int airTime;
    public static int anchorY;
    public static int jumpStartX;
    public static int brakeStartX;
    public static boolean braking;
    public static int activeIndex;
    public static boolean canClimb;
    public static boolean climbing;
    public static int angleStep;
    public static int carIndex;
    public static int ladderHeight;
    public static int ladderTop;
    public static boolean frozen;
    public static boolean boosting;
    public static int boostTicks;
    public static boolean flagU;
    public static boolean hasSavedData;
    public static byte[] inputBuffer;
    public static int inputPos;
    public static int inputLen;
    public static int inputMark;
    public static int savedCursorX;
    public static int savedCursorY;
    public static boolean flagW;
    public static int menuCursor;
    public static int crashX;
    public static int eventTime;
    public static int menuRows;
    public static int airCounter;
    public static int crashCount;
    public static int menuSelY;
    public static int healthPercent;
    public static int menuScrollY;
    public static boolean accelerating;
    public static boolean menuAnimating;
    public static boolean headerDirty;
    public static String playerName;
    public static int gameMode;
    public static int boardIndex;
    public static int currentStage;
    public static boolean inGame;
    public static boolean fullVersion;
    public static boolean dragging;
    public static int creditsPos;
    public static boolean creditsRunning;
    public static int creditsSpeed;
    public static int creditsMax;
    public static boolean collisionEnabled;
    public static boolean active;
    public static boolean finished;
    public static boolean flashing;
    public static int flashStart;
    public static boolean confirmPrompt;
    public static int hiScore;
    public static int barHeight;
    public static int hiTime;
    public static boolean hasCheat;
    public static boolean gameWon;
    public static boolean gameLost;
    public static boolean cheatEnabled;
    public static boolean infiniteLives;
    public static boolean slowMotion;
    public static boolean fastForward;
    public static boolean restartPending;
    public static int barColor;
    public static int[] boardValues;
    public static int[] flashTimers;
    public static int cameraMode;
    public static int mapHeight;
    public static int hintCount;
    public static String hintText;
    public static boolean fadeActive;
    public static boolean fadeOut;
    public static boolean fadeDone;
    private static boolean cheatsAllowed;
    public static int loopState;
    public static RandomSource cacheHolder;
    public static int lastFrameTime;
    public static int frameTime;
    public static final int frameDelay;
    public static int frameCount;
    public static boolean paused;
    public static boolean gameOver;
    public static int scrollSpeed;
    public static int bonusCount;
    public static String statusText;
    public static int startStage;
    public static boolean boardChanged;
    public static final boolean[] filledCells;
    public static final int[] extraValues;

}
