import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static Graphics graphics;
    public static int screenHeight;
    public static int mapHeight;
    public static int cellPad;
    public static int displayMode = -1;
    public static int bannerY;
    public static int bannerHeight;
    public static int bufferSize;
    public static int animFrame2;
    public static long[] flagMasks;
    public static int cameraY;
    public static TextPager activeEffect;
    public static boolean menuAnimating;
    public static int viewX;
    public static int viewY;
    public static int curveCount;
    public static int[] curveX;
    public static int[] curveY;
    public static Effect[] entries;
    public static int[] cellStates;
    public static boolean[] activeFlags;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] extY;
    public static int[] extX;
    public static int[] keyStates;
    public static short[] packedValues;
    public static boolean hasSpecialC;
    public static int targetIndex;
    public static int hintCount;
    public static int angleStep;
    public static boolean hasSavedData;
    public static int eventTime;
    public static int airCounter;
    public static int crashCount;
    public static int healthPercent;
    public static boolean isRunning;
    public static boolean creditsRunning;
    public static int creditsSpeed;
    public static int creditsMax;
    public static boolean collisionEnabled;
    public static int barHeight;
    public static int cameraMode;
    public static int matrix10;
    public static int lastScreenY;
    public static int loopState;
    public static RandomSource cacheHolder;
    private static int lastFrameTime;
    public static Effect[] activeSprites;
    public static int layerIndex;
    public static int bitIndex;
    public static int cameraStartX;
    public static int cameraStartY;
    public static int cameraMinZ;
    public static int cameraMinY;
    public static int cameraSpeed;
    public static int shakeY;
    public static int hitCount2;
    public static int speedStep;
    public static int barHeight2;
    public static int barWidth2;
    public static final int groundClearance;
    public static int labelWidth;
    public static int barX;
    public static int cameraX;
    public static int cameraZ;
    public static boolean paused;
    public static boolean gameOver;
    public static Effect noiseSource;
    public static boolean levelLocked;
    public static Effect aiCar;
    public static int coinScore;
    public static boolean bonusActive;
    public static int bestTime;
    public static int pendingRoll;
    public static int redrawCounter;
    public static int menuCursor;
    public static int menuTop;
    public static Image[] frameImages2;
    public static Graphics[] frameGraphics;
    public static int[] frameDelays;
    public static boolean pendingRepaint;
    public static boolean assetsLoaded;
    public static final int[] keyMap;
    public static final int[] keyDelay;
    public static final boolean[] enabled;
    public static final boolean[] filledCells;
    public static final int[] extraValues;

    public static void initState() {
        cacheHolder = new RandomSource(newRandomSource());

        // Quarter-wave sine table in 16.16 fixed point, built by stepping a rotation
        long sine = 0;
        long cosine = 16777216;
        long cosDelta = 1263;
        long sinDelta = 205882;
        keyStates = new int[128];
        for (int i = 0; i < 128; i++) {
            long prevCosine = cosine;
            keyStates[i] = (int) (sine >> 8);
            cosine -= (cosDelta * cosine >> 24) + (sinDelta * sine >> 24);
            sine += (sinDelta * prevCosine >> 24) - (cosDelta * sine >> 24);
        }
        curveX = new int[380];
        curveY = new int[380];
        entries = new Effect[80];
        for (int i = 0; i < 80; i++) {
            entries[i] = new Effect();
        }
        cellStates = new int[32];
        for (int i = 0; i < 32; i++) {
            cellStates[i] = 0;
        }
        for (int i = 2; i < 11; i++) {
            cellStates[i] = 12;
        }
        cellStates[30] = 12;
        initSprites();
        assetsLoaded = false;
        pendingRepaint = true;
        frameImages2 = new Image[9];
        frameGraphics = new Graphics[9];
        frameDelays = new int[9];
        for (int i = 9; --i >= 0; ) {
            frameImages2[i] = Image.createImage(22, 22);
            frameGraphics[i] = frameImages2[i].getGraphics();
        }
        readGameLinkProperty();
        resetCameraState();
        loopState = 0;
    }

    public static boolean isPlaying() {
        return loopState > 0;
    }

    public static void enterLoadState() {
        loopState = 1;
        requestRedraw();
    }

    public final void prepareGame() {
        if (loopState < 1) {
            enterLoadState();
        }
        clearEvents();
        startLevel();
        loopState = 2;
    }

    public final void startGame() {
        if (loopState < 2) {
            prepareGame();
        }
        collisionEnabled = true;
        cacheHolder.start();
        loopState = 3;
    }

    public static void suspendPlayer() {
        cacheHolder.pause();
        loopState = 4;
    }

    public static void resumePlayer() {
        cacheHolder.resume();
        loopState = 2;
    }

    public final void unloadGame() {
        if (loopState >= 3) {
            resumePlayer();
        }
        resetCrashes();
        loopState = 1;
    }

    public final void releaseGame() {
        if (loopState >= 2) {
            unloadGame();
        }
        loopState = 0;
    }

    public static final void initSprites() {
        activeSprites = new Effect[30];
        for (int i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = new Effect(i);
        }

    }

    public static final void resetStartPosition() {
        layerIndex = 0;
        if (barHeight != 2) {
            Effect.spawnBurst(260, 22);
        } else {
            Effect.spawnBurst(260, 24);
        }
    }

    public static final void updateSprites() {
        int elapsed = currentTime() - lastFrameTime;
        for (int i = layerIndex; --i >= 0; ) {
            activeSprites[i].advance(elapsed);
        }
        lastFrameTime = currentTime();
    }

    public static final void renderSprites() {
        quickSortSprites(0, layerIndex - 1);
        for (int i = layerIndex; --i >= 0; ) {
            activeSprites[i].draw();
        }

    }

    public static final void quickSortSprites(int first, int last) {
        if (first == last) {
            return;
        }

        int start = first, end = last, pivotIndex = first;
        while (first < last) {
            while (activeSprites[last].lifetime >= activeSprites[pivotIndex].lifetime && first < last) {
                last--;
            }

            if (first != last) {
                swapSprites(last, first);
                first++;
            }

            while (activeSprites[first].lifetime <= activeSprites[pivotIndex].lifetime && first < last) {
                first++;
            }

            if (first != last) {
                swapSprites(last, first);
                last--;
            }
        }

        int split = first;

        if (start < split) {
            quickSortSprites(start, split - 1);
        }
        if (end > split) {
            quickSortSprites(split + 1, end);
        }
    }

    public static final void swapSprites(int i1, int i2) {
        Effect held = activeSprites[i1];
        activeSprites[i1] = activeSprites[i2];
        activeSprites[i2] = held;

        activeSprites[i1].setKind(i1);
        activeSprites[i2].setKind(i2);

    }

    public static final void resetBitPosition() {
        bitIndex = 0;
    }

    public static final int readBits(int value, int bits) {
        int result = value >> bitIndex & (1 << bits) - 1;
        if (bitIndex + bits > 31) {
            // the seed is used up, so the remaining bits come from the random source
            result |= RandomSource.next() & (1 << (bitIndex = bits - (31 - bitIndex))) - 1;
        } else {
            bitIndex += bits;
        }

        return result;
    }

    public static final void drawSpriteGlow(Effect effect) {
        resetBitPosition();
        int screenY = ((viewY - effect.posY) + 54613) * 6 >> 12;
        int screenX = ((effect.posX - viewX) + 43690) * 6 >> 12;
        int size = 70 + (sinLookup(effect.getProgress() >> 1) >> 8);
        int seed = effect.remaining;
        int range = larger(1, 20 * size >> 8);
        range <<= 1;
        int swing = sinLookup(size) * (smaller(128, 160) * 30 >> 8) >> 16;
        drawParticles(blendColor(16746496, 16724736, size), screenX, screenY, 220 * effect.heading >> 8, swing * 160 >> 8, seed, range, size);
        drawParticles(blendColor(16763904, 16746496, size), screenX, screenY, effect.heading, swing * 70 >> 8, seed, range, size);
    }

    public static final void drawParticles(int color, int x, int y, int count, int radius, int seed, int range, int scale) {
        Graphics g = Main.graphics;
        g.setColor(color);

        for (int i = 0; i < count; ++i) {
            int dx = readBits(seed, 11) % range;
            if (readBits(seed, 1) == 0) {
                dx = -dx;
            }

            int dy = readBits(seed, 11) % range;
            if (readBits(seed, 1) == 0) {
                dy = -dy;
            }

            drawTriangle(g, x + (dx * scale >> 8), y + (dy * scale >> 8), radius + readBits(seed, 1));
        }
    }

    public static final void drawTriangle(Graphics graphics, int x, int y, int r) {
        int inset = r * 180 >> 8;
        fillRectangle(graphics, x - inset, y - r, inset << 1, r << 1);
        fillRectangle(graphics, x - r, y - inset, r - inset, inset << 1);
        fillRectangle(graphics, x + inset, y - inset, r - inset, inset << 1);
    }

    public static final void drawSprite(Effect e) {
        int wobbleX = sinLookup(currentTime() >> 1) << 1 >> 16;
        int wobbleY = sinLookup((currentTime() >> 1) + 128) << 1 >> 16;
        graphics.setColor(0);
        int screenX = (e.posX - viewX + 43690) * 6 >> 12;
        int screenY = (viewY - e.posY + 54613) * 6 >> 12;

        if ((e.flags & 1) != 0) {
            if (e.remaining != 0) {
                int nearX = screenX - wobbleX;
                int nearY = screenY - wobbleX;
                // the previous position is packed: x in the high half, |y| and its sign in the low half
                int prevX = ((((e.remaining >> 16) << 12) / 6) - viewX + 43690) * 6 >> 12;
                int prevWorldY;
                if ((e.remaining & 0x8000) != 0) {
                    prevWorldY = -(((e.remaining & 0x7FFF) << 12) / 6);
                } else {
                    prevWorldY = ((e.remaining & 0x7FFF) << 12) / 6;
                }
                int prevY = (viewY - prevWorldY + 54613) * 6 >> 12;
                drawDottedLine(nearX, nearY, prevX, prevY, (15 * e.strength) >> 12, 16755200);
            }

            int absY = (e.posY * 6) >> 12;
            if (absY < 0) {
                absY = -absY;
            }
            e.remaining = (e.posY >= 0 ? 0 : 32768) | (((e.posX * 6) >> 12) - wobbleX << 16) | ((absY - wobbleY) & Short.MAX_VALUE);
        }

        if ((e.flags & 2) != 0) {
            fillRectangle(graphics, screenX, screenY, (3 * e.strength) >> 12, (3 * e.strength) >> 12);
        }

        if ((e.flags & 4) != 0) {
            drawLineSegment(graphics, screenX - wobbleX, screenY - wobbleY, screenX + wobbleX, screenY + wobbleX);
        }

    }

    public static final void drawDottedLine(int x0, int y0, int x1, int y1, int strength, int color) {
        int absDy;
        int absDx;
        int dx = x1 - x0;
        if (dx < 0) {
            absDx = -dx;
        } else {
            absDx = dx;
        }

        int dy = y1 - y0;
        if (dy < 0) {
            absDy = -dy;
        } else {
            absDy = dy;
        }

        int steps = larger(absDx, absDy);
        if (steps == 0) {
            steps = 1;
        }

        int px = x0 << 8;
        int py = y0 << 8;
        int stepX = ((x1 - x0) << 8) / steps;
        int stepY = ((y1 - y0) << 8) / steps;
        int seed = RandomSource.next();
        int fade = 65280;
        int fadeStep = 65280 / steps;
        for (int i = 0; i < steps; i++) {
            drawSparkles(color, px >> 8, py >> 8, 3, (fade * strength) >> 16, seed);
            px += stepX;
            py += stepY;
            fade -= fadeStep;
        }
        // a smaller bright core along the same path
        int coreFade = 24320;
        int coreStep = 24320 / steps;
        int cx = x0 << 8;
        int cy = y0 << 8;
        for (int i = 0; i < steps; i++) {
            drawSparkles(16777045, cx >> 8, cy >> 8, 3, (coreFade * strength) >> 16, seed);
            cx += stepX;
            cy += stepY;
            coreFade -= coreStep;
        }
    }

    public static final void drawSparkles(int color, int x, int y, int count, int size, int seed) {
        Graphics g = Main.graphics;
        g.setColor(color);
        for (int i = 0; i < count; i += 2) {
            int w = readBits(seed, 7) * size >> 8;
            int h = readBits(seed, 7) * size >> 8;
            fillRectangle(g, x - (w >> 1), y - (h >> 1), w, h);
        }
    }

    public final void handleRecord(String name) {
        if (name.equals("stuntman2gamedata")) {
            hasSavedData = false;
            resetProgress();
            resetOptions();
            creditsSpeed = 0;
            creditsMax = 2;
        } else if (name.equals("gamefile")) {
            resetAngleStep();
        }
    }

    public final void loadAllRecords() {
        handleRecord("stuntman2gamedata");
        handleRecord("gamefile");
        saveToStore("stuntman2gamedata");
        saveToStore("gamefile");
    }

    public final int readRecord(String name, byte[] data, int offset) {
        if (name.equals("stuntman2gamedata")) {
            int pos = readState(data, offset);
            boolean saved = data[pos++] != 0;

            hasSavedData = saved;
            for (int i = 0; i < 27; i++) {
                keyDelay[i] = data[pos++] & 255 | (data[pos++] << 8) & 65280 | (data[pos++] << 16) & 16711680 | (data[pos++] << 24) & -16777216;
                keyMap[i] = data[pos++] & 255 | (data[pos++] << 8) & 65280 | (data[pos++] << 16) & 16711680 | (data[pos++] << 24) & -16777216;
                enabled[i] = data[pos++] != 0;
                extraValues[i] = data[pos++] & 255 | (data[pos++] << 8) & 65280 | (data[pos++] << 16) & 16711680 | (data[pos++] << 24) & -16777216;
                filledCells[i] = data[pos++] != 0;
            }

            creditsSpeed = data[pos++] & 255 | (data[pos++] << 8) & 65280 | (data[pos++] << 16) & 16711680 | (data[pos++] << 24) & -16777216;
            creditsMax = data[pos++] & 255 | (data[pos++] << 8) & 65280 | (data[pos++] << 16) & 16711680 | (data[pos++] << 24) & -16777216;
            return pos;
        }
        if (name.equals("gamefile")) {
            return readGameFile(data, offset);
        }

        return 0;
    }

    public final int writeRecord(String name, byte[] data, int offset) {
        if (name.equals("stuntman2gamedata")) {
            int pos = writeState(data, offset);

            int end = 0;
            data[pos++] = (byte) (hasSavedData ? 1 : 0);
            for (int i = 0; i < 27; i++) {
                pos = writeInt32LE(data, writeInt32LE(data, pos, keyDelay[i]), keyMap[i]);
                data[pos++] = (byte) (enabled[i] ? 1 : 0);
                pos = writeInt32LE(data, pos, extraValues[i]);
                data[pos++] = (byte) (filledCells[i] ? 1 : 0);
            }
            pos = writeInt32LE(data, pos, creditsSpeed);
            end = writeInt32LE(data, pos, creditsMax);

            return end;
        }
        if (name.equals("gamefile")) {
            return writeGameFile(data, offset);
        }

        return 0;
    }

    public static final void initRaceState() {
        if (noiseSource == null) {
            noiseSource = new Effect();
            aiCar = new Effect();
        }

        cameraStartX = 176 << 16;
        cameraStartY = 40 << 16;
        cameraMinZ = 115 << 16;
        cameraMinY = 64 << 16;

        cameraSpeed = 98304;
        speedStep = 2621;
        shakeY = 524;
        hitCount2 = -3932;

        noiseSource.heading = -1;
        noiseSource.lifetime = (cellStates[30] << 12) / 6;
        paused = false;
        gameOver = false;
        levelLocked = false;
        bonusActive = false;
    }

    public static final void setCameraMode(boolean mode) {
        cameraX = cameraStartX;
        cameraZ = cameraStartY;
        gameOver = mode;
        paused = !mode;
        coinScore = 0;
    }

    public static final void cancelTarget() {
        if (gameOver) {
            coinScore = 2;
            levelLocked = false;
        }
    }

    public static final void placeTarget() {
        if (!levelLocked) {
            noiseSource.heading = 30;
            int x = cameraX >> 16;
            int y = cameraZ >> 16;
            x += -((0 - viewX + 43690) * 6 >> 12);
            y += -((viewY - 109226 + 54613) * 6 >> 12);

            noiseSource.posX = (x << 12) / 6;
            noiseSource.posY = ((160 - y) << 12) / 6;
            levelLocked = true;
        }
    }

    public static final void updateRace() {
        buildRotationMatrix(sinLookup(animFrame2) >> 10, animFrame2 * 3, sinLookup(animFrame2 + 128) >> 10);
        if (coinScore == 0) {
            cameraX -= cameraSpeed;
            if (cameraX <= cameraMinZ) {
                cameraX = cameraMinZ;
                coinScore = 1;
            }
        } else if (coinScore == 1) {
            if (paused) {
                coinScore = 2;
                return;
            }
            if (levelLocked) {
                noiseSource.posX += shakeY;
                noiseSource.posY += hitCount2;
                int distX = noiseSource.posX - bulletX[targetIndex];
                if (distX < 0) {
                    distX = -distX;
                }
                int distY = noiseSource.posY - bulletY[targetIndex];
                if (distY < 0) {
                    distY = -distY;
                }
                if (distX < noiseSource.lifetime && distY < noiseSource.lifetime) {
                    noiseSource.heading = -1;
                    levelLocked = false;
                    int bonus = hasSpecialC ? 20 : 10;
                    setAccelY(bonus);
                    Effect.spawnTimed(noiseSource.posX, noiseSource.posY, 0, 7, 10, 10);
                } else if (bulletY[targetIndex] > noiseSource.posY) {
                    noiseSource.heading = -1;
                    levelLocked = false;
                    Effect.spawnTimed(noiseSource.posX, noiseSource.posY, 0, 7, 10, 10);
                }
            }
            if (!levelLocked && healthPercent < 100) {
                placeTarget();
            }
        } else if (coinScore == 2) {
            cameraX -= cameraSpeed;
            cameraZ -= cameraSpeed;
            if (cameraX <= cameraMinY) {
                cameraX = cameraMinY;
            }
            if ((cameraZ >> 16) < -36) {
                if (gameOver) {
                    coinScore = 0;
                    gameOver = false;
                } else {
                    int rowY = cameraZ >> 16;
                    int offsetY = (54613 + viewY - 109226) * 6 >> 12;
                    aiCar.posX = bulletX[targetIndex];
                    aiCar.posY = ((160 - (rowY + -offsetY)) << 12) / 6;
                    coinScore = 3;
                }
            }
        } else if (coinScore == 3) {
            aiCar.posY -= speedStep;
            aiCar.posX = bulletX[targetIndex];
            int groundY;
            int carX = aiCar.posX;
            int segment = findSegment(aiCar.posX);
            if (segment == -1) {
                groundY = curveY[curveCount - 1];
            } else {
                int t = divFixed(carX - curveX[segment], curveX[segment + 1] - curveX[segment]);
                groundY = (int) (((long) curveY[segment] * (4096 - t) + (long) curveY[segment + 1] * t) >> 12);
            }
            int gap = aiCar.posY - groundY;
            int absGap = gap < 0 ? -gap : gap;
            if (absGap < groundClearance) {
                aiCar.posY = groundY + groundClearance;
            }

            if (!creditsRunning && !bonusActive && bulletY[targetIndex] > aiCar.posY) {
                bonusActive = true;
                startBonus();
            }
        }

    }

    public static final void renderRaceFrame() {
        Graphics g = graphics;
        g.setColor(0);
        drawScenery();
        if (levelLocked) {
            int x = (noiseSource.posX - viewX + 43690) * 6 >> 12;
            int y = (viewY - noiseSource.posY + 54613) * 6 >> 12;
            g.setColor(16711680);
            g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
        } else if (coinScore >= 3) {
            g.setColor(0);
            int screenX = (aiCar.posX - viewX + 43690) * 6 >> 12;
            int left = screenX - (barWidth2 >> 1);
            int screenY = (viewY - aiCar.posY + 54613) * 6 >> 12;
            for (int rowY = screenY - (barHeight2 >> 1); rowY > -12; rowY -= barHeight2) {
                labelWidth = smoothNoise((bulletX[targetIndex] >> 10) + (rowY >> 1), 4, 6);
                g.drawRect(left - labelWidth, rowY, barWidth2, barHeight2);
            }
            if (bonusActive) {
                int sway = smoothNoise((bulletX[targetIndex] >> 10) + (screenY - 12 >> 1), 4, 6);
                drawFrameIcon(g, 32, left - sway, screenY - 12);
            }
        }
    }

    public static final void drawScenery() {
        fillProjectedCircle(0, 4, 0, 18688);
        fillProjectedCircle(13, 4, 0, 11520);
        projectAndDrawPoint(8, -10, 0, false);

        projectAndDrawPoint(63, -7, 0, true);
        projectAndDrawPoint(67, -15, 0, true);
        projectAndDrawPoint(65, -6, 0, true);
        projectAndDrawPoint(22, 0, 0, true);

        int swingX = sinLookup(animFrame2 * 60) * 55 >> 16;
        int angle = animFrame2 * 60;
        int swingZ = sinLookup(angle + 128) * 55 >> 16;

        projectAndDrawPoint(swingX, -17, swingZ, false);
        projectAndDrawPoint(-swingX, -17, -swingZ, true);

        swingX = sinLookup(angle) * 11 >> 16;
        swingZ = sinLookup(angle + 128) * 11 >> 16;

        projectAndDrawPoint(65 + swingX, -6 + swingZ, 0, false);
        projectAndDrawPoint(65 - swingX, -6 - swingZ, 0, true);

        projectAndDrawPoint(-14, 21, 13, false);
        projectAndDrawPoint(13, 21, 13, true);
        projectAndDrawPoint(-14, 21, -13, false);
        projectAndDrawPoint(13, 21, -13, true);

    }

    public static final int sinLookup(int idx) {
        int index = idx & 511;
        if (index < 128) {
            idx = keyStates[index];
        } else if (index < 256) {
            idx = keyStates[255 - index];
        } else if (index < 384) {
            idx = -keyStates[index - 256];
        } else {
            idx = -keyStates[511 - index];
        }

        return idx;
    }

}
