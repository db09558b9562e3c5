import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static GameCanvas2 screen;
    public static Main midlet;
    public static Graphics graphics;
    public static int screenWidth, screenHeight;
    public static int mode;
    public static int cursorX3;
    public static int selectedIndex = -1;
    public static int featureMask;
    public static int currentLevel;
    public String language;
    public static int animFrame2;
    public static int bestTime, currentTime;
    public static boolean isRunning;
    public static int viewX, viewY;
    public static Effect[] menuItems;
    public static int spriteCount;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] angle;
    public static int[] counts;

    public static int barX;
    public static int highlightIndex;
    public static String errorText;

    public static int healthPercent;
    public static boolean dragging;
    public static boolean finished;
    public static boolean flashing;
    public static int flashStart;

    public static boolean confirmPrompt;
    public static int hiScore;
    public static int comboCount;
    public static int comboTimer;

    public static int cursorX;
    public static int matrix10;
    public static Image backgroundImage;
    public static int backgroundBuilt;
    public static int bottomMargin;
    public static int boardX;
    public static int bannerHeight;
    public static int lineHeight;
    public static int baselineY;
    public static int alphaMax;
    public static boolean blendOn;
    public static int angleDelta;
    public static int angleAccum;
    public static boolean hudVisible;
    public static String gameLinkUrl;
    public static boolean debugVisible;
    public static Graphics[] frameGraphics;

    public static final void drawSprites() {
        Graphics g;
        g = graphics;
        int savedBanner;
        savedBanner = bannerHeight;

        if (finished) {
            bannerHeight = -1;
            baselineY = -1;
            blendOn = false;

            int _t1;
            _t1 = lineHeight;
            lineHeight = _t1 - 1;
            if (_t1 <= 116) {
                lineHeight = 116;
            }

            int _t2;
            _t2 = alphaMax;
            alphaMax = _t2 - 1;
            if (_t2 <= 128) {
                alphaMax = 128;
            }
        }

        int _idx;
        _idx = 0;

        while (_idx < spriteCount) {
            Effect e;
            e = menuItems[_idx];

            int icon;
            icon = e.heading;

            int selected;
            selected = ((e).remaining == 1) ? 1 : 0;

            if (icon != -1) {
                // world to screen coordinates
                int px;
                px = ((((e.posX - viewX) + 43690) * 6) >> 12);

                int py;
                py = ((54613 + viewY - e.posY) * 6) >> 12;

                int visible;
                visible = ((px + 24 >= 0) && (px - 24 <= screenWidth) && (py + 24 >= 0) && (py - 24 <= screenHeight)) ? 1 : 0;

                if (finished) {
                    if (visible != 0 && selected != 0) {
                        int radius;
                        radius = ((e.lifetime * 6) >> 12);

                        if (radius > 0) {
                            int flag;
                            flag = ((e.flags & 0x10) != 0) ? 1 : 0;

                            g.setColor(flag != 0 ? 0x70FC00 : 0xFF4040);

                            int d;
                            d = radius + radius;

                            int ang;
                            ang = 180 - ((currentMillis() / 50) % 10) * 20;

                            g.drawArc(px - radius, py - radius, d, d, ang, 60);
                            g.drawArc(px - radius, py - radius, d, d, ang + 180, 60);
                        }
                    }

                    if (e.strength != -1) {
                        if (px > 116 && !blendOn) {
                            blendOn = true;
                            bannerHeight = _idx;
                            baselineY = (e = menuItems[_idx]).time;

                            if (bannerHeight != savedBanner) {
                                lineHeight = 128;
                                alphaMax = 140;
                            }
                        } else {
                            if (visible != 0) {
                                drawMarker(px, e.strength, false);
                            }
                        }
                    }
                }

                int tile;
                if (visible != 0) {
                    if ((tile = getIconIndex(icon)) != -1) {
                        drawSpriteFrame(g, tile, px, py, boardX);
                    }
                }
            }

            ++_idx;
        }

        if (finished) {
            if (bannerHeight != -1) {
                drawMarker(lineHeight, menuItems[bannerHeight].strength, false);
            }

            if (baselineY != -1) {
                drawMarker(alphaMax, menuItems[baselineY].strength, false);
            }
        }
    }


    public static final void drawMarker(int marker, int kind, boolean active) {
        drawSpriteFrame(graphics, 33, marker, 1, 0);
        graphics.setColor(0xFFFFFF);

        if (!active) {
            switch (kind) {
                case 0:
                    break;

                case 1:
                    drawLineSegment(graphics, marker - 2, 8, (marker - 0) + 2, 4);
                    drawLineSegment(graphics, marker - 2, 4, (marker - 0) + 2, 8);
                    break;

                case 2:
                    drawLineSegment(graphics, marker - 2, 8, (marker - 0) + 2, 4);
                    break;

                case 3:
                    drawLineSegment(graphics, marker - 2, 4, (marker - 0) + 2, 8);
                    break;

                case 4:
                    drawLineSegment(graphics, marker, 4, marker, 8);
                    break;

                case 5:
                    drawLineSegment(graphics, marker - 2, 6, (marker - 0) + 2, 6);
                    break;

                case 6:
                    drawLineSegment(graphics, marker - 2 - 1, 4, (marker - 0) + 0, 7);
                    drawLineSegment(graphics, marker, 7, (marker - 0) + 2 + 1, 4);
                    break;

                case 7:
                    drawLineSegment(graphics, marker - 1, 3, marker - 1, 9);
                    drawLineSegment(graphics, marker + 1, 3, marker + 1, 9);
                    break;

                case 8:
                    fillRectangle(graphics, marker - 1, 5, 3, 3);
                break;
            }
        } else {
            int r;
            r = 5;

            if (kind == 6) {
                drawLineSegment(graphics, marker - 2 - 1, 4, marker, 7);
                drawLineSegment(graphics, marker + 2 + 1, 4, marker, 7);
            } else {
                if (kind == 7) {
                    drawLineSegment(graphics, marker - 1, 3, marker - 1, 9);
                    drawLineSegment(graphics, marker + 1, 3, marker + 1, 9);
                } else {
                    int ext;
                    ext = (angleAccum << 16) / angleDelta;

                    if (ext < 0) {
                        ext = 0;
                    } else {
                        if (ext > 360) {
                            ext = 360;
                        }
                    }

                    int sx;
                    sx = marker - r;

                    int start;
                    start = 0;

                    if (kind == 5) {
                        start = 360 - ext;
                    } else {
                        if (kind == 4) {
                            start = 360 - ext;
                        } else {
                            if (kind == 3) {
                                start = 315;
                            } else {
                                if (kind == 2) {
                                    start = 45;
                                }
                            }
                        }
                    }

                    graphics.fillArc(sx, 1, r * 2 + 1, r * 2 + 1, start, ext);
                }
            }
        }
    }

    public static final int getIconIndex(int type) {
        boardX = 0;

        if (type >= 6 && type <= 7) {
            return 30;
        }

        if (type >= 2 && type <= 7) {
            return 26 + (type - 2);
        }

        if (type >= 8 && type <= 10) {
            boardX = type - 8;
            return 31;
        }

        return -1;
    }

    public static final void drawLabel(int x, int y, int index, String part1, String part2, String part3, int mode) {
        drawGlyph(mode, index, index, x, y, part1);
        drawGlyph(mode, index, index + 32, x, y, part2);
        drawGlyph(mode, index, index + 64, x, y, part3);

        if (mode == 19) {
            drawGlyph(22, index, index, x, y,
                "CDCDCEDDDDECECFDDCDCECDBDBCACAD@CBCBCABBBBACAC@BBCBCACBDBDCECEBF");
        }
    }

    public static final void drawGlyph(int tile, int index, int phase, int x, int y, String seq) {
        // offsets are stored as character pairs relative to 'F'
        int dx;
        dx = x + 1 * (seq.charAt(index * 2) - 70);

        int dy;
        dy = y + 1 * (seq.charAt(index * 2 + 1) - 70);

        if (tile == 21) {
            int f;
            f = animFrame2 % 6;

            graphics.setColor(0xFF5555);

            for (int i = 0; i < 2; ++i) {
                int rnd;
                rnd = RandomSource.next();

                int lx;
                lx = (int)(((long) sinLookup(rnd * 5825 >> 12) * ((2311218 >> (f << 2)) & 15)) >> 16);
                int ly;
                ly = (int)(((long) sinLookup((rnd + 90) * 5825 >> 12) * ((2311218 >> (f << 2)) & 15)) >> 16);

                drawLineSegment(graphics, dx - lx + 2, dy - ly + 2, dx + lx + 2, dy + ly + 2);
            }
        }

        drawSpriteFrame(graphics, tile, dx, dy, phase);
    }

    public static final void drawUnitSprite(int index, int colorIndex, int iconIndex, int mode) {
        int forward;
        forward = divFixedRaw(-3, 10);

        int x;
        x = bulletX[index]
            + (int)(((long) sinLookup((((angle[index] * 0x39) >> 12) + 90) * 5825 >> 12) * forward) >> 16)
            - (int)(((long) sinLookup(((angle[index] * 0x39) >> 12) * 5825 >> 12) * 0) >> 16);

        int sx;
        sx = (((x - viewX) + 43690) * 6) >> 12;

        int forward2;
        forward2 = divFixedRaw(-3, 10);

        int y;
        y = bulletY[index]
            + (int)(((long) sinLookup((((angle[index] * 0x39) >> 12) + 90) * 5825 >> 12) * 0) >> 16)
            + (int)(((long) sinLookup(((angle[index] * 0x39) >> 12) * 5825 >> 12) * forward2) >> 16);

        int sy;
        sy = ((54613 + viewY - y) * 6) >> 12;

        int base;
        base = normalizeAngle(((angle[index] * 0x39) >> 12) + 6);
        base = base * 32 / 360;
        base &= 31;

        if (mode == 2) {
            drawSprite(graphics, 17,
                (((bulletX[colorIndex] - viewX) + 43690) * 6) >> 12,
                (((54613 + viewY) - bulletY[colorIndex]) * 6) >> 12);

            drawSprite(graphics, 17,
                (((bulletX[iconIndex] - viewX) + 43690) * 6) >> 12,
                (((54613 + viewY) - bulletY[iconIndex]) * 6) >> 12);

            drawLabel(sx, sy, base,
                "0@1B1C3G6H9J<K=L@LBKCKGIHFJCK@L?L<K:K9I5F4C2@1?0<0:1915346291<0=",
                ">>?>@>?>@=?<?<?=>>>=><>==<<=<===>>=><>=><?=@=@=?>>>?>@>??@@?@???",
                "L?L=L:J8I4G3E2B1?0=0:0824335271:0=0?0B2D3H5I7J:K=L?LBLDJHIIGJEKB",
                20);
        } else {
            int sub;
            sub = (mode == 0) ? 18 : 19;

            if (mode == 1) {
                drawGlyph(21, base, animFrame2, sx, sy,
                    "B=@>??=A=B=C=D=F=F>H?IAKBKCKDKFKFKHJIIKGKFKEKDKBKBJ@I?G=F=E=D=B=");
            }

            drawSprite(graphics, 17,
                (((bulletX[colorIndex] - viewX) + 43690) * 6) >> 12,
                (((54613 + viewY) - bulletY[colorIndex]) * 6) >> 12);

            drawSprite(graphics, 17,
                (((bulletX[iconIndex] - viewX) + 43690) * 6) >> 12,
                (((54613 + viewY) - bulletY[iconIndex]) * 6) >> 12);

            drawLabel(sx, sy, base,
                "2>3A3C5E7G9I;K>L>KAJCJEHGFIDKBL?K?J<J:H8F6D4B2?1?2<3:38567492;1>",
                "?===>><@=>=>><>@=>=@>?@A>@>@<?@?>@@@??A=@?@??A?=@?@=?>=<?=?=A>=>",
                "L?L=L<J:J8H5E3A3?1=1<1:38355383<1>1@1A3C3E5H8J<J>L@LALCJEJHHJEJA",
                sub);
        }

        if (index == barX) {
            if (confirmPrompt) {
                if (hiScore == -1) {
                    hiScore = currentMillis();
                } else {
                    if (currentMillis() - hiScore > 1000) {
                        hiScore = -1;
                        confirmPrompt = false;
                    } else {
                        drawSpriteFrame(graphics, 16, sx - 14, sy - 36, 0);
                    }
                }
            }

            if (highlightIndex != -1) {
                if (finished) {
                    drawMarker(sx, highlightIndex, true);

                    if (errorText != null) {
                        drawText(1, errorText, sx, 12, 17);
                    }
                }
            }

            if (flashing) {
                if (flashStart == -1) {
                    flashStart = currentMillis();
                } else {
                    if (currentMillis() - flashStart > 1000) {
                        flashStart = -1;
                        flashing = false;
                    } else {
                        drawSprite(graphics, 14, sx, 23);
                    }
                }
            }
        }
    }

    public static final void drawFrame() {
        Graphics g;
        g = graphics;

        int L;
        L = leftEdge();

        int L0;
        L0 = rightEdge();

        int L1;
        L1 = (L < 1) ? 0 : (L - 1);

        int L2;
        L2 = (L0 > 118) ? 0 : (L0 - 118);

        // the four corners of the frame, each drawn in its own region
        drawRectAt(0x0001007D00090008L, L1, 0);
        g.setColor(0xFFFFFF);
        drawLineSegment(g, 0, 0, 0, screenHeight - 1);
        drawLineSegment(g, 0, screenHeight - 1, screenWidth - 1, screenHeight - 1);
        g.setColor(0);
        drawLineSegment(g, 1, 0, 1, screenHeight - 2);
        drawLineSegment(g, 1, screenHeight - 2, screenWidth - 1, screenHeight - 2);
        popTransform();

        drawRectAt(0x0076007D00090008L, L2, 0);
        g.setColor(0xFFFFFF);
        drawLineSegment(g, screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
        drawLineSegment(g, screenWidth - 1, screenHeight - 1, 0, screenHeight - 1);
        g.setColor(0);
        drawLineSegment(g, screenWidth - 2, 0, screenWidth - 2, screenHeight - 2);
        drawLineSegment(g, screenWidth - 2, screenHeight - 2, 0, screenHeight - 2);
        popTransform();

        drawRectAt(0x0076002B00090008L, L2, 0);
        g.setColor(0xFFFFFF);
        drawLineSegment(g, screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
        drawLineSegment(g, screenWidth - 1, 0, 0, 0);
        g.setColor(0);
        drawLineSegment(g, screenWidth - 2, 1, screenWidth - 2, screenHeight - 1);
        drawLineSegment(g, screenWidth - 2, 1, 0, 1);
        popTransform();

        drawRectAt(0x0001002B00090008L, L1, 0);
        g.setColor(0xFFFFFF);
        drawLineSegment(g, 0, 0, 0, screenHeight - 1);
        drawLineSegment(g, 0, 0, screenWidth - 1, 0);
        g.setColor(0);
        drawLineSegment(g, 1, 1, screenWidth - 1, 1);
        drawLineSegment(g, 1, 1, 1, screenHeight - 1);
        popTransform();

        setClipRect(g, 0, 0, screenWidth, screenHeight - bottomMargin);
    }

    public static final void drawBevelBorder() {
        Graphics g;
        g = graphics;

        g.setColor(0x06101E);
        g.drawRect(0, 3, screenWidth - 1, screenHeight - 7);
        g.drawRect(3, 0, screenWidth - 7, screenHeight - 1);
        drawLineSegment(g, 2, 1, screenWidth - 3, 1);
        drawLineSegment(g, 1, 2, screenWidth - 2, 2);
        drawLineSegment(g, 2, screenHeight - 2, screenWidth - 3, screenHeight - 2);
        drawLineSegment(g, 1, screenHeight - 3, screenWidth - 2, screenHeight - 3);

        g.setColor(0x3E6A88);
        drawLineSegment(g, 3, 1, screenWidth - 4, 1);
        drawLineSegment(g, 2, 2, screenWidth - 3, 2);
        drawLineSegment(g, 3, screenHeight - 2, screenWidth - 4, screenHeight - 2);
        drawLineSegment(g, 2, screenHeight - 3, screenWidth - 3, screenHeight - 3);

        fillRectangle(g, 1, 3, screenWidth - 2, screenHeight - 6);

        g.setColor(0x548CB3);
        drawLineSegment(g, 4, 2, screenWidth - 5, 2);
        drawLineSegment(g, 3, 3, 3, 3);
        drawLineSegment(g, 2, 4, 2, 4);
        drawLineSegment(g, screenWidth - 4, 3, screenWidth - 4, 3);
        drawLineSegment(g, screenWidth - 3, 4, screenWidth - 3, 4);

        g.setColor(0x2E5075);
        drawLineSegment(g, 4, screenHeight - 3, screenWidth - 5, screenHeight - 3);
        drawLineSegment(g, 3, screenHeight - 4, 3, screenHeight - 4);
        drawLineSegment(g, 2, screenHeight - 5, 2, screenHeight - 5);
        drawLineSegment(g, screenWidth - 4, screenHeight - 4, screenWidth - 4, screenHeight - 4);
        drawLineSegment(g, screenWidth - 3, screenHeight - 5, screenWidth - 3, screenHeight - 5);
    }

    public static final void drawButtonFrame(int fill, int accent) {
        Graphics g;
        g = graphics;
        g.setColor(0);

        drawLineSegment(g, 2, 0, screenWidth - 3, 0);
        drawLineSegment(g, 1, 1, screenWidth - 2, 1);

        drawLineSegment(g, screenWidth - 1, 3, screenWidth - 1, screenHeight - 4);
        drawLineSegment(g, screenWidth - 2, 3, screenWidth - 2, screenHeight - 4);

        drawLineSegment(g, 2, screenHeight - 1, screenWidth - 3, screenHeight - 1);
        drawLineSegment(g, 1, screenHeight - 2, screenWidth - 2, screenHeight - 2);

        drawLineSegment(g, 0, 3, 0, screenHeight - 4);
        drawLineSegment(g, 1, 3, 1, screenHeight - 4);

        g.setColor(fill);
        fillRectangle(g, 2, 2, screenWidth - 4, screenHeight - 4);

        g.setColor(0);
        drawLineSegment(g, 0, 2, 2, 2);
        drawLineSegment(g, screenWidth - 3, 2, screenWidth - 1, 2);
        drawLineSegment(g, 0, screenHeight - 3, 2, screenHeight - 3);
        drawLineSegment(g, screenWidth - 3, screenHeight - 3, screenWidth - 1, screenHeight - 3);

        g.setColor(accent);
        drawLineSegment(g, 4, 3, screenWidth - 5, 3);
        drawLineSegment(g, 3, 4, 3, 7);
        drawLineSegment(g, screenWidth - 4, 4, screenWidth - 4, 7);
        drawLineSegment(g, 4, screenHeight - 4, screenWidth - 5, screenHeight - 4);
        drawLineSegment(g, 3, screenHeight - 5, 3, screenHeight - 7);
        drawLineSegment(g, screenWidth - 4, screenHeight - 5, screenWidth - 4, screenHeight - 7);
    }

    public static final void drawTopBar(int bottom, int fill, int top, boolean useBackground) {
        Graphics g;
        g = graphics;

        if (useBackground) {
            hudVisible = true;

            if (backgroundBuilt != 2147483647) {
                backgroundBuilt = 2147483647;
            }

            g.drawImage(backgroundImage, 0, 10, 0);
            g.setColor(0x334466);
            fillRectangle(g, 0, 0, 128, 10);

            g.setColor(fill);
            fillRectangle(g, 0, 74, 128, 96);

            hudVisible = false;
            return;
        }

        drawGradientBands(top, fill, bottom, 0x05, 0x0F);
        g.setColor(fill);
        fillRectangle(g, 0, top, screenWidth, screenHeight - top);
    }

    public static final void drawDiagonalsTop(int color) {
        Graphics g;
        g = graphics;

        g.setColor(color);

        int t;
        t = 0;

        for (int len = screenWidth - 1; len >= 0; len -= 2) {
            drawLineSegment(g, t, t, t + len, t);
            ++t;
        }
    }

    public static final void drawDiagonalsBottom(int color) {
        Graphics g;
        g = graphics;

        g.setColor(color);

        int t;
        t = 0;

        for (int len = screenWidth - 1; len >= 0; len -= 2) {
            drawLineSegment(g, t, screenHeight - t - 1, t + len, screenHeight - t - 1);
            ++t;
        }
    }

    public static void drawWidget(Graphics g, int kind, int x, int y, int w, int h, int p) {
        switch (kind) {
            case 7:
                drawBox(g, x, y, w, h, p, false);
                break;

            case 8:
                drawBox(g, x, y, w, h, p, true);
                break;

            case 9:
                drawSegmentedBar(g, x, y, w, h, p, false);
                break;

            case 10:
                drawSegmentedBar(g, x, y, w, h, p, true);
                break;

            case 16:
                if (healthPercent < 100) {
                    int r;
                    r = 2;

                    g.setColor(0xFFFFFF);
                    fillRectangle(g, x + r, y, 24, h);
                    fillRectangle(g, x + 1, y + 1, 26, 4);
                    fillRectangle(g, x, y + 2, w, 2);

                    g.setColor(0x666666);
                    fillRectangle(g, x + r, y + 1, 24, 4);
                    fillRectangle(g, x + 1, y + 2, 26, 2);

                    g.setColor(0x333333);
                    fillRectangle(g, x + r, y + 2, 24, 2);

                    int fill;
                    fill = ((100 - healthPercent) * 15728) >> 16;

                    g.setColor(0x66FF55);
                    fillRectangle(g, x + r, y + 2, fill, 2);
                }
            break;
        }
    }

    public static final void drawBox(Graphics g, int x, int y, int w, int h, int p, boolean active) {
        g.setColor(active ? 0xFA8A37 : 0x3E99D8);
        g.drawRect(x, y, w - 1, h - 2);

        if (p != 0) {
            fillRectangle(g, x + 2, y + 2, w - 4, h - 5);
        }
    }

    public static final void drawSegmentedBar(Graphics g, int x, int y, int w, int h, int p, boolean active) {
        int on;
        on = active ? 0xFA8A37 : 0x3E99D8;

        int off;
        off = 0x666666;

        int seg;
        seg = w >> 2;

        int sx;
        sx = x + seg * 3;

        int b;
        b = 4;

        while (b > 0) {
            g.setColor(b <= p ? on : off);
            fillRectangle(g, sx, y + 1, seg - 1, h - 1);

            g.setColor(0);
            g.drawRect(sx, y + 1, seg - 2, h - 2);

            sx -= seg;
            --b;
        }
    }

    public static final void readGameLinkProperty() {
        String value;
        value = ((MIDlet) midlet).getAppProperty("GameLinkEnabled");

        if (value != null && "true".equals(value)) {
            debugVisible = true;

            String lang;
            lang = midlet.language;

            String name;
            name = ((MIDlet) midlet).getAppProperty("GameLinkName-" + lang);

            if (name != null) {
                gameLinkUrl = decodeUnicode(name);
            }
        } else {
            debugVisible = false;
        }
    }


}
