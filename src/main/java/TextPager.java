/*
 * Pages, scrolls or gradually reveals a word-wrapped text inside a fixed-height area, drawing it
 * through Main. setText resets the shared static state and calls layoutPage, which turns pageStart
 * into a character offset by summing cached line lengths and counts how many lines fit in height,
 * measuring each line on first use. handleKey moves pageStart, scrollPos or the reveal cursor
 * according to mode, then lays out again and requests a repaint; advance skips one step ahead;
 * paint draws the lines layoutPage chose. Because the text state is static, every instance shares
 * one text and one position.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager
{    
    private int      mode;                    /* Display/scroll mode: 1 = continuous scroll, 2 = gradual reveal, others = paging */
    public  int      wrapWidth;               /* Word-wrap width */
    public  int      height;                  /* Text area height */
    public  int      bodyFontId;              /* Font for body lines */
    public  int      headerFontId;            /* Font for header lines ({h}) */
    /**
     * Returned by getSelected only while more text remains or a reveal is unfinished and the pager
     * is not active; otherwise -128 is returned.
     */
    public int selected;
    public long textRect;
    public boolean active = false, centered = false, autoScroll = false, pageByParagraph = false;

    public static String text;
    /**
     * offset is the character index where line pageStart begins, always recomputed as the sum of
     * lineWidths[0..pageStart-1]; pageLineCount is how many lines the last layout placed.
     */
    public static int pageStart, pageLineCount, offset;
    /**
     * Character length of each wrapped line, indexed from the start of the text; -1 marks a line
     * not yet measured, and the 100 slots cap the lines a text can have.
     */
    public static short[] lineWidths = new short[100];
    /**
     * scrollPos is the mode 1 pixel shift of the top line, resting at -1 because layout and paint
     * add 1; scrollRemaining is a blank lead-in in pixels used up before scrolling starts;
     * charProgress counts characters shown on line lineIndex in mode 2.
     */
    public static int lastActive, scrollPos, scrollRemaining, lineGap, charProgress;
    /**
     * In mode 2, scrollX is the character index where line lineIndex starts and lineY is that
     * line's pixel row.
     */
    public static int lineIndex, scrollX, lineY;
    public static boolean hasMoreText;

    public TextPager(int newMode) {
        mode = newMode;
    }

    public final void setActive(boolean active) {
    	this.active = active;
    	lastActive = Main.getTime();
    }
    
    public final void paint(Graphics g) {
        Main.drawRect(textRect, 0, 0);

        int flags = Graphics.TOP|(centered? Graphics.HCENTER: Graphics.LEFT);
        // Outside mode 2, or once the page is fully revealed, all page lines are drawn together,
        // pushed down by the scroll shift and lead-in; at rest (-1, 0) that is row 0.
        if (mode != 2 || atEnd())
            Main.drawLines(g, 0, scrollPos + scrollRemaining + 1, text, offset, lineWidths, -1, pageStart, pageLineCount, headerFontId, bodyFontId, flags);
        else {
            // During a reveal the finished lines above lineIndex are drawn only on a full repaint,
            // while the current line is drawn with charProgress limiting its characters instead of
            // -1.
            if (Main.needsRepaint())
                Main.drawLines(g, 0, 0, text, offset, lineWidths, -1, pageStart, lineIndex - pageStart, headerFontId, bodyFontId, flags);
            Main.drawLines(g, 0, lineY, text, scrollX, lineWidths, charProgress, lineIndex, 1, headerFontId, bodyFontId, flags);            
        }
         Main.popViewport();
    }

    public final void advance() {
        // An unfinished reveal jumps to the last page line fully shown, adding the skipped widths
        // to scrollX so it still marks the start of lineIndex.
        if (!atEnd()) {
            for (int i = lineIndex; i < pageStart + pageLineCount - 1; i++)
                scrollX += lineWidths[i];
            lineIndex = pageStart + pageLineCount - 1;
            charProgress = lineWidths[lineIndex];
        } else {
        	// An active auto-scroll first drops its remaining lead-in; only a later call turns the
        	// page.
        	if (active && scrollRemaining > 0)
        		scrollRemaining = 0;
        	else {
	            pageStart += pageLineCount;
	            if (mode == 2) {
	                charProgress = 0;
	                // Only the finished last line is added here: with pageStart 0, four lines and
	                // lineIndex 3, the new pageStart is 4 and lineWidths[3] is added.
	                for (int i = lineIndex; i < pageStart; i++)
	                    scrollX += lineWidths[i];
	                lineIndex = pageStart;
	                lineY = 0;
	            }
	            if (mode == 1) {
	                // Mode 1 layout also counts the partly visible bottom line, so stepping back
	                // one makes that line the new top.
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
        // Other modes have no reveal, so they are always at the end.
        return mode == 2? lineIndex == pageStart + pageLineCount - 1 && charProgress >= lineWidths[lineIndex]: true;
    }

    public static boolean canScrollUp() {
        // True when earlier lines exist or the mode 1 view is shifted above its rest position of
        // -1.
        return pageStart > 0 || scrollPos < -1;
    }

    public final int getSelected() {
        return (hasMoreText || !atEnd()) && !active? selected: -128;
    }

    public final void setText(String newText) {
        text = newText;
        resetLineWidths();
        pageStart = 0;
        offset = 0;
        hasMoreText = true;
        scrollPos = -1;
        if (autoScroll) {
        	// The lead-in starts the text one area height plus lineGap below its rest position,
        	// and paint adds it to the y offset.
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

    /* Direction codes from Main.readDirection(): 1 = up, 4 = down */
    public final void handleKey() {
        switch (mode) {
        default:
            int scrollDelay = 800;
            // A negative result ends handling with no change; otherwise the returned time becomes
            // lastActive once the page moves.
            int tickStart = Main.checkPress(lastActive, scrollDelay);
            if (tickStart < 0)
                return;
            int key = Main.readDirection();
            int startPos = pageStart;
            if (key == 1) {
                if (pageByParagraph) {
                    // Walks back line by line, adding each line's height, until the area is full
                    // or the text start is reached; the first paragraph tag met is crossed and a
                    // second one stops the walk.
                    boolean skip = false;
                    int lineStart = offset;
                    int pageHeight = 0;
                    pageHeight += Main.fontHeight(Main.fontAt(-1, text, lineStart, headerFontId, bodyFontId));
                    while (pageHeight <= height && pageStart > 0) {
                        int prevLineStart = lineStart - lineWidths[pageStart - 1];
                        int tagPos;
                        if ((tagPos = Main.findTag(text, 'p', prevLineStart, lineStart)) >= prevLineStart && tagPos < lineStart) {
                            if (skip)
                                break;
                            skip = true;
                        }
                        pageStart--;
                        lineStart = prevLineStart;
                        pageHeight += Main.fontHeight(Main.fontAt(-1, text, lineStart, headerFontId, bodyFontId));
                    }
                } else
                    pageStart--;
            } else if (key == 4) {
                if (pageByParagraph)
                    pageStart += pageLineCount;
                else
                    pageStart++;
            }
            // Clamped at the first line, and forward moves are undone when layout found no further
            // text, so the last page stays in place.
            if (pageStart < 0)
                pageStart = 0;
            else if (pageStart > startPos && !hasMoreText)
                pageStart = startPos;
            if (pageStart != startPos) {
                layoutPage();
                Main.requestRepaint(true);
                lastActive = tickStart;
            }
            break;
        case 1:
            if (active) {
            	int now = Main.getTime();
            	if (hasMoreText) {
	                // Moves at least one pixel per call; with 100 ms elapsed and a frameRate of
	                // 40, it moves 2.
	                int elapsedFrames = Main.larger((now - lastActive) / Main.frameRate, 1);
	                lastActive = now;
	                if (scrollRemaining > 0)
	                    scrollRemaining -= elapsedFrames;
	                else {
	                    scrollPos -= elapsedFrames;
	                    int nextLineY;
	                    // Once the top line has left the area it is dropped and its height is
	                    // carried over: scrollPos -14 with a 12-pixel line gives pageStart + 1 and
	                    // scrollPos -2.
	                    if ((nextLineY = scrollPos + Main.fontHeight(Main.fontAt(-1, text, offset, headerFontId, bodyFontId))) < 0) {
	                        pageStart++;
	                        scrollPos = nextLineY;
	                    }
	                }
	                layoutPage();
	                Main.requestRepaint(true);
            	}
            } else {
	            // Manual scrolling moves two pixels per key, using up any lead-in before moving
	            // the text.
	            int pixelInc = 2;
	            key = Main.readDirection();
	            int oldScrollPos = scrollPos;
	            int oldRemaining = scrollRemaining;
	            int firstLineHeight = Main.fontHeight(Main.fontAt(-1, text, offset, headerFontId, bodyFontId));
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
	                    // Scrolling down is refused once layout reports no further text.
	                    if (hasMoreText) {
	                        if (scrollPos + firstLineHeight < 0) {
	                            pageStart++;
	                            scrollPos += firstLineHeight;
	                        }
	                    } else
	                        scrollPos = oldScrollPos;
	                } else if (scrollPos >= 0) {
	                    // Scrolling up past 0 brings back the previous line: offset is recomputed
	                    // so its font can be found, and its height is subtracted, turning
	                    // scrollPos 1 with a 12-pixel line into -11.
	                    if (pageStart > 0) {
	                        pageStart--;
	                        offset = 0;
	                        for (int i = 0; i < pageStart; i++)
	                            offset += lineWidths[i];
	                        scrollPos -= Main.fontHeight(Main.fontAt(-1, text, offset, headerFontId, bodyFontId));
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
                // A finished line moves the cursor down by that line's height and forward by its
                // width.
                if (charProgress >= lineWidths[lineIndex]) {
                    int lineHeight = Main.fontHeight(Main.fontAt(-1, text, scrollX, headerFontId, bodyFontId));
                    charProgress = 0;
                    lineY += lineHeight;
                    scrollX += lineWidths[lineIndex];
                    lineIndex++;
                } else {
                	int now;
               		// One character per 30 ms; lastActive is reset only when a character was
               		// added, so shorter gaps add up, and 75 ms gives 2 characters.
               		int charIncrement = ((now = Main.getTime()) - lastActive) / framePause;
                    charProgress = Main.smaller(charProgress + charIncrement, lineWidths[lineIndex]);
                    if (charIncrement > 0) 
                    	lastActive = now;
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
        // Starts at 0 at rest, or negative when mode 1 has shifted the top line upward.
        int usedHeight = scrollPos + 1;
        int font = -1;
        pageLineCount = 0;
        offset = 0;
        for (int i = 0; i < pageStart; i++)
            offset += lineWidths[i];
        pos = offset;
        while (pos < text.length() && usedHeight < height && pageStart + pageLineCount < 100) {
            // The previous line's font is passed in so fontAt can carry it to the next line.
            font = Main.fontAt(font, text, pos, headerFontId, bodyFontId);
            if (lineWidths[pageStart + pageLineCount] < 0)
                lineWidths[pageStart + pageLineCount] = (short)Main.lineLength(font, wrapWidth, text, pos);
            usedHeight += Main.fontHeight(font);
            // Mode 1 needs strict room and counts a line that does not fit without moving past it;
            // with height 60 and 12-pixel lines, other modes place 5 lines while mode 1 counts 5
            // but passes 4.
            if (mode == 1? usedHeight < height: usedHeight <= height) {
                pos += lineWidths[pageStart + pageLineCount];
                if (mode != 1)
                    pageLineCount++;
            }
            if (mode == 1)
                pageLineCount++;
            int lineStart = pos - lineWidths[pageStart + pageLineCount - 1];
            int tagPos;
            // With pageByParagraph a page ends after any line containing a paragraph tag.
            if ((tagPos = Main.findTag(text, 'p', lineStart, pos)) < lineStart || tagPos >= pos || !pageByParagraph)
                continue;
            break;
        }
        // In mode 1 with autoScroll, text stays available until the top line passes the end, so
        // scrolling runs the last lines out of view.
        if (pos < text.length() && pageStart + pageLineCount < 100)
            setHasMoreText(true);
        else if (mode == 1 && autoScroll && offset < text.length())
            setHasMoreText(true);
        else
            setHasMoreText(false);
    }

    private static void setHasMoreText(boolean hasMoreText) {
    	// Main is told only when the value changes.
    	if (hasMoreText != TextPager.hasMoreText) {
	    	TextPager.hasMoreText = hasMoreText;
	    	Main.refreshItems();
    	}
    }

    public static final void resetLineWidths() {
        // Widths belong to one text, so a new text must start with every line unmeasured.
        for (int i = 0; i < 100; i++)
            lineWidths[i] = -1;
    }
}
