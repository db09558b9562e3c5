import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable
{
    public static Main midlet;
    public static final Object lock = new Object();
    public static final int[] resourceOffsets = new int[181];
    public static int[] cursorPos;
    public static final byte[] fontData;
    public static int counter;
    public static int inputState;
    public static byte[][] outfitData;
    public static byte[][] entryData;
    public static byte[][] colorData;
    public static int colorCount;
    public static Image[] frameImages;
    public static byte[] flags;
    public static int frameCount;
    public static int currentSlot;
    private static byte[] sizeBuffer;
    public static byte[][] fontChunks;
    public static byte[][] bitmapData;
    public static Font[] fonts;
    private static long featureMask;
    public static int[] indices;
    public int gameState;
    public String language;
    private static final TextPager[] entries;
    private static short[] lineWidths;
    // alignment tag in effect for the current line: 'l', 'c', 'i' or '\0'
    private static char lineAlign;
    public static int[] crcTable;
    public static int specialValue;
    public static Thread[] threads;
    public static Image[] cachedImages;
    public static int[] curveX;
    public static int exitCode;
    public static int[] curveY;
    public static int featureBitmap;
    public static int appTransactionMode;
    public static boolean hasSpecialC;
    public static int bgColor;
    public static int[] rowOffsets;
    public static int[] columnOffsets;
    public static byte[] inputBuffer;
    public static boolean[] slotStates;
    public static byte[] scratchBytes;
    public static boolean hasSpecialD;
    public static boolean isjava;
    public static boolean editMode;
    public static byte[] extraData;
    public static String hintText;
    public static int sndVolume;
    private String text;
    public static final boolean[] enabled;

    // Number of characters of s, starting at start, that fit on one line of maxWidth.
    // '|' forces a break; lines prefer to break after spaces or hyphens.
    public static final int lineLength(int font, int maxWidth, String s, int start)
    {
        int length;
        if ((length = s.length()) >= 1 && start < length) {
            int breakPos = -1;
            boolean forcedBreak = false;
            int pos = start;
            int spacing = 0;
            findAlign(s, start - 2);
            int width = 'i' == lineAlign ? 12 : 0;
            while (!forcedBreak && width < maxWidth && pos < length) {
                width += spacing;
                char c = s.charAt(pos);
                spacing = charSpacing(font, c);
                if (c == '{') {
                    pos++;
                    for (; c != '}' && pos < length; pos++) {
                        if ((c = s.charAt(pos)) == 't') {
                            width = (width / 12 + 1) * 12;
                        }
                    }
                    if (pos < length) {
                        width += spacing;
                        c = s.charAt(pos);
                        spacing = charSpacing(font, c);
                        width += charWidth(font, c);
                    }
                } else {
                    width += charWidth(font, c);
                }
                if (c != ' ' && c != '\t') {
                    if (c == '-' && width < maxWidth) {
                        breakPos = pos;
                        pos++;
                        continue;
                    }
                    if (c == '|') {
                        forcedBreak = true;
                        pos++;
                        continue;
                    }
                    if (0 < width && width < maxWidth) {
                        pos++;
                    }
                    continue;
                }
                if (pos < length - 1) {
                    char next;
                    if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
                        // do not break inside a number
                        char prev;
                        if (pos > 0 && ((prev = s.charAt(pos - 1)) < '0' || prev > '9')) {
                            breakPos = pos;
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakPos = pos;
                    }
                } else {
                    breakPos = pos;
                }
                pos++;
            }
            if (!forcedBreak && pos < length) {
                char c;
                if ((c = s.charAt(pos)) == ' ' || c == '\t') {
                    for (; (c == ' ' || c == '\t') && pos < length; c = s.charAt(pos), pos++) {}
                    return pos - start;
                }
                if (breakPos > -1) {
                    pos = breakPos + 1;
                }
            }
            return pos - start;
        }
        return 0;
    }

    public static final void drawLines(Graphics g, int x, int y, String s, int start, short[] lineLens, int visibleLen,
            int first, int count, int headerFont, int bodyFont, int anchor)
    {
        int pos = start;
        int font = -1;
        for (int line = 0; line < count; line++) {
            short len = lineLens[first + line];
            findAlign(s, pos + len - 2);
            font = fontAt(font, s, pos, headerFont, bodyFont);
            drawLine(g, font, s, pos, len, visibleLen, x, y, anchor, false, boundsWidth(currentBounds()));
            y += lineHeight(font);
            pos += len;
        }
    }

    // Font for the line starting at pos: the header font after a "{h}" tag, else the body font.
    public static final int fontAt(int font, String s, int pos, int headerFont, int bodyFont)
    {
        if (font < 0) {
            if (s.length() - pos > 2) {
                char next = s.charAt(pos + 1);
                char next2 = s.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char c;
                    if ((c = s.charAt(i)) == '{' && next == 'h' && next2 == '}') {
                        return headerFont;
                    }
                    if (c == '|') {
                        return bodyFont;
                    }
                    next2 = next;
                    next = c;
                }
            }
            return bodyFont;
        }
        if (pos > 0 && s.charAt(pos - 1) != '|') {
            return font;
        }
        if (s.length() - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}') {
            return headerFont;
        }
        return bodyFont;
    }

    // Position of the tag "{tag}" within [from, to), or -1.
    public static final int findTag(String s, char tag, int from, int to)
    {
        for (int idx = s.indexOf('{', from); idx >= from && idx < to - 2; idx = s.indexOf('{', idx + 3)) {
            if (s.charAt(idx + 1) == tag && s.charAt(idx + 2) == '}') {
                return idx;
            }
        }
        return -1;
    }

    // Splits s into at most 20 lines stored in lineWidths (-1 for unused), returns the total height.
    public static final int layoutText(int maxWidth, int maxHeight, String s, int headerFont, int bodyFont)
    {
        int height = 0;
        int pos = 0;
        int line = 0;
        int font = -1;
        while (line < 20 && pos < s.length() && height < maxHeight) {
            int lineH = lineHeight(font = fontAt(font, s, pos, headerFont, bodyFont));
            lineWidths[line] = (short) lineLength(font, maxWidth, s, pos);
            height += lineH;
            pos += lineWidths[line];
            line++;
        }
        for (; line < 20; line++) {
            lineWidths[line] = -1;
        }
        return height;
    }

    private static final void drawLine(Graphics g, int font, String s, int start, int len, int visibleLen, int x, int y,
            int anchor, boolean flag, int width)
    {
        int fullLen = len;
        if (visibleLen >= 0) {
            len = visibleLen;
        }
        char c;
        for (; len > 0 && ((c = s.charAt(start + len - 1)) == ' ' || c == '\t' || c == '|'); len--) {}
        int end = start + len;
        int rightTag;
        if ((rightTag = findTag(s, 'r', start, end)) >= start) {
            end = rightTag + 3;
        }
        if (lineAlign != '\0') {
            if (lineAlign == 'c') {
                anchor = (anchor | 1) & ~0xc;
            } else {
                anchor = (anchor | 4) & ~9;
                if (lineAlign == 'i') {
                    x += 12;
                }
            }
        }
        if ((anchor & 1) != 0) {
            if (visibleLen < 0) {
                x += width >> 1;
            } else {
                x = ((width - substringWidth(font, s, start, fullLen)) >> 1) + 2;
                anchor &= ~1;
            }
        } else if ((anchor & 8) != 0) {
            x += width;
        }
        int pos = start;
        for (int tag = s.indexOf('{', pos); tag >= 0 && tag < end; tag = s.indexOf('{', pos)) {
            x += drawSegment(font, g, s, pos, tag - pos, x, y, anchor);
            if ((pos = s.indexOf('}', pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (s.charAt(pos - 1) == 't') {
                x = (x / 12 + 1) * 12;
            }
            pos++;
        }
        drawSegment(font, g, s, pos, end - pos, x, y, anchor);
        // text after a "{r}" tag is drawn right-aligned
        if (end < start + len) {
            drawLine(g, font, s, end, len + start - end, visibleLen, 0, y, 24, flag, width);
        }
    }

    private static final void findAlign(String s, int pos)
    {
        for (int i = pos; i >= 0; i--) {
            char c;
            if ((c = s.charAt(i)) == '|') {
                lineAlign = '\0';
                return;
            }
            char tag;
            if (c == '}' && i > 1 && s.charAt(i - 2) == '{'
                    && ((tag = s.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                lineAlign = tag;
                return;
            }
        }
        lineAlign = '\0';
    }

    public static TextPager createSlotZero() { return new TextPager(0); }
    public static TextPager createSlotTwo() { return new TextPager(2); }

    // Writes an 8-bit indexed PNG into out and returns its length.
    public static final int writePng(byte[] out, byte[] pixels, int width, int height, byte[] palette, int mode,
            boolean transparent)
    {
        // signature and IHDR
        int pos = putInt(out, putInt(out, putInt(out, 0, -1991225785), 218765834), 13);
        int crcStart = pos;
        pos = putInt(out, putInt(out, putInt(out, putInt(out, pos, 1229472850), width), height), 134414336);
        out[pos++] = 0;
        pos = putInt(out, putInt(out, pos, (int) crc32(out, crcStart, pos - crcStart)), palette.length);
        crcStart = pos;
        // PLTE
        pos = putInt(out, pos, 1347179589);
        for (int i = 0; i < palette.length; i++) {
            out[pos++] = palette[i];
        }
        pos = putInt(out, pos, (int) crc32(out, crcStart, pos - crcStart));
        if (transparent) {
            // tRNS: palette entry 0 is transparent
            pos = putInt(out, pos, 1);
            crcStart = pos;
            pos = putInt(out, pos, 1951551059);
            out[pos++] = 0;
            pos = putInt(out, pos, (int) crc32(out, crcStart, pos - crcStart));
        }
        byte[] rows;
        int dataLen = (rows = transform(pixels, width, height, mode)).length + height;
        // IDAT: zlib header and a single stored block, one filter byte per row
        pos = putInt(out, pos, 11 + dataLen);
        crcStart = pos;
        pos = putInt(out, pos, 1229209940);
        out[pos++] = 120;
        out[pos++] = -38;
        out[pos++] = 1;
        out[pos++] = (byte) dataLen;
        out[pos++] = (byte) (dataLen >>> 8);
        out[pos++] = (byte) (dataLen ^ 0xff);
        out[pos++] = (byte) (dataLen >>> 8 ^ 0xff);
        int adlerStart = pos;
        for (int row = 0; row < height; row++) {
            out[pos++] = 0;
            System.arraycopy(rows, row * width, out, pos, width);
            pos += width;
        }
        pos = putInt(out, pos, (int) adler32(out, adlerStart, pos - adlerStart));
        pos = putInt(out, putInt(out, pos, (int) crc32(out, crcStart, pos - crcStart)), 0);
        crcStart = pos;
        // IEND
        pos = putInt(out, pos, 1229278788);
        return putInt(out, pos, (int) crc32(out, crcStart, pos - crcStart));
    }

    private static int putInt(byte[] out, int pos, int value)
    {
        out[pos++] = (byte) (value >>> 24);
        out[pos++] = (byte) (value >>> 16);
        out[pos++] = (byte) (value >>> 8);
        out[pos++] = (byte) value;
        return pos;
    }

    // Rotates (mode & 3) and flips (8: vertical, 4: horizontal) a width x height pixel buffer.
    private static byte[] transform(byte[] src, int width, int height, int mode)
    {
        if (mode == 0) {
            return src;
        }
        byte[] dst = new byte[width * height];
        switch (mode & 3) {
            case 1:
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        dst[(height - x - 1) * width + y] = src[y * width + x];
                    }
                }
                break;
            case 2:
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        dst[(height - y - 1) * width + (width - x - 1)] = src[y * width + x];
                    }
                }
                break;
            case 3:
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        dst[x * width + (width - y - 1)] = src[y * width + x];
                    }
                }
                break;
            default:
                System.arraycopy(src, 0, dst, 0, width * height);
                break;
        }
        if ((mode & 8) != 0) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height >> 1; y++) {
                    int a = y * width + x;
                    int b = (height - y - 1) * width + x;
                    byte tmp = dst[a];
                    dst[a] = dst[b];
                    dst[b] = tmp;
                }
            }
        }
        if ((mode & 4) != 0) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width >> 1; x++) {
                    int a = y * width + x;
                    int b = y * width + width - x - 1;
                    byte tmp = dst[a];
                    dst[a] = dst[b];
                    dst[b] = tmp;
                }
            }
        }
        return dst;
    }

    public static long crc32(byte[] data, int offset, int len)
    {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 7; k >= 0; k--) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        while (--len >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
        }
        return ~crc & 0xffffffffL;
    }

    public static long adler32(byte[] data, int offset, int len)
    {
        int sum1 = 1;
        int sum2 = 0;
        while (len > 0) {
            int chunk = len < 5552 ? len : 5552;
            len -= chunk;
            while (chunk-- > 0) {
                sum1 += data[offset++] & 0xff;
                sum2 += sum1;
            }
            sum1 %= 65521;
            sum2 %= 65521;
        }
        return (sum2 << 16 | sum1) & ~0L;
    }

    public static void loadSlots()
    {
        initFrame(createSlotZero(), 0, 3096405139390552L, 1, 1, 12);
        initFrame(createSlotTwo(), 1, 2251967324749924L, 1, 1, 12);
        initFrame(createSlotTwo(), 2, 563499714609172L, 1, 1, 12);
    }

    public final String describe()
    {
        switch (currentMode())
        {
            case 17:return getSoundLabel();
            case 34:return getDifficultyText();
            case 32:return getStatusText();
            case 13:return getSelectedItemText();
            case 15:return getBackText();
            case 18:return getHelpText();
            case 31:return getAppVersionText();
            case 29:return getTitle();
            case 35:return getRankText();
        }
        return null;
    }

    public static final int getCurrentValue()
    {
        switch (currentMode())
        {
            case 27:return specialValue;
            default:return getOptionValue();
        }
    }

    public static final void setCurrentValue(int value)
    {
        int old = getCurrentValue();

        switch (currentMode())
        {
            case 27: specialValue = value; break;
            default: setOptionValue(value); break;
        }

        if (value != old) restoreState();
    }

    public static final int getMaxValue()
    {
        switch (currentMode())
        {
            case 27:return getSpecialMax();
            default:return getOptionMax();
        }
    }

    public static final int valueAt(int index)
    {
        return optionValueAt(index);
    }

    public static final String getValueName(int index)
    {
        switch (currentMode())
        {
            case 27:return getSpecialValueName(index);
            default:return getOptionValueName(index);
        }
    }

    public final void loadAssets(int act)
    {
    try
    {
    switch (act)
    {
        case 0: return;
        case 1: return;
        case 2:
            Thread.sleep(500L);readResource("/fnt");
            int pos=3;
            byte c=fontData[pos++];
            fontChunks = new byte[c][];
            for (byte i=0; i<c; i++) {
                int l = ((fontData[pos++] &0xFF) <<8) | (fontData[pos++] &0xFF);
                fontChunks[i] = new byte[l];
                System.arraycopy(fontData, pos, fontChunks[i], 0, l);
                pos+=l;
            }

            c=fontData[pos++];
            for (byte i=0; i<c; i++) {
                int l = ((fontData[pos++] &0xFF) <<8) | (fontData[pos++] &0xFF);
                bitmapData[i] = new byte[l];
                System.arraycopy(fontData, pos, bitmapData[i], 0, l);
                pos+=l;
            }

            // descriptor 0 selects a system font: face, style and size bits
            for (byte i=0; i<2; i++) {
                if (bitmapData[i][0]==0) {
                    byte desc = bitmapData[i][1];
                    fonts[i] = Font.getFont (
                         desc & 0x60,
                         desc & 7,
                         desc & 0x18
                        );
                }
            }

            DataInputStream dis = new DataInputStream(Main.midlet.getClass().getResourceAsStream("/outfits"));
            dis.skipBytes( 3 );

            int total = dis.readUnsignedShort();
            for (int i=0; i<total; i++) {
                int index = dis.readUnsignedShort();

                int cc1 = dis.readUnsignedShort();
                byte[] idx = new byte[cc1];
                readFully( dis, idx, 0, idx.length );

                int cc2 = dis.readUnsignedShort();
                byte[] px = new byte[cc2 << 1];
                readFully( dis, px, 0, px.length );

                byte[] rawBin = new byte[ 2+cc1 + 2+px.length ];
                outfitData[ index ] = rawBin;
                rawBin[0] = (byte) (cc1 >> 8);
                rawBin[1] = (byte) (cc1);
                System.arraycopy( idx, 0, rawBin, 2, cc1 );

                int p = 2 + cc1;
                rawBin[p++] = (byte) (cc2 >> 8);
                rawBin[p++] = (byte) (cc2);
                System.arraycopy( px, 0, rawBin, p, px.length );
            }

            /* 3 bytes per color */
            colorCount = dis.readUnsignedShort();
            colorData = new byte[ colorCount ][];
            for (int i=0; i<colorCount; i++) {
                byte[] rawData = new byte[ 3 * dis.readUnsignedShort() ];
                readFully( dis, rawData, 0, rawData.length );
                colorData[i] = rawData;
            }

            frameCount = dis.readUnsignedShort();
            entryData = new byte[frameCount][];
            flags = new byte[frameCount];
            frameImages = new Image[frameCount];

            for (int i=0; i<frameCount; i++) {
                byte[] keyData = new byte[5];
                readFully( dis, keyData, 0, 5 );
                entryData[i] = keyData;
            }

            dis.close();

            loadSlots();

            initAudio();

           //-------- TEXTS

            dis = new DataInputStream(Main.midlet.getClass().getResourceAsStream("/"+Main.midlet.language));
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            int offset = 5;
            for (total = dis.readUnsignedShort(); total > 0; total--) {
                int id = dis.readUnsignedShort();
                offset += 2;
                resourceOffsets[id] = offset;
                int len = dis.readUnsignedShort();
                dis.skipBytes(len);
                offset += len+2;
            }
            dis.close();

            int delta = (4000 - getFrameElapsed());
            if (delta>=100)Thread.sleep(delta);

            synchronized (lock){
                sendKey(53);
            }
            return;
        default: return;
        }
    } catch (Throwable thrown) {
        throw rethrowUnchecked(thrown);
    }
    }

    public final void run(){
        int runIdx2=-1;
        synchronized (threads) {
            Thread t=Thread.currentThread();
            for(int i=0;i<3;i++)if(threads[i]==t){
                runIdx2=i;
                break;
            }
            if(runIdx2==-1)return;
        }
        try{loadAssets(runIdx2);}catch (Exception e){}
        synchronized (threads) {
            if(!isThreadInvalid(runIdx2))clearThread(runIdx2);
        }
    }

    public static final boolean isThreadInvalid(int idx){synchronized (threads){return threads[idx]!=Thread.currentThread();}}

    public static final void clearThread(int idx){synchronized (threads){threads[idx]=null;}}

    public static final void startThread(int idx){startWithPriority(idx, Thread.MIN_PRIORITY);}

    public static final void startWithPriority(int idx,int p)
    {
        Thread thread=new Thread(midlet);
        thread.setPriority(p);
        synchronized (threads){threads[idx]=thread;}
        thread.start();
    }

    public void destroyApp( boolean unconditional ) { pauseGame(); }
    public void startApp() { resumeGame(); }
}
