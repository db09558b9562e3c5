import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static int frameRate = 60;
    public static GameCanvas2 screen;
    public static Display display;
    public static Main midlet;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int cursorX;
    public static int cursorY;
    public static int counter;
    private static boolean headerDirty = true;
    private static boolean keyStolen;
    private static boolean justLoadedMenu;
    public static final byte[] data;
    public static int screenHeight;
    public static int time;
    public static int arrowCount;
    public static int warpFrom;
    private static boolean resuming;
    private static boolean alertBoxOff;
    public static int messageIsMobile;
    public static int keyCount;
    public static int lastKeyValue;
    private static byte[] frameBuffer;
    public static boolean frameChained;
    public static Font[] fonts;
    private static long elapsedTime;
    public static int borderColor;
    public static int cameraY;
    public static int[][] animTable;
    public static int[] mapFlags;
    public Timer frameTimer;
    public GameCanvas currentScreen;
    public int languageIndex;
    public static int count;
    public static Image[] iconImages;
    public static int rowCount;
    public static int colCount;
    public static int animFrame2;
    public static volatile int frameTick;
    private static boolean loading;
    public static long[] flagMasks;
    public static int[] indices;
    public static final RandomSource loopState;
    public static int currentSlot;
    private static int lastIndex;
    private static int[] slotIndexes;
    public static int[] colorPalette;
    private static int paletteIndex;
    public static int hitCount;
    public static int bestTime;
    public static boolean needRepaint;
    private static boolean shouldRepaint2;
    private static boolean forceRepaint;
    public static TextPager activeEffect;
    private static int saveCountMax;
    private static int saveCountCurrent;
    public static boolean debugMode;
    private static boolean busy;
    private static int[] indexTable;
    public static int exitCode;
    public static boolean finished;
    public static boolean isRunning;
    public static int viewX;
    public static int heightOffset;
    public static int cursorLimit;
    public static int[] curveX;
    public static int[] curveY;
    public static int miss;
    public static int coins;
    public static Effect[] entries;
    public static int spriteCount;
    public static int[] cellStates;
    public static int[] cellHits;
    public static boolean[] enemyVisible;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletTimers;
    public static int[] bulletAngle;
    public static int eventCount;
    public static short[] noteData;
    public static byte[] buffer;
    public static int objectCount;
    public static int[] checkpoints;
    public static int barY;
    public static boolean climbing;
    public static boolean falling;
    public static boolean accelerating;
    public static int barX;
    public static int carIndex;
    public static String errorText;
    public static boolean menuAnimating;
    public static boolean backgroundBuilt;
    public static int dashTimer;
    public static int phase;
    public static int phaseStartTime;
    public static boolean hasSavedData;
    public static int ladderHeight;
    public static int ladderTop;
    public static int boostTicks;
    public static boolean frozen;
    public static int shakeY;
    public static boolean flagU;
    public static boolean musicOn;
    public static int inputPos;
    public static int inputLen;
    public static boolean soundOn;
    public static int menuRows;
    public static int menuSelY;
    public static int healthPercent;
    public static int menuScrollY;
    public static boolean fullVersion;
    public static boolean newVersion;
    public static boolean audioLoaded;
    public static String playerName;
    public static int gameMode;
    public static int boardIndex;
    public static int currentStage;
    public static boolean imagesDone;
    public static boolean isEnhancedDevice;
    public static int creditsPos;
    public static int creditsSpeed;
    public static int creditsMax;
    public static boolean active;
    public static int flashStart;
    public static int hiScore;
    public static int hiTime;
    public static int barColor;
    public static int mapHeight;
    public static int hintCount;
    public static String hintText;
    public static boolean fadeIn;
    public static int layerIndex;
    public static RandomSource cacheHolder;
    public static int width;
    public static int bitIndex;
    public static int cameraStartX;
    public static int cameraStartY;
    public static int mapWidth;
    public static int cameraMinZ;
    public static int barHeight2;
    public static int lastScreenY;
    public static boolean paused;
    public static boolean gameOver;
    public static int bufferSize;
    public static int hazardTimer;
    public static int bottomMargin;
    public static int boardX;
    public static int boardY;
    public static int clipX;
    public static int angleDelta;
    public static int angleAccum;
    public static int angle;
    
    public static final void clearScreen() {
        Main.setClipArea(Main.graphics, 0, 0, 128, 160);
        Main.graphics.setColor(16777215);
        Main.fillRectangle(Main.graphics, 0, 0, 128, 160);
    }
    
    public void pauseApp() {
        synchronized (Main.lock) {
            Main.suspendGame();
        }
    }
    
    public static final void tickAnimFrame() {
        Main.animFrame2++;
    }
    
    public static final void waitForLock() {
        synchronized (Main.lock) {
        }
    }
    
    public static final void pauseGame() {
        synchronized (Main.lock) {
            Main.suspendGame();
        }
    }
    
    public static final void paintScreen(final Graphics graphics, final int n, final int n2) {
        synchronized (Main.lock) {
            Main.renderFrame(graphics, n, n2);
            if (isPaused()) {
                drawPauseOverlay(graphics);
            }
            Main.paintForeground(graphics, n, n2);
        }
    }
    
    private static final void drawPauseOverlay(final Graphics graphics) {
        final int largerThan = larger(44, 53);
        graphics.setColor(0);
        fillRectangle(graphics, 0, 160 - largerThan, 128, largerThan);
        graphics.setColor(13421772);
        drawLineSegment(graphics, 1, 160 - largerThan + 2, 126, 160 - largerThan + 2);
        graphics.setFont(getDefaultFont());
        graphics.drawString(splitToken("Paused,Pausiert,En pausa,Pause,In pausa", midlet.languageIndex, ','), 64, 160 - largerThan + 6, 17);
        graphics.drawString(splitToken("Resume,Weiter,Seguir,Retour,Riprendi", midlet.languageIndex, ','), 2, 158, 36);
    }
    
    public static final boolean isPaused() {
        if (Main.frameTick == 2) {
            return true;
        }
        return false;
    }
    
    public static final void resumeGame() {
        Main.clearPressedKeys();
        Main.clearHeldKeys();
        if (Main.frameTick == 2) {
            Main.frameTick = 1;
            Main.loopState.resume();
            Main.midlet.currentScreen = new GameCanvas();
            Main.midlet.frameTimer.schedule(Main.midlet.currentScreen, Main.frameRate, Main.frameRate);
            Main.resumeAudio();
            requestRepaint(true);
            Main.screen.requestRedraw();
        }
    }
    
    public static final void suspendGame() {
        if (Main.loading) {
            return;
        }
        if (Main.frameTick == 1) {
            Main.frameTick = 2;
            Main.clearPressedKeys();
            Main.clearHeldKeys();
            Main.pauseAudio();
            requestRepaint(true);
            Main.loopState.pause();
            if (Main.midlet.currentScreen != null) {
                Main.midlet.currentScreen.cancel();
                Main.midlet.currentScreen = null;
            }
            Main.screen.requestRedraw();
        }
    }
    
    public final void stopGame() {
        synchronized (Main.lock) {
            Main.loopState.stop();
            if (this.currentScreen != null) {
                this.currentScreen.cancel();
                this.currentScreen = null;
            }
            if (getCurrentSlot() == 41) {
                return;
            }
            Main.releaseTrack();
        }
    }
    
    public final void initialize() {
        synchronized (Main.lock) {
            if (Main.frameTick != 0) {
                return;
            }
            Main.frameTick = 2;
            Main.midlet = this;
            Main.display = Display.getDisplay(this);
            Main.screen = new GameCanvas2();
            this.frameTimer = new Timer();
            readResource("/db");
            // Table count sits at offset 3; each table then lists its column byte widths,
            // a 16-bit row count and the packed values (first byte of each value signed).
            int n = 4;
            final int tableCount = Main.data[3];
            Main.animTable = new int[tableCount][];
            Main.mapFlags = new int[tableCount];
            for (int i = 0; i < tableCount; ++i) {
                final int size = Main.data[n++];
                final byte[] array = new byte[size];
                for (int j = 0; j < size; ++j) {
                    array[j] = Main.data[n++];
                }
                final int k = ((Main.data[n++] & 0xFF) << 8 | (Main.data[n++] & 0xFF));
                final int[] animTable = new int[k * size];
                int n5 = 0;
                for (int l = 0; l < k; ++l) {
                    for (int n2 = 0; n2 < size; ++n2) {
                        int n3 = 0;
                        for (int n4 = 0; n4 < array[n2]; ++n4) {
                            n3 = (n3 << 8 | ((n4 > 0) ? (Main.data[n++] & 0xFF) : Main.data[n++]));
                        }
                        animTable[n5++] = n3;
                    }
                }
                Main.animTable[i] = animTable;
                Main.mapFlags[i] = size;
            }
            Main.resumeGame();
            Main.display.setCurrent(Main.screen);
            Main.iconImages = new Image[2];
            Main.iconImages[0] = loadImage("/logo.png");
            for (int n6 = 1; n6 < 2; ++n6) {
                Main.iconImages[1] = loadImage("/logo.png" + 2);
            }
            Main.clearFlags();
            Main.flagMasks[1] = 24L;
            Main.flagMasks[2] = 419430720L;
            Main.flagMasks[3] = 0L;
            Main.flagMasks[4] = 0L;
            Main.flagMasks[5] = 52776576483392L;
            Main.flagMasks[6] = 0L;
            Main.flagMasks[7] = 0L;
            Main.flagMasks[8] = 0L;
            Main.flagMasks[9] = 0L;
            Main.flagMasks[10] = 0L;
            Main.flagMasks[11] = 0L;
            Main.flagMasks[12] = 0L;
            Main.flagMasks[13] = 6144L;
            Main.flagMasks[14] = 2048L;
            Main.flagMasks[15] = 0L;
            Main.flagMasks[16] = 8192L;
            Main.flagMasks[17] = 0L;
            Main.flagMasks[18] = 0L;
            Main.flagMasks[19] = 0L;
            Main.flagMasks[20] = 0L;
            Main.flagMasks[21] = 1L;
            Main.flagMasks[22] = 24L;
            Main.flagMasks[23] = 24L;
            Main.flagMasks[24] = 0L;
            Main.flagMasks[25] = 0L;
            Main.flagMasks[26] = 2799699008L;
            Main.flagMasks[27] = 320L;
            Main.flagMasks[28] = 0L;
            Main.flagMasks[29] = 1L;
            Main.flagMasks[30] = 0L;
            Main.flagMasks[31] = 1L;
            Main.flagMasks[32] = 1L;
            Main.flagMasks[33] = 16501268545856L;
            Main.flagMasks[34] = 1L;
            Main.flagMasks[35] = 1L;
            Main.flagMasks[36] = 0L;
            Main.flagMasks[37] = 211106232532992L;
            Main.flagMasks[38] = 0L;
            Main.flagMasks[39] = 24L;
            Main.flagMasks[40] = 0L;
            Main.flagMasks[41] = 0L;
            Main.flagMasks[42] = 0L;
            Main.flagMasks[43] = 0L;
            Main.flagMasks[44] = 262656L;
            Main.flagMasks[45] = 66048L;
            Main.flagMasks[46] = 24L;
            Main.flagMasks[47] = 0L;
            Main.flagMasks[48] = 0L;
            Main.flagMasks[49] = 131584L;
            Main.flagMasks[50] = 66048L;
            Main.flagMasks[51] = 24L;
            Main.flagMasks[52] = 0L;
            Main.flagMasks[53] = 24L;
            Main.flagMasks[54] = 0L;
            Main.flagMasks[55] = 0L;
            Main.flagMasks[56] = 256L;
            Main.flagMasks[57] = 124554051904L;
            Main.flagMasks[58] = 24L;
            Main.flagMasks[59] = 0L;
            Main.flagMasks[60] = 962072674624L;
            Main.flagMasks[61] = 0L;
            Main.flagMasks[62] = 1L;
            Main.flagMasks[63] = 320L;
            Main.flagMasks[64] = 1L;
            Main.flagMasks[65] = 1L;
            Main.flagMasks[66] = 320L;
            Main.flagMasks[67] = 0L;
            Main.flagMasks[68] = 256L;
            Main.gotoScreen(36, false);
        }
    }
    
    public static final int getTime() {
        return Main.loopState.time;
    }
    
    public static final int getElapsedTime() {
        return min(getTime() - Main.hitCount, Main.bestTime - Main.hitCount);
    }
    
    public static final int getCurrentSlot() {
        return Main.currentSlot;
    }
    
    public static final RandomSource getLoopState() {
        return Main.loopState;
    }
    
    public static final String getLeftSoftKeyLabel() {
        int n2;
        int n = (n2 = Main.slotIndexes[0]) == -128 ? Main.slotIndexes[5] : n2;
        if (n == -128) {
            return null;
        }
        return getLabel(n);
    }
    
    public static final String getRightSoftKeyLabel() {
        int n2;
        int n = (n2 = Main.slotIndexes[1]) == -128 ? Main.slotIndexes[3] : n2;
        if (n == -128) {
            return null;
        }
        return getLabel(n);
    }
    
    public static final boolean triggerSlot(final int n) {
        final int n2 = Main.slotIndexes[n];
        if (n2 == -128) {
            return false;
        }
        runCommand(n2);
        return true;
    }
    
    public static final int getItemCount() {
        return Main.paletteIndex;
    }
    
    public static final int getSelectedIndex() {
        return Main.indices[Main.currentSlot];
    }
    
    public static final void setSelectedIndex(final int n) {
        Main.indices[Main.currentSlot] = n;
        requestRepaint(false);
    }
    
    public static final String getItemLabel(final int n) {
        return getLabel(Main.colorPalette[n]);
    }
    
    public static final int getItem(final int n) {
        if (Main.paletteIndex <= n) {
            return -128;
        }
        return Main.colorPalette[n];
    }
    
    public static final void requestRepaint(final boolean force) {
        Main.needRepaint = true;
        Main.shouldRepaint2 = (Main.shouldRepaint2 || force);
    }
    
    public static final boolean needsRepaint() {
        if (!Main.forceRepaint && !isPaused()) {
            return false;
        }
        return true;
    }
    
    public static final void gotoScreen(int n, final boolean back) {
        final int currentSlot = Main.currentSlot;
        if (!back) {
            Main.indexTable[n] = currentSlot;
        }
        Main.busy = true;
        leaveScreen();
        Main.currentSlot = n;
        enterScreen();
        Main.busy = false;
        requestRepaint(currentSlot != n);
    }
    
    public static final boolean pressSlot(final int n) {
        if (Main.slotIndexes[n] != -128) {
            triggerSlot(n);
            Main.clearHeldKeys();
            return true;
        }
        return false;
    }
    
    public static final void setPendingCommand(final int n) {
        Main.lastIndex = n;
    }
    
    public static final boolean runPendingCommand() {
        if (Main.lastIndex != -1) {
            return runCommand(Main.lastIndex);
        }
        return false;
    }
    
    public static final boolean runCommand(final int n) {
        Main.lastIndex = -1;
        if (Main.saveCountMax > 0) {
            final int saveCountCurrent = Main.saveCountCurrent;
            Main.saveCountCurrent = nextIndex(Main.saveCountCurrent, Main.saveCountMax, true);
            if (Main.saveCountCurrent != saveCountCurrent) {
                requestRepaint(false);
                setCurrentValue(Main.saveCountCurrent);
            }
        }
        if (Main.activeEffect != null && Main.activeEffect.getSelected() == n) {
            Main.activeEffect.advance();
            Main.refreshTrack();
            return true;
        }
        final int currentSlot = Main.currentSlot;
        final int slotValue = getSlotValue(n);
        if (!checkCondition(slotValue & 0xFF)) {
            return false;
        }
        Main.doAction(slotValue >> 8 & 0xFF);
        return currentSlot == Main.currentSlot && Main.doTransition(slotValue >> 16);
    }
    
    public static final void doAction(final int n) {
        switch (n) {
            case 1: {
                Main.midlet.retryTurn();
                return;
            }
            case 2: {
                Main.midlet.advanceTurn();
                return;
            }
            case 3: {
                enableAudio();
                return;
            }
            case 4: {
                disableAudio();
                return;
            }
            case 5: {
                enterLoadState();
                return;
            }
            case 6: {
                Main.midlet.prepareGame();
                return;
            }
            case 7: {
                Main.midlet.startGame();
                return;
            }
            case 8: {
                for (int i = 0; i < 1; ++i) {
                    Main.cacheHolder.tick();
                    Main.updateSprites();
                    Main.updateAllUnits(divFixedRaw(60, 1000));
                    if (!Main.fadeIn) {
                        Main.updateControls();
                    }
                    if (Main.frozen) {
                        Main.updateFrozenState();
                    }
                    if (Main.gameOver || Main.paused) {
                        Main.updateEndState();
                    }
                    Main.updateCamera();
                    final int bar = Main.barX;
                    final int segment = clamp((Main.bulletX[bar] * 6 >> 12) / 12, 0, Main.objectCount - 1);
                    int hitSegment;
                    if (Main.buffer[segment] == 7) {
                        final int offset = divFixedRaw(-3, 10);
                        final int tilt = Main.bulletAngle[bar] * 57 >> 12;
                        int y = Main.bulletY[bar] + (int) ((long) sinLookup((tilt + 90) * 5825 >> 12) * 0 >> 16);
                        y = y + (int) ((long) sinLookup(tilt * 5825 >> 12) * offset >> 16);
                        if ((54613 + Main.heightOffset - y) * 6 >> 12 > Main.noteData[segment] + ((54613 + Main.heightOffset - 109226) * 6 >> 12)) {
                            hitSegment = segment;
                        } else {
                            hitSegment = -1;
                        }
                    } else {
                        hitSegment = -1;
                    }
                    if (hitSegment != -1) {
                        Main.addScore(100);
                        Main.setStatusFlag(16384, true);
                    }
                    if (Main.gameMode == 2) {
                        Main.updateOpponent();
                    }
                }
                Main.renderCar();
                return;
            }
            case 9: {
                Main.cacheHolder.tick();
                Main.updateSprites();
                Main.updateStartSequence();
                Main.updateAllUnits(divFixedRaw(60, 1000));
                return;
            }
            case 10: {
                Main.isRunning = true;
                if (!Main.flagU) {
                    Main.inputPos = 0;
                    Main.flagU = true;
                }
                Main.cacheHolder.tick();
                Main.updateSprites();
                Main.updateStartSequence();
                Main.updateAllUnits(divFixedRaw(60, 1000));
                Main.updateControls();
                Main.updateCamera();
                if (Main.gameMode == 2) {
                    Main.updateOpponent();
                }
                Main.renderCar();
                return;
            }
            case 11: {
                suspendPlayer();
                return;
            }
            case 12: {
                resumePlayer();
                return;
            }
            case 13: {
                Main.midlet.unloadGame();
                return;
            }
            case 14: {
                Main.midlet.releaseGame();
                return;
            }
            case 15: {
                toggleOptionB();
                return;
            }
            case 16: {
                Main.moveToward(Main.entries[Main.dashTimer].posX);
                int n2 = 0;
                int heading = 0;
                while (n2 == 0) {
                    Main.dashTimer++;
                    Main.dashTimer = ((Main.dashTimer >= Main.spriteCount) ? 0 : Main.dashTimer);
                    final Effect entry = Main.entries[Main.dashTimer];
                    n2 = (((heading = entry.heading) != 1 && heading != 0 && (heading < 11 || heading > 21) && heading != 23 && heading != 24
                            && heading != 26) ? 0 : 1);
                    if (n2 == 0) {
                        n2 = (((heading >= 2 && heading <= 5) || heading == 22) && entry.flags != 0) ? 1 : 0;
                    }
                }
                if (heading == 0) {
                    Main.moveToward(Main.entries[0].posX);
                }
                return;
            }
            case 17: {
                if (Main.entries[Main.dashTimer].heading == 0 || Main.stepPath(Main.entries[Main.dashTimer].posX)) {
                    setPendingCommand(52);
                }
                return;
            }
            case 18: {
                Main.collectGarbageAndWait();
                return;
            }
            case 19: {
                Main.moveToward(Main.entries[0].posX);
                return;
            }
            case 20: {
                Main.resetPhaseOne();
                return;
            }
            case 21: {
                Main.updatePhaseTwo();
                return;
            }
            case 22: {
                hideMenu();
                return;
            }
            case 23: {
                if (Main.enterMenu()) {
                    setPendingCommand(52);
                }
                return;
            }
            case 24: {
                showMenu();
                return;
            }
            case 25: {
                if (Main.leaveMenu()) {
                    setPendingCommand(52);
                }
                return;
            }
            case 26: {
                Main.active = false;
                Main.phase = 1;
                Main.hideMenu();
                return;
            }
            case 27: {
                Main.phase = 2;
                Main.cacheHolder.tick();
                Main.phaseStartTime = Main.cacheHolder.time;
                Main.updatePhaseTwo();
                return;
            }
            case 28: {
                saveSettings();
                return;
            }
            case 29: {
                Main.midlet.loadSettings();
                return;
            }
            case 30: {
                resetSettings();
                return;
            }
            case 31: {
                Main.midlet.refreshLanguages();
                return;
            }
            case 32: {
                Main.midlet.syncLanguageIndex();
                return;
            }
            case 33: {
                Main.midlet.initLanguage();
                return;
            }
            case 34: {
                Main.midlet.nextLanguage();
                return;
            }
            case 35: {
                Main.midlet.previousLanguage();
                return;
            }
            case 36: {
                toggleOptionD();
                return;
            }
            case 37: {
                toggleOptionE();
                return;
            }
            case 38: {
                toggleSoundOption();
                return;
            }
            case 39: {
                initState();
                return;
            }
            case 40: {
                resetPhaseZero();
                return;
            }
            case 41: {
                openHelp();
                return;
            }
            case 42: {
                nextHelpPage();
                return;
            }
            case 43: {
                previousHelpPage();
                return;
            }
            case 44: {
                openAbout();
                return;
            }
            case 45: {
                scrollUp();
                return;
            }
            case 46: {
                scrollDown();
                return;
            }
            case 47: {
                scrollReset();
                return;
            }
            case 48: {
                Main.midlet.loadAllRecords();
                return;
            }
            case 49: {
                openHighScores();
                return;
            }
            case 50: {
                clearHighScores();
                return;
            }
            case 51: {
                submitScore();
                return;
            }
            case 52: {
                toggleOptionC();
                return;
            }
            case 53: {
                selectLevel();
                return;
            }
            case 54: {
                nextLevel();
                return;
            }
            case 55: {
                previousLevel();
                return;
            }
            case 56: {
                cursorPrev();
                return;
            }
            case 57: {
                cursorNext();
                return;
            }
            case 58: {
                cursorUp();
                return;
            }
            case 59: {
                cursorDown();
                return;
            }
            case 60: {
                confirmSelection();
                return;
            }
            case 61: {
                cancelSelection();
                return;
            }
            case 62: {
                advanceTile();
                return;
            }
            case 63: {
                handleInput();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    // 0 fails, -3 stays, -2 reruns the selected item, -1 exits, -4 goes back,
    // 69 and above pick the first matching entry of a rule table, others open that screen.
    public static final boolean doTransition(final int n) {
        if (n == 0) {
            return false;
        }
        if (n == -3) {
            return true;
        }
        if (n == -2) {
            final int selected = Main.indices[Main.currentSlot];
            runCommand(Main.colorPalette[selected]);
        }
        else if (n == -1) {
            Main.currentSlot = 0;
            Main.clearFlags();
            Main.midlet.destroyApp(true);
            Main.midlet.notifyDestroyed();
        }
        else if (n == -4) {
            gotoScreen(Main.indexTable[Main.currentSlot], true);
        }
        else {
            if (n >= 69) {
                int row = getTileValue(2, n - 69, 0);
                while (true) {
                    final int entry = getTileValue(3, row, 0);
                    if (checkCondition(entry & 0xFF)) {
                        doAction(entry >> 8 & 0xFF);
                        doTransition(entry >>> 16);
                        return true;
                    }
                    row++;
                }
            }
            gotoScreen(n, false);
        }
        return true;
    }
    
    // Values above 127 negate the condition in the low seven bits.
    public static final boolean checkCondition(final int n) {
        boolean b = true;
        switch (n & 0x7F) {
            case 1: {
                b = isAlwaysOpen();
                break;
            }
            case 2: {
                b = Main.isPlaying();
                break;
            }
            case 3: {
                b = Main.hasNoBlocker();
                break;
            }
            case 4: {
                b = hasSavedGame();
                break;
            }
            case 5: {
                b = isSoundEnabled();
                break;
            }
            case 6: {
                b = isVibrationEnabled();
                break;
            }
            case 7: {
                b = isFirstPage();
                break;
            }
            case 8: {
                b = isLastPage();
                break;
            }
            case 9: {
                b = isLevelLocked();
                break;
            }
            case 10: {
                b = Main.midlet.hasNoLanguage();
                break;
            }
            case 11: {
                b = isDemoVersion();
                break;
            }
            case 12: {
                b = Main.canPause();
                break;
            }
            case 13: {
                b = hasHighScore();
                break;
            }
            case 14: {
                b = isGameFinished();
                break;
            }
            case 15: {
                b = Main.isCurrentFilled();
                break;
            }
            case 16: {
                b = Main.isCurrentOpen();
                break;
            }
            case 17: {
                b = hasNextEntry();
                break;
            }
            case 18: {
                b = Main.isReady();
                break;
            }
            default: {
                break;
            }
        }
        if (n > 127) {
            return !b;
        }
        return b;
    }

}
