import javax.microedition.lcdui.Graphics;

public final class TextPager
{    
    private int      mode;                    /* Display/scroll mode: 1 = continuous scroll, 2 = gradual reveal, others = paging */
    public  int      wrapWidth;               /* Word-wrap width */
    public  int      height;                  /* Text area height */
    public  int      fontSize;                /* Font variant used for display */
    public  int      fontFace;                /* Font family used for display */
    public int selected;
    public long timeBase;
    public boolean active = false, alignRight = false, autoScroll = false, wordWrap = false;

    public static String text;
    public static int pageStart, itemCount, offset;
    public static short[] lineWidths = new short[100];
    public static int lastActive, scrollPos, scrollRemaining, lineGap, charProgress;
    public static int lineIndex, scrollX, lineY;
    public static boolean wrapped;

    public TextPager(int newMode) {
        mode = newMode;
    }

    public final void setActive(boolean active) {
    	this.active = active;
    	lastActive = Main.getTime();
    }
    
    public final void paint(Graphics g) {
        Main.drawRect(timeBase, 0, 0);

        int flags = Graphics.TOP|(alignRight? Graphics.HCENTER: Graphics.LEFT);
        if (mode != 2 || atEnd())
            Main.drawLines(g, 0, scrollPos + scrollRemaining + 1, text, offset, lineWidths, -1, pageStart, itemCount, fontFace, fontSize, flags);
        else {
            if (Main.needsRepaint())
                Main.drawLines(g, 0, 0, text, offset, lineWidths, -1, pageStart, lineIndex - pageStart, fontFace, fontSize, flags);
            Main.drawLines(g, 0, lineY, text, scrollX, lineWidths, charProgress, lineIndex, 1, fontFace, fontSize, flags);            
        }
         Main.popTransform();
    }

    public final void advance() {
        if (!atEnd()) {
            for (int i = lineIndex; i < pageStart + itemCount - 1; i++)
                scrollX += lineWidths[i];
            lineIndex = pageStart + itemCount - 1;
            charProgress = lineWidths[lineIndex];
        } else {
        	if (active && scrollRemaining > 0)
        		scrollRemaining = 0;
        	else {
	            pageStart += itemCount;
	            if (mode == 2) {
	                charProgress = 0;
	                for (int i = lineIndex; i < pageStart; i++)
	                    scrollX += lineWidths[i];
	                lineIndex = pageStart;
	                lineY = 0;
	            }
	            if (mode == 1) {
	                scrollPos = -1;
	                pageStart--;
	            }
        	}
            layoutPage();
        }
        lastActive = Main.getTime();
        Main.requestRepaint(true);
    }

    public final boolean atEnd() {
        return mode == 2? lineIndex == pageStart + itemCount - 1 && charProgress >= lineWidths[lineIndex]: true;
    }

    public static boolean canScrollUp() {
        return pageStart > 0 || scrollPos < -1;
    }

    public final int getSelected() {
        return (wrapped || !atEnd()) && !active? selected: -128;
    }

    public final void setText(String newText) {
        text = newText;
        resetLineWidths();
        pageStart = 0;
        offset = 0;
        wrapped = true;
        scrollPos = -1;
        if (autoScroll) {
        	scrollRemaining = height + lineGap;
        	setActive(true);
        } else
        	scrollRemaining = 0;
    
        charProgress = 0;
        lineIndex = 0;
        scrollX = 0;
        lineY = 0;
        lastActive = Main.getTime();
        layoutPage();
    }

    /* Direction codes from Main.pollDirection(): 1 = up, 4 = down */
    public final void handleKey() {
        switch (mode) {
        default:
            int scrollDelay = 800;
            int tickStart = Main.checkPress(lastActive, scrollDelay);
            if (tickStart < 0)
                return;
            int key = Main.readDirection();
            int startPos = pageStart;
            if (key == 1) {
                if (wordWrap) {
                    boolean skip = false;
                    int topMargin = offset;
                    int bottomMargin = 0;
                    bottomMargin += Main.fontHeight(Main.fontAt(-1, text, topMargin, fontFace, fontSize));
                    while (bottomMargin <= height && pageStart > 0) {
                        int lineEnd = topMargin - lineWidths[pageStart - 1];
                        int labelEnd;
                        if ((labelEnd = Main.findTag(text, 'p', lineEnd, topMargin)) >= lineEnd && labelEnd < topMargin) {
                            if (skip)
                                break;
                            skip = true;
                        }
                        pageStart--;
                        topMargin = lineEnd;
                        bottomMargin += Main.fontHeight(Main.fontAt(-1, text, topMargin, fontFace, fontSize));
                    }
                } else
                    pageStart--;
            } else if (key == 4) {
                if (wordWrap)
                    pageStart += itemCount;
                else
                    pageStart++;
            }
            if (pageStart < 0)
                pageStart = 0;
            else if (pageStart > startPos && !wrapped)
                pageStart = startPos;
            if (pageStart != startPos) {
                layoutPage();
                Main.requestRepaint(true);
                lastActive = tickStart;
            }
            break;
        case 1:
            if (active) {
            	int timeframe = Main.getTime();
            	if (wrapped) {
	                int elapsedFrames = Main.larger((timeframe - lastActive) / Main.frameRate, 1);
	                lastActive = timeframe;
	                if (scrollRemaining > 0)
	                    scrollRemaining -= elapsedFrames;
	                else {
	                    scrollPos -= elapsedFrames;
	                    int bucket;
	                    if ((bucket = scrollPos + Main.fontHeight(Main.fontAt(-1, text, offset, fontFace, fontSize))) < 0) {
	                        pageStart++;
	                        scrollPos = bucket;
	                    }
	                }
	                layoutPage();
	                Main.requestRepaint(true);
            	}
            } else {
	            int pixelInc = 2;
	            key = Main.readDirection();
	            int oldScrollPos = scrollPos;
	            int oldRemaining = scrollRemaining;
	            int labelHeight = Main.fontHeight(Main.fontAt(-1, text, offset, fontFace, fontSize));
	            if (scrollRemaining > 0) {
	                if (key == 1)
	                    scrollRemaining += pixelInc;
	                else if (key == 4)
	                    scrollRemaining -= pixelInc;
	            } else {
	                if (key == 1)
	                    scrollPos += pixelInc;
	                else if (key == 4)
	                    scrollPos -= pixelInc;
	            }
	            if (scrollPos != oldScrollPos) {
	                if (scrollPos < oldScrollPos) {
	                    if (wrapped) {
	                        if (scrollPos + labelHeight < 0) {
	                            pageStart++;
	                            scrollPos += labelHeight;
	                        }
	                    } else
	                        scrollPos = oldScrollPos;
	                } else if (scrollPos >= 0) {
	                    if (pageStart > 0) {
	                        pageStart--;
	                        offset = 0;
	                        for (int i = 0; i < pageStart; i++)
	                            offset += lineWidths[i];
	                        scrollPos -= Main.fontHeight(Main.fontAt(-1, text, offset, fontFace, fontSize));
	                    } else
	                        scrollPos = -1;
	                }
	            }
	            if (scrollPos != oldScrollPos || scrollRemaining != oldRemaining) {
	                layoutPage();
	                Main.requestRepaint(true);
	            }
            }
            break;
        case 2:
            if (!atEnd()) {
                int framePause = 30; /* milliseconds between rendering individual characters */
                if (charProgress >= lineWidths[lineIndex]) {
                    int lineHeight = Main.fontHeight(Main.fontAt(-1, text, scrollX, fontFace, fontSize));
                    charProgress = 0;
                    lineY += lineHeight;
                    scrollX += lineWidths[lineIndex];
                    lineIndex++;
                } else {
                	int timeframe;
               		int charIncrement = ((timeframe = Main.getTime()) - lastActive) / framePause;
                    charProgress = Main.smaller(charProgress + charIncrement, lineWidths[lineIndex]);
                    if (charIncrement > 0) 
                    	lastActive = timeframe;
                }
                if (atEnd()) {
                	Main.refreshItems();
                    Main.requestRepaint(true);
                } else
                    Main.requestRepaint(false);
            }
            break;           
        }
    }

    public final void layoutPage() {
        int pos = 0;
        int bucket = scrollPos + 1;
        int tag = -1;
        itemCount = 0;
        offset = 0;
        for (int i = 0; i < pageStart; i++)
            offset += lineWidths[i];
        pos = offset;
        while (pos < text.length() && bucket < height && pageStart + itemCount < 100) {
            tag = Main.fontAt(tag, text, pos, fontFace, fontSize);
            if (lineWidths[pageStart + itemCount] < 0)
                lineWidths[pageStart + itemCount] = (short)Main.lineLength(tag, wrapWidth, text, pos);
            bucket += Main.fontHeight(tag);
            if (mode == 1? bucket < height: bucket <= height) {
                pos += lineWidths[pageStart + itemCount];
                if (mode != 1)
                    itemCount++;
            }
            if (mode == 1)
                itemCount++;
            int itemStart = pos - lineWidths[pageStart + itemCount - 1];
            int paragraphEnd;
            if ((paragraphEnd = Main.findTag(text, 'p', itemStart, pos)) < itemStart || paragraphEnd >= pos || !wordWrap)
                continue;
            break;
        }
        if (pos < text.length() && pageStart + itemCount < 100)
            setWrapped(true);
        else if (mode == 1 && autoScroll && offset < text.length())
            setWrapped(true);
        else
            setWrapped(false);
    }

    private static void setWrapped(boolean wrapped) {
    	if (wrapped != TextPager.wrapped) {
	    	TextPager.wrapped = wrapped;
	    	Main.refreshItems();
    	}
    }

    public static final void resetLineWidths() {
        for (int i = 0; i < 100; i++)
            lineWidths[i] = -1;
    }
}
