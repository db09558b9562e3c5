import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The game's main MIDlet class.
 */
public class Main extends MIDlet implements PlayerListener, Runnable {
    public static int frameRate = 60;
    public static GameCanvas2 screen;
    public static Display display;
    public static Main midlet;
    public static final Object lock = new Object();

    // Rendering state and clip stack
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int mode;
    public static int offsetY;
    public static int[] stack = new int[72];
    public static int cursorX3;

    // Audio state
    public static final int[] trackStart = new int[6];
    public static final Object[] playerCache = new Object[ 6];

    // Track slot state: -2 = absent, -1 = own data, otherwise index of the aliased track
    public static final int[] slotTimestamps = new int[6];

    public static int selectedIndex = -1;
    private static final byte[] keyBuffer = new byte[6];
    private static boolean loopSfxEnabled = true;
    private static boolean loopMusicEnabled = true;
    private static int currentTrack = -1;
    private static Object activePlayer;
    private static boolean audioLoaded; // true after loadTrackTable() completes
    private static boolean musicOn;
    private static int volume = 3; 
    private static int savedVolume = 3; 

    private static final String[] stringTable = new String[181 ];
    public static final int[] resourceOffsets = new int[181 ];

    private static String statusText;
    public static final int[] sinTable = new int[91 ];

    public static int[] cursorPos = new int[2 ];

    public static final byte[] fontData= new byte[18280 ];
    public static DataInputStream resourceStream;

    public static int featureMask;
    public static int currentLevel;  
    public static int coins;
    public static int counter;

    public static int lastKeyValue;

    private static boolean flashing2;
    private static boolean imagesDone;
    private static boolean active2;
    private static boolean actionsDone;
    private static long lastCheckTime;
    private static boolean initDone;

    public static byte[][] outfitData = new byte[58 ][];
    public static byte[][] entryData; 
    public static byte[][] colorData; 
    public static int colorCount; 

    public static Image[] frameImages; 
    public static byte[] flags; 
    public static int entryCount; 
    public static boolean dirty; 
    public static int borderColor; 
    public static int cameraY; 
    public static int count; 

    private static int pendingFlags;
    private static byte[] frameBuffer;
    public static boolean frameChained;
    public static byte[][] fontChunks; 
    public static byte[][] bitmapData= new byte[2 ][];
    public static Font[] fonts = new Font[2]; 
    private static int digitBuffer = -1;  
    private static long keyState;
    private static long keyStatePending;
    private static long heldKeys;
    private static long heldKeysNegative;
    private static long elapsedTime;
    private static long heldKeysNegativePending;

    public static int rowCount;
    public static int colCount;

    private static int eventMark;
    public static int[][] animTable; 
    public static int[] mapFlags; 

    public Timer frameTimer;
    public GameCanvas currentScreen;
    public int gameState;
    public String language;
    public int languageIndex;

    private static int cursorX2;
    private static int cursorY;
    private static int cursorDir;
    private static int cursorFrame;

    private static final TextPager[] entries = new TextPager[3 ];
    private static short[] lineWidths = new short[20 ];
    private static char keyChar;

    public static int[] crcTable;
    public static int cursorX4;
    public static Thread[] threads = new Thread[3 ];
    public static Image[] iconImages;
    public static int cursorY2;
    public static int coins2;
    public static int animFrame2;
    public static volatile int frameTick = 0;

    private static boolean loading;
    public static long[] flagMasks = new long[69]; 
    public static int[] indices = new int[69];
    public static final RandomSource loaderCache = new RandomSource(null );
    public static int currentSlot = 0; 
    private static int lastIndex = -1;
    private static int[] slotIndexes= new int[6 ]; 
    public static int[] colorPalette= new int[16 ]; 
    private static int paletteIndex; 

    public static int hitCount;
    public static int bestTime = Integer.MAX_VALUE;
    public static int currentTime;
    public static boolean needRepaint;
    private static boolean exitRequested;
    private static boolean dragging2;
    public static TextPager activeEffect;
    private static int saveCountMax;
    private static int saveCountCurrent;
    public static boolean fullScreen;
    public static boolean debugMode;
    public static boolean editMode;
    private static boolean busy = false;

    private static int alphaLevel = -128;
    private static int[] indexTable = new int[69];

    public static int exitCode;

    public static int flagValue;
    public static StringBuffer textBuffer = new StringBuffer(100);
    public static boolean menuActive = true;
    public static boolean isRunning;
    public static int viewX;
    public static int viewY;

    public static int cursorLimit;
    public static int lastMenuItem;

    public static int curveCount; 
    public static int[] curveX = null;
    public static int[] curveY = null;
    public static int fadeStep;
    public static int fadeTarget;
    public static Effect[] menuItems = null;

    public static int spriteCount;
    public static int[] cellStates = null;
    public static byte[] fadeTable = new byte[10];
    public static int[] cellCounts = new int[10]; 
    public static int[] cellLimits = new int[10]; 
    public static int[] enemySpeed = new int[10]; 
    public static boolean[] activeFlags = new boolean[10]; 
    public static boolean[] enemyVisible = new boolean[10]; 
    public static boolean[] dirtyFlags = new boolean[10]; 
    public static int[] bulletX = new int[10]; 
    public static int[] bulletY = new int[10];
    public static int[] bulletDx = new int[10]; 
    public static int[] bulletDy = new int[10]; 
    public static int[] bulletLife = new int[10]; 
    public static int[] particleX = new int[10]; 
    public static int[] accelY = new int[10]; 
    public static int[] accelX = new int[10]; 
    public static int[] angle = new int[10]; 
    public static int[] cellValues = new int[10]; 
    public static int[] keyStates = new int[128];

    public static int heightOffset; 
    public static int lastTarget = 0;
    public static int gridSize = 0;
    public static int pageOffset; 
    public static int stepCount;
    public static int baseTime; 
    public static int baseX;
    public static short[] shortValues = new short[425]; 
    public static byte[] buffer = new byte[425]; 
    public static int objectCount; 
    public static int[] counts = new int[50];
    public static int[] cellHits = new int[50];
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
    public static boolean falling; 
    public static boolean flagN; 
    public static int animTick;
    public static int animFrame;
    public static int hitTimer; 
    public static int blinkTimer;
    public static int recoilTimer; 
    public static boolean firstRun; 
    public static int dashTimer;
    public static int dashDir;
    public static int phase; 
    public static int phaseStartTime; 
    public static int rank;
    public static int airTime;
    public static int anchorY; 
    public static int jumpStartX; 
    public static int brakeStartX; 
    public static int maxSpeedX; 
    public static boolean braking; 
    public static int activeIndex;
    public static boolean canClimb; 
    public static boolean climbing; 
    public static int angleStep; 
    public static int carIndex; 
    public static int ladderHeight; 
    public static int ladderTop;
    public static boolean frozen;
    public static boolean boosting; 
    public static int boostTicks; 
    public static boolean flagU = false; 
    public static boolean hasSavedData = false;
    public static byte[] inputBuffer = new byte[1000 ]; 
    public static int inputPos; 
    public static int inputLen; 
    public static int inputMark; 
    public static int inputCapacity;
    public static int inputFlags;

    public static boolean flagW;
    public static int menuCursor;
    public static int crashX; 
    public static int eventTime; 
    public static int menuRows; 

    public static int airCounter;
    public static int crashCount;
    public static int menuSelY; 
    public static int healthPercent;
    public static int menuScrollY; 

    public static boolean accelerating;
    public static boolean menuAnimating;
    public static boolean headerDirty;
    public static String playerName;

    public static int gameMode;
    public static int boardIndex;
    public static int currentStage;
    public static boolean inGame;
    public static boolean fullVersion;
    public static boolean dragging;

    public static int creditsPos;
    public static boolean creditsRunning;
    public static int creditsSpeed;
    public static int creditsMax;
    public static boolean collisionEnabled;
    public static boolean active;

    public static boolean finished;
    public static boolean flashing;
    public static int flashStart; 
    public static boolean confirmPrompt;
    public static int hiScore;
    public static int barHeight;  
    public static int hiTime; 
    public static boolean hasCheat;
    public static boolean gameWon; 
    public static boolean gameLost; 
    public static boolean cheatEnabled; 
    public static boolean infiniteLives; 
    public static boolean slowMotion; 
    public static boolean fastForward; 
    public static boolean restartPending; 
    public static int barColor; 
    public static int[] boardValues = new int[425];
    public static int[] flashTimers = new int[425]; 
    public static int cameraMode; 
    public static int mapHeight; 
    public static int hintCount; 
    public static String hintText; 
    public static boolean fadeIn = false;
    public static boolean fadeOut = false;
    public static boolean fadeDone = false;
    private static boolean fadeActive; 
    public static int loopState; 
    public static RandomSource cacheHolder;
    private static int lastFrameTime; 
    public static Effect[] activeSprites = null;
    public static int layerIndex = 0; 
    public static int bitIndex; 
    public static int cameraStartX; 
    public static int cameraStartY; 
    public static int cameraMinZ; 
    public static int cameraMinY; 
    public static int cameraSpeed; 
    public static int shakeY;
    public static int hitCount2; 
    public static int speedStep; 
    public static int barHeight2 = 9; 
    public static int barWidth2 = 7; 
    public static final int frameStep;

    public static int lastScreenY;
    public static int cameraX; 
    public static int cameraZ; 
    public static int coinScore; 
    public static boolean paused; 
    public static boolean gameOver; 
    public static Effect noiseSource; 
    public static boolean levelLocked; 
    public static Effect aiCar; 
    public static int bufferSize; 
    public static boolean bonusActive;
    public static int bonusValue; 
    public static int streak; 
    public static int comboCount; 
    public static int comboTimer; 
    public static int cursorX;
    public static int matrix10; 
    public static int hazardTimer; 
    public static int hazardDamage; 
    public static int matrix20; 
    public static int columnWidth; 
    public static int cellPad; 
    public static int bottomMargin; 
    public static Image backgroundImage; 
    public static Graphics backBuffer; 
    public static int labelWidth;
    public static int boardX; 
    public static int boardY; 
    public static int clipX; 
    public static int clipY; 
    public static int clipW; 
    public static int clipH; 
    public static int buttonX; 
    public static int buttonY; 
    public static int buttonWidth; 
    public static int buttonHeight; 
    public static int flashAlpha; 
    public static int blurRadius; 
    public static int paletteMid; 
    public static int paletteSoft; 
    public static int glowRadius; 
    public static int groundShade; 
    public static int highlightCount; 
    public static int bannerX; 
    public static int bannerY; 
    public static int bannerHeight; 
    public static int markX = -1; 
    public static int markLimitX = 116; 
    public static int markY = -1; 
    public static int markLimitY = 128; 
    public static boolean blendOn; 
    public static int angleDelta; 
    public static int angleAccum;
    public static int hudTop; 
    public static int hudBottom; 
    public static boolean hudVisible; 
    public static String gameLinkUrl; 
    public static boolean debugVisible; 
    private int cachedPage =-1;
    private String cachedText;
    private int saveSlot;

    public static int difficulty = 2;

    public static int cursor = 0;
    public static Image[] frameImages2;
    public static Graphics[] frameGraphics;
    public static int[] frameDelays; 
    public static boolean pendingRepaint;
    public static boolean inputLocked = true; 
    public int instanceCounter;

    public static boolean assetsLoaded;

    public static final int[] keyMap= new int[27 ];
    public static final int[] keyDelay= new int[27 ]; 
    public static final boolean[] enabled= new boolean[27 ]; 
    public static final boolean[] filledCells= new boolean[27 ]; 
    public static final int[] extraValues= new int[27 ]; 
    static {
    // Rotates a fixed-point vector by one degree per step to fill the sine table.
    long const1=2555,const2=292802;
    long randomSeed=0x1000000,randomTemp=0;
    for(int i=0;i<90;i++)
{
    long tmp=randomSeed;
    randomSeed-=(const1*randomSeed>>24)+(const2*randomTemp>>24);
    randomTemp+=(const2*tmp>>24)-(const1*randomTemp>>24);
    sinTable[i + 1 ]=(int)(randomTemp>>8);
    }
        lastMenuItem = cursorLimit;
        frameStep = (48 << 12) / 6;
    }

        /**
         * Acquire the current client clip rectangular state and return it as a long containing the raw
         * rectangular bounds data.
         */
        public static final long peekRect()
        {
            final int i;
            if ((i=Main.cursorX3)<6)
                return packRect(0,0,128,160);
            else
                return packRect(Main.stack[i-6],Main.stack[i-5],Main.stack[i-2],Main.stack[i-1]);
        }

	
	public static final void drawRect(final long r) {
		drawRect(r, 0, 0);
    }

	/**
	 * Pushes a viewport from a packed rectangle given in absolute coordinates, shifted by i,j.
	 */
	public static final void drawRect(final long r, final int i, final int j) {
        final int j1 = (int)r & 65535;
        final int k1 = (int)(r >> 16) & 65535;
        final int i1 = ((int)(r >> 32) & 65535) - Main.offsetY;
        final int k = ((int)(r >> 48) & 65535) - Main.mode;
        pushViewport(k + i, i1 + j, k1, j1, k, i1);
    }

    /**
     * Pushes a viewport at x,y with the given size, translating by x,y.
     */
    public static final void pushRect(final int x, final int y, final int pWidth, final int pHeight)
    {
        pushViewport(x,y,pWidth,pHeight,x,y);
    }

    /**
     * Pop a previously saved clip rectangle state from the client stack.
     * No checking is done or can be done.
     */
    public static final void popTransform()
    {
        final int dy,dx,y,x;
        Main.cursorX3-=2;
        dy=Main.stack[--Main.cursorX3];
        dx=Main.stack[--Main.cursorX3];
        y=Main.stack[--Main.cursorX3];
        x=Main.stack[--Main.cursorX3];
        final int h=Main.screenHeight=Main.stack[Main.cursorX3-1];
        final int w=Main.screenWidth=Main.stack[Main.cursorX3-2];
        Main.graphics.translate(-x,-y);
        Main.setClipRect(graphics,0,0,w,h);
        Main.mode-=dx;
        Main.offsetY-=dy;
    }

    /**
     * Fills the whole current viewport with the specified color.
     */
    public static final void fillWithColor(final int color)
    {
        Main.graphics.setColor(color);
        Main.fillRectangle(Main.graphics,0,0,Main.screenWidth,Main.screenHeight);
    }

/**
     * Draws text positioned inside the current viewport according to the anchor bits.
     */
    public static final int drawAlignedText(final int index,final String pData,final int anchor)
    {
        if (pData==null) return 0;
        int x=0, y=0;
        if ((anchor&8)!=0) x+=Main.screenWidth;
        else if ((anchor&1)!=0) x+=Main.screenWidth>>1;
        if ((anchor&32)!=0) y+=Main.screenHeight;
        else if ((anchor&2)!=0) y+=Main.screenHeight>>1;
else if ((anchor&64)!=0)
            y+=Main.lineHeight(index);
    return drawText(index,pData,x,y,anchor);
    }

    /**
     * Pack an x,y pair and a width and height pair into a single 64bit value.
     */
    public static final long packRect(final int x,final int y,final int width,final int height)
    {
        return ((long)x<<48)|((long)y<<32)|(width<<16|height);
    }

    /**
     * Extract the width portion of a rectangular clip value.
     */
    public static final int unpackWidth(final long v)
    {
        return (int)(v>>16)&65535;
    }

    /**
     * Extract the height portion of a rectangular clip value.
     */
    public static final int unpackHeight(final long v)
    {
        return (int)v&65535;
    }

    /**
     * Initialize the rendering engine to be used by the client.
     * Resets internal clip stack and translation state values.
     */
    public static void setGraphics(final Graphics g)
    {
        Main.graphics=g;
        Main.cursorX3=0;
        Main.mode=0;
        Main.offsetY=0;
        Main.stack[Main.cursorX3++]=128;
        Main.screenWidth=128;
        Main.stack[Main.cursorX3++]=160;
        Main.screenHeight=160;
        if (Main.isDebugMode()) { Main.graphics.setColor(0);
        Main.fillRectangle(Main.graphics, 0, 0, 128, 160); }
    }

    private static final void pushViewport(final int x,final int y,final int pWidth,final int pHeight,final int tx,final int ty)
    {
        Main.stack[Main.cursorX3++]=x;
        Main.stack[Main.cursorX3++]=y;
        Main.stack[Main.cursorX3++]=tx;
        Main.stack[Main.cursorX3++]=ty;
        Main.stack[Main.cursorX3++]=pWidth;
        Main.screenWidth=pWidth;
        Main.stack[Main.cursorX3++]=pHeight;
        Main.screenHeight=pHeight;
        Main.graphics.translate(x,y);
        Main.clipRectangle(Main.graphics,0,0,pWidth,pHeight);
        Main.mode+=tx;
        Main.offsetY+=ty;
    }

    // Audio release
    public static final void releaseTrack()
    {
        if (Main.activePlayer!=null)
        {
            Main.stopPlayer(Main.activePlayer);
            Main.midlet.detachListener(Main.activePlayer);
            Main.activePlayer=null;
        }
        Main.selectedIndex=-1;
        currentTrack= -1;
    }

    // Audio play
public static final void playTrack(final int track)
{
        if (Main.getTrackPlayer(track)==null) return;

        if (isTrackLooping(track))
        {
            if (isTrackActive(track)) return;
            if (currentTrack!=-1)
            {
                // The current track shares this player and is still running: just take over its slot.
                if (Main.playerCache[track]==Main.playerCache[currentTrack] &&
                    isTrackActive(Main.currentTrack) && isTrackLooping(Main.currentTrack))
                {
                    Main.currentTrack=track;
                    return;
                }
            }
        }

        Main.releaseTrack();

        if (Main.musicOn)
        {
            if (Main.isTrackPersistent(track)) Main.selectedIndex=track;
            return;
        }

        Main.currentTrack=track;
    if (!Main.shouldPlayTrack(track)) return;

        Main.activePlayer=Main.midlet.startTrack(track);
    }

        public static final int getVolume()
{
    return volume;
}

        public static final void setVolume(final int volume)
{
    Main.volume=volume;
    if (activePlayer!=null&&Main.isPlayerStarted(activePlayer))
Main.setPlayerVolume(activePlayer);
}
      public static final boolean isTrackLooping(final int track)
{
    if ((keyBuffer[track]&1)==1) return true;
    return false;
}
        public static final boolean isTrackPersistent(final int track)
{
    if ((keyBuffer[track]&2)!=0) return true;
    return false;
}

      public static final void setAudioEnabled(final boolean enabled)
{
    if (enabled==isAudioEnabled()) return;
    if (enabled) volume=savedVolume;
    else        { savedVolume=volume; volume=0; }

Main.refreshTrack2();
}
        public static final boolean isAudioEnabled()
{
    if (volume>0) return true;
    return false;
}

/**
* Loads the track table from the /audio resource.
*/
public static final void loadTrackTable()
{
    for (int track=0;track<6;track++) Main.slotTimestamps[track]= -2;
    InputStream in;
    DataInputStream dis = null;
    try
    {
        if ((in=Main.midlet.getClass().getResourceAsStream("/audio"))==null) return;
        dis=new DataInputStream(in);
        dis.skipBytes(3);
        int tracks=dis.readUnsignedByte();
        int trackPos=4;
        for (int track=0;track<tracks;track++)
        {
        	trackPos++;
            // Check if the track is enabled.
        	if (!dis.readBoolean()) continue;
            // Set track flags.
            boolean loop=dis.readBoolean();
            int flags=dis.readUnsignedByte();
            Main.keyBuffer[track]=(byte)((loop ? 2:0)|flags);
            // Index of alias track or -1
            
            int link=dis.readByte();
            trackPos+=3;
            Main.trackStart[track]=trackPos;
            if(link == -1){
            	int size = dis.readUnsignedShort();
                dis.skipBytes(size);
                trackPos += size + 2;
            } else {
                Main.playerCache[track]=Main.playerCache[link];
            }

            Main.slotTimestamps[track]=link;
        }
        dis.close();
    }
    catch (Exception e) {}
    Main.audioLoaded=true;
}

/**
* Called to count how many tracks need to be loaded off the JAR back end.
*/
public static final int countMissingTracks()
{
    int extra=1;
    for (int track=0;track<6;track++)
    {
        if (isTrackPending(track))
        {
        	// Are there any other aliases of this track?
            for (int track2=track+1;track2<6;track2++)
            {
                if (Main.slotTimestamps[track2]!=track||Main.playerCache[track2]==null) continue;
                // yes! Instead of loading this track, reference the previous one.
                Main.playerCache[track]=Main.playerCache[track2];
                break;
            }
            if (Main.playerCache[track]==null) extra++;
        }
        else
        {
            // The track is not needed: clear it and every alias of it.
            Main.clearTrack(track);
            for (int track2=track+1;track2<6;track2++)
            {
                if (Main.slotTimestamps[track2]==track) Main.clearTrack(track2);
            }
        }
    }
    return extra;
}

    // Opens the audio resource for loading tracks one by one
public static final void openAudioStream()
{
    if (Main.resourceStream==null)
    {
        Main.resourceStream=new DataInputStream(Main.midlet.getClass().getResourceAsStream("/audio"));
        Main.coins=0;
        Main.currentLevel=0;
    }
}



public static final boolean loadNextTrack()
{
    if (Main.currentLevel<6) try {
    do 
    {
    	if(!isTrackPending(Main.currentLevel)) break;
        if(Main.playerCache[Main.currentLevel]!=null) break;
        Main.resourceStream.skipBytes(Main.trackStart[Main.currentLevel]-Main.coins);
        int length=Main.resourceStream.readUnsignedShort();
        Main.playerCache[Main.currentLevel]=Main.midlet.createPlayer(Main.currentLevel,Main.resourceStream,length);
        Main.coins=Main.trackStart[Main.currentLevel]+2+length;
        Main.cursorPos[1]++;
		}while(false);
    	Main.currentLevel++;
	} catch(Exception ex) {}
    
    
    	
	if(Main.currentLevel==6) 
	{
	    Main.closeAudioStream();
	
		for (int track=5;track>=0;track--)
	    {
	        if((Main.getTileValue(7, track, 0)&Main.featureMask)!=0)
	        {
	            if(Main.slotTimestamps[track]>=0) Main.playerCache[track]=Main.playerCache[Main.slotTimestamps[track]];
	            continue;
	        }
	        if(Main.slotTimestamps[track]==-1) clearTrack(track);
	    }
	    Main.cursorPos[1]++;
		return true;
	}
	return false;
}



public static final Object getTrackPlayer(final int track)
{
	return playerCache[track];
}





// Drops the cached player of a track
public static final void clearTrack(final int track)
{
	playerCache[track]=null;
}

// Audio mute & pause
public static final void pauseAudio()
{
    if (!Main.audioLoaded&&Main.currentTrack==-1)
    {
    	// Mark audio as paused before loadTrackTable is executed.
 		Main.musicOn=true;
        return;
    }
    int pausedTrack=Main.currentTrack;
    Main.releaseTrack();
    if (pausedTrack!=-1&&Main.isTrackPersistent(pausedTrack)) Main.selectedIndex=pausedTrack;
    Main.musicOn=true;
}

public static final void resumeAudio()
{
    if(!Main.audioLoaded)
    {
        Main.musicOn=false;
        return;
    }

    if (!Main.musicOn)
        Main.pauseAudio();

    Main.musicOn=false;

    if(Main.selectedIndex!=-1) 
        Main.playTrack(Main.selectedIndex);

    Main.selectedIndex=-1;
}

public static final void refreshTrack2()
{
    if(Main.currentTrack==-1) return;

    if (Main.shouldPlayTrack(currentTrack))
    {
        if (Main.isTrackPersistent(currentTrack))
        {
            final int track=Main.currentTrack;
            releaseTrack();
            playTrack(track);
        }
        return;
    }
    	if (Main.activePlayer!=null)
    	{
            Main.stopPlayer(Main.activePlayer);
            Main.midlet.detachListener(Main.activePlayer);
            Main.activePlayer=null;
    	}
        return;
    }


// Whether a track with its own data is needed, by itself or through one of its aliases
private static boolean isTrackPending(int track)
{
    if (Main.slotTimestamps[track]==-1)
    {
        if ((Main.getTileValue(7,track,0)&Main.featureMask)!=0) return true;
        for (int track2=track+1;track2<6;track2++)
        {
            if(Main.slotTimestamps[track2]==track&&(Main.getTileValue(7,track2,0)&Main.featureMask)!=0) return true;
        }
    }
    return false;
}
// Audio finish clean up
private static void closeAudioStream()
{
if (Main.resourceStream!=null)
{
    try { Main.resourceStream.close();
    } catch (Exception e) {}
    Main.resourceStream=null;
}
}

// Whether the track is already the current one and still running
private static final boolean isTrackActive(final int track)
{
if (Main.currentTrack==track&&Main.activePlayer!=null)
{
    if (Main.isTrackPersistent(track)) return true;
    if(Main.isPlayerStarted(Main.activePlayer)) return true;
}
return false;
}

private static final boolean shouldPlayTrack(final int track)
{
    if (!Main.isAudioEnabled()) return false;
        if (Main.isTrackLooping(track)) return Main.loopSfxEnabled;
            return Main.loopMusicEnabled;
}


// Audio load
public static void initAudio()
{
	loadTrackTable();
}

// Audio play
public final Object createPlayer(final int track, DataInputStream dis, final int len)
{
        try
        {
            final byte[] data= new byte[len];
            readFully(dis, data, 0, len);

            // Create the player and configure it.
            final Player player= Manager.createPlayer(new ByteArrayInputStream(data),"audio/midi");
            configurePlayer(player, isTrackPersistent(track));
            return player;
        }
        catch (Exception ex)
        {
            return null;
        }
}
    
    // Audio play
public final Object startTrack(final int track)
{
    final Player player= preparePlayer(track);

    if (player!=null)
    {
        try
        {
            // Start playing the player
        player.start();
        }
        catch (Exception e)
        {
        }
    }
    return player;
}

    // Stops and deallocates a player
public static void stopPlayer(final Object player)
{
        try
        {
        	((Player)player).stop();
        	((Player)player).deallocate();
        }
        catch (Exception e) {}
}

// Audio deinit
public final void detachListener(final Object player)
{
     
	((Player) player).removePlayerListener((PlayerListener) this);
	
}

// Audio volume
public static void setPlayerVolume(final Object player)
{
    // Get the volume control and set its level
    final Control vc=((Controllable)((Player)player)).getControl("VolumeControl");

    if (vc!=null) ((VolumeControl)vc).setLevel((Main.getVolume()*100)>>2);
		}

	public static boolean isPlayerStarted(final Object player) 
    {
	    	return ((Player)player).getState()==Player.STARTED;    	
    }    
}
