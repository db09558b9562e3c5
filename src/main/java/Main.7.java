import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static int mode;
    public static int cursorX3;
    public static int selectedIndex = -1;
    private static final byte[] keyBuffer = new byte[6];
    public static int featureMask;
    public static int currentLevel;
    public static byte[][] bitmapData;
    public static int colCount;
    public static int bestTime;
    public static boolean isRunning;
    public static int viewX;
    public static int viewY;
    public static int cursorLimit;
    public static int lastMenuItem;
    public static int curveCount;
    public static int[] curveX;
    public static int[] curveY;
    public static int fadeStep;
    public static int fadeTarget;
    public static Effect[] menuItems;
    public static int spriteCount;
    public static byte[] decoded;
    public static int[] cellCounts;
    public static int[] cellLimits;
    public static int[] enemySpeed;
    public static boolean[] activeFlags;
    public static boolean[] enemyVisible;
    public static boolean[] dirtyFlags;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] bulletDx;
    public static int[] bulletDy;
    public static int[] bulletLife;
    public static int[] particleX;
    public static int[] accelY;
    public static int[] accelX;
    public static int[] angle;
    public static int[] cellValues;
    public static int heightOffset;
    public static int lastTarget;
    public static int pageOffset;
    public static int resetValue;
    public static int baseTime;
    public static int baseX;
    public static int baseY;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static boolean braking;
    public static boolean climbing;
    public static int boardIndex;
    public static int currentStage;
    public static boolean collisionEnabled;
    public static Effect[] activeSprites;
    public static int bottomMargin;
    public static Image[] frameImages2;
    
    public static boolean isStageTwoOpen(boolean keyA) {
        if (!isKeyPressed(2) && !isKeyHeld(52)) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean isStageFiveOpen(boolean keyA) {
        if (!isKeyPressed(5) && !isKeyHeld(54)) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean isStageEightOpen() {
        if (!isKeyPressed(8) && !isKeyHeld(53)) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean isAlwaysOpen() {
        return true;
    }
    
    public static void resetPhaseZero() {
        preLoadBitmaskLevels(0);
    }
    
    public static void resetPhaseOne() {
        setupTransition();
    }
    
    public static void updatePhaseTwo() {
        preLoadBitmaskLevels(1 + levelIndex(boardIndex, currentStage));
    }
    
    public static final void startPhaseFive() {
        restartWithAction(5);
    }
    
    public static final void startPhaseFour() {
        restartWithAction(4);
    }
    
    public static final void restartWithAction(int action) {
        if (isRunning) {
            setupTransition();
            preLoadBitmaskLevels(action);
        }

    }
    
    // Coordinates are 12-bit fixed point, scaled down by 6
    public static final void resetView() {
        cursorLimit = 18204;
        lastMenuItem = 18204;
        viewX = (64 << 12) / 6;
        viewY = (80 << 12) / 6;
    }
    
    public static final void updateView(int stageWidth, int stageHeight) {
        if (bottomMargin != 0) {
            int height = 160 - bottomMargin * 3;
            cursorLimit = (height << 12) / 6 / 6;
        } else {
            cursorLimit = 18204;
        }

        final int i3 = cursorLimit - lastMenuItem;
        // Ease towards the target offset, snap when close
        if ((i3 < 0? -i3 :  i3)  > 10) {
            lastMenuItem += i3 * 50 >> 8;
        } else {
            lastMenuItem += i3;
        }

        viewX = stageWidth;
        viewY = stageHeight + lastMenuItem;
    }
    
    public static final void resetCounters() {
        spriteCount = 0;
        curveCount = 0;
    }
    
    // Samples a spline through the points (x values first, then y values), 6 samples per non-empty segment
    public static final void buildSegments(int totalSegments, short[] coordinates) {
        curveCount = 0;

        for(int i = 0; i < totalSegments - 1; ++i) {
            if (coordinates[i] != coordinates[i + 1] || coordinates[totalSegments + i] != coordinates[totalSegments + i + 1]) {
                curveCount += 6;
            }
        }

        int curveIndex = 0;

        for(int i = 0; i < totalSegments - 1; ++i) {
            int x0 = (coordinates[larger(0, i - 1)] << 12) / 6;
            int y0 = (160 - coordinates[larger(totalSegments + 0, totalSegments + i - 1)] << 12) / 6;
            int x1 = (coordinates[i] << 12) / 6;
            int y1 = (160 - coordinates[totalSegments + i] << 12) / 6;
            int x2 = (coordinates[i + 1] << 12) / 6;
            int y2 = (160 - coordinates[totalSegments + i + 1] << 12) / 6;
            int x3 = (coordinates[smaller(totalSegments - 1, i + 2)] << 12) / 6;
            int y3 = (160 - coordinates[smaller(totalSegments + totalSegments - 1, totalSegments + i + 2)] << 12) / 6;
            if (x1 != x2 || y1 != y2) {
                for(int j = 0; j < 6; ++j) {
                    int t = ratioFixed(j, 6);
                    curveX[curveIndex] = interpolateCurve(x0, x1, x2, x3, t);
                    curveY[curveIndex] = interpolateCurve(y0, y1, y2, y3, t);

                    ++curveIndex;
                }
            }
        }

    }
    
    public static final int addSprite(int spriteID, int frameIndex, int posX, int posY, int velY, boolean brokenType, int velX) {
        Effect m = menuItems[spriteCount];
        m.heading = spriteID;
        m.lifetime = (frameIndex << 12) / 6;
        m.posX = (posX << 12) / 6;
        m.posY = (160 - posY << 12) / 6;
        m.flags = velY;
        m.setActive(brokenType);
        m.strength = velX;
        return spriteCount++;
    }
    
    // Cubic Hermite interpolation between the two middle points, tangents taken from the neighbours
    public static final int interpolateCurve(int x1, int y1, int x2, int y2, int u) {
        int slopeX = x2 - x1 >> 1;
        int slopeY = y2 - y1 >> 1;
        int uSquared = mulFixed(u, u);
        int uCubed = mulFixed(u, uSquared);
        int result1 = mulFixed(y1, (uCubed << 1) - 3 * uSquared + 4096);
        int temp1 = uCubed - (uSquared << 1);
        int term1 = mulFixed(slopeX, temp1 + u);
        int temp2 = 3 * uSquared - (uCubed << 1);
        int term2 = mulFixed(x2, temp2);
        int temp3 = uCubed - uSquared;
        int term3 = mulFixed(slopeY, temp3);
        return result1 + term1 + term2 + term3;
    }
    
    public static final int findSpriteIndex(int targetX) {
        int left = 0;
        int right = spriteCount - 2;
        int mid = spriteCount >> 1;
        int prevMid;
        do {
            prevMid = mid;
               
            Effect element = menuItems[mid];
            if (element.posX + element.lifetime <= targetX) {
                element = menuItems[mid + 1];
                if (element.posX + element.lifetime >= targetX) {
                    return mid;
                }
                left = mid;
                mid = mid + right + 1 >> 1;
            } else {
                right = mid;
                mid = left + mid >> 1;
            }
        
        } while (mid != prevMid);
        
        return mid;
    }
    
    public static final void hitSprites(int targetX, int targetY, int exclusionRadius, int searchRadius) {
        // Find starting index using binary search
        int index = findSpriteIndex(targetX - exclusionRadius);
        Effect element;
        do {
            element = menuItems[index++];
            if (element.heading != -1) {
                boolean isCollision = false;
                
                if (element.lifetime == 0) {
                    if (element.posX < targetX) {
                        isCollision = true;
                    }
                } else {
                    int dx = element.posX - targetX;
                    int pos_dx = dx < 0 ? -dx : dx;
                    
                    int dy = element.posY - targetY;
                    int pos_dy = dy < 0 ? -dy : dy;
                    
                    int combinedRadius = exclusionRadius + element.lifetime;

                    if(pos_dx <= combinedRadius && pos_dy <= combinedRadius) {
                        // Calculate squared distance (using fixed-point)
                        int distSq = (int)((pos_dx * (long)pos_dx + pos_dy * (long)pos_dy) >> 12);
                        int combinedRadiusFixed = mulFixed(combinedRadius, combinedRadius);

                        if(distSq < combinedRadiusFixed) {
                            isCollision = true;
                        }
                    }
                }
                
                if (isCollision && setActiveOwner(element, index - 1, searchRadius)) {
                    element.heading = -1;
                }
                
            }
        } while(element.posX - element.lifetime < targetX + exclusionRadius && index < spriteCount);
        
    }
    
    public static final int findSegment(int x) {
        int left = 0;
        int right = curveCount - 2;
        int mid = curveCount >> 1; // Divide by 2
        int prevMid;
        
        do {
            prevMid = mid;
            
            if (curveX[mid] <= x) {
                if (curveX[mid + 1] >= x) {
                    return mid;
                }
                left = mid;
                mid = mid + right + 1 >> 1;
            } else {
                right = mid;
                mid = left + mid >> 1;
            }
            
        } while (mid != prevMid);
        
        return -1;
    }
    
    // Stores the unit normal of the given segment, or straight up when there is none
    public static final void computeSegmentSlope(int segmentIndex) {
        if (segmentIndex == -1) {
            fadeStep = 0;
            fadeTarget = 4096;
        } else {
            fadeStep = curveY[segmentIndex] - curveY[segmentIndex + 1];
            fadeTarget = curveX[segmentIndex + 1] - curveX[segmentIndex];
            long sumOfSquares = (fadeStep * (long)fadeStep + fadeTarget * (long)fadeTarget) >> 12;
            int vectorLength = sqrtFixed((int)sumOfSquares);
            fadeStep = divFixed(fadeStep, vectorLength);
            fadeTarget = divFixed(fadeTarget, vectorLength);
        }
    }
    
    public static final int sqrtFixed(int n) {
        long remainder = (long)n << 12;
        long result = 0L;
        
        // Start with the largest power of 4
        for(long bit = 4398046511104L; bit != 0L; bit >>= 2) {
          long temp = result + bit;
            result >>= 1;
        
            if (temp <= remainder) {
                remainder -= temp;
                result += bit;
            }
        }
        
        return (int)result;
    }
    
    public static final void clearSlots() {
        for(int i = 0; i < 10; ++i) {
            decoded[i] = 0;
        }
          
    }
    
    public static final int allocSlot(int linkIndex, int originIndex, int objectSize, int cellType, int spawnX, int spawnY) {
        int slot = -1;
        
        // Find first available slot
        for(int i = 0; i < 10; ++i) {
            if (decoded[i] == 0) {
                slot = i;
                break;
            }
        }
        
        if (slot == -1) {
            return slot;
        }
        
        // Initialize slot with the given parameters
        decoded[slot] = (byte)linkIndex;
        cellCounts[slot] = originIndex;
        cellLimits[slot] = cellType;
        enemySpeed[slot] = objectSize;
        activeFlags[slot] = false;
        enemyVisible[slot] = false;
        dirtyFlags[slot] = false;
        
        // Set position: the offset is rotated by the origin's angle
        if (originIndex != -1) {
            bulletDx[slot] = spawnX;
            bulletDy[slot] = spawnY;
            bulletX[slot] = bulletX[originIndex] + ((int)((long)(sinLookup(((angle[originIndex] * 57 >> 12) + 90) * 0x16C1 >> 12)) * (long)spawnX >> 16)) - ((int)((long)(sinLookup((angle[originIndex] * 57 >> 12) * 0x16C1 >> 12)) * (long)spawnY >> 16));
            bulletY[slot] = bulletY[originIndex] + ((int)((long)(sinLookup(((angle[originIndex] * 57 >> 12) + 90) * 0x16C1 >> 12)) * (long)spawnY >> 16)) + ((int)((long)(sinLookup((angle[originIndex] * 57 >> 12) * 0x16C1 >> 12)) * (long)spawnX >> 16));
        } else {
            bulletX[slot] = spawnX;
            bulletY[slot] = spawnY;
        }
        
        // Initialize remaining values to zero
        bulletLife[slot] = 0;
        particleX[slot] = 0;
        angle[slot] = 0;
        cellValues[slot] = 0;
        
        return slot;
    }

    public static final void updateAllUnits(int deltaTime) {
        for(int i = 0; i < 10; ++i) {
            if (decoded[i] != 0 && !dirtyFlags[i]) {
                updateUnit(deltaTime, i);
            }
        }
        
    }

    public static final void updateUnit(int deltaTime, int slot) {
        int radius = cellLimits[slot];
        byte kind = decoded[slot];
        int origin = cellCounts[slot];
        int x;
        int y;
        int vx;
        int vy;
        int rot;
        if (kind == 2) {
            // Rigidly attached to the origin unit
            int angleDeg = angle[origin] * 57 >> 12;
            x = bulletX[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * bulletDx[slot] >> 16) - (int)((long)sinLookup(angleDeg * 5825 >> 12) * bulletDy[slot] >> 16);
            y = bulletY[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * bulletDy[slot] >> 16) + (int)((long)sinLookup(angleDeg * 5825 >> 12) * bulletDx[slot] >> 16);
            vx = bulletLife[origin] - mulFixed(y - bulletY[origin], cellValues[origin]);
            vy = particleX[origin] + mulFixed(x - bulletX[origin], cellValues[origin]);
            rot = 0;
        } else {
            // Free movement under gravity
            vx = bulletLife[slot];
            vy = particleX[slot] - mulFixed(40960, deltaTime);
            x = bulletX[slot] + mulFixed(vx, deltaTime);
            y = bulletY[slot] + mulFixed(vy, deltaTime);
            rot = angle[slot] + mulFixed(cellValues[slot], deltaTime);
        }
        activeFlags[slot] = false;
        enemyVisible[slot] = false;
        int normalX = 0;
        int normalY = 4096;
        int segment = findSegment(x);
        int groundY;
        if (segment == -1) {
            groundY = curveY[curveCount - 1];
        } else {
            int t = divFixed(x - curveX[segment], curveX[segment + 1] - curveX[segment]);
            groundY = (int)((long)curveY[segment] * (4096 - t) + (long)curveY[segment + 1] * t >> 12);
        }
        if (groundY > y - radius) {
            // Push out of the ground along its normal and cancel the inward velocity
            computeSegmentSlope(segment);
            normalX = fadeStep;
            normalY = fadeTarget;
            if (normalY > 0) {
                int normalSpeed = (int)((long)vx * normalX + (long)vy * normalY >> 12);
                int push = divFixed(groundY - y + radius, (int)((long)normalX * normalX / normalY) + normalY);
                x += mulFixed(normalX, push);
                y += mulFixed(normalY, push);
                if (normalSpeed < 0) {
                    int dvx = mulFixed(normalSpeed, normalX);
                    int dvy = mulFixed(normalSpeed, normalY);
                    vx -= dvx;
                    vy -= dvy;
                    activeFlags[slot] = true;
                    enemyVisible[slot] = true;
                    accelY[slot] = normalX;
                    accelX[slot] = normalY;
                }
            }
        } else if (groundY > y - radius - 4096) {
            enemyVisible[slot] = true;
        }
        if (kind == 3) {
            // Sprung along an axis of the origin unit
            int angleDeg = angle[origin] * 57 >> 12;
            int axisX = -(int)((long)sinLookup(angleDeg * 5825 >> 12) * 4096 >> 16);
            int axisY = (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * 4096 >> 16);
            int anchorX = bulletX[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * bulletDx[slot] >> 16) - (int)((long)sinLookup(angleDeg * 5825 >> 12) * bulletDy[slot] >> 16);
            int anchorY = bulletY[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * bulletDy[slot] >> 16) + (int)((long)sinLookup(angleDeg * 5825 >> 12) * bulletDx[slot] >> 16);
            int extension = clamp((int)((long)(x - anchorX) * axisX + (long)(y - anchorY) * axisY >> 12), 0, cellLimits[slot] << 1);
            int clampedX = anchorX + mulFixed(axisX, extension);
            int clampedY = anchorY + mulFixed(axisY, extension);
            int anchorVx = bulletLife[origin] - mulFixed(anchorY - bulletY[origin], cellValues[origin]);
            int anchorVy = particleX[origin] + mulFixed(anchorX - bulletX[origin], cellValues[origin]);
            int axisSpeed = (int)((long)(vx - anchorVx) * axisX + (long)(vy - anchorVy) * axisY >> 12);
            int springX = (int)((long)extension * (axisX * 20000) + (long)axisX * (axisSpeed * 2000) >> 12);
            int springY = (int)((long)extension * (axisY * 20000) + (long)axisY * (axisSpeed * 2000) >> 12);
            int railVx = anchorVx + mulFixed(axisX, axisSpeed);
            int railVy = anchorVy + mulFixed(axisY, axisSpeed);
            int impulseX = springX + (int)((long)(vx - railVx + divFixed(x - clampedX, deltaTime)) * enemySpeed[slot] / deltaTime);
            int impulseY = springY + (int)((long)(vy - railVy + divFixed(y - clampedY, deltaTime)) * enemySpeed[slot] / deltaTime);
            x = clampedX;
            y = clampedY;
            vx = railVx - (int)((long)springX * deltaTime / enemySpeed[origin]);
            vy = railVy - (int)((long)springY * deltaTime / enemySpeed[origin]);
            int forceX = mulFixed(impulseX, deltaTime);
            int forceY = mulFixed(impulseY, deltaTime);
            bulletLife[origin] += divFixed(forceX, enemySpeed[origin]);
            particleX[origin] += divFixed(forceY, enemySpeed[origin]);
            cellValues[origin] += (int)(((long)forceX * (bulletY[origin] - y) + (long)forceY * (x - bulletX[origin])) / enemySpeed[origin]);
        } else if (kind == 2) {
            if (activeFlags[slot]) {
                // Pass the ground contact on to the origin unit
                int angleDeg = angle[origin] * 57 >> 12;
                int anchorX = bulletX[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * bulletDx[slot] >> 16) - (int)((long)sinLookup(angleDeg * 5825 >> 12) * bulletDy[slot] >> 16);
                int anchorY = bulletY[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * bulletDy[slot] >> 16) + (int)((long)sinLookup(angleDeg * 5825 >> 12) * bulletDx[slot] >> 16);
                int penetration = (int)((long)((anchorX - x) * 50000) * normalX + (long)((anchorY - y) * 50000) * normalY >> 12);
                int pushX = mulFixed(penetration, normalX) + (bulletLife[origin] - mulFixed(y - bulletY[origin], cellValues[origin])) * 2000;
                int pushY = mulFixed(penetration, normalY) + (particleX[origin] + mulFixed(x - bulletX[origin], cellValues[origin])) * 2000;
                int forceX = mulFixed(pushX, deltaTime);
                int forceY = mulFixed(pushY, deltaTime);
                bulletLife[origin] -= divFixed(forceX, enemySpeed[origin]);
                particleX[origin] -= divFixed(forceY, enemySpeed[origin]);
                cellValues[origin] -= (int)(((long)forceX * (bulletY[origin] - y) + (long)forceY * (x - bulletX[origin])) / enemySpeed[origin]);
            }
        } else if (activeFlags[slot]) {
            // Ground friction
            int dragX = vx * 2000;
            int dragY = vy * 2000;
            vx -= (int)((long)dragX * deltaTime / enemySpeed[slot]);
            vy -= (int)((long)dragY * deltaTime / enemySpeed[slot]);
        }
        if (activeFlags[slot] && origin != -1) {
            activeFlags[origin] = true;
        }
        bulletLife[slot] = mulFixed(vx, 4055);
        particleX[slot] = mulFixed(vy, 4055);
        if (x <= 0) {
            dirtyFlags[barX] = true;
            dirtyFlags[barWidth] = true;
            dirtyFlags[barY] = true;
        }
        bulletX[slot] = x;
        bulletY[slot] = y;
        angle[slot] = rot;
        if (kind == 4 && collisionEnabled) {
            hitSprites(x, y, radius, slot);
        }
    }

    public static final void resetStage() {
        resetView();
        resetCounters();
        clearSlots();
    }
}
