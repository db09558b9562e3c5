import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static final Object syncLock = new Object();
    public static int currentState;
    public static int nextState;
    public static int pendingState = -1;
    private static boolean firstFrame = true;
    private static boolean interrupted;
    public static final int[] sineTable = new int[91];
    public static final byte[] fontData;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;
    public static int keysDown;
    public static int keysPressed;
    public static int keysReleased;
    public static int lastKey;
    public GameScreen screen;
    public static int frameCount;
    public static int frameTime;
    public static int lastTime;
    public static int elapsed;
    public static volatile int threadState;
    private static boolean running;
    public static int cursor;
    public static int menuIndex;
    private static boolean soundOn;
    private static boolean musicOn;
    public static TextPager pager;
    public static StringBuffer textBuffer;
    public static int parallaxRatio;
    public static int viewY;
    public static int pathPoints;
    public static int[] pathX;
    public static int[] pathY;
    public static int score;
    public static Effect[] entries;
    public static int spriteCount;
    public static int[] bundleTag;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletVelX;
    public static int[] bulletVelY;
    public static int[] bulletSpin;
    public static int[] angle;
    public static int heightOffset;
    public static int cancelProgress;
    public static int launchProgress;
    public static int cameraX;
    public static int baseTime;
    public static int baseX;
    public static int baseY;
    public static short[] noteData;
    public static byte[] buffer;
    public static int objectCount;
    public static int[] counts;
    public static int[] cellHits;
    public static int eventCount;
    public static boolean hasSpecialA;
    public static boolean finished2;
    public static boolean hasSpecialC;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int pendingRoll;
    public static int highlightIndex;
    public static String errorText;
    public static boolean flagL;
    public static boolean flagM;
    public static boolean flagN;
    public static int bonusCount;
    public static int bonusTimer;
    public static boolean levelDone;
    public static int airTime;
    public static int airCounter;
    public static int brakeStartX;
    public static int anchorY;
    public static int maxSpeedX;
    public static boolean braking;
    public static int activeIndex;
    public static boolean canClimb;
    public static boolean climbing;
    public static int angleDegrees;
    public static int carIndex;
    public static boolean levelFailed;
    public static boolean showHelp;
    public static boolean showPause;
    public static boolean falling;
    public static int eventTime;
    public static int menuState;
    public static int gameMode;
    public static int boardIndex;
    public static int currentStage;
    public static int barHeight;
    public static Effect[] effects;
    public static int effectCount;
    public static final int maxEffects;
    public static boolean paused;
    public static Effect currentEffect;
    public static int selectedEffect;
    public static int bgColor;
    public static int fgColor;
    public static int accentColor;
    public static int dimColor;
    public static int hintColor;
    public static int warningColor;
    public static int mistakeColor;
    public static int errorColor;
    public static int correctColor;
    public static int successColor;
    public static int gridColor;
    public static int skyColor;
    public static int winColor;
    public static int incorrectColor;
    public static int loseColor;
    public static int angleDelta;
    public static int angleStep;
    public static boolean defaultPalette;
    public static String statusText;
    public static boolean settingsChanged;

    public static final boolean handleSprite(Effect sprite,
                                             final int index,
                                             final int owner) {
        int unit = sprite.heading;
        final int vecX = sprite.posX;
        int vecY = sprite.posY;
        int zone = sprite.flags;
        if (gameMode == 1 && owner == barX) {
            if ((zone & 0x40) != 0) {
                clearSelection();
                setTrigger(12);
            } else if ((zone & 0x80) != 0) {
                clearSelection();
                setTrigger(11);
            } else if ((zone & 0x20) != 0) {
                if (unit == 5) {
                    setTrigger(2);
                } else {
                    setTrigger(1);
                }
            } else if ((zone & 0x10) != 0) {
                entries[index + 1].heading = -1;
            }
        }
        if (owner == barX) {
            switch (unit) {
            case 18:
                highlightIndex = sprite.strength;
                errorText = "0";
                canClimb = true;
                angleDegrees = angle[barX] * 57 >> 12;
                angleStep = 0;
                angleDelta = 32768;
                return true;

            case 19:
                highlightIndex = sprite.strength;
                errorText = "0";
                climbing = true;
                angleDegrees = angle[barX] * 57 >> 12;
                angleStep = 0;
                angleDelta = 32768;
                return true;

            case 20:
                highlightIndex = sprite.strength;
                errorText = "0";
                for (int i = index + 1; i < spriteCount; i++) {
                    if (entries[i].heading == 25) {
                        anchorY = vecY;
                        maxSpeedX = vecY;
                        activeIndex = i;
                        braking = true;
                        angleStep = 0;
                        angleDelta = ((((entries[i].posY - anchorY) >> 12) < 0 ? (-((entries[i].posY - anchorY) >> 12)) : ((entries[i].posY - anchorY) >> 12)) << 16) / 360;
                        break;
                    }
                }
                return true;

            case 21:
                highlightIndex = sprite.strength;
                errorText = "0";
                for (int i = index + 1; i < spriteCount; i++) {
                    if (entries[i].heading == 25) {
                        brakeStartX = vecX;
                        activeIndex = i;
                        angleStep = 0;
                        angleDelta = ((((entries[i].posX - brakeStartX) >> 12) < 0 ? (-((entries[i].posX - brakeStartX) >> 12)) : ((entries[i].posX - brakeStartX) >> 12)) << 16) / 360;
                        break;
                    }
                }
                return true;

            case 26:
                highlightIndex = sprite.strength;
                errorText = "0";
                for (int i = index + 1; i < spriteCount; i++) {
                    int f = entries[i].flags;
                    if ((f & 0x40) != 0) {
                        airTime = vecX;
                        activeIndex = i;
                        eventTime = entries[i].posX;
                        break;
                    }
                    if ((f & 0x80) != 0) {
                        airCounter = vecX;
                        activeIndex = i;
                        break;
                    }
                }
                return true;

            case 22:
                return true;

            case 16:
                setCameraMode(true);
                return true;

            case 17:
                setCameraMode(false);
                return true;

            case 3:
                setAnimKind(2);
                setDelay(100);
                Effect.spawnTimed(vecX, vecY, 0, 1, 5, 10);
                break;

            case 2:
                setAnimKind(5);
                setDelay(250);
                Effect.spawnTimed(vecX, vecY, 0, 6, 10, 10);
                break;

            case 4:
                setAnimKind(7);
                setDelay(500);
                Effect.spawnScatter(vecX, vecY, 5, 0, 70, 6);
                break;

            case 1:
                if (!paused) {
                    resumeRun();
                } else {
                    setTrigger(5);
                }
                return true;

            case 6:
                setSpriteKind(8);
                setDelay(750);
                return true;

            case 7:
                setSpriteKind(48);
                setDelay(2500);
                return true;

            case 8:
                setAnimKind(2);
                setDelay(175);
                int startAngle = 0;
                int endAngle = 90;
                Effect.spawnPacked(vecX, vecY, 13, 5, (startAngle * 5825) >> 12, (endAngle * 5825) >> 12, 10, 100);
                bulletVelY[barX] += 5 << 12;
                break;

            case 9:
                setAnimKind(2);
                setDelay(175);
                int alpha = 45;
                int beta = 90;
                Effect.spawnPacked(vecX, vecY, 13, 5, (alpha * 5825) >> 12, (beta * 5825) >> 12, 10, 100);
                bulletVelX[barX] += 14391;
                bulletVelY[barX] += 14391;
                break;

            case 10:
                setAnimKind(2);
                setDelay(175);
                int startA = 90;
                int endA = 90;
                Effect.spawnPacked(vecX, vecY, 13, 5, (startA * 5825) >> 12, (endA * 5825) >> 12, 10, 100);
                bulletVelX[barX] += 5 << 12;
                break;

            case 23:
                stopBoost();
                return true;

            case 24:
                cancelTarget();
                return true;

            case 27:
                startBoost();
                return true;

            case 32:
                setTrigger(8);
                return true;

            case 0:
                return true;
            }
            return true;
        }
        if (owner != carIndex) {
            return false;
        }
        switch (unit) {
        case 1:
            setTrigger(7);
            return false;
        case 2:
            Effect.spawnTimed(vecX, vecY, 0, 6, 10, 10);
            return true;
        case 3:
            Effect.spawnTimed(vecX, vecY, 0, 1, 5, 10);
            return true;
        case 4:
            Effect.spawnScatter(vecX, vecY, 5, 0, 70, 6);
            return true;
        }
        return false;
    }

    public static boolean canPause() {
        return true;
    }

    public static void enableAudio() {
        setAudioEnabled(true);
    }

    public static void disableAudio() {
        setAudioEnabled(false);
    }

    // Switches between phase 0 and phase 3
    public final void advanceTurn() {
        if (getPhase() == 0) {
            setPhase(3);
            if (getMusicState() == 2) {
                replayMusic();
            }
        } else {
            setPhase(0);
            releaseTrack();
        }
        updateSoundMenu(false);
        settingsChanged = true;
    }

    // Steps the phase through 0..4 with wrap-around when item 24 is selected
    public final void retryTurn() {
        int delta;
        if ((delta = keyDelta(readKeyCode())) != 0 && itemId(selectedItem()) == 24) {
            int mode = getPhase() + delta;
            if (mode >= 5) {
                mode = 0;
            }
            if (mode < 0) {
                mode = 4;
            }
            setPhase(mode);
            releaseTrack();
            if (getMusicState() == 2 && mode != 0) {
                replayMusic();
            }
            applyVolume();
            updateSoundMenu(false);
            settingsChanged = true;
        }
    }

    public static int writeState(byte[] data, int pos) {
        data[pos++] = (byte) getPhase();
        return pos;
    }

    public static int readState(byte[] data, int pos) {
        setPhase(data[(pos++)]);
        return pos;
    }

    // Default colours
    public static final void initPalette() {
        defaultPalette = true;
        bgColor = 8772;
        fgColor = 3359846;
        accentColor = 7838122;
        dimColor = 4478327;
        hintColor = 0;
        warningColor = 4214896;
        mistakeColor = 4478327;
        errorColor = 2241365;
        correctColor = 1122884;
        successColor = 1122884;
        gridColor = 4403;
    }

    public static final void setPalette(int theme, int progress) {
        int group = 11 + theme;
        int shade = 2;
        if (progress / 3 == 0) {
            shade = 0;
        } else if (progress / 6 == 0) {
            shade = 1;
        }
        bgColor = getColor(group, 0, shade);
        fgColor = getColor(group, 1, shade);
        accentColor = getColor(group, 2, shade);
        dimColor = getColor(group, 3, shade);
        hintColor = getColor(group, 4, shade);
        warningColor = getColor(group, 5, shade);
        errorColor = getColor(group, 6, shade);
        successColor = getColor(group, 7, shade);
        skyColor = getColor(group, 8, shade);
        incorrectColor = getColor(group, 9, shade);
        mistakeColor = getColor(group, 10, shade);
        correctColor = getColor(group, 11, shade);
        gridColor = getColor(group, 12, shade);
        winColor = getColor(group, 13, shade);
        loseColor = getColor(group, 14, shade);
        // For these ranges the first three colours become the average of background and foreground
        if (theme == 1 && progress >= 3 && progress <= 5 || theme == 2 && progress >= 6 && progress <= 8) {
            bgColor = fgColor = accentColor = ((bgColor & 0xFEFEFE) >> 1) + ((fgColor & 0xFEFEFE) >> 1);
        }
    }

    public static final int shadeLow(int theme, int factor) {
        return getColor(8 + theme, factor, 0);
    }

    public static final int shadeMid(int theme, int factor) {
        return getColor(8 + theme, factor, 2);
    }

    public static final int shadeHigh(int theme, int factor) {
        return getColor(8 + theme, factor, 3);
    }

    public static final int shadeDark(int theme, int factor) {
        return getColor(8 + theme, factor, 1);
    }

    public static final int shadeOf(int factor) {
        return getColor(14, factor, 0);
    }

    // Puts the view at tx, at the path height there
    public static void moveToward(int tx) {
        cancelProgress = tx;
        launchProgress = 0;

        int index = findSegment(tx);
        int baseY;
        if (index == -1) {
            baseY = pathY[pathPoints - 1];
        } else {
            int frac = divFixed(
                tx - pathX[index],
                pathX[index + 1] - pathX[index]);
            baseY = (int)(((long)pathY[index]
                * (4096 - frac)
                + (long)pathY[index + 1]
                    * frac) >> 12);
        }
        updateView(tx, baseY + heightOffset);
    }

    // Eases the view from its last position toward tx; returns true when it arrives
    public static boolean stepPath(int tx) {
        int dist = tx - cancelProgress;
        if (dist < 0) dist = -dist;
        // Duration grows with distance
        int duration = 2000 + (dist >> 12) * 10;
        launchProgress = smaller(
            launchProgress + 60, duration);
        int t = launchProgress * 180 / duration - 90;
        int s = scaledSin(t, 2048) + 2048;
        int bx = mulFixed(cancelProgress, 4096 - s)
                + mulFixed(tx, s);

        int index = findSegment(bx);
        int baseY;
        if (index == -1) {
            baseY = pathY[pathPoints - 1];
        } else {
            int frac = divFixed(
                bx - pathX[index],
                pathX[index + 1] - pathX[index]);
            baseY = (int)(((long)pathY[index]
                * (4096 - frac)
                + (long)pathY[index + 1]
                    * frac) >> 12);
        }
        updateView(bx, baseY + heightOffset);
        boolean finished = (launchProgress == duration);
        if (finished) {
            launchProgress = 0;
            cancelProgress = tx;
        }
        return finished;
    }

    // Store the viewport layout for the next motion call.
    // The width is stored halved.
    public static void setViewport(int cx, int halfW,
        int bx, int by) {
        cameraX = cx;
        baseTime = halfW >> 1;
        baseX = bx;
        baseY = by;
    }

    // Moves the camera toward unit idx, looking ahead by its X velocity
    public static void advanceTarget(int t, int idx) {
        int bx = baseX + mulFixed(baseY,
            bulletVelX[idx] - baseX
                + bulletX[idx] - cameraX);
        cameraX += mulFixed(bx, t);
    }

    // X of a unit relative to the left edge of the view
    public static int targetDeltaX(int idx) {
        return bulletX[idx] - cameraX + baseTime;
    }

    // Left boundary of the visible area in background units
    public static int leftEdge() {
        return ((cameraX - baseTime
            - parallaxRatio + 43690) * 6) >> 12;
    }

    // Right boundary of the visible area in background units
    public static int rightEdge() {
        return ((cameraX + baseTime
            - parallaxRatio + 43690) * 6) >> 12;
    }

    // True unless a frame is open and TextPager.wrapped is set
    public static boolean hasNoBlocker() {
        TextPager f = findFrame();
        return f == null || !TextPager.wrapped;
    }


    public static void startLevel() {
        releaseTrack();
        resetCounters2();
        String filename = buildLevelName();
        readResource(filename);

        int offset = 0;

        // 0.75 in 16.16 fixed point
        int scale = 49152;
        resetState();

        // 1) Header: path point, object, marker and pickup counts
        int segCount = fontData[offset++];
        objectCount = (fontData[offset++] & 0xFF) << 8
            | (fontData[offset++] & 0xFF);
        int markerCount = fontData[offset++];
        int objCountB = fontData[offset++];

        // 2) Path points (16-bit x and y)
        for (int i = 0; i < segCount; i++) {
            int px2 = ((fontData[offset++] & 0xFF) << 8)
                | (fontData[offset++] & 0xFF);
            int py2 = ((fontData[offset++] & 0xFF) << 8)
                | (fontData[offset++] & 0xFF);
            noteData[i] = (short)((px2 * scale) >> 16);
            noteData[segCount + i] = (short)((py2 * scale) >> 16);
        }
        buildSegments(segCount, noteData);

        // 3) Object X positions (first, then deltas)
        int bx = (fontData[offset++] & 0xFF) << 8
            | (fontData[offset++] & 0xFF);
        noteData[0] = (short) bx;
        for (int i = 1; i < objectCount; i++) {
            int dx = fontData[offset++];
            noteData[i] = (short)(noteData[i - 1] - dx);
        }
        // Scale positions
        for (int i = 0; i < objectCount; i++)
            noteData[i] = (short)((noteData[i] * scale) >> 16);

        // 4) Object values, two 4-bit values per byte
        for (int i = 0; i < objectCount; i++) {
            int b = fontData[offset++] & 0xFF;
            buffer[i] = (byte)((b >> 4) & 0xF);
            if (i + 1 < objectCount) {
                buffer[i + 1] = (byte)(b & 0xF);
                i++;
            }
        }

        // 5) Markers (type + x + y, plus optional direction byte)
        for (int i = 0; i < markerCount; i++) {
            int type = fontData[offset++];

            if (isSolidType(type)) {
                hasSpecialA = true;
            } else if (type == 7 || type == 6) {
                finished2 = true;
            }

            int mx = ((fontData[offset++] & 0xFF) << 8)
                    | (fontData[offset++] & 0xFF);
            int my = ((fontData[offset++] & 0xFF) << 8)
                    | (fontData[offset++] & 0xFF);

            int dir = 0;
            if (type == 5 || (type >= 2 && type <= 4)
                    || type == 22)
                dir = fontData[offset++] << 4;

            boolean tv = needsFlag(type, dir);
            int sl = spriteSlot(type, dir);

            if (gameMode != 1 && isAnimated(type))
                continue;
            if (gameMode == 1 && (dir & 0x10) != 0) {
                // Larger marker plus an extra type-32 entry beside it
                spawnEntry(type,
                    (3 * bundleTag[type]) >> 1,
                    (mx * scale) >> 16, (my * scale) >> 16,
                    dir, tv, sl);
                spawnEntry(32, 0,
                    ((mx * scale) >> 16) + 12,
                    (my * scale) >> 16, 0, false, -1);
            } else {
                spawnEntry(type,
                    bundleTag[type],
                    (mx * scale) >> 16, (my * scale) >> 16,
                    dir, tv, sl);
            }
        }

        // 6) Pickups
        for (int i = 0; i < objCountB; i++) {
            int mx = ((fontData[offset++] & 0xFF) << 8)
                | (fontData[offset++] & 0xFF);
            int my = ((fontData[offset++] & 0xFF) << 8)
                | (fontData[offset++] & 0xFF);
            int dir = fontData[offset++] & 0xFF;
            boolean dirFlag = (dir & 0x10) != 0;
            int type = dir & 0xF;
            addEvent(type,
                (mx * scale) >> 16,
                (my * scale) >> 16, dirFlag);
        }

        // 7) Link sprites into linked chains
        linkSprites();
        resetLevel();
        initRaceState();
        findStartEntry();
    }

    // Each sprite with a strength other than -1 gets the index of the next such sprite;
    // strength 7 becomes 6 when a 0x80 sprite follows before any 0x40 sprite
    public static final void linkSprites() {
        for (int i = 0; i < spriteCount; i++) {
            if (entries[i].strength == -1) {
                continue;
            }
            entries[i].time = findNextActive(i + 1);
            if (entries[i].strength != 7) {
                continue;
            }
            for (int j = i + 1; j < spriteCount; j++) {
                if ((entries[j].flags & 0x80) != 0) {
                    entries[i].strength = 6;
                    hasSpecialC = true;
                    break;
                }
                if ((entries[j].flags & 0x40) != 0) {
                    break;
                }
            }
        }
    }

    // Find the next active sprite starting at start index
    public static final int findNextActive(int start) {
        for (int i = start; i < spriteCount; i++) {
            if (entries[i].strength != -1) {
                return i;
            }
        }
        return -1;
    }

    // Flag passed to spawnEntry for a marker type and direction
    public static final boolean needsFlag(int type, int dir) {
        return type == 0 || type == 1
            || type == 23 || type == 24
            || type == 26
            || (type >= 11 && type <= 21)
            || ((type >= 2 && type <= 5)
                || type == 22) && dir != 0;
    }

    // Slot for a marker type and direction, or -1 for none.
    public static final int spriteSlot(int type, int dir) {
        if (type == 0 || type == 1)
            return 8;
        if (type >= 2 && type <= 5) {
            if ((dir & 0x10) != 0)
                return 0;
            if ((dir & 0x20) != 0)
                return 1;
        } else if (type >= 18 && type <= 21)
            return 2 + (type - 18);
        else if (type == 26)
            return 7;
        return -1;
    }

    // Marker types that are only placed in game mode 1
    public static final boolean isAnimated(int type) {
        return type == 5
            || (type >= 11 && type <= 29);
    }

    // Marker types that set hasSpecialA
    public static final boolean isSolidType(int type) {
        return type >= 2 && type <= 10
            && (type < 4 || type > 7);
    }

    // Reset the event count and the level flags.
    public static final void resetCounters2() {
        eventCount = 0;
        hasSpecialA = false;
        finished2 = false;
        hasSpecialC = false;
    }

    // Register a pickup: x and y packed as 16-bit halves,
    // the type with 0x40 set when toggle is on.
    // Returns the pickup's index.
    public static final int addEvent(int type,
                                     int x, int y,
                                     boolean toggle) {
        counts[eventCount] = (x << 16) | y;
        cellHits[eventCount] =
            (byte)(type | (toggle ? 0x40 : 0));
        return eventCount++;
    }

    // Build the level resource name from board and stage
    private static final String buildLevelName() {
        textBuffer.setLength(0);
        textBuffer.append("movie-");
        textBuffer.append(String.valueOf(boardIndex));
        textBuffer.append("-level-");
        textBuffer.append(String.valueOf(currentStage));
        return textBuffer.toString();
    }

    // Clear the highlighted index and its text
    public static final void clearSelection() {
        highlightIndex = -1;
        errorText = null;
    }

    // Place the player at the first entry, settle the units and set up the camera
    public static final void resetLevel() {
        falling = false;
        flagL = false;
        flagM = false;
        flagN = false;
        pendingRoll = 0;
        clearSelection();
        int sx = (entries[0].posX + 0x1000);
        int sy = (entries[0].posY + 0x1000);
        if (barHeight != 2) {
            barX = pickStart(sx, sy);
            barY = scaleLeft(barX);
            barWidth = scaleRight(barX);
        } else {
            barX = computeTrackPoint(sx, sy);
            barY = scaleWheelLeft(barX);
            barWidth = scaleWheelRight(barX);
        }
        for (int i = 0; i < 20; i++) {
            int time = div(60, 1000);
            updateAllUnits(time);
        }
        int bcy = bulletY[barX];
        int ss = findSegment(bulletX[barX]);
        int baseY;
        if (ss == -1) {
            baseY = pathY[pathPoints - 1];
        } else {
            int frac = divFixed(
                bulletX[barX] - pathX[ss],
                pathX[ss + 1] - pathX[ss]);
            baseY = (int)(((long)pathY[ss]
                * (4096 - frac)
                + (long)pathY[ss + 1]
                    * frac) >> 12);
        }
        heightOffset = (bcy - baseY);
        int halfW = 50 << 12;
        setViewport(sx,
            halfW,
            15 << 12, div(25, 100));
        renderCar();
        viewY -= heightOffset;
    }

    // Create the player's main unit and two units linked to it; returns the main unit's index
    public static final int pickStart(int x, int y) {
        int p1 = allocSlot(
            4,
            -1,
            1000 << 12,
            div(13, 10),
            x,
            y);
        allocSlot(2, p1, 0, 1 << 12, div(-30, 10),
            div(3, 10));
        allocSlot(2, p1, 0, 1 << 12, div(23, 10),
            div(3, 10));
        return p1;
    }

}
