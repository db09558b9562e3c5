import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable
{
    public static GameCanvas2 canvas;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int gameMode;
    public static int tickCount;
    public static int stage;
    public static int subStage;
    public static int cameraX;
    public static int cameraY;
    public static boolean[] flags;
    public static int[] entityData;
    public static int[] entityState;
    public static short[] terrainHeights;
    public static byte[] tileTypes;
    public static int tileCount;
    // packed as x << 16 | y
    public static int[] objectPositions;
    public static int[] objectFlags;
    public static int objectCount;
    public static int actorX;
    public static int actorY;
    public static int actorZ;
    public static int targetX;
    public static int targetY;
    public static int targetZ;
    public static int theme;
    public static boolean showOverlay;
    public static int actorParam;
    public static int targetParam;
    public static int groundColor;
    public static int timer;
    public static int video;
    public static int lastScreenY;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static boolean screenEffect;
    public static boolean overlayEffect;
    public static LevelData levelData;
    public static int viewAngle;
    public static int projX;
    public static int projY;
    public static int projZ;
    public static int comboCount;
    public static int electDice;
    public static int cursorX;
    public static int matrix10;
    public static int hazardTimer;
    public static int hazardDamage;
    public static int matrix20;
    public static int columnWidth;
    public static int cellPad;
    static public Image backgroundImage;
    static public Graphics backBuffer;
    public static int backgroundBuilt;
    public static int bottomMargin;
    public static int skyTopColor;
    public static int skyMidColor;
    public static int horizonColor;
    public static int cloudShadeColor;
    public static int cloudColor;
    public static int layer1Color;
    public static int layer1Speckle;
    public static int layer2Color;
    public static int layer2Speckle;
    public static int layer3Color;
    public static int layer3Speckle;
    public static int layer4Color;
    public static int layer4Speckle;
    public static int layer5Color;
    public static int layer5Speckle;
    public static int waterCount;
    public static int firstVisibleColumn;
    public static int lastVisibleColumn;
    public static int scrollX;
    public static int scrollY;
    public static boolean altBackground;

    // Builds the rotation matrix from three angles (sine table, +128 gives the cosine)
    public static final void setRotation(int angleX, int angleY, int angleZ)
    {
        int sinX = sinLookup(angleX) >> 8;
        int rawX = angleX;
        int cosX = sinLookup(angleX + 128) >> 8;
        int sinY = sinLookup(angleY) >> 8;
        int rawY = angleY;
        int cosY = sinLookup(angleY + 128) >> 8;
        int sinZ = sinLookup(angleZ) >> 8;
        int rawZ = angleZ;
        int cosZ = sinLookup(angleZ + 128) >> 8;
        comboCount = cosY * cosZ;
        electDice = -cosY * sinZ;
        cursorX = sinY << 8;
        matrix10 = (sinX * sinY >> 8) * cosZ + cosX * sinZ;
        hazardTimer = (-sinX * sinY >> 8) * sinZ + cosX * cosZ;
        hazardDamage = -sinX * cosY;
        matrix20 = (-cosX * sinY >> 8) * cosZ + sinX * sinZ;
        columnWidth = (cosX * sinY >> 8) * sinZ + sinX * cosZ;
        cellPad = cosX * cosY;
    }

    public static void transformPoint(int x, int y, int z)
    {
        projX = (comboCount * x >> 8) + (matrix10 * y >> 8) + (matrix20 * z >> 8);
        projY = (electDice * x >> 8) + (hazardTimer * y >> 8) + (columnWidth * z >> 8);
        projZ = (cursorX * x >> 8) + (hazardDamage * y >> 8) + (cellPad * z >> 8);
    }

    // Projects a point and optionally draws a line from the previously projected one
    public static final void projectLine(int x, int y, int z, boolean draw)
    {
        transformPoint(x, y, z);
        projZ += 153600;
        int screenX = (projX << 8) / projZ + (viewOffsetX >> 16);
        int screenY = (projY << 8) / projZ + (viewOffsetY >> 16);
        if (draw)
        {
            drawLine(screenGraphics, screenX, screenY, video, lastScreenY);
        }
        video = screenX;
        lastScreenY = screenY;
    }

    public static final void fillProjectedCircle(int x, int y, int z, int radius)
    {
        transformPoint(x, y, z);
        projZ += 153600;
        int centerX = (projX << 8) / projZ;
        int centerY = (projY << 8) / projZ + (viewOffsetY >> 16);
        int size = (projX + radius << 8) / projZ - centerX >> 1;
        int screenX = centerX + (viewOffsetX >> 16);
        screenGraphics.fillArc(screenX - (size >> 1), centerY - (size >> 1), size, size, 0, 360);
    }

    // Value noise, cells hashed to a pseudo-random byte and interpolated linearly
    public static final int noiseLinear(int position, int amplitudeShift, int cellShift)
    {
        int cell = position >> cellShift;
        int mixed = cell ^ 0xdeece66d;
        int left = (mixed * -554899859 + 11 & 0x7fffffff & 0xff) >> amplitudeShift;
        int nextCell = (position >> cellShift) + 1;
        int nextMixed = nextCell ^ 0xdeece66d;
        return left + ((((nextMixed * -554899859 + 11 & 0x7fffffff & 0xff) >> amplitudeShift) - left)
                * (position & (1 << cellShift) - 1) >> cellShift);
    }

    // Value noise interpolated with a cosine curve
    public static final int noiseCosine(int position, int amplitudeShift, int cellShift)
    {
        int cell = position >> cellShift;
        int mixed = cell ^ 0xdeece66d;
        int left = (mixed * -554899859 + 11 & 0x7fffffff & 0xff) >> amplitudeShift;
        int nextCell = (position >> cellShift) + 1;
        int nextMixed = nextCell ^ 0xdeece66d;
        int right = (nextMixed * -554899859 + 11 & 0x7fffffff & 0xff) >> amplitudeShift;
        int offset = (position & (1 << cellShift) - 1) << 8 - cellShift;
        int angle = offset;
        int angleCopy = offset;
        return right + ((sinLookup(offset + 128) + 65535) * (left - right) >> 17);
    }

    public static final int noise2dLinear(int x, int y, int amplitudeShift, int cellShift)
    {
        int rowBase = (y >> cellShift << 7) + x;
        int top = noiseLinear(rowBase, amplitudeShift, cellShift);
        return top + ((noiseLinear(rowBase + 128, amplitudeShift, cellShift) - top) * (y & (1 << cellShift) - 1) >> cellShift);
    }

    public static final int noise2dCosine(int x, int y, int amplitudeShift, int cellShift)
    {
        int rowBase = (y >> cellShift << 7) + x;
        int top = noiseCosine(rowBase, amplitudeShift, cellShift);
        int bottom = noiseCosine(rowBase + 128, amplitudeShift, cellShift);
        int offset = (y & (1 << cellShift) - 1) << 8 - cellShift;
        int angle = offset;
        int angleCopy = offset;
        return bottom + ((sinLookup(offset + 128) + 65535) * (top - bottom) >> 17);
    }

    // Draws single pixels downwards, getting sparser along the length
    public static final void drawSpeckles(Graphics graphics, int x, int y, int length)
    {
        if (length <= 0)
        {
            return;
        }
        int step = 65280 / length;
        for (int threshold = 0; threshold < 65280; threshold += step)
        {
            if ((RandomSource.next() & 0xff00) > threshold)
            {
                fillRect(graphics, x, y, 1, 1);
            }
            y++;
        }
    }

    public static final void renderScene(int bottomMargin)
    {
        checkpoint(55842963603L);
        waterCount = 0;
        Main.bottomMargin = bottomMargin;
        if (Main.bottomMargin != 0)
        {
            clipRect(screenGraphics, 0, 0, screenWidth, screenHeight - Main.bottomMargin);
        }
        drawBackground();
        if (overlayEffect || screenEffect)
        {
            drawEffects();
        }
        int index = 0;
        int scaledX;
        scrollX = -((scaledX = (0 - cameraX + 43690) * 6) >> 12);
        int scaledY;
        scrollY = -((scaledY = (54613 + cameraY - 109226) * 6) >> 12);
        drawObjects(false);
        drawTerrain();
        drawObjects(true);
        drawModel(actorX, actorY, actorZ, actorParam);
        drawParticles();
        if (targetX != -1)
        {
            drawModel(targetX, targetY, targetZ, targetParam);
        }
        if (waterCount > 0)
        {
            drawWater();
        }
        drawHud();
        if (showOverlay)
        {
            drawOverlay();
        }
        finishFrame();
    }

    /**
     * Накладывание спрайтов на уровень
     */
    public static final void drawTerrain()
    {
        Graphics graphics = Main.screenGraphics;
        int count = tileCount;
        firstVisibleColumn = scrollX / 12 - 1;
        lastVisibleColumn = firstVisibleColumn + 11 + 2;
        int unusedOffset = 0;
        for (int column = firstVisibleColumn; column < lastVisibleColumn; column++)
        {
            int tile = clamp(column, 0, count - 1);
            byte type = 0;
            if (column == tile)
            {
                type = tileTypes[tile];
            }
            int top;
            if ((top = terrainHeights[tile] - scrollY) < 160)
            {
                int x = column * 12 - scrollX;
                if (type != 7)
                {
                    graphics.setColor(groundColor);
                    if (type >= 2 && type <= 6 && type != 4)
                    {
                        top += 12;
                    }
                    fillRect(graphics, x, top + 12, 12, 160 - (top - 12));
                }
                else
                {
                    graphics.setColor(1649709);
                    fillRect(graphics, x, top - 3, 12, 4);
                    waterCount++;
                }
            }
        }
        for (int column = firstVisibleColumn; column < lastVisibleColumn; column++)
        {
            int tile = clamp(column, 0, count - 1);
            byte type = 0;
            if (column == tile)
            {
                type = tileTypes[tile];
            }
            int top;
            int y;
            if (type != 7 && (y = (top = terrainHeights[tile] - scrollY) + (column != tile ? column & 1 : 0)) <= 160)
            {
                int x = column * 12 - scrollX;
                int variant = type;
                int imageId;
                if (type != 7)
                {
                    if (variant > 3)
                    {
                        variant -= 3;
                    }
                    imageId = 35 + (theme << 2) + variant;
                }
                else
                {
                    imageId = 34;
                }
                int spriteId = imageId;
                // Спрайт для тайла
                drawSprite(graphics, spriteId, x - 0, y, type >> 2);
            }
        }
    }

    public static final void drawWater()
    {
        Graphics graphics = Main.screenGraphics;
        firstVisibleColumn = larger(firstVisibleColumn, 0);
        lastVisibleColumn = smaller(lastVisibleColumn, tileCount);
        for (int column = firstVisibleColumn; column < lastVisibleColumn; column++)
        {
            byte type = tileTypes[column];
            short height = terrainHeights[column];
            if (type == 7)
            {
                graphics.setColor(5932176);
                fillRect(graphics, column * 12 - scrollX, height - scrollY + 12, 12, 160 - (height - scrollY - 12));
            }
        }
        for (int column = firstVisibleColumn; column < lastVisibleColumn; column++)
        {
            byte type;
            if ((type = tileTypes[column]) == 7)
            {
                short height = terrainHeights[column];
                int x = column * 12;
                int variant = type;
                int imageId;
                if (type != 7)
                {
                    if (variant > 3)
                    {
                        variant -= 3;
                    }
                    imageId = 35 + (theme << 2) + variant;
                }
                else
                {
                    imageId = 34;
                }
                int spriteId = imageId;
                drawSprite(graphics, spriteId, x - scrollX - 0, height - scrollY, type >> 2);
                int left = column - 1;
                int right = column + 1;
                // redraw the neighbouring land tiles over the water
                if (left >= 0 && tileTypes[left] != 7)
                {
                    short leftHeight = terrainHeights[column - 1];
                    int leftX = left * 12;
                    int leftType;
                    int leftImage;
                    if ((leftType = tileTypes[left]) != 7)
                    {
                        if (leftType > 3)
                        {
                            leftType -= 3;
                        }
                        leftImage = 35 + (theme << 2) + leftType;
                    }
                    else
                    {
                        leftImage = 34;
                    }
                    int leftSprite = leftImage;
                    drawSprite(graphics, leftSprite, leftX - scrollX - 0, leftHeight - scrollY, tileTypes[left] >> 2);
                }
                if (right < tileCount && tileTypes[right] != 7)
                {
                    short rightHeight = terrainHeights[right];
                    int rightX = right * 12;
                    int rightType;
                    int rightImage;
                    if ((rightType = tileTypes[right]) != 7)
                    {
                        if (rightType > 3)
                        {
                            rightType -= 3;
                        }
                        rightImage = 35 + (theme << 2) + rightType;
                    }
                    else
                    {
                        rightImage = 34;
                    }
                    int rightSprite = rightImage;
                    drawSprite(graphics, rightSprite, rightX - scrollX - 0, rightHeight - scrollY, tileTypes[right] >> 2);
                }
            }
        }
    }

    public static final void buildBackground()
    {
        if (backgroundImage == null)
        {
            backgroundImage = Image.createImage(128, 64);
            backBuffer = backgroundImage.getGraphics();
        }
        backgroundBuilt = 1;
        for (int column = 0; column < 128; column++)
        {
            drawBackgroundColumn(backBuffer, column, column, 64);
        }
    }

    public static final void drawBackground()
    {
        Graphics graphics = Main.screenGraphics;
        int unusedOffset = 0;
        int top = 45 + (cameraY >> 14);
        graphics.drawImage(backgroundImage, 0, top, 0);
        graphics.setColor(layer5Color);
        fillRect(graphics, 0, larger(0, top + 64), 128, 160 - larger(0, top + 35));
        drawHorizonGradient(top);
    }

    // Draws one column of the background: sky, then hill layers depending on the theme
    public static final void drawBackgroundColumn(Graphics graphics, int seed, int x, int height)
    {
        int skyHeight = height * 141 >> 8;
        int groundHeight = height - skyHeight;
        if (altBackground)
        {
            drawSkyColumn(graphics, seed, x, skyHeight);
            int peak = skyHeight - ((noiseCosine(seed, 1, 4) + noiseCosine(seed, 5, 2) + noiseLinear(seed, 5, 2))
                    * (skyHeight + (skyHeight >> 1)) >> 8) + (skyHeight >> 2);
            int limited = smaller(peak, skyHeight);
            int ridge = limited - noiseCosine(seed, 5, 3);
            int speckleTop = ridge;
            graphics.setColor(layer1Color);
            fillRect(graphics, x, smaller(ridge, skyHeight), 1, skyHeight);
            int y = skyHeight + (skyHeight - smaller(ridge, skyHeight) >> 2);
            graphics.setColor(layer1Speckle);
            drawSpeckles(graphics, x, speckleTop, y - speckleTop >> 1);
            if (y < skyHeight)
            {
                y = skyHeight;
            }
            int fade = 16711680;
            int fadeStep = 16711680 / (skyHeight + (groundHeight >> 1) - y);
            for (; y < skyHeight + (groundHeight >> 1); y++)
            {
                int level = fade >> 16;
                int mix = level - noise2dLinear(seed * y / groundHeight * 700 >> 8, y * y / groundHeight >> 3, 2, 1);
                if (0 > mix)
                {
                    mix = 0;
                }
                graphics.setColor(blendColor(blendColor(layer3Color, layer1Color, 130), layer1Color, mix));
                fillRect(graphics, x, y, 1, 1);
                fade -= fadeStep;
            }
            int lowerFade = 16711680;
            int lowerStep = 16711680 / (height - y);
            for (; y < height; y++)
            {
                int level = lowerFade >> 16;
                int mix = level - noise2dLinear(seed * y / groundHeight * 700 >> 8, y * y / groundHeight >> 3, 2, 1);
                if (0 > mix)
                {
                    mix = 0;
                }
                graphics.setColor(blendColor(layer3Color, blendColor(layer3Color, layer1Color, 130), mix));
                fillRect(graphics, x, y, 1, 1);
                lowerFade -= lowerStep;
            }
        }
        else
        {
            drawSkyColumn(graphics, seed, x, skyHeight);
            if (theme == 0)
            {
                int peak = skyHeight - ((noiseCosine(seed, 1, 4) + noiseCosine(seed, 5, 2) + noiseLinear(seed, 5, 2))
                        * (skyHeight + (skyHeight >> 1)) >> 8) + (skyHeight >> 2);
                int limited = smaller(peak, skyHeight);
                int ridge = limited - noiseCosine(seed, 5, 3);
                int speckleTop = ridge;
                graphics.setColor(layer1Color);
                fillRect(graphics, x, smaller(ridge, skyHeight), 1, height);
                int y = skyHeight + (skyHeight - smaller(ridge, skyHeight) >> 2);
                graphics.setColor(layer1Speckle);
                drawSpeckles(graphics, x, speckleTop, y - speckleTop >> 1);
                if (y < skyHeight)
                {
                    y = skyHeight;
                }
                int fade = 16711680;
                int fadeStep = 16711680 / (skyHeight + (groundHeight >> 1) - y);
                for (; y < skyHeight + (groundHeight >> 1); y++)
                {
                    int level = fade >> 16;
                    int mix = level - noise2dLinear(seed * y / groundHeight * 700 >> 8, y * y / groundHeight >> 3, 2, 1);
                    if (0 > mix)
                    {
                        mix = 0;
                    }
                    graphics.setColor(blendColor(blendColor(layer3Color, layer1Color, 130), layer1Color, mix));
                    fillRect(graphics, x, y, 1, 1);
                    fade -= fadeStep;
                }
                int lowerFade = 16711680;
                int lowerStep = 16711680 / (height - y);
                for (; y < height; y++)
                {
                    int level = lowerFade >> 16;
                    int mix = level - noise2dLinear(seed * y / groundHeight * 700 >> 8, y * y / groundHeight >> 3, 2, 1);
                    if (0 > mix)
                    {
                        mix = 0;
                    }
                    graphics.setColor(blendColor(layer3Color, blendColor(layer3Color, layer1Color, 130), mix));
                    fillRect(graphics, x, y, 1, 1);
                    lowerFade -= lowerStep;
                }
            }
            else
            {
                if (theme == 1)
                {
                    int farTop = skyHeight - ((noiseCosine(seed, 1, 5) + noiseCosine(seed, 5, 2)) * skyHeight >> 8);
                    int nearTop = skyHeight - ((noiseCosine(seed + 10000, 1, 5) + noiseCosine(seed + 10000, 5, 2)) * skyHeight >> 8);
                    graphics.setColor(layer1Color);
                    fillRect(graphics, x, farTop, 1, skyHeight);
                    graphics.setColor(layer1Speckle);
                    drawSpeckles(graphics, x, farTop, noiseCosine(seed, 3, 7) >> 1);
                    graphics.setColor(layer2Color);
                    fillRect(graphics, x, nearTop, 1, skyHeight);
                    graphics.setColor(layer2Speckle);
                    drawSpeckles(graphics, x, nearTop, noiseCosine(seed + 10000, 3, 7) >> 1);
                    int thirdTop = skyHeight + (groundHeight * 90 >> 8) - ((noiseCosine(seed, 1, 6) + noiseCosine(seed, 4, 3)) * skyHeight >> 8);
                    int fourthTop = skyHeight + (groundHeight * 90 >> 8) - ((noiseCosine(seed + 9000, 1, 6) + noiseCosine(seed + 9000, 4, 3)) * skyHeight >> 8);
                    graphics.setColor(layer3Color);
                    fillRect(graphics, x, thirdTop, 1, skyHeight);
                    graphics.setColor(layer3Speckle);
                    drawSpeckles(graphics, x, thirdTop, noiseCosine(seed, 3, 7) >> 1);
                    graphics.setColor(layer4Color);
                    fillRect(graphics, x, fourthTop + 5, 1, skyHeight);
                    graphics.setColor(layer4Speckle);
                    drawSpeckles(graphics, x, fourthTop + 5, noiseCosine(seed + 10000, 3, 7) >> 1);
                    int fifthTop = skyHeight + groundHeight - ((noiseCosine(seed, 1, 7) + noiseCosine(seed, 3, 4)) * skyHeight >> 8);
                    graphics.setColor(layer5Color);
                    fillRect(graphics, x, fifthTop, 1, skyHeight);
                    graphics.setColor(layer5Speckle);
                    drawSpeckles(graphics, x, fifthTop, noiseCosine(seed, 3, 7) >> 1);
                    return;
                }
                if (theme == 2)
                {
                    int farTop = skyHeight - ((noiseLinear(seed, 1, 4) + noiseLinear(seed, 4, 2)) * skyHeight >> 8);
                    int nearTop = skyHeight - ((noiseLinear(seed + 10000, 1, 4) + noiseLinear(seed + 10000, 4, 2)) * skyHeight >> 8);
                    graphics.setColor(layer1Color);
                    fillRect(graphics, x, farTop, 1, skyHeight);
                    graphics.setColor(layer1Speckle);
                    drawSpeckles(graphics, x, farTop, (noiseCosine(seed, 3, 7) >> 1) + 5);
                    graphics.setColor(layer2Color);
                    fillRect(graphics, x, nearTop, 1, skyHeight);
                    graphics.setColor(layer2Speckle);
                    drawSpeckles(graphics, x, nearTop, noiseCosine(seed + 10000, 3, 7));
                    int spikeTop = skyHeight + skyHeight - (((noiseLinear(seed + 10000, 0, 4) << 1) + noiseLinear(seed + 10000, 3, 2)) * skyHeight >> 8);
                    if (nearTop < spikeTop)
                    {
                        drawSpeckles(graphics, x, spikeTop, spikeTop - nearTop << 1);
                    }
                    int innerTop = (skyHeight >> 1) + skyHeight - (((noiseLinear(seed + 10000, 0, 4) << 2) + noiseLinear(seed + 10000, 3, 2)) * skyHeight >> 8);
                    if (nearTop < innerTop)
                    {
                        drawSpeckles(graphics, x, innerTop, innerTop - nearTop << 1);
                    }
                    int thirdTop = skyHeight + (groundHeight * 180 >> 8) - ((noiseLinear(seed, 1, 4) + noiseLinear(seed, 3, 2)) * skyHeight >> 8);
                    graphics.setColor(layer3Color);
                    fillRect(graphics, x, thirdTop, 1, skyHeight);
                    graphics.setColor(layer3Speckle);
                    drawSpeckles(graphics, x, thirdTop, noiseCosine(seed, 3, 7) + 6);
                }
            }
        }
    }

    // Sky gradient with noise clouds, one pixel per row
    public static final void drawSkyColumn(Graphics graphics, int seed, int x, int height)
    {
        int red = skyMidColor & 0xff0000;
        int green = (skyMidColor & 0xff00) << 8;
        int blue = (skyMidColor & 0xff) << 16;
        int redStep = ((horizonColor & 0xff0000) - red) / height;
        int greenStep = (((horizonColor & 0xff00) << 8) - green) / height;
        int blueStep = (((horizonColor & 0xff) << 16) - blue) / height;
        for (int row = 0; row < height; row++)
        {
            int depth = (row << 7) / height + 128;
            int noiseX = seed;
            int noiseY = sinLookup(depth) * 200 >> 16;
            int cloud;
            int density;
            if ((cloud = 255 - noise2dCosine(noiseX, noiseY, 1, 4) - noise2dCosine(noiseX - 3, noiseY, 3, 3) - noise2dCosine(noiseX + 3, noiseY, 3, 2)) > depth)
            {
                density = 255;
            }
            else
            {
                density = 255 - (depth - cloud);
            }
            int shaded = blendColor(cloudShadeColor, red & 0xff0000 | green >> 8 & 0xff00 | blue >> 16, (density * density * density >> 16) * density >> 8);
            int lit = blendColor(cloudColor, shaded, density * density * density >> 16);
            graphics.setColor(blendColor(lit, horizonColor, depth - 128 << 1));
            fillRect(graphics, x, row, 1, 1);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    public static final void drawHorizonGradient(int top)
    {
        drawGradientBands(top, skyMidColor, skyTopColor, 4, 3);
    }

    // Draws colour bands upwards from y, the bands growing taller as they go
    public static final void drawGradientBands(int y, int fromColor, int toColor, int bandShift, int growMask)
    {
        Graphics graphics = Main.screenGraphics;
        int bandHeight = 1;
        int red = fromColor & 0xff0000;
        int green = (fromColor & 0xff00) << 8;
        int blue = (fromColor & 0xff) << 16;
        int redStep = (toColor & 0xff0000) - red >> bandShift;
        int greenStep = ((toColor & 0xff00) << 8) - green >> bandShift;
        int blueStep = ((toColor & 0xff) << 16) - blue >> bandShift;
        for (int band = 0; band < 1 << bandShift; band++)
        {
            graphics.setColor(red & 0xff0000 | green >> 16 << 8 | blue >> 16);
            fillRect(graphics, 0, y, 128, bandHeight);
            y -= bandHeight;
            red += redStep;
            green += greenStep;
            blue += blueStep;
            if ((band & growMask) == 0)
            {
                bandHeight++;
            }
        }
        fillRect(graphics, 0, 0, 128, y + bandHeight);
    }

    // Draws the objects whose layer bit (0x40) differs from the requested pass
    public static final void drawObjects(boolean front)
    {
        Graphics graphics = Main.screenGraphics;
        int layer = front ? 64 : 0;
        for (int index = 0; index < objectCount; index++)
        {
            int objectFlag;
            if (((objectFlag = objectFlags[index]) & 0x40) != layer)
            {
                int packed = objectPositions[index];
                int screenX = (packed >> 16) - scrollX;
                int screenY = (packed & 0xffff) - scrollY;
                if (screenX + 24 >= 0 && screenX - 24 <= screenWidth && screenY + 24 >= 0 && screenY - 24 <= screenHeight)
                {
                    int kind;
                    drawSprite(graphics, (kind = objectFlag & 0x3f) > 0 ? 47 + theme * 3 + kind : 47, screenX, screenY);
                }
            }
        }
    }
}
