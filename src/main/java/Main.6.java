import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static GameCanvas2 screen;

    public static Display display;

    public static Main midlet;

    public static Graphics graphics;

    public static int screenWidth;

    public static int screenHeight;

    public static int mode;

    private static final byte[] keyBuffer = new byte[6];

    public static int[] menuState;

    public static DataInputStream resourceStream;

    public static int currentLevel;

    public static int coins;

    public static int lastKeyValue;

    public static int colorCount;

    public static int count;

    public static int loopCount;

    private static byte[] frameBuffer;

    public static byte[][] bitmapData;

    public static Font[] fonts;

    private static long elapsedTime;

    private static long lastTime;

    public static int charCount;

    public int languageCount;

    public int languageIndex;

    private static short[] lineWidths;

    public static Image[] splashImages;

    public static int splashIndex;

    public static int splashTime;

    public static long[] stateItemMasks;

    public static int[] stateSelection;

    public static final RandomSource loaderCache;

    public static int state;

    // Items of types other than 2, one slot per type; -128 marks an empty slot.
    private static int[] slotItems;

    // Items of type 2, kept as a list.
    public static int[] listItems;

    private static int listItemCount;

    public static int stateStartTime;

    public static int stateTimeout;

    public static int currentTime;

    public static boolean needRepaint;

    private static boolean fullRepaintRequested;

    private static boolean fullRepaint;

    public static TextPager pager;

    private static int saveCountMax;

    private static int saveCountCurrent;

    public static boolean exitActionDone;

    public static boolean stateUpdated;

    public static boolean frameDrawn;

    private static boolean itemsLocked;

    private static int pagerSelection;

    private static int[] extraValues;

    public static int eventCode;

    public static int menuFlags;

    public static StringBuffer textBuffer;

    public static boolean menuActive;

    public static boolean isRunning;

    public static int viewX;

    public static int viewY;

    public static int cursorLimit;

    public static int fadeStep;

    public static Effect[] entries;

    public static int[] cellStates;

    public static int[] cellCounts;

    public static int[] cellLimits;

    public static int[] bulletY;

    public static int[] cellHits;

    public static boolean specialFlag;

    public static String errorText;

    public static boolean optionFlag;

    public static boolean resumeFlag;

    public static int selectedEntry;

    public static byte[] inputBuffer;

    public static int statValue;

    public static int points;

    public static int gameMode;

    public static int worldIndex;

    public static int levelIndex;

    public static boolean levelCompleted;

    public static boolean optionA;

    public static boolean optionB;

    public static boolean optionC;

    public static boolean resultFirst;

    public static boolean resultSecond;

    public static boolean resultThird;

    public static boolean unlimited;

    public static RandomSource cacheHolder;

    public static int paletteSoft;

    public static int glowRadius;

    public static int groundShade;

    public static int highlightCount;

    public static int bannerX;

    public static int angleDelta;

    public static int angleAccum;

    public static int hudTop;

    private String cachedText;

    public static boolean inputLocked;

    public static final boolean[] enabled;

    public static final void paintScreen(Graphics g) {
        currentTime = readClock();
        boolean animated = (getTableValue(0, state, 1) & 0xff) != 0;
        if (!needRepaint && !animated && !checkPending()) {
            return;
        }
        needRepaint = false;
        fullRepaint = fullRepaintRequested;
        fullRepaintRequested = false;
        setGraphics(g);
        switch (state) {
            case 1:
                showAlert(getString(27));
                break;
            case 2:
                midlet.showScreen(getString(4), null, true, true);
                break;
            case 3:
                showLabel(null);
                break;
            case 5:
                midlet.showScreen(getString(0), null, false, false);
                break;
            case 7:
                showToggle(false);
                break;
            case 8:
                showLabel(getString(1));
                break;
            case 9:
                renderFrame(false, false);
                break;
            case 10:
                renderFrame(true, false);
                break;
            case 11:
                renderFrame(true, false);
                break;
            case 12:
                renderFrame(false, true);
                break;
            case 13:
                renderFrame(false, true);
                break;
            case 14:
                renderFrame(false, true);
                break;
            case 15:
                resumeFlag = true;
                renderFrame(true, false);
                break;
            case 16:
                showBoolState(true);
                break;
            case 17:
                showResult();
                break;
            case 18:
                resetRound();
                break;
            case 19:
                showBoolState(false);
                break;
            case 20:
                showLabel(getString(2));
                break;
            case 21:
                midlet.showWithMessage(getString(92), null, false, false);
                break;
            case 22:
                midlet.showPair(getString(0), getString(30), false, false);
                break;
            case 23:
                midlet.showPair(getString(0), getString(39), false, false);
                break;
            case 24:
                showToggle(false);
                break;
            case 25:
                showToggle(false);
                break;
            case 26:
                midlet.showScreen(null, null, true, true);
                break;
            case 27:
                midlet.showScreen(getString(6), null, true, true);
                break;
            case 28:
                midlet.showIfVisible(getString(65), true, true);
                break;
            case 29:
                {
                    Main app = midlet;
                    app.showWithMessage(getString(65), app.getText(), true, true);
                    break;
                }
            case 30:
                midlet.showIfVisible(getString(28), true, true);
                break;
            case 31:
                midlet.showWithMessage(getString(28), null, true, true);
                break;
            case 32:
                midlet.showWithMessage(getString(77 + worldIndex), null, false, false);
                break;
            case 33:
                midlet.showScreen(getString(77 + worldIndex), null, false, false);
                break;
            case 34:
                midlet.showWithMessage(getString(77 + worldIndex), null, false, false);
                if (isTimeUp()) {
                    int satisfied = countSatisfied(worldIndex);
                    int filled = 0;
                    if (satisfied >= 9) {
                        filled = 5;
                    } else if (satisfied >= 7) {
                        filled = 4;
                    } else if (satisfied >= 5) {
                        filled = 3;
                    } else if (satisfied >= 3) {
                        filled = 2;
                    } else if (satisfied >= 1) {
                        filled = 1;
                    }
                    drawDots(filled, 5 - filled);
                }
                break;
            case 35:
                midlet.showWithMessage(getString(93), null, false, false);
                break;
            case 37:
                {
                    // Language selection menu
                    Main app = midlet;
                    Graphics gfx = graphics;
                    setClipRect(gfx, 0, 0, 128, 160);
                    gfx.setColor(16777215);
                    fillRectangle(gfx, 0, 0, 128, 160);
                    Font font = getDefaultFont();
                    int rowHeight = font.getHeight() + 2;
                    int available = 160 - rowHeight;
                    int lineStep = smaller(rowHeight, available / (app.languageCount == 0 ? 1 : app.languageCount));
                    gfx.setFont(font);
                    int start = 0;
                    int y = (available >> 1) - (app.languageCount * lineStep >> 1);
                    for (int index = 0; index < app.languageCount; index++) {
                        int end;
                        if ((end = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".indexOf(44, start)) == -1) {
                            end = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".length();
                        }
                        if (app.languageIndex == index) {
                            gfx.setColor(4473924);
                            fillRectangle(gfx, 0, y, 128, lineStep);
                            gfx.setColor(16777215);
                        } else {
                            gfx.setColor(4473924);
                        }
                        gfx.drawSubstring("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", start, end - start, 64,
                                y + 1, 17);
                        y += lineStep;
                        start = end + 1;
                    }
                    gfx.setColor(4473924);
                    String selectLabel = splitToken("Select,W\u00e4hlen,Selecc.,S\u00e9lect.,Selez.", app.languageIndex, ',');
                    String exitLabel = splitToken("Exit,Been.,Salir,Quit.,Esci", app.languageIndex, ',');
                    gfx.drawString(selectLabel, 2, 158, 36);
                    gfx.drawString(exitLabel, 126, 158, 40);
                    break;
                }
            case 38:
                showLabel(getString(1));
                break;
            case 39:
                midlet.showPair(null, getString(29), true, true);
                break;
            case 40:
                showLabel(getString(2));
                break;
            case 41:
                // Splash images, each shown for at least two seconds
                if (splashIndex < 2) {
                    int now = getTimeMillis();
                    if (splashImages[splashIndex] != null) {
                        drawPending();
                        graphics.drawImage(splashImages[splashIndex], 64, 80, 3);
                        splashImages[splashIndex] = null;
                        splashTime = now;
                        break;
                    }
                    if (isTimeUp()) {
                        drawPending();
                    }
                    if (now - splashTime > 2000) {
                        splashIndex++;
                    }
                    break;
                }
                drawPending();
                break;
            case 42:
                showLabel(getString(1));
                break;
            case 43:
                showLabel(getString(1));
                break;
            case 44:
                showEnd();
                break;
            case 45:
                showLoading();
                break;
            case 46:
                showNotice(getString(31));
                break;
            case 47:
                showLabel(getString(3));
                break;
            case 48:
                showLabel(getString(1));
                break;
            case 49:
                showEnd();
                break;
            case 50:
                showLoading();
                break;
            case 51:
                showNotice(getString(33));
                break;
            case 52:
                showLabel(getString(2));
                break;
            case 53:
                midlet.showPair(getString(4), getString(32), true, true);
                break;
            case 54:
                showLabel(getString(3));
                break;
            case 55:
                midlet.showIfVisible(getString(5), true, true);
                break;
            case 56:
                midlet.showWithMessage(getString(5), null, true, true);
                break;
            case 57:
                midlet.showScreen(getString(61), null, true, true);
                break;
            case 58:
                midlet.showPair(getString(61), getString(38), false, true);
                break;
            case 59:
                showLabel(getString(1));
                break;
            case 60:
                {
                    String title;
                    if (gameMode == 1) {
                        title = getString(93);
                    } else if (gameMode == 2) {
                        title = getString(76);
                    } else {
                        title = getString(75);
                    }
                    midlet.showScreen(title, null, false, true);
                    break;
                }
            case 61:
                showLabel(getString(1));
                break;
            case 62:
                midlet.showPair(getString(77 + worldIndex), getString(34), false, true);
                break;
            case 63:
                midlet.showCurrentItem();
                break;
            case 64:
                {
                    int messageId = gameMode == 1 ? 35 : 36;
                    midlet.showPair(getString(77 + worldIndex), getString(messageId), false, true);
                    break;
                }
            case 65:
                midlet.showPair(getString(77 + worldIndex), getString(37), false, true);
                break;
            case 66:
                midlet.showCurrentItem();
                break;
            case 67:
                showLabel(getString(1));
                break;
            case 68:
                setBackground(8388768L);
                fillScreen(0);
                drawSprite(graphics, 6, screenWidth >> 1, screenHeight >> 1);
                popTransform();
                drawLabels(false, 0);
                break;
            default:
                break;
        }
        graphics = null;
        fullRepaint = false;
        frameDrawn = true;
    }

    public static final void syncPagerSelection() {
        if (pager != null) {
            int selection = pager.getSelection();
            if (pagerSelection != selection) {
                removeItem(slotItems[0]);
                removeItem(slotItems[5]);
                if (selection != -128) {
                    pagerSelection = selection;
                    addItem(selection);
                } else {
                    pagerSelection = -128;
                    refreshItems();
                }
                updateDisplay(true);
            }
        }
    }

    public static final void refreshItems() {
        if (!itemsLocked) {
            if (!hasPendingChange()) {
                return;
            }
            clearItems();
            loadStateItems();
            updateDisplay(true);
        }
    }

    private static final void enterState() {
        exitActionDone = false;
        frameDrawn = false;
        stateUpdated = false;
        runAction(getTableValue(0, state, 0) >> 16 & 0xff);
        int kind;
        if ((kind = getTableValue(0, state, 2) & 0xff) == 1) {
            pager = createPager();
        } else if (kind == 2) {
            saveCountMax = getMaxValue();
            saveCountCurrent = getCurrentValue();
            if (saveCountCurrent >= saveCountMax) {
                saveCountCurrent = saveCountMax - 1;
                setCurrentValue(saveCountCurrent);
            }
        }
        loadStateItems();
        loaderCache.reset();
        stateStartTime = readClock();
        if (isConditionMet(getStateParam(48) & 0xff)) {
            int timeout;
            if ((timeout = getTableValue(0, state, 1) >>> 16) > 0) {
                stateTimeout = stateStartTime + timeout;
                return;
            }
            stateTimeout = Integer.MAX_VALUE;
        }
    }

    private static final void leaveState() {
        int data = getTableValue(0, state, 0);
        if (!exitActionDone) {
            runAction(data >>> 24);
            exitActionDone = true;
        }
        runAction(data >> 8 & 0xff);
        if (pager != null) {
            TextPager.text = null;
        }
        pager = null;
        saveCountMax = 0;
        saveCountCurrent = 0;
        clearItems();
        resetEventTimes();
    }

    // Looks up the row of table 4 keyed by (state | param << 16); 0 when there is none.
    public static final int getStateParam(int param) {
        int key = state | param << 16;
        int rowCount = getRowCount(4);
        int row = -1;
        for (int index = 0; index < rowCount; index++) {
            if (getTableValue(4, index, 0) == key) {
                row = index;
                break;
            }
        }
        if (row == -1) {
            return 0;
        }
        return getTableValue(4, row, 1);
    }

    private static final void loadStateItems() {
        int item = 0;
        for (long mask = stateItemMasks[state]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L && isConditionMet(getStateParam(item) & 0xff)) {
                addItem(item);
            }
            item++;
        }
        int selection;
        if ((selection = stateSelection[state]) > 0 && selection > listItemCount - 1) {
            stateSelection[state] = listItemCount - 1;
        }
        pagerSelection = -128;
        syncPagerSelection();
    }

    public static final void addItem(int item) {
        int type;
        if ((type = getTableValue(1, item, 0)) == 2) {
            listItems[listItemCount++] = item;
            return;
        }
        slotItems[type] = item;
    }

    public static final void removeItem(int item) {
        if (item == -128) {
            return;
        }
        int type;
        if ((type = getTableValue(1, item, 0)) == 2) {
            for (int index = 0; index < listItemCount; index++) {
                if (listItems[index] == item) {
                    System.arraycopy(listItems, index + 1, listItems, index, listItems.length - (index + 1));
                    listItemCount--;
                    return;
                }
            }
        } else {
            slotItems[type] = -128;
        }
    }

    private static final boolean hasPendingChange() {
        int item = 0;
        for (long mask = stateItemMasks[state]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L) {
                if (isConditionMet(getStateParam(item) & 0xff)) {
                    if (!isItemActive(item)) {
                        return true;
                    }
                } else if (isItemActive(item)) {
                    return true;
                }
            }
            item++;
        }
        return false;
    }

    private static final boolean isItemActive(int item) {
        int type;
        if ((type = getTableValue(1, item, 0)) == 2) {
            boolean found = false;
            for (int index = 0; index < listItemCount; index++) {
                if (listItems[index] == item) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return true;
            }
            return false;
        }
        if (slotItems[type] == item) {
            return true;
        }
        return false;
    }

    public static final void clearItems() {
        listItemCount = 0;
        for (int index = 0; index < slotItems.length; index++) {
            slotItems[index] = -128;
        }
    }

    public static final void resetMenuSelection() {
        menuState[1] = 0;
    }

    public static void toggleOptionA() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        menuFlags = 2;
        if (openMenu(1)) {
            menuActive = true;
            changeState(52);
        }
    }

    public static final int bitForLevel(int level) {
        return 256 << level;
    }

    public static void toggleOptionB() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        menuFlags = 16;
        menuFlags |= 0x40;
        if (openMenu(5 | 32 << worldIndex | bitForLevel(levelIndexOf(worldIndex, levelIndex)))) {
            menuFlags = 0;
            menuActive = true;
            changeState(52);
        }
    }

    public static void toggleOptionC() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        menuFlags = 417;
        menuFlags |= 0x40;
        if (openMenu(17)) {
            menuFlags = 0;
            menuActive = true;
            inputLocked = true;
            changeState(52);
        }
    }

    public static void toggleOptionD() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        menuFlags = 32;
        menuFlags |= 0x40;
        if (openMenu(3)) {
            menuFlags = 0;
            menuActive = true;
            changeState(52);
        }
    }

    public static void toggleOptionE() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        menuFlags = 1;
        if (openMenu(8)) {
            menuFlags = 0;
            menuActive = true;
            changeState(52);
        }
    }

    public static void toggleOptionF() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        int mask = 5 | 32 << worldIndex;
        menuFlags = 1;
        if (openMenu(mask | bitForLevel(levelIndexOf(worldIndex, levelIndex)))) {
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (Throwable ignored) {}
            menuFlags = 0;
            menuActive = true;
            changeState(52);
        }
    }

    public static String getAppVersionText() {
        textBuffer.setLength(0);
        textBuffer.append(getString(91));
        String version;
        if ((version = midlet.getAppProperty("MIDlet-Version")) == null) {
            version = "VERSION INFO MISSING!";
        }
        replacePlaceholder(textBuffer, 0, version);
        return textBuffer.toString();
    }

    public static String getSelectedItemText() {
        if (selectedEntry >= 0) {
            return describeEntry(entries[selectedEntry], selectedEntry);
        }
        return " ";
    }

    public static String getResultTitle() {
        if (levelCompleted) {
            return getString(9);
        }
        return getString(10);
    }

    public static String getHelpText() {
        return getString(7);
    }

    public static String getBackText() {
        return getString(8);
    }

    public static String getStatusText() {
        textBuffer.setLength(0);
        if (gameMode == 1) {
            if (levelCompleted) {
                textBuffer.append(getString(11));
                textBuffer.append("||");
            } else {
                textBuffer.append(getString(12));
                textBuffer.append("||");
                textBuffer.append(getRankName());
            }
        }
        if (gameMode != 1 || gameMode == 1 && levelCompleted) {
            textBuffer.append(getString(16));
            textBuffer.append(" ");
            textBuffer.append(String.valueOf(points));
            if (gameMode != 1 && unlimited) {
                textBuffer.append("|");
                textBuffer.append(getString(22));
            }
            if (gameMode == 2) {
                textBuffer.append("|");
                if (resultFirst) {
                    textBuffer.append(getString(23));
                } else if (resultSecond) {
                    textBuffer.append(getString(24));
                } else if (resultThird) {
                    textBuffer.append(getString(25));
                } else {
                    textBuffer.append(getString(26));
                }
            }
            appendExtraStatus();
            if (gameMode != 1 && !unlimited) {
                textBuffer.append("||");
                textBuffer.append(getString(17));
                textBuffer.append(" ");
                int limit = getLimit(worldIndex, levelIndex);
                textBuffer.append(String.valueOf(limit));
            }
        }
        if (gameMode == 1 && levelCompleted) {
            int target = getTarget(worldIndex, levelIndex);
            textBuffer.append("||");
            if (points < target) {
                int remaining = target - points;
                textBuffer.append(getString(178));
                replacePlaceholder(textBuffer, 0, String.valueOf(remaining));
            } else {
                textBuffer.append(getString(177));
            }
        }
        return textBuffer.toString();
    }

    public static String getDifficultyText() {
        int satisfied = countSatisfied(worldIndex);
        int grade = scoreForCount(satisfied);
        textBuffer.setLength(0);
        textBuffer.append(getString(21));
        textBuffer.append("|");
        textBuffer.append(getString(152 + worldIndex * 6 + (5 - grade)));
        return textBuffer.toString();
    }

    public static String getRankText() {
        int rankId;
        textBuffer.setLength(0);
        textBuffer.append(getString(170));
        textBuffer.append(" ");
        int total = computeScore();
        if (total == 15) {
            rankId = 171;
        } else if (total >= 13) {
            rankId = 172;
        } else if (total >= 10) {
            rankId = 173;
        } else if (total >= 6) {
            rankId = 174;
        } else if (total >= 3) {
            rankId = 175;
        } else {
            rankId = 176;
        }
        textBuffer.append(getString(rankId));
        return textBuffer.toString();
    }

    public static boolean canUseFeatureA(boolean unused) {
        return isKeyPressed(6) || isKeyHeld(56);
    }

    public static boolean canUseFeatureB(boolean unused) {
        return isKeyPressed(1) || isKeyHeld(50);
    }
}
