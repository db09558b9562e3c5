import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener,Runnable
{
  public static MainCanvas canvas;
  public static final Object lock = new Object();
  public static Graphics graphics;
  public static int viewWidth;
  public static int viewHeight;
  public static int screenWidth;
  public static int screenHeight;
  public static int gameState = -1;
  public static int[] loadProgress;
  public static DataInputStream dataIn;
  public static int heldKeys;
  public static int pressedKeys;
  public static int releasedKeys;
  public static int tickCounter;
  public static int animationTick;
  public static byte[][] resourceData;
  private static long lastFrameTime;
  public static int randomSeed;
  public GameLogic logic;
  public static int modeIndex;
  public static boolean soundOn;
  public static int lineHeight;
  public static int softkeyHeight;
  public static StringBuffer textBuffer;
  public static boolean[] keyDown;
  public static boolean[] keyHit;
  public static int[] keyTimes;
  public static int totalTime;
  public static int[] softkeyPositions;
  public static boolean vibrationOn;
  public static boolean recordFlash;
  public static int score;
  public static int energy;
  public static boolean scoreChanged;
  public static boolean energyChanged;
  public static String statusText;
  public static int gameMode;
  public static int worldIndex;
  public static boolean inGame;
  public static boolean gameOver;
  public static boolean levelWon;
  public static int attemptCount;
  public static int livesLeft;
  public static boolean showHints;
  public static boolean tutorialSeen;
  public static boolean firstRun;
  public static int[] layoutValues;
  public static int messageTimer;
  public static String messageText;
  public static int backdropStyle;
  public static int titleColor;
  public static int textColor;
  public static int highlightColor;
  public static int shadowColor;
  public static int borderColor;
  public static int panelColor;
  public static int menuColor;
  public static int selectedColor;
  public static int hudColor;
  public static int scoreColor;
  public static int barColor;
  public static int barBackColor;
  public static int arrowColor;
  public static int softkeyColor;
  public static int lineColor;
  public static int lockedColor;
  public static int iconColor;
  public static int messageColor;
  public static int warningColor;
  public static int bonusColor;
  public static int timerColor;
  public static int levelColor;
  public static int starColor;
  public static int frameColor;
  public static int glowColor;
  public static int dimColor;
  public static int backgroundColor;
  public static boolean effectsEnabled;
  public static String customLabel;
  public static boolean menuActive;
  private int cachedModeIndex = -1;
  private String cachedModeName;
  private int menuScrollTop;
  public static int gridOffsetX;
  public static int selectedLevel;
  public static Image[] previewImages;
  public static Graphics[] previewGraphics;
  public static int[] previewFrames;
  public static boolean previewRefreshRequested;
  public static boolean skipPreviewUpdate;
  public int lastMenuSelection;
  public static boolean menuRedrawRequested;
  public static final int[] bestScores;
  public static final int[] challengeScores;
  public static final boolean[] levelCompleted;
  public static final boolean[] challengeCompleted;
  public static final int[] levelStats;

  /** Replaces every "\\uXXXX" escape in the text by the character it stands for. */
  public static final String decodeUnicode(String s) {
    textBuffer.setLength(0);
    if (s != null) {
      int index = s.indexOf("\\u");
      int last = -2;
      for (; index < s.length() && index >= 0; index = s.indexOf("\\u", index + 1)) {
        if (index > 0) {
          textBuffer.append(s.substring(last >= 0 ? last + 6 : 0, index));
        }
        textBuffer.append(hexToChar(s.substring(index + 2, index + 6)));
        last = index;
      }
      if (last >= 0) {
        textBuffer.append(s.substring(last + 6));
      } else if (last == -2) {
        textBuffer.append(s);
      }
    }
    return textBuffer.toString();
  }

  private static final String hexToChar(String s) {
    return String.valueOf((char) Integer.parseInt(s.trim(), 16));
  }

  public static boolean isMenuActive() {
    return menuActive;
  }

  public static void checkPendingEvent() {
    if (checkEvent(0x1001 | getEventBase())) {
      triggerEvent(52);
    }
  }

  public static void drawTextPage() {
    TextPager pager = getTextPager();
    drawRect(1407525215141988L);
    drawBackdrop();
    drawRect(3096405139390552L);
    pager.paint(graphics);
    popTransform();
    popTransform();
    if (TextPager.canScrollDown) {
      drawScrollDownIndicator();
    }
    if (TextPager.canScrollUp()) {
      drawScrollUpIndicator();
    }
  }

  public static int getMenuVisibleRows() {
    return 4;
  }

  public static String getModeNameAt(int index) {
    return getString(92 + index);
  }

  public static String getModeTitle() {
    return getString(86 + modeIndex);
  }

  public final String getModeName() {
    if (modeIndex != cachedModeIndex) {
      textBuffer.setLength(0);
      textBuffer.append(getString(92 + modeIndex));
      cachedModeName = textBuffer.toString();
    }
    return cachedModeName;
  }

  public static int getItemIcon(int index) {
    if (getItemType(index) == 24) {
      return 0x20005000 | getIconValue();
    }
    return 0;
  }

  public final void drawMenu() {
    drawRect(844579556950117L);
    int selected = getCurrentValue();
    int count = getMenuItemCount();
    // keep the selected item inside the four visible rows
    if (selected < menuScrollTop) {
      menuScrollTop = selected;
    }
    if (selected >= menuScrollTop + 4) {
      menuScrollTop = selected - 4 + 1;
    }
    if (menuScrollTop + 4 > count) {
      menuScrollTop = larger(0, count - 4);
    }
    int rows = smaller(4, getMenuItemCount());
    int top = viewHeight - rows * 22 >> 1;
    int upArrowY = top + 2;
    int downArrowY = -top + 1;
    for (int row = 0; row < rows; row++) {
      drawMenuItem(row + menuScrollTop, row, top);
    }
    popTransform();
    if (menuScrollTop > 0) {
      drawScrollUpAt(upArrowY);
    }
    if (menuScrollTop < getMenuItemCount() - 4) {
      drawScrollDownAt(downArrowY);
    }
  }

  private static void drawMenuItem(int index, int row, int top) {
    drawRectAt(844592441851926L, 0, row * unpackHeight(844592441851926L) + top);
    boolean selected = index == getCurrentValue();
    String label;
    if ((label = getMenuItemLabel(index)).equals(getString(69))) {
      label = customLabel;
    }
    int labelWidth = textWidth(0, label);
    int flags = getMenuItemFlags(index);
    drawRect(844592441851924L);
    if (selected) {
      fillGradient(11356929, 14576148);
      int cursorOffset = viewWidth / 14;
      if ((flags & 0xf0000000) == 0x10000000) {
        cursorOffset = viewWidth / 10 + 2;
      } else if ((flags & 0xf0000000) == 0x20000000) {
        cursorOffset = viewWidth / 5 + 2;
      }
      drawSprite(graphics, 12, (viewWidth >> 1) - (labelWidth >> 1) - cursorOffset, viewHeight >> 1);
    } else {
      fillGradient(4024712, 5803958);
    }
    popTransform();
    drawRect(3940834364030990L);
    int textX = (viewWidth >> 1) - (labelWidth >> 1);
    if ((flags & 0xf0000000) == 0x20000000) {
      // label followed by a value sprite
      int sprite = selected ? 10 : 9;
      int x = textX - ((getSpriteWidth(sprite) >> 1) + 2);
      int valueX = x + drawString(0, label, x, viewHeight >> 1, 6);
      valueX += 4;
      drawSpriteFrame(graphics, sprite, valueX, (viewHeight - getSpriteHeight(sprite) >> 1) - 1, flags & 0xfff);
      getSpriteWidth(sprite);
    } else if ((flags & 0xf0000000) == 0x10000000) {
      // on/off sprite in front of the label
      int sprite = selected ? 8 : 7;
      int x = textX - ((getSpriteWidth(sprite) >> 1) + 2);
      drawSpriteFrame(graphics, sprite, x, viewHeight - getSpriteHeight(sprite) >> 1, flags & 1);
      drawString(0, label, x + (getSpriteWidth(sprite) + 4), viewHeight >> 1, 6);
    } else {
      drawString(0, label, textX, viewHeight >> 1, 6);
    }
    popTransform();
    popTransform();
  }

  public static final String getLevelInfoText() {
    textBuffer.setLength(0);
    if (!isLevelLocked(worldIndex, selectedLevel)) {
      int record = getRecord(worldIndex, selectedLevel);
      if (gameMode == 1) {
        if (record < 0) {
          textBuffer.append(getString(14));
        } else {
          textBuffer.append(getString(16));
          textBuffer.append(" ");
          textBuffer.append(String.valueOf(record));
        }
      } else {
        textBuffer.append(getString(17));
        textBuffer.append(" ");
        textBuffer.append(String.valueOf(record));
      }
    } else {
      textBuffer.append(getString(13));
    }
    return textBuffer.toString();
  }

  public static final void initLevelPreviews() {
    int savedLevel = selectedLevel;
    boolean savedEffects = effectsEnabled;
    effectsEnabled = false;
    int level = 9;
    while (--level >= 0) {
      selectedLevel = level;
      previewFrames[level] = level * 10 * 22;
      if (!isLevelLocked(worldIndex, level)) {
        loadLevelPreview(worldIndex, level);
        for (int row = 0; row < 22; row++) {
          renderPreviewRow(previewGraphics[level], previewFrames[level]++ << 1, row, 22);
        }
      } else {
        previewGraphics[level].setColor(6052956);
        previewGraphics[level].fillRect(0, 0, 22, 22);
      }
    }
    effectsEnabled = savedEffects;
    selectedLevel = savedLevel;
  }

  public static final void requestPreviewRefresh() {
    previewRefreshRequested = true;
  }

  public static final void drawLevelGrid(boolean showCursor) {
    Graphics g = graphics;
    drawSubtitle(getLevelInfoText());
    for (int level = 0; level < 9; level++) {
      drawRectAt(3940808589901852L, level % 3 * 33 + gridOffsetX, level / 3 * 28);
      drawRect(4785246404214806L);
      boolean unlocked = !isLevelLocked(worldIndex, level);
      // draw the scrolling preview clipped to a rounded tile
      saveClip(g);
      setClipRect(g, 3, 0, viewWidth - 6, 1);
      g.drawImage(previewImages[level], 22 + -(previewFrames[level] % 22), 0, 0);
      g.drawImage(previewImages[level], -(previewFrames[level] % 22), 0, 0);
      restoreClip(g);
      setClipRect(g, 1, 1, viewWidth - 2, 1);
      g.drawImage(previewImages[level], 22 + -(previewFrames[level] % 22), 0, 0);
      g.drawImage(previewImages[level], -(previewFrames[level] % 22), 0, 0);
      restoreClip(g);
      setClipRect(g, 0, 2, viewWidth, viewHeight - 5);
      g.drawImage(previewImages[level], 22 + -(previewFrames[level] % 22), 0, 0);
      g.drawImage(previewImages[level], -(previewFrames[level] % 22), 0, 0);
      restoreClip(g);
      setClipRect(g, 1, viewHeight - 3, viewWidth - 2, 1);
      g.drawImage(previewImages[level], 22 + -(previewFrames[level] % 22), 0, 0);
      g.drawImage(previewImages[level], -(previewFrames[level] % 22), 0, 0);
      restoreClip(g);
      setClipRect(g, 3, viewHeight - 2, viewWidth - 6, 1);
      g.drawImage(previewImages[level], 22 + -(previewFrames[level] % 22), 0, 0);
      g.drawImage(previewImages[level], -(previewFrames[level] % 22), 0, 0);
      restoreClip(g);
      drawLevelBadge(unlocked, level);
      popTransform();
      if (level == selectedLevel && showCursor) {
        drawLevelCursor(g);
      }
      popTransform();
    }
  }

  public static final void drawLevelCursor(Graphics g) {
    drawRect(3940808589574172L);
    drawSprite(g, 15, viewWidth >> 1, viewHeight >> 1);
    popTransform();
  }

  public static final void drawLevelBadge(boolean unlocked, int level) {
    if (!unlocked) {
      drawRect(8162993368465417L);
      drawSpriteFrame(graphics, 13, viewWidth >> 1, viewHeight >> 1, 0);
      popTransform();
      return;
    }
    if (unlocked && gameMode == 1 && getRecord(worldIndex, level) >= 0) {
      drawRect(8162993368465417L);
      int frame = getTargetScore(worldIndex, level) <= getRecord(worldIndex, level) ? 2 : 1;
      drawSpriteFrame(graphics, 13, viewWidth >> 1, viewHeight >> 1, frame);
      popTransform();
    }
  }

  public static void updateSelectedPreview() {
    if (!isLevelLocked(worldIndex, selectedLevel)) {
      if (!skipPreviewUpdate) {
        loadLevelPreview(worldIndex, selectedLevel);
        renderPreviewRow(previewGraphics[selectedLevel], previewFrames[selectedLevel] << 1, previewFrames[selectedLevel] % 22, 22);
        previewFrames[selectedLevel]++;
        return;
      }
      skipPreviewUpdate = false;
    }
  }

  public static void drawSelectedLevel(boolean showCursor) {
    Graphics g = graphics;
    drawRectAt(3940808589901852L, selectedLevel % 3 * 33 + gridOffsetX, selectedLevel / 3 * 28);
    drawRect(4785246404214806L);
    boolean unlocked = !isLevelLocked(worldIndex, selectedLevel);
    g.drawImage(previewImages[selectedLevel], 22 + -(previewFrames[selectedLevel] % 22), 0, 0);
    g.drawImage(previewImages[selectedLevel], -(previewFrames[selectedLevel] % 22), 0, 0);
    drawLevelBadge(unlocked, selectedLevel);
    popTransform();
    if (showCursor) {
      drawLevelCursor(g);
    }
    popTransform();
  }

  public static void selectPreviousLevel() {
    selectedLevel = selectedLevel == 0 ? 8 : selectedLevel - 1;
  }

  public static void selectNextLevel() {
    selectedLevel = selectedLevel == 8 ? 0 : selectedLevel + 1;
  }

  public static void selectLevelAbove() {
    selectedLevel -= 3;
    selectedLevel = selectedLevel < 0 ? selectedLevel + 9 : selectedLevel;
  }

  public static void selectLevelBelow() {
    selectedLevel += 3;
    selectedLevel = selectedLevel >= 9 ? selectedLevel - 9 : selectedLevel;
  }

  public static boolean isSelectedLevelLocked() {
    return isLevelLocked(worldIndex, selectedLevel);
  }

  public static boolean isSelectedRecordEmpty() {
    if (gameMode == 1) {
      return getRecord(worldIndex, selectedLevel) < 0;
    }
    return true;
  }

  public static final void drawScrollUpAt(int y) {
    drawRectAt(16044198227279879L, 0, y);
    drawUpArrow();
    popTransform();
  }

  public static final void drawUpArrow() {
    fillUpArrow(0);
    pushRect(2, 2, viewWidth - 4, viewHeight - 3);
    fillUpArrow(16777215);
    popTransform();
    pushRect(4, 3, viewWidth - 8, viewHeight - 5);
    fillUpArrow(16681524);
    popTransform();
  }

  public static final void drawScrollDownAt(int y) {
    drawRectAt(16044662083747847L, 0, y);
    drawDownArrow();
    popTransform();
  }

  public static final void drawDownArrow() {
    fillDownArrow(0);
    pushRect(2, 1, viewWidth - 4, viewHeight - 3);
    fillDownArrow(16777215);
    popTransform();
    pushRect(4, 2, viewWidth - 8, viewHeight - 5);
    fillDownArrow(16681524);
    popTransform();
  }

  public static final void drawScrollUpIndicator() {
    drawRect(16044189637345287L);
    drawUpArrow();
    popTransform();
  }

  public static final void drawScrollDownIndicator() {
    drawRect(16044657788780551L);
    drawDownArrow();
    popTransform();
  }

  public static final void drawBackground(boolean gradient) {
    if (gradient) {
      fillVerticalGradient(5402497, 861251, viewHeight >> 1, gradient);
      return;
    }
    fillWithColor(861251);
  }

  public static final void drawHeaderLines() {
    drawRect(8388610L);
    fillWithColor(861251);
    popTransform();
    drawRect(8598323203L);
    Graphics top = graphics;
    top.setColor(397342);
    drawLineSegment(top, 0, 0, viewWidth, 0);
    top.setColor(16645111);
    drawLineSegment(top, 0, 1, viewWidth, 1);
    top.setColor(11384514);
    drawLineSegment(top, 0, 2, viewWidth, 2);
    popTransform();
    drawRect(622778646531L);
    Graphics bottom = graphics;
    bottom.setColor(11384514);
    drawLineSegment(bottom, 0, 0, viewWidth, 0);
    bottom.setColor(16645111);
    drawLineSegment(bottom, 0, 1, viewWidth, 1);
    bottom.setColor(397342);
    drawLineSegment(bottom, 0, 2, viewWidth, 2);
    popTransform();
  }

  public static final void drawLogo() {
    drawRect(4785465453379653L);
    drawSpriteFrame(graphics, 11, viewWidth, viewHeight, 0);
    popTransform();
  }

  public static final void drawShine() {
    drawRect(33214704382377989L);
    Graphics g = graphics;
    g.setColor(16777215);
    int offset = 0;
    for (int length = viewWidth - 1; length >= 0; length -= 2) {
      drawLineSegment(g, offset, offset, offset + length, offset);
      offset++;
    }
    popTransform();
  }

  public static final void drawTitle(String s) {
    Graphics g = graphics;
    if (s == null) {
      drawRectAt(8388640L, 0, 1);
      drawPanel(g, 0, 0, 0, viewWidth, viewHeight, 0);
      popTransform();
      return;
    }
    drawRect(21483225100L);
    drawTextBox(g, 0, 0, viewWidth, viewHeight, s, 0, 0, 3);
    popTransform();
  }

  public static final void drawSubtitle(String s) {
    if (s != null) {
      drawRect(73022832650L);
      drawTextBox(graphics, 0, 0, viewWidth, viewHeight, s, 1, 1, 3);
      popTransform();
    }
  }

  public static final void drawStarRow(int filled, int empty) {
    int total = filled + empty;
    int rowWidth = total * 12;
    drawRect(73022832650L);
    int x = (viewWidth >> 1) - (rowWidth >> 1) + 4 + 2;
    for (int n = 0; n < filled; n++) {
      drawSpriteFrame(graphics, 13, x, viewHeight >> 1, 2);
      x += 12;
    }
    for (int n = 0; n < empty; n++) {
      drawSpriteFrame(graphics, 13, x, viewHeight >> 1, 1);
      x += 12;
    }
    popTransform();
  }

  public static final void drawHud(boolean drawStats, boolean showMessage) {
    if (isFrameDue()) {
      drawRect(8388621L);
      fillWithColor(hudColor);
      popTransform();
    }
    if (drawStats) {
      if (isFrameDue() || scoreChanged) {
        drawScore();
        scoreChanged = false;
      }
      if (isFrameDue() || energyChanged) {
        drawEnergyBar();
        energyChanged = false;
      }
    }
    if (gameMode == 2 && showMessage && messageTimer > 0) {
      drawString(1, messageText, 126, 14, 24);
    }
  }

  public static final void drawScore() {
    drawRect(19703256963350538L);
    fillWithColor(hudColor);
    int value = score;
    int x = viewWidth;
    // digits right to left, each picked from a vertical strip of 10 pixel high glyphs
    do {
      x -= 8;
      drawSprite(graphics, 5, x, -(value % 10) * 10);
    } while ((value /= 10) > 0);
    popTransform();
  }

  public static final void drawEnergyBar() {
    drawRect(562954252058635L);
    Graphics g = graphics;
    fillWithColor(0);
    int barWidth = energy * 28672 >> 16;
    g.setColor(15114037);
    fillRectangle(g, 0, 0, barWidth, viewHeight - 1);
    g.setColor(16777215);
    g.drawRect(0, 0, viewWidth - 1, viewHeight - 1);
    popTransform();
  }

  public static final void drawMessagePage(String s) {
    drawRect(1407516625207406L);
    drawBackdrop();
    drawRect(2251967324749924L);
    drawTextBox(graphics, 0, 0, viewWidth, viewHeight, s, 0, 1, 17);
    popTransform();
    popTransform();
  }

  public static final void drawSoftkeyBar() {
    drawRect(8388619L);
    fillWithColor(0);
    popTransform();
    drawSoftkeys(0);
  }

  public static final void drawSoftkeys(int color) {
    drawSoftkeyPanel(true, color);
  }

  public static final void drawSoftkeyPanel(boolean fill, int color) {
    drawRect(635663548428L);
    if (fill) {
      fillWithColor(color);
    }
    drawRect(282110640128012L);
    String left = getLeftSoftkeyLabel();
    String right = getRightSoftkeyLabel();
    drawAlignedText(0, left, 6);
    drawAlignedText(0, right, 10);
    popTransform();
    popTransform();
  }

  public static final void drawLoadingScreen(String s) {
    Graphics g = graphics;
    if (s != null) {
      drawRect(1126183382548488L);
      drawAlignedText(1, s, 3);
      popTransform();
    }
    drawRect(3378034734792715L);
    fillWithColor(0);
    g.setColor(12803344);
    g.drawRect(0, 0, viewWidth - 1, viewHeight - 1);
    int total = loadProgress[0];
    int done = loadProgress[1];
    int filled;
    int range;
    if (total == 0) {
      filled = 0;
      range = 1;
    } else {
      // the first half of the items fills two thirds of the bar
      if (done <= total >> 1) {
        filled = done << 1;
      } else {
        filled = (total >> 1) + done;
      }
      range = total * 3 >> 1;
    }
    int barWidth = (viewWidth >> 4) + (viewWidth - 4 - (viewWidth >> 4)) * smaller(filled, range) / range;
    g.setColor(16419383);
    fillRectangle(g, 2, 2, barWidth, viewHeight - 4);
    popTransform();
  }

  public final void drawMenuScreen(String title, String subtitle, boolean logo, boolean gradient) {
    if (isFrameDue() || lastMenuSelection != getCurrentValue()) {
      drawScreenFrame(title, logo, gradient);
      drawSubtitle(subtitle);
      lastMenuSelection = getCurrentValue();
      drawMenu();
    }
    if (menuRedrawRequested) {
      drawMenu();
      menuRedrawRequested = false;
    }
  }

  public static void drawScreenFrame(String title, boolean logo, boolean gradient) {
    drawBackground(gradient);
    if (logo) {
      drawLogo();
    }
    drawHeaderLines();
    drawTitle(title);
    drawSoftkeyPanel(!logo, 861251);
  }

  public final void drawScreenFrameIfDue(String title, boolean logo, boolean gradient) {
    if (isFrameDue()) {
      drawScreenFrame(title, logo, gradient);
    }
  }

  public final void drawTextScreen(String title, String subtitle, boolean logo, boolean gradient) {
    if (isFrameDue()) {
      drawScreenFrame(title, logo, gradient);
      drawSubtitle(subtitle);
      drawTextPage();
    }
  }

  public final void drawLevelSelectScreen() {
    if (isFrameDue()) {
      drawScreenFrame(getString(77 + worldIndex), false, true);
      drawLevelGrid(true);
      return;
    }
    drawSelectedLevel(true);
  }

  public static void drawInfoScreen(String s) {
    if (isFrameDue()) {
      drawBackground(false);
      drawAlignedText(1, s, 3);
      drawHeaderLines();
      drawSoftkeys(861251);
    }
  }

  public final void drawMessageScreen(String title, String message, boolean logo, boolean gradient) {
    if (isFrameDue()) {
      drawScreenFrame(title, logo, gradient);
    }
    drawMessagePage(message);
  }

  public static void drawMessageOnly(String s) {
    if (isFrameDue()) {
      drawSoftkeys(0);
    }
    drawMessagePage(s);
  }

  public static void drawPlainBackground(boolean gradient) {
    drawBackground(gradient);
    drawHeaderLines();
  }

  public static void drawLoading(String s) {
    if (isFrameDue()) {
      fillWithColor(861251);
      drawHeaderLines();
    }
    drawLoadingScreen(s);
  }

  public static void drawResultOverlay(boolean showMessage) {
    drawOverlay(0);
    drawHud(true, showMessage);
    drawShine();
  }

  public static void redrawPlayfield() {
    drawPlayfield(gameMode != 1, false);
    drawHud(true, true);
  }

  public static void redrawPlayfieldFull() {
    recordFlash = false;
    drawPlayfield(true, false);
    drawHud(true, true);
  }

  public static void drawPausedHud() {
    drawHud(false, false);
    drawRect(55842963603L);
    drawOverlay(0);
    popTransform();
    drawSoftkeyBar();
  }

  public static void drawPauseOverlay() {
    if (isFrameDue()) {
      drawRect(8388621L);
      fillWithColor(4090504);
      popTransform();
      drawRect(55842963603L);
      fillWithColor(4090504);
      drawAlignedText(0, getString(18), 3);
      popTransform();
      drawSoftkeyBar();
    }
  }

  public static final void resetChallengeRecords() {
    for (int n = 0; n < 27; n++) {
      challengeScores[n] = 0;
      challengeCompleted[n] = false;
    }
  }

  public static final void resetLevelRecords() {
    for (int n = 0; n < 27; n++) {
      bestScores[n] = -1;
      levelCompleted[n] = false;
      levelStats[n] = 0;
    }
    attemptCount = 0;
    livesLeft = 2;
  }

  public static final int getRecord(int world, int level) {
    int index = world * 9 + level;
    if (gameMode == 1) {
      return bestScores[index];
    }
    return challengeScores[index];
  }

  public static final int getLevelStat(int world, int level) {
    return levelStats[world * 9 + level];
  }

  /** Number of levels of the world whose best score reaches the target. */
  public static final int countMedals(int world) {
    int count = 0;
    int base = world * 9;
    for (int level = 0; level < 9; level++) {
      if (getTargetScore(world, level) <= bestScores[base + level]) {
        count++;
      }
    }
    return count;
  }

  public static final int getTotalStars() {
    return starsForMedals(countMedals(0)) + starsForMedals(countMedals(1)) + starsForMedals(countMedals(2));
  }

  public static final int starsForMedals(int count) {
    int stars = 0;
    if (count >= 9) {
      stars = 5;
    } else if (count >= 7) {
      stars = 4;
    } else if (count >= 5) {
      stars = 3;
    } else if (count >= 3) {
      stars = 2;
    } else if (count >= 1) {
      stars = 1;
    }
    return stars;
  }

  public static final void setRecord(int mode, int world, int level, int value) {
    int index = world * 9 + level;
    if (mode == 1) {
      bestScores[index] = value;
      return;
    }
    challengeScores[index] = value;
  }

  public static final void setLevelCompleted(int world, int level, boolean completed) {
    levelCompleted[world * 9 + level] = completed;
  }

  public static final void setChallengeCompleted(int world, int level, boolean completed) {
    challengeCompleted[world * 9 + level] = completed;
  }

  public static final boolean isChallengeCompleted(int world, int level) {
    return challengeCompleted[world * 9 + level];
  }

  public static final void setLevelStat(int world, int level, int value) {
    levelStats[world * 9 + level] = value;
  }
}
