import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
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
import javax.microedition.rms.RecordStore;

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
    public String language;
    public int languageIndex;

    private static int cursorX2;
    private static int cursorY;
    private static int cursorDir;
    private static int cursorFrame;

    private static final TextPager[] textPagers = new TextPager[3 ];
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

    public static int currentTime;
    public static boolean needRepaint;
    private static boolean exitRequested;
    private static boolean dragging2;
    private static int saveCountMax;
    private static int saveCountCurrent;
    public static boolean fullScreen;
    public static boolean debugMode;
    public static boolean editMode;
    private static boolean busy = false;

    private static int alphaLevel = -128;
    private static int[] indexTable = new int[69];

    public static int exitCode;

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
    public static short[] noteData = new short[425]; 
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
        Main.setClip(graphics,0,0,w,h);
        Main.mode-=dx;
        Main.offsetY-=dy;
    }

    /**
     * Fills the whole current viewport with the specified color.
     */
    public static final void fillWithColor(final int color)
    {
        Main.graphics.setColor(color);
        Main.fillRect(Main.graphics,0,0,Main.screenWidth,Main.screenHeight);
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
        if (Main.debugMode) { Main.graphics.setColor(0);
        Main.fillRect(Main.graphics, 0, 0, 128, 160); }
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
        Main.clipRect(Main.graphics,0,0,pWidth,pHeight);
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
	        if((Main.findFishType(7, track, 0)&Main.featureMask)!=0)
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
        if ((Main.findFishType(7,track,0)&Main.featureMask)!=0) return true;
        for (int track2=track+1;track2<6;track2++)
        {
            if(Main.slotTimestamps[track2]==track&&(Main.findFishType(7,track2,0)&Main.featureMask)!=0) return true;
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
    final Player player= createPlayer(track);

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

	public static int baselineY;

	public final void playerUpdate(Player player, String event, Object data) {
		if ("deviceAvailable".equals(event)) {
			refreshTrack2();
		} else
		if ("deviceUnavailable".equals(event)) {
		}
	}

	private final Player createPlayer(int index) {
		Player player = null;
		try {
			player = (Player)getTrackPlayer(index);
			player.prefetch();
			player.addPlayerListener(this);
			setPlayerVolume(player);
		} catch (Exception ex) {
		}
		return player;
	}

	private static void configurePlayer(Player player, boolean loop) {
		player.setLoopCount(loop ? -1 : 1);
		try {
            player.realize();
        } catch (Exception ex) {
        }
	}

	public static final String getString(int index) {
		if (index < 0)      return null;
		return stringTable[index];
	}

	public static final String getLabel(int index) {
		return stringTable[index + 0x28];
	}

	public static final int countMissingStrings() {
		int count = 0;
		for (int i = 0; i < 181; i++) {
			if ((findFishType(5, i, 0) & featureMask) != 0) {
				if (stringTable[i] == null && resourceOffsets[i] != 0)
					count++;
			} else
				stringTable[i] = null;
		}
		return count;
	}

	public static final void openStringStream() {
		if (resourceStream == null) {
			resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream("/" + midlet.language));
			coins = 0;
			currentLevel = -1;
			advanceIndex();
		}
	}

	public static final boolean readNextString() {
		boolean readString = false;
		while (currentLevel < 181 && !readString) {
			try {
				resourceStream.skipBytes(resourceOffsets[currentLevel] - coins);
				int length = resourceStream.readUnsignedShort();
				if (stringTable[currentLevel] == null) {
					stringTable[currentLevel] = resourceStream.readUTF();
					cursorPos[1]++;
					readString = true;
				} else
					resourceStream.skipBytes(length);
				coins = resourceOffsets[currentLevel] + 2 + length;
				advanceIndex();
			} catch (Exception ex) {
			}
		}
		if (currentLevel == 181) {
			try {
				resourceStream.close();
			} catch (Exception ex) {
			}
			resourceStream = null;
			return true;
		}
		return false;
	}

	public static final void validateResources() {
		if (statusText != null) {
			statusText = null;
			requestRepaint(true);
		} else {
			int mask = featureMask;
			featureMask = -1;
			countMissingStrings();
			openStringStream();
			while (!readNextString()) ;
			StringBuffer sb = new StringBuffer();
			try {
				DataInputStream dataStream = new DataInputStream(midlet.getClass().getResourceAsStream("/$check"));
				for (short key = dataStream.readShort(); key != -1; key = dataStream.readShort()) {
					int arg1 = dataStream.readUnsignedShort();
					int arg2 = dataStream.readUnsignedByte();
					boolean arg3 = dataStream.readBoolean();

					String text;
					if ((text = getString(key)) != null && !isValidEntry(text, arg1, arg2, arg3)) {
						if (sb.length() != 0) sb.append(", ");
						sb.append(key);
					}
				}
				dataStream.close();
				System.gc();
				try {
					Thread.sleep(50);
				} catch (Exception ex) {
				}
			} catch (Exception ex0) {
			}
			featureMask = mask;
			countMissingStrings();
			openStringStream();
			while (!readNextString());
			statusText = sb.toString();
		}
	}

	public static final void drawStatus(Graphics g, int arg1, int arg2) {
		if (statusText != null) {
			if (statusText.length() > 0) {
				g.setColor(0x00FF0000);
				fillRect(g, 0, 0, arg1, (arg2 >> 1));
				g.setColor(0x00FFFFFF);
				g.drawString(statusText, 0, 0, 0);
			} else {
				g.setColor(0x0000FF00);
				fillRect(g, 0, 0, arg1, (arg2 >> 1));
			}
		}
	}

	private static void advanceIndex() {
		currentLevel++;
		while (currentLevel < 181 && (((findFishType(5, currentLevel, 0) & featureMask) == 0) || (resourceOffsets[currentLevel] == 0))) {
			currentLevel++;
		}
	}

	private static final boolean isValidEntry(String text, int maxWidth, int fontType, boolean multiline) {
		if (fontType(fontType) == 1 && hasUnsupportedChar(text, fontType))
			return false;
		if (multiline)
			return isWordAligned(text, maxWidth, fontType);
		int width;
		if ((width = textWidth(fontType, text)) > maxWidth)
			return false;
		return true;
	}

	private static final boolean isWordAligned(String text, int maxWidth, int fontType) {
		int length  = text.length();
		int pos     = 0;
		while (pos < length) {
			int offset;
			if ((offset = lineLength(fontType, maxWidth, text, pos)) == 0)
				return true;
			pos += offset;
			if (pos < length) {
				char chr = text.charAt(pos - 1);
				if (chr != ' ' && chr != '-' && chr != '_' && chr != '|')
					return false;
			}
		}
		return true;
	}

	public static final int normalizeAngle(int angle) {
		while (angle < 0)
			angle += 360;
		while (angle >= 360)
			angle -= 360;
		return angle;
	}

	public static final int signOf(int value) {
		if (value == 0)
			return 0;
		if (value < 0)
			return -1;
		return 1;
	}

	public static final int larger(int a, int b) {
		if (a > b)
			return a;
		return b;
	}

	public static final int smaller(int a, int b) {
		if (a < b)
			return a;
		return b;
	}

	public static final int clamp(int value, int min, int max) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}

	public static final int scaledSin(int angle, int scale) {
		angle %= 360;
		if (angle < 0)      angle += 360;
		long value = 0;
		switch (angle / 90) {
		case 0:     value =  sinTable[angle  ]; break;
		case 1:     value =  sinTable[180 - angle]; break;
		case 2:     value = -sinTable[angle - 180]; break;
		default:    value = -sinTable[360 - angle]; break;
		}
		return (int)((value * scale) >> 16);
	}

	public static final void replacePlaceholder(StringBuffer sb, int index, String replacement) {
		for (int i = 0; i < sb.length(); ++i) {
			char chr;
			if ((chr = sb.charAt(i)) == '{') {
				int slot = 0;
				int j = i + 1;
				while (j < i + 4 && j < sb.length()) {
					chr = (char)(sb.charAt(j) - 48);
					if (chr >= 0 && chr < 10)
						slot = slot * 10 + chr;
					else
					if (chr == '}' - 48 && slot == index) {
						sb.delete(i, ++j);
						sb.insert(i, replacement);
						i += (replacement.length() - 1);
						break;
					}
					else
						break;
					j++;
				}
			}
		}
	}

	public static final String splitToken(String src, int index, char tokenChar) {
		int length = src.length();
		for (int start = 0; start < length - 1; ) {
			int end;
            if ((end = src.indexOf(tokenChar, start)) == -1)
				end = length;
			if (index == 0) {
				return src.substring(start, end);
			}
			start = end + 1;
			index--;
		}
		return null;
	}

	public static final int bitCount(int mask) {
		int count = 0;
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((mask & bit) != 0)
				count++;
		}
		return count;
	}

	public static final int dirXFromMask(int mask) {
		return (((mask & 2) == 0) ? 0 : 1) + (((mask & 8) == 0) ? 0 : -1);
	}

	public static final int dirYFromMask(int mask) {
		return (((mask & 4) == 0) ? 0 : 1) + (((mask & 1) == 0) ? 0 : -1);
	}

	// Runs one step of the staged resource loading for the given feature mask;
	// true once everything has been loaded.
	public static final boolean loadResources(int mask) {
		return updateState(mask, -1, -1, true, true);
	}

	public static final int getFeatureMask() {
		return featureMask;
	}

	public static final int readResource(String path) {
		int length = 0;
		try {
			DataInputStream resource = new DataInputStream(midlet.getClass().getResourceAsStream(path));
			length = resource.read(fontData);
			resource.close();
		} catch (Exception ex) {
		}
		return length;
	}

	public static final int readFully(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception {
		stream.readFully(buffer, offset, length);
		return length;
	}

	private static final boolean updateState(int keyState, int goalX, int goalY, boolean hasGoal, boolean scanEnemies) {
		long ticks = System.currentTimeMillis();
		int bitCount;

		if (!initDone) {
			lastCheckTime = ticks;
			int count = 0;
			int pending;
			if ((pending = menuFlags & 0x00FFFFFF) != 0) {
				exitCode |= pending;
				count += bitCount(pending);
			}
			actionsDone = (count == 0);
			if (!actionsDone) { cursorPos[0] = count; cursorPos[1] = 0; }
			initDone = true;
		}
		if (keyState != featureMask || goalX != counter || goalY != lastKeyValue) {
			// the requested set changed: work out what still has to be loaded
			featureMask  = keyState;
			counter          = goalX;
			lastKeyValue         = goalY;
			if (actionsDone) { cursorPos[0] =  0;         cursorPos[1] = 0; }
			bitCount = 0;
			for (int i = 0; i < frameCount; i++) flags[i] = 0;
			for (int i = 0; i < 0x003A; i++) {
				if (isSpriteVisible(i)) {
					int frames = getSpriteFrameCount(i);
					for (int k = 0; k < frames; k++) {
						int index = getFrameIndex(i, k);
						flags[index] = 1;
					}
				}
			}
			for (int i = 0; i < frameCount; i++) {
				if (flags[i] == 0)
					frameImages[i] = null;
				else
				if (frameImages[i] == null)
					bitCount++;
			}
			currentLevel   = 0;
			dirty = true;
			imagesDone     = (bitCount == 0);
			int space2         = countMissingTracks();
			active2       = (space2 == 0);
			int space3         = countMissingStrings();
			flashing2    = (space3 == 0);
			cursorPos[0] +=
			bitCount + space2 + space3;
			if (scanEnemies)
				System.gc();
			return false;
		}
		if (flashing2 && imagesDone && active2 && actionsDone) {
			if (ticks - lastCheckTime < 1000)
				return false;
			initDone = false;
			return true;
		}
		else {
			int space = frameRate;
			while (processPending() && hasGoal && System.currentTimeMillis() - ticks < space) ;

			return false;
		}
	}

	// Loads the next pending piece of data; false when nothing is left.
	private static boolean processPending() {
		try {
			if (!imagesDone) {
				int continueProcessing = 0;
				while (currentLevel < frameCount && continueProcessing == 0) {
					continueProcessing = 0;
					if (resourceStream == null) {
						resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream("/images"));
						resourceStream.skipBytes(5);
					}
					int key = getFrameKey(currentLevel);
					if (currentLevel != 0)
						if (key != getFrameKey(currentLevel - 1)) {
							frameChained = false;
							// skip the previous group's data if it was not read
							if (dirty) {
								borderColor = resourceStream.readUnsignedByte();
								int size;
								if (borderColor == 2) {
									cameraY = resourceStream.readUnsignedShort();
									count = resourceStream.readUnsignedShort();
									size = cameraY * count;
								} else
									size = resourceStream.readUnsignedShort();
								resourceStream.skipBytes(size);
							}
							dirty = true;
						}
					boolean loaded = isPrevFrameLoaded(key, currentLevel);
					if (flags[currentLevel] == 1 && frameImages[currentLevel] == null) {
						dirty = false;
						frameImages[currentLevel] = readFrame(loaded);
						continueProcessing = 1;
					}
					currentLevel++;
				}
				boolean done;
				if (currentLevel == frameCount) {
					resourceStream.close();
					resourceStream = null;
					for (int i = 0; i < 0x003A; i++) {
						if (isSpriteVisible(i)) {
							int frames = getSpriteFrameCount(i);
							if (frames > 0) {
								int index = getFrameIndex(i, 0);
								Image frame = frameImages[index];
								outfitData[i][8] = (byte)frameCountOf(outfitData[i], frame, frames);
							}
						}
					}
					done = true;
				} else
					done = false;
				imagesDone = done;

				return true;
			}
			else
				if (!active2) {
					openAudioStream();
					active2 = loadNextTrack();
					return true;
				}
			else
				if (!flashing2) {
					openStringStream();
					flashing2 = readNextString();
					return true;
				}
                else
                    if (!actionsDone) {
                        Main dummy = Main.midlet;
                        if ((exitCode & 0x0002) != 0) {
                            loadFromStore("stuntman2gamedata");
                            exitCode &= 0xFFFFFFFF ^ 0x0002;
                            cursorPos[1]++;
                        } else
                            if ((exitCode & 0x0001) != 0) {
                                saveToStore("stuntman2gamedata");
                                exitCode &= 0xFFFFFFFF ^ 0x0001;
                                cursorPos[1]++;
                            }
                            else
                                if ((exitCode & 0x0008) != 0) {
                                    loadFromStore("gamefile");
                                    exitCode &= 0xFFFFFFFF ^ 0x0008;
                                    cursorPos[1]++;
                                }
                                else
                                    if ((exitCode & 0x0004) != 0) {
                                        saveToStore("gamefile");
                                        exitCode &= 0xFFFFFFFF ^ 0x0004;
                                        cursorPos[1]++;
                                    }
                                    else
                                        if ((exitCode & 0x0010) != 0) {
                                            dummy.prepareGame();
                                            exitCode &= 0xFFFFFFFF ^ 0x0010;
                                            cursorPos[1]++;
                                        }
                                        else
                                            if ((exitCode & 0x0020) != 0) {
                                                initPalette();
                                                exitCode &= 0xFFFFFFFF ^ 0x0020;
                                                cursorPos[1]++;
                                            }
                                            else
                                                if ((exitCode & 0x0040) != 0) {
                                                    buildBackground();
                                                    exitCode &= 0xFFFFFFFF ^ 0x0040;
                                                    cursorPos[1]++;
                                                }
                                                else
                                                    if ((exitCode & 0x0080) != 0) {
                                                        initSprites();
                                                        exitCode &= 0xFFFFFFFF ^ 0x0080;
                                                        cursorPos[1]++;
                                                    }
                                                    else
                                                        if ((exitCode & 0x0100) != 0) {
                                                            if (pendingRepaint) { initLevelPreviews(); pendingRepaint = false; }
                                                            exitCode &= 0xFFFFFFFF ^ 0x0100;
                                                            cursorPos[1]++;
                                                        }
                        actionsDone = (exitCode == 0);
                        return true;
                    }
			return false;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static final void drawSprite(Graphics gfx, int index, int arg2, int arg3) {
		drawSpriteFrame(gfx, index, arg2, arg3, 0);
	}

	public static final void drawSpriteFrame(Graphics gfx, int type, int v1, int v2, int frame) {
		drawSpriteData(gfx, type, outfitData[type], v1, v2, frame);
	}

	public static final void drawSpriteAnchored(Graphics gfx, int type, int x, int y, int frame, int sub, int part) {
		int anchor = outfitData[type][2];
		if ((anchor & 0x08) > 0) x += frame;
		else
		if ((anchor & 0x01) > 0) x += frame >> 1;
		if ((anchor & 0x20) > 0) y += sub;
		else
		if ((anchor & 0x02) > 0) y += sub >> 1;
		drawSpriteData(gfx, type, outfitData[type], x, y, part);
	}

	public static final int getSpriteWidth(int type) {
		int width;
		if ((width = outfitData[type][6] & 0x00FF) == 0)
			return getFrameImage(type, 0).getWidth();
		return width;
	}

	public static final int getSpriteHeight(int type) {
		int height;
		if ((height = outfitData[type][7] & 0x00FF) == 0)
			return getFrameImage(type, 0).getHeight();
		return height;
	}

	public static final Image getFrameImage(int type, int frame) {
		int index = getFrameIndex(type, frame);
		return frameImages[index];
	}

	public static final boolean isSpriteVisible(int level) {
		return ((outfitData[level] != null)
		 &&     ((findFishType(6, level, 0) & featureMask) == 0 && !(counter <= level && level <= lastKeyValue)) == false);
	}

	public static final boolean isPrevFrameLoaded(int key, int level) {
        if (frameChained) {
    		if (level > 0)
    			if (key == getFrameKey(level - 1)) {
    				if (frameImages[level - 1] != null)
    					return true;
    				return isPrevFrameLoaded(key, level - 1);
    			}
        }
		return false;
	}

	public static final int getFrameKey(int level) {
		byte[] data = entryData[level];
		return ((data[3] & 0x00FF) << 8) | (data[4] & 0x00FF);
	}

	public static final int getSpriteFrameCount(int type) {
		byte[] data = outfitData[type];
		int slot    = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		return (data[slot + 2] & 0xFF) << 8 | (data[slot + 3] & 0xFF);
	}

	public static final int getFrameIndex(int type, int frame) {
		byte[] data = outfitData[type];
		int slot    = ((data[0] & 0xFF) << 8);
		int offset  = slot | (data[1] & 0xFF);
		int index   = offset + 4 + (frame << 1);
		return (data[index] & 0xFF) << 8 | (data[index + 1] & 0xFF);
	}

	public static final Image readFrame(boolean skipHeader) throws Exception {
		Image image   = null;
		if (skipHeader == false)
			borderColor = resourceStream.readUnsignedByte();
		if (borderColor == 2)
			image = readCompressedFrame(skipHeader);
		if (image == null)
			image = readPlainFrame(skipHeader);
		cursorPos[1]++;
		return image;
	}

	private static final Image readCompressedFrame(boolean skipHeader) throws Exception {
		byte[] data = entryData[currentLevel];
		int key     = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		int offset  = data[2] & 0xFF;
		byte[] palette;
		if (skipHeader == false) {
            cameraY         = resourceStream.readUnsignedShort();
            count        = resourceStream.readUnsignedShort();
            frameBuffer = new byte[cameraY * count];
            frameChained     = true;
			readFully(resourceStream, frameBuffer, 0, cameraY * count);
		}
		palette = colorData[key];
		int length = writePng(fontData, frameBuffer, cameraY, count, palette, offset, true);
		return createImage(fontData, length);
    }

	private static final Image readPlainFrame(boolean skipHeader) throws Exception {
		if (skipHeader == false) {
			pendingFlags =         resourceStream.readUnsignedShort();
			readFully(resourceStream, fontData,  0, pendingFlags);
            frameChained     = true;
			frameBuffer = null;
		}
		return createImage(fontData, pendingFlags);
	}

	private static final void drawSpriteData(Graphics g, int type, byte[] data, int offsetX, int offsetY, int frame) {
		offsetX += data[4];
		offsetY += data[5];
		int frameW  = data[6] & 0xFF;
		int frameH  = data[7] & 0xFF;
		byte anchor = data[2];
		int frames  = data[8] & 0xFF;
		if (frames != 0) {
			int step   = data[3];
			int speed  = (step & 0x80) != 0 ? ((step & 0x7F) * 10) : (step & 0x7F);
			int pos    = speed > 0 ? (frame / speed) % frames : 0;
			int flip = 0;
			int slot;
			if ((slot = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) != 7) {
				int offset  = 9 + (pos << 2);
				flip = (data[1 + offset] & ~0xF0);
				offsetX += data[2 + offset];
				offsetY += data[3 + offset];
				pos = data[0 + offset];
			}
			if (frameW == 0) {
				Image   image  =            getFrameImage(type, pos);
				int rotation   = (flip & 0x0003) *  90 |
				                 (flip & 0x000C) << 11;
				if (rotation == 0)
					g.drawImage(image, offsetX, offsetY, anchor);
				else
					drawImageDirect(g, image, offsetX, offsetY, anchor, rotation);
				return;
			}

			if      ((anchor & 0x08) > 0)   offsetX -= frameW;
			else
			if      ((anchor & 0x01) > 0)   offsetX -= (frameW >> 1);
			if      ((anchor & 0x20) > 0)   offsetY -= frameH;
			else
			if      ((anchor & 0x02) > 0)   offsetY -= (frameH >> 1);
			if      ((flip & 0x0001) == 1) { int tmp = frameW; frameW = frameH; frameH = tmp; }

			Image image;
			if ((image = getFrameImage(type, 0)) == null) {
				drawWidget(g, type, offsetX, offsetY, frameW, frameH, frame);
				return;
			}
			drawFrame(g, offsetX, offsetY, frameW, frameH, image, pos, flip);
			return;
		}
		drawWidget      (g, type, offsetX, offsetY, frameW, frameH, frame);
	}

	public static final int frameCountOf(byte[] arg0, Image arg1, int widget) {
		int type;
		if ((type = ((arg0[0] & 0xFF) << 8) | (arg0[1] & 0xFF)) != 7) {
			return (type - 7) >> 2;
		}
		int width  = arg0[6] & 0x00FF;
		int height = arg0[7] & 0x00FF;
		if (width == 0) {
			return widget;
		}
		else
			return ((arg1.getWidth() / width) * (arg1.getHeight() / height));
	}

	public static final Font getDefaultFont() {
		return Font.getFont(0, 0, 0);
	}

    public static final int drawText(int index, String arg0, int arg1, int arg2, int arg3) {
        return drawFontString(index, graphics, arg0, arg1, arg2, arg3);
    }

    public static final int drawFontObject(int index, Graphics graphics, Object arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        byte b0;
        if ((b0 = bitmapData[index][0]) == 1) {
            return drawText(index, graphics, arg1, arg2, arg3, arg4, arg5, arg6);
        }
        return 0;
    }

	public static final int drawFontString(int index, Graphics arg0, String arg1, int arg2, int arg3, int arg4) {
        return drawFontObject(index, arg0, arg1, 0, arg1.length(), arg2, arg3, arg4);
	}

	public static final int glyphWidth(int arg, char arg0) {
		byte b0;
        if ((b0 = bitmapData[arg][0]) == 1) {
            return charAdvance(bitmapData[arg], arg0);
        }
		return 0;
	}

	public static final int glyphAdvance(int arg, char arg0) {
		byte b0;
        if ((b0 = bitmapData[arg][0]) == 1) {
            return charSpacing(bitmapData[arg], arg0);
        }
		return 0;
	}

    public static int sharedCount;
    public static int sharedIndex;
    public static int sharedFlags;
    public static int sharedSelection = -1;
    private static final byte[] headerBytes = new byte[6];
    private static String storedName;
    public static final int[] valueTable = new int[91];
    public static int sharedValue;
    public static int sharedWidth;
    public static int sharedHeight;
    public static int sharedX;
    public static int sharedY;
    public static int sharedOffsetX;
    public static int sharedOffsetY;
    public static int sharedStep;
    public static int sharedLimit;
    private static int cheatCode;
    private static long keyState_2;
    // key codes held (>= 0 and < 0) and released in the frame they were pressed
    private static long keyState_4;
    private static long keyState_5;
    private static long keyState_6;
    private static long keyState_7;

    public static int pressTime;
    public static int releaseTime;
    private static int pressFrame;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public static int[] screenHistory;
    public static boolean soundEnabled;
    public static int cursorIndex;
    public static int[] itemIds;
    public static int[] itemValues;
    public static int[] itemFlags;
    public static int[] positionsX;
    public static int[] positionsY;
    public static int[] colorTable;
    public static boolean loaded;
    public static boolean saveNeeded;
    public static int commandCode;

    public static final int textWidth(int font, Object text) {
        if (text instanceof String) {
            return textWidth(font, text, 0, ((String) text).length());
        }
        return textWidth(font, text, 0, ((char[]) text).length);
    }

    public static final int textWidth(int font, Object text, int offset, int length) {
        byte type;
        if ((type = bitmapData[font][0]) == 1) {
            return measureText(font, text, offset, length);
        }
        return 0;
    }

    public static final int lineHeight(int font) {
        byte type;
        if ((type = bitmapData[font][0]) == 1) {
            return computeLineHeight(font);
        }
        return 0;
    }

    public static final int fontHeight(int font) {
        byte type;
        if ((type = bitmapData[font][0]) == 1) {
            return computeFontHeight(font);
        }
        return 0;
    }

    /* checks for unsupported characters, returns true at first occurence */
    public static final boolean hasUnsupportedChar(String text, int font) {
        int length = text.length();
        for (int index = 0; index < length; index++) {
            char ch;
            int glyph;
            if ((ch = text.charAt(index)) != '{' && ch != '}' && ch != '|' && ch != '_'
                    && (glyph = glyphIndex(font, ch)) == -2) {
                return true;
            }
        }
        return false;
    }

    public static final int fontType(int font) {
        return bitmapData[font][0];
    }

    private static final int drawText(int font, Graphics graphics, Object text, int offset, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        byte[] info = bitmapData[font];
        boolean isString = text instanceof String;
        int drawY = y + info[3];
        byte sheet = info[7];
        byte overlaySheet = info[9];
        int hasOverlay = info[8] != 0 ? 1 : 0;
        int height = computeFontHeight(font);
        int width = getSpriteWidth(sheet);
        byte overlayOffset = info[6];
        if ((anchor & 8) > 0) {
            x -= measureText(font, text, offset, length);
        } else if ((anchor & 1) > 0) {
            x -= measureText(font, text, offset, length) >> 1;
        }
        if ((anchor & 0x20) > 0) {
            drawY -= height;
        } else if ((anchor & 2) > 0) {
            drawY -= height >> 1;
        } else if ((anchor & 0x40) > 0) {
            drawY -= height - info[4];
        }
        int startX = x;
        int spacing = 0;
        for (int index = offset; index < offset + length; index++) {
            int glyphX = x + spacing;
            char ch = isString ? ((String) text).charAt(index) : ((char[]) text)[index];
            int glyph = glyphIndex(font, ch);
            spacing = charSpacing(info, ch);
            if (glyph == -2) {
                // unsupported character: red box
                graphics.setColor(16711680);
                fillRect(graphics, glyphX, drawY, width, height);
            } else if (glyph != -1) {
                drawSpriteFrame(graphics, sheet, glyphX, drawY, glyph);
                int overlay;
                if (hasOverlay != 0 && (overlay = overlayGlyphIndex(font, ch)) != -1) {
                    drawSpriteFrame(graphics, overlaySheet, glyphX, drawY + overlayOffset, overlay);
                }
            }
            x = glyphX + charAdvance(info, ch);
            if (glyph == -1 && index == offset + length - 1) {
                x += spacing;
            }
        }
        if (length == 0) {
            return 0;
        }
        return x - startX;
    }

    private static final int glyphIndex(int font, char ch) {
        if (ch >= '!' && ch <= '\u00ff') {
            byte map = bitmapData[font][11];
            return fontChunks[map][ch - 33];
        }
        return -1;
    }

    private static final int overlayGlyphIndex(int font, char ch) {
        if (ch >= '!' && ch <= '\u00ff') {
            byte map = bitmapData[font][11];
            return fontChunks[map][223 + ch - 33];
        }
        return -1;
    }

    private static final int charAdvance(byte[] info, char ch) {
        if (ch >= '!' && ch <= '\u00ff') {
            if (info[10] != 0) {
                return info[12 + ch - 33] - info[1] + getSpriteWidth(info[7]);
            }
            return getSpriteWidth(info[7]);
        }
        return 0;
    }

    private static final int charSpacing(byte[] info, char ch) {
        if (ch >= '!' && ch <= '\u00ff') {
            return info[1] - getSpriteWidth(info[7]);
        }
        byte space;
        if ((space = info[2]) < 0) {
            return getSpriteWidth(info[7]);
        }
        return info[2];
    }

    private static final int measureText(int font, Object text, int offset, int length) {
        byte[] info = bitmapData[font];
        if (length == 0) {
            return 0;
        }
        int width = 0;
        String str = null;
        char[] chars = null;
        if (text instanceof String) {
            str = (String) text;
        } else {
            chars = (char[]) text;
        }
        for (int index = length - 1; index >= 0; index--) {
            char ch;
            if ((ch = str != null ? str.charAt(offset + index) : chars[offset + index]) != '|') {
                if (ch == '}') {
                    index -= 2;
                } else {
                    width += charAdvance(info, ch);
                    if (index < length - 1) {
                        width += charSpacing(info, ch);
                    }
                }
            }
        }
        return width;
    }

    private static final int computeFontHeight(int font) {
        byte[] info;
        return getSpriteHeight((info = bitmapData[font])[7]) + info[3] + info[4];
    }

    private static final int computeLineHeight(int font) {
        byte[] info;
        return getSpriteHeight((info = bitmapData[font])[7]) + info[3] + bitmapData[font][5];
    }

    /* direction mask of the held game actions */
    public static final int readDirection() {
        if (isKeyPressed_2(1)) {
            return 1;
        }
        if (isKeyPressed_2(6)) {
            return 4;
        }
        if (isKeyPressed_2(2)) {
            return 8;
        }
        if (isKeyPressed_2(5)) {
            return 2;
        }
        return 0;
    }

    public static final boolean isKeyDown(int kid) {
        if (kid >= 0) { if ((Main.keyState_4 & (1L << kid)) > 0L) return true; }
        else { if ((Main.keyState_5 & (1L << -kid)) > 0L) return true; }
        return false;
    }
    public static final boolean isKeyPressed_2(int kid) { if ((Main.keyState & (1L << kid)) > 0L) return true; return false; }
    public static final void clearKeys_2() { Main.keyState = 0L; }
    public static final void clearKeys() { Main.keyState_4 = 0L; Main.keyState_5 = 0L; }

    public static final void resetKeyTimes() {
        pressTime = 0;
        releaseTime = 0;
    }

    public static final int checkPress(int time, int minHold) {
        int current = getTime();
        int pressed = Main.pressTime;
        int released = Main.releaseTime;
        if (time == pressed && (pressed < released || current - pressed < minHold)) {
            return -pressed;
        }
        return pressed;
    }

    /* drops the keys that were released in the frame they were pressed */
    public static final void loseFocus(){ Main.keyState &= ~Main.keyState_2;
    									  Main.keyState_2 = 0L;
     									  Main.keyState_4 &= ~Main.keyState_6;
     									  Main.keyState_6 = 0L;
    									  Main.keyState_5 &= ~Main.keyState_7;
    									  Main.keyState_7 = 0L; }

    public static final void onKeyPressed(int keyCode) {
        synchronized (lock) {
            pressFrame = animFrame2;
            if (keyCode == 0) {
                return;
            }
            pressTime = getTime();
            if (keyCode >= 0 && keyCode <= 63) {
                keyState_4 |= 1L << keyCode;
                keyState_6 &= ~(1L << keyCode);
            } else if (keyCode < 0 && keyCode >= -63) {
                keyState_5 |= 1L << -keyCode;
                keyState_7 &= ~(1L << -keyCode);
            }
            int code = keyCode;
            boolean consumed;
            if (isPaused()) {
                if (code == -6) {
                    resumeGame();
                }
                consumed = true;
            } else if (code == -6) {
                if (pressSlot(0)) {
                    consumed = true;
                } else {
                    pressSlot(5);
                    consumed = true;
                }
            } else if (code == -7) {
                if (pressSlot(1)) {
                    consumed = true;
                } else {
                    pressSlot(3);
                    consumed = true;
                }
            } else if (code != 0) {
                consumed = false;
            } else {
                pressSlot(3);
                consumed = true;
            }
            if (consumed) {
                return;
            }
            int action;
            if ((action = toGameAction(keyCode)) != 0) {
                keyState |= 1L << action;
                keyState_2 &= ~(1L << action);
            }
            handleCheatKey(keyCode);
            if (runPendingCommand()) {
                return;
            }
            boolean moved;
            if (getItemCount() == 0) {
                moved = false;
            } else {
                int selected;
                int next = selected = getSelectedIndex();
                switch (currentSlot) {
                    case 2:
                    case 5:
                    case 26:
                    case 33:
                    case 57:
                    case 60:
                        next = stepWithInput(getSelectedIndex(), getItemCount(), true);
                        break;
                    default:
                        break;
                }
                if (next != selected) {
                    setSelectedIndex(next);
                    moved = true;
                } else {
                    moved = false;
                }
            }
            if (moved) {
                return;
            }
            if (action != 0) {
                int actionCode = action;
                if (action == 8 && pressSlot(5) || actionCode == -8 && pressSlot(4) || runCommand(-actionCode)) {
                    return;
                }
            }
            runCommand(49);
        }
    }

    public static final void onKeyReleased(int keyCode) {
        synchronized (lock) {
            if (keyCode == 0) {
                return;
            }
            releaseTime = getTime();
            // a key released in the frame it was pressed is only dropped after that frame
            if (animFrame2 > pressFrame) {
                if (keyCode >= 0 && keyCode <= 63) {
                    keyState_4 &= ~(1L << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    keyState_5 &= ~(1L << -keyCode);
                }
            } else if (keyCode >= 0 && keyCode <= 63) {
                keyState_6 |= 1L << keyCode;
            } else if (keyCode < 0 && keyCode >= -63) {
                keyState_7 |= 1L << -keyCode;
            }
            int action;
            if ((action = toGameAction(keyCode)) != 0) {
                if (animFrame2 > pressFrame) {
                    keyState &= ~(1L << action);
                } else {
                    keyState_2 |= 1L << action;
                }
            }
        }
    }

	/* moves an index by dir inside [0, count), cycling or clamping at the edges */
	public final static int dirXFromMask(int minscrcap, int maxscrcap, boolean canCycle, int dir) {
		if (dir != 0)
		{
			minscrcap+= dir;

			maxscrcap--;

			if (minscrcap < 0) if (!canCycle) minscrcap=0; else minscrcap= maxscrcap;
			if (minscrcap > maxscrcap) if (!canCycle) minscrcap= maxscrcap; else minscrcap= 0;
			clearKeys_2();
		}
		return(minscrcap);
	}

    public static final int stepWithInput(int index, int count, boolean canCycle) {
        return dirXFromMask(index, count, canCycle, dirYFromMask(readDirection()));
    }

    public static final int toGameAction(int keyCode) {
        if (keyCode == 0) {
            return 8;
        }
        if (keyCode == -6) {
            return 0;
        }
        if (keyCode == -7) {
            return 0;
        }
        return ((Canvas) screen).getGameAction(keyCode);
    }

    /* '*' starts a code, digits are collected as hex nibbles, '#' submits it */
    private static final void handleCheatKey(int keyCode) {
        if (keyCode == 42) {
            cheatCode = 0;
            return;
        }
        if (keyCode == 35) {
            handleCheatCode(cheatCode);
            if (cheatCode == 1927 && midlet.language != null) {
                validateResources();
            }
            cheatCode = -1;
            return;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            cheatCode <<= 4;
            cheatCode |= keyCode - 48;
        }
    }

    public final static void loadFromStore(String file) {
            try {
                RecordStore loadStream = RecordStore.openRecordStore(file, false);
                if (null != loadStream)
                if (0 != loadStream.getNumRecords())
                {
	              loadStream.getRecord(1, fontData, 0);
	              midlet.readRecord(file, fontData, 0);
            	  loadStream.closeRecordStore();
            	  return;
                }
            } catch (Exception e) {}
            midlet.handleRecord(file);
    }
    public final static void saveToStore(String file){
            int size = 0;
            try {
                size = midlet.writeRecord(file, fontData, 0);
                RecordStore saveStream = RecordStore.openRecordStore(file, true);
                if (0 == (saveStream.getNumRecords())) saveStream.addRecord(fontData, 0, size);
                else saveStream.setRecord(1, fontData, 0, size);
                saveStream.closeRecordStore();
            }
            catch (Exception e2) {
            }
    }

    public final static int writeInt32LE(byte[] target,  int target_,  int value) {
        target[target_++] = (byte) (value & 0xFF);
        value >>= 8;
        target[target_++] = (byte) (value & 0xFF);
        value >>= 8;
        target[target_++] = (byte) (value & 0xFF);
        value >>= 8;
        target[target_++] = (byte) (value & 0xFF);
        return target_;
    }

    /* row-major table lookup, mapY holds the row width of each table */
    public static int findFishType(int item, int K1, int K2)
    {
        return animTable[item][mapFlags[item] * K1 + K2];
    }

    public static int getAnimYsize(int item)
    { return animTable[item].length/mapFlags[item]; }

    /* 20.12 fixed point */
    public static final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    public static final int divFixed(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    public static final int divFixed2(int a, int b) {
        int numerator = a;
        return (a << 12) / b;
    }

	public static final Image loadImageFromFile(final String path){
		try{
			return Image.createImage(path);
		}
        catch(Exception e){
        	return null;
        }
	}

    public static final Image createImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    public static final void drawImageDirect(Graphics graphics, Image image, int x, int y, int anchor, int manipulation) {
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, manipulation);
    }

    /* draws one frame of a sprite sheet, rotated by 90 * (transform & 3) and flipped by (transform & 0xc) */
    public static final void drawFrame(Graphics graphics, int x, int y, int frameWidth, int frameHeight, Image image, int frame, int transform) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = image.getWidth();
        int height = image.getHeight();
        int columns = width / frameWidth;
        int srcX = frame % columns * frameWidth;
        int srcY = frame / columns * frameHeight;
        int left = larger(x, clipX);
        int top = larger(y, clipY);
        setClip(graphics, left, top, smaller(x + frameWidth, clipX + clipWidth) - left, smaller(y + frameHeight, clipY + clipHeight) - top);
        boolean swapped = false;
        switch (transform & 3) {
            case 1:
                {
                    int tmp = srcY;
                    srcY = width - srcX - frameWidth;
                    srcX = tmp;
                    swapped = true;
                    break;
                }
            case 2:
                srcX = width - srcX - frameWidth;
                srcY = height - srcY - frameHeight;
                break;
            case 3:
                {
                    int tmp = height - srcY - frameHeight;
                    srcY = srcX;
                    srcX = tmp;
                    swapped = true;
                    break;
                }
            default:
                break;
        }
        int drawX;
        int drawY;
        switch (transform & 0xc) {
            case 4:
                drawX = x - (swapped ? height - (srcX + frameHeight) : width - (srcX + frameWidth));
                drawY = y - srcY;
                break;
            case 8:
                drawX = x - srcX;
                drawY = y - (swapped ? width - (srcY + frameWidth) : height - (srcY + frameHeight));
                break;
            case 12:
                drawX = x - (swapped ? height - (srcX + frameHeight) : width - (srcX + frameWidth));
                drawY = y - (swapped ? width - (srcY + frameWidth) : height - (srcY + frameHeight));
                break;
            default:
                drawX = x - srcX;
                drawY = y - srcY;
                break;
        }
        int manipulation;
        if ((manipulation = (transform & 3) * 90 | (transform & 0xc) << 11) == 0) {
            graphics.drawImage(image, drawX, drawY, 20);
        } else {
            drawImageDirect(graphics, image, drawX, drawY, 20, manipulation);
        }
        setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static void paintFrame(Graphics graphics, int width, int height) {
        if (!isPaused()) {
            loaderCache.update();
            if (currentTime >= stateTimeout) {
                runCommand(48);
            }
            int entry;
            doAction((entry = findFishType(0, currentSlot, 0)) & 0xff);
            if (frameDrawn) {
                if (!exitActionDone) {
                    exitActionDone = true;
                    doAction(entry >>> 24);
                }
                if (!stateUpdated) {
                    stateUpdated = true;
                    int track;
                    if ((track = findFishType(0, currentSlot, 1) >> 8 & 0xff) != 255) {
                        playTrack(track);
                    }
                }
            }
            if (pager != null) {
                pager.handleKey();
                syncPagerSelection();
            }
            loseFocus();
        }
        setClip(graphics, 0, 0, width, height);
        paintScreen(graphics);
        runPendingCommand();
    }

    public final void applyLanguage() { this.language = splitToken("en,de,es,fr,it", this.languageIndex, ','); }
    private final static String readDeviceLanguage() { return null; }
    private void countLanguages(){ // dynamically count the number of possible languages
		gameState = 1;
    	for (int idx = "en,de,es,fr,it".indexOf(',',0); idx != -1; idx = "en,de,es,fr,it".indexOf(',',idx+1))
    		gameState++;
    }
    public final void nextLanguage(){ this.languageIndex++; if (languageIndex>= gameState) languageIndex = 0; requestRepaint(true); }
    public final void previousLanguage() { this.languageIndex--; if (languageIndex < 0) languageIndex = gameState-1; requestRepaint(true); }

    public final void detectLanguage() { language = readDeviceLanguage(); if (language != null) { while(!language.equals(splitToken("en,de,es,fr,it", languageIndex, ','))) { languageIndex++; } } }
    public final void initLanguages() { countLanguages(); }
    public final boolean needsLanguageSelection(){ detectLanguage(); if (language==null) return true;
    							else return false; }

    public static final void saveClip(Graphics graphics) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
    }

    public static final void restoreClip(Graphics graphics) {
        setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static final void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /* blends two RGB colours, amount in 0..256 */
    public static final int blendColor(int from, int to, int amount) {
        return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * amount >> 8) & 0xff00ff
                | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * amount >> 8) & 0xff00;
    }

    public static final TextPager pagerForScreen() {
        int entry;
        if (((entry = findFishType(0, getCurrentSlot(), 2)) & 0xff) != 1) {
            return null;
        }
        return textPagers[entry >> 8 & 0xff];
    }

    public static final TextPager openPager() {
        TextPager pager = pagerForScreen();
        int textId = findFishType(0, getCurrentSlot(), 2) >> 16 & 0xff;
        pager.setText(textId == 0 ? midlet.describe() : getString(85 + textId));
        return pager;
    }

    public static final void registerPager(TextPager pager, int slot, long position, int width, int height, int style) {
        pager.timeBase = position;
        pager.wrapWidth = unpackWidth(position);
        pager.height = unpackHeight(position);
        pager.fontFace = width;
        pager.fontSize = height;
        TextPager.resetLineWidths();
        textPagers[slot] = pager;
    }

    public static final void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text, int baseFont, int options, int anchor) {
        int totalHeight = layoutText(width, height, text, baseFont, options);
        int start = 0;
        int font = -1;
        for (int line = 0; line < 20; line++) {
            short length;
            if ((length = lineWidths[line]) < 0) {
                return;
            }
            int lineH = fontHeight(font = fontAt(font, text, start, baseFont, options)) + 0;
            if (line == 0) {
                if ((anchor & 2) != 0) {
                    y = y + (height >> 1) - (totalHeight >> 1) + (lineH >> 1);
                } else if ((anchor & 0x20) != 0) {
                    y = y + height - totalHeight + lineH;
                }
            }
            drawLine(graphics, font, text, start, length, -1, x, y, anchor, false, width);
            y += lineH;
            start += length;
        }
    }
    public static int inputState;
    public static int frameCount;
    private static byte[] sizeBuffer;
    // alignment tag in effect for the current line: 'l', 'c', 'i' or '\0'
    private static char lineAlign;
    public static int specialValue;
    public static Image[] cachedImages;
    public static int featureBitmap;
    public static int appTransactionMode;
    public static int bgColor;
    public static int[] rowOffsets;
    public static int[] columnOffsets;
    public static boolean[] slotStates;
    public static byte[] scratchBytes;
    public static boolean hasSpecialD;
    public static boolean isjava;
    public static byte[] extraData;
    public static int sndVolume;
    private String text;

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
                spacing = glyphAdvance(font, c);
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
                        spacing = glyphAdvance(font, c);
                        width += glyphWidth(font, c);
                    }
                } else {
                    width += glyphWidth(font, c);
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
            drawLine(g, font, s, pos, len, visibleLen, x, y, anchor, false, unpackWidth(peekRect()));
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
                x = ((width - textWidth(font, s, start, fullLen)) >> 1) + 2;
                anchor &= ~1;
            }
        } else if ((anchor & 8) != 0) {
            x += width;
        }
        int pos = start;
        for (int tag = s.indexOf('{', pos); tag >= 0 && tag < end; tag = s.indexOf('{', pos)) {
            x += drawFontObject(font, g, s, pos, tag - pos, x, y, anchor);
            if ((pos = s.indexOf('}', pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (s.charAt(pos - 1) == 't') {
                x = (x / 12 + 1) * 12;
            }
            pos++;
        }
        drawFontObject(font, g, s, pos, end - pos, x, y, anchor);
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
        registerPager(createSlotZero(), 0, 3096405139390552L, 1, 1, 12);
        registerPager(createSlotTwo(), 1, 2251967324749924L, 1, 1, 12);
        registerPager(createSlotTwo(), 2, 563499714609172L, 1, 1, 12);
    }

    public final String describe()
    {
        switch (getCurrentSlot())
        {
            case 17:return getResultTitle();
            case 34:return getDifficultyText();
            case 32:return getStatusText();
            case 13:return getSelectedItemText();
            case 15:return getBackText();
            case 18:return getHelpText();
            case 31:return getAppVersionText();
            case 29:return getModeTitle();
            case 35:return getRankText();
        }
        return null;
    }

    public static final int getCurrentValue()
    {
        switch (getCurrentSlot())
        {
            case 27:return specialValue;
            default:return getSelectedIndex();
        }
    }

    public static final void setCurrentValue(int value)
    {
        int old = getCurrentValue();

        switch (getCurrentSlot())
        {
            case 27: specialValue = value; break;
            default: setSelectedIndex(value); break;
        }

        if (value != old) refreshItems();
    }

    public static final int getMaxValue()
    {
        switch (getCurrentSlot())
        {
            case 27:return getMenuVisibleRows();
            default:return getItemCount();
        }
    }

    public static final int valueAt(int index)
    {
        return getItem(index);
    }

    public static final String getValueName(int index)
    {
        switch (getCurrentSlot())
        {
            case 27:return getModeNameAt(index);
            default:return getItemLabel(index);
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

            int delta = (4000 - getElapsedTime());
            if (delta>=100)Thread.sleep(delta);

            synchronized (lock){
                setPendingCommand(53);
            }
            return;
        default: return;
        }
    } catch (Throwable thrown) {
        throw rethrow(thrown);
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
    public void startApp() { initialize(); }
    private static boolean headerDirty = true;
    private static boolean keyStolen;
    private static boolean justLoadedMenu;
    public static int time;
    public static int arrowCount;
    public static int warpFrom;
    private static boolean resuming;
    private static boolean alertBoxOff;
    public static int messageIsMobile;
    public static int keyCount;
    private static boolean shouldRepaint2;
    public static int miss;
    public static Effect[] entries;
    public static int[] bulletTimers;
    public static int[] checkpoints;
    public static boolean soundOn;
    public static boolean newVersion;
    public static boolean isEnhancedDevice;
    public static int width;
    public static int mapWidth;
    
    public static final void clearScreen() {
        Main.setClip(Main.graphics, 0, 0, 128, 160);
        Main.graphics.setColor(16777215);
        Main.fillRect(Main.graphics, 0, 0, 128, 160);
    }
    
    public void pauseApp() {
        synchronized (Main.lock) {
            Main.suspendGame();
        }
    }
    
    public static final void tickAnimFrame() {
        Main.animFrame2++;
    }
    
    public static final void waitForLock() {
        synchronized (Main.lock) {
        }
    }
    
    public static final void pauseGame() {
        synchronized (Main.lock) {
            Main.suspendGame();
        }
    }
    
    public static final void paintScreen(final Graphics graphics, final int n, final int n2) {
        synchronized (Main.lock) {
            Main.paintFrame(graphics, n, n2);
            if (isPaused()) {
                drawPauseOverlay(graphics);
            }
            Main.drawStatus(graphics, n, n2);
        }
    }
    
    private static final void drawPauseOverlay(final Graphics graphics) {
        final int largerThan = larger(44, 53);
        graphics.setColor(0);
        fillRect(graphics, 0, 160 - largerThan, 128, largerThan);
        graphics.setColor(13421772);
        drawLine(graphics, 1, 160 - largerThan + 2, 126, 160 - largerThan + 2);
        graphics.setFont(getDefaultFont());
        graphics.drawString(splitToken("Paused,Pausiert,En pausa,Pause,In pausa", midlet.languageIndex, ','), 64, 160 - largerThan + 6, 17);
        graphics.drawString(splitToken("Resume,Weiter,Seguir,Retour,Riprendi", midlet.languageIndex, ','), 2, 158, 36);
    }
    
    public static final boolean isPaused() {
        if (Main.frameTick == 2) {
            return true;
        }
        return false;
    }
    
    public static final void resumeGame() {
        Main.clearKeys_2();
        Main.clearKeys();
        if (Main.frameTick == 2) {
            Main.frameTick = 1;
            Main.loaderCache.resume();
            Main.midlet.currentScreen = new GameCanvas();
            Main.midlet.frameTimer.schedule(Main.midlet.currentScreen, Main.frameRate, Main.frameRate);
            Main.resumeAudio();
            requestRepaint(true);
            Main.screen.requestRedraw();
        }
    }
    
    public static final void suspendGame() {
        if (Main.loading) {
            return;
        }
        if (Main.frameTick == 1) {
            Main.frameTick = 2;
            Main.clearKeys_2();
            Main.clearKeys();
            Main.pauseAudio();
            requestRepaint(true);
            Main.loaderCache.pause();
            if (Main.midlet.currentScreen != null) {
                Main.midlet.currentScreen.cancel();
                Main.midlet.currentScreen = null;
            }
            Main.screen.requestRedraw();
        }
    }
    
    public final void stopGame() {
        synchronized (Main.lock) {
            Main.loaderCache.stop();
            if (this.currentScreen != null) {
                this.currentScreen.cancel();
                this.currentScreen = null;
            }
            if (getCurrentSlot() == 41) {
                return;
            }
            Main.releaseTrack();
        }
    }
    
    public final void initialize() {
        synchronized (Main.lock) {
            if (Main.frameTick != 0) {
                return;
            }
            Main.frameTick = 2;
            Main.midlet = this;
            Main.display = Display.getDisplay(this);
            Main.screen = new GameCanvas2();
            this.frameTimer = new Timer();
            readResource("/db");
            // Table count sits at offset 3; each table then lists its column byte widths,
            // a 16-bit row count and the packed values (first byte of each value signed).
            int n = 4;
            final int tableCount = Main.fontData[3];
            Main.animTable = new int[tableCount][];
            Main.mapFlags = new int[tableCount];
            for (int i = 0; i < tableCount; ++i) {
                final int size = Main.fontData[n++];
                final byte[] array = new byte[size];
                for (int j = 0; j < size; ++j) {
                    array[j] = Main.fontData[n++];
                }
                final int k = ((Main.fontData[n++] & 0xFF) << 8 | (Main.fontData[n++] & 0xFF));
                final int[] animTable = new int[k * size];
                int n5 = 0;
                for (int l = 0; l < k; ++l) {
                    for (int n2 = 0; n2 < size; ++n2) {
                        int n3 = 0;
                        for (int n4 = 0; n4 < array[n2]; ++n4) {
                            n3 = (n3 << 8 | ((n4 > 0) ? (Main.fontData[n++] & 0xFF) : Main.fontData[n++]));
                        }
                        animTable[n5++] = n3;
                    }
                }
                Main.animTable[i] = animTable;
                Main.mapFlags[i] = size;
            }
            Main.resumeGame();
            Main.display.setCurrent(Main.screen);
            Main.iconImages = new Image[2];
            Main.iconImages[0] = loadImageFromFile("/logo.png");
            for (int n6 = 1; n6 < 2; ++n6) {
                Main.iconImages[1] = loadImageFromFile("/logo.png" + 2);
            }
            Main.clearItems();
            Main.flagMasks[1] = 24L;
            Main.flagMasks[2] = 419430720L;
            Main.flagMasks[3] = 0L;
            Main.flagMasks[4] = 0L;
            Main.flagMasks[5] = 52776576483392L;
            Main.flagMasks[6] = 0L;
            Main.flagMasks[7] = 0L;
            Main.flagMasks[8] = 0L;
            Main.flagMasks[9] = 0L;
            Main.flagMasks[10] = 0L;
            Main.flagMasks[11] = 0L;
            Main.flagMasks[12] = 0L;
            Main.flagMasks[13] = 6144L;
            Main.flagMasks[14] = 2048L;
            Main.flagMasks[15] = 0L;
            Main.flagMasks[16] = 8192L;
            Main.flagMasks[17] = 0L;
            Main.flagMasks[18] = 0L;
            Main.flagMasks[19] = 0L;
            Main.flagMasks[20] = 0L;
            Main.flagMasks[21] = 1L;
            Main.flagMasks[22] = 24L;
            Main.flagMasks[23] = 24L;
            Main.flagMasks[24] = 0L;
            Main.flagMasks[25] = 0L;
            Main.flagMasks[26] = 2799699008L;
            Main.flagMasks[27] = 320L;
            Main.flagMasks[28] = 0L;
            Main.flagMasks[29] = 1L;
            Main.flagMasks[30] = 0L;
            Main.flagMasks[31] = 1L;
            Main.flagMasks[32] = 1L;
            Main.flagMasks[33] = 16501268545856L;
            Main.flagMasks[34] = 1L;
            Main.flagMasks[35] = 1L;
            Main.flagMasks[36] = 0L;
            Main.flagMasks[37] = 211106232532992L;
            Main.flagMasks[38] = 0L;
            Main.flagMasks[39] = 24L;
            Main.flagMasks[40] = 0L;
            Main.flagMasks[41] = 0L;
            Main.flagMasks[42] = 0L;
            Main.flagMasks[43] = 0L;
            Main.flagMasks[44] = 262656L;
            Main.flagMasks[45] = 66048L;
            Main.flagMasks[46] = 24L;
            Main.flagMasks[47] = 0L;
            Main.flagMasks[48] = 0L;
            Main.flagMasks[49] = 131584L;
            Main.flagMasks[50] = 66048L;
            Main.flagMasks[51] = 24L;
            Main.flagMasks[52] = 0L;
            Main.flagMasks[53] = 24L;
            Main.flagMasks[54] = 0L;
            Main.flagMasks[55] = 0L;
            Main.flagMasks[56] = 256L;
            Main.flagMasks[57] = 124554051904L;
            Main.flagMasks[58] = 24L;
            Main.flagMasks[59] = 0L;
            Main.flagMasks[60] = 962072674624L;
            Main.flagMasks[61] = 0L;
            Main.flagMasks[62] = 1L;
            Main.flagMasks[63] = 320L;
            Main.flagMasks[64] = 1L;
            Main.flagMasks[65] = 1L;
            Main.flagMasks[66] = 320L;
            Main.flagMasks[67] = 0L;
            Main.flagMasks[68] = 256L;
            Main.gotoScreen(36, false);
        }
    }
    
    public static final int getTime() {
        return Main.loaderCache.time;
    }
    
    public static final int getElapsedTime() {
        return smaller(getTime() - Main.stateStartTime, Main.stateTimeout - Main.stateStartTime);
    }
    
    public static final int getCurrentSlot() {
        return Main.currentSlot;
    }
    
    public static final RandomSource getLoopState() {
        return Main.loaderCache;
    }
    
    public static final String getLeftSoftKeyLabel() {
        int n2;
        int n = (n2 = Main.slotIndexes[0]) == -128 ? Main.slotIndexes[5] : n2;
        if (n == -128) {
            return null;
        }
        return getLabel(n);
    }
    
    public static final String getRightSoftKeyLabel() {
        int n2;
        int n = (n2 = Main.slotIndexes[1]) == -128 ? Main.slotIndexes[3] : n2;
        if (n == -128) {
            return null;
        }
        return getLabel(n);
    }
    
    public static final boolean triggerSlot(final int n) {
        final int n2 = Main.slotIndexes[n];
        if (n2 == -128) {
            return false;
        }
        runCommand(n2);
        return true;
    }
    
    public static final int getItemCount() {
        return Main.listItemCount;
    }
    
    public static final int getSelectedIndex() {
        return Main.indices[Main.currentSlot];
    }
    
    public static final void setSelectedIndex(final int n) {
        Main.indices[Main.currentSlot] = n;
        requestRepaint(false);
    }
    
    public static final String getItemLabel(final int n) {
        return getLabel(Main.colorPalette[n]);
    }
    
    public static final int getItem(final int n) {
        if (Main.listItemCount <= n) {
            return -128;
        }
        return Main.colorPalette[n];
    }
    
    public static final void requestRepaint(final boolean force) {
        Main.needRepaint = true;
        Main.shouldRepaint2 = (Main.shouldRepaint2 || force);
    }
    
    public static final boolean needsRepaint() {
        if (!Main.fullRepaint && !isPaused()) {
            return false;
        }
        return true;
    }
    
    public static final void gotoScreen(int n, final boolean back) {
        final int currentSlot = Main.currentSlot;
        if (!back) {
            Main.indexTable[n] = currentSlot;
        }
        Main.busy = true;
        leaveState();
        Main.currentSlot = n;
        enterState();
        Main.busy = false;
        requestRepaint(currentSlot != n);
    }
    
    public static final boolean pressSlot(final int n) {
        if (Main.slotIndexes[n] != -128) {
            triggerSlot(n);
            Main.clearKeys();
            return true;
        }
        return false;
    }
    
    public static final void setPendingCommand(final int n) {
        Main.lastIndex = n;
    }
    
    public static final boolean runPendingCommand() {
        if (Main.lastIndex != -1) {
            return runCommand(Main.lastIndex);
        }
        return false;
    }
    
    public static final boolean runCommand(final int n) {
        Main.lastIndex = -1;
        if (Main.saveCountMax > 0) {
            final int saveCountCurrent = Main.saveCountCurrent;
            Main.saveCountCurrent = stepWithInput(Main.saveCountCurrent, Main.saveCountMax, true);
            if (Main.saveCountCurrent != saveCountCurrent) {
                requestRepaint(false);
                setCurrentValue(Main.saveCountCurrent);
            }
        }
        if (Main.pager != null && Main.pager.getSelected() == n) {
            Main.pager.advance();
            Main.syncPagerSelection();
            return true;
        }
        final int currentSlot = Main.currentSlot;
        final int slotValue = getStateParam(n);
        if (!checkCondition(slotValue & 0xFF)) {
            return false;
        }
        Main.doAction(slotValue >> 8 & 0xFF);
        return currentSlot == Main.currentSlot && Main.doTransition(slotValue >> 16);
    }
    
    public static final void doAction(final int n) {
        switch (n) {
            case 1: {
                Main.midlet.retryTurn();
                return;
            }
            case 2: {
                Main.midlet.advanceTurn();
                return;
            }
            case 3: {
                enableAudio();
                return;
            }
            case 4: {
                disableAudio();
                return;
            }
            case 5: {
                enterLoadState();
                return;
            }
            case 6: {
                Main.midlet.prepareGame();
                return;
            }
            case 7: {
                Main.midlet.startGame();
                return;
            }
            case 8: {
                for (int i = 0; i < 1; ++i) {
                    Main.cacheHolder.tick();
                    Main.updateSprites();
                    Main.updateAllUnits(divFixed2(60, 1000));
                    if (!Main.fadeActive) {
                        Main.updateInput();
                    }
                    if (Main.frozen) {
                        Main.updateBoost();
                    }
                    if (Main.gameOver || Main.paused) {
                        Main.updateRace();
                    }
                    Main.updateTimeLeft();
                    final int bar = Main.barX;
                    final int segment = clamp((Main.bulletX[bar] * 6 >> 12) / 12, 0, Main.objectCount - 1);
                    int hitSegment;
                    if (Main.buffer[segment] == 7) {
                        final int offset = divFixed2(-3, 10);
                        final int tilt = Main.angle[bar] * 57 >> 12;
                        int y = Main.bulletY[bar] + (int) ((long) sinLookup((tilt + 90) * 5825 >> 12) * 0 >> 16);
                        y = y + (int) ((long) sinLookup(tilt * 5825 >> 12) * offset >> 16);
                        if ((54613 + Main.viewY - y) * 6 >> 12 > Main.noteData[segment] + ((54613 + Main.viewY - 109226) * 6 >> 12)) {
                            hitSegment = segment;
                        } else {
                            hitSegment = -1;
                        }
                    } else {
                        hitSegment = -1;
                    }
                    if (hitSegment != -1) {
                        Main.addScore(100);
                        Main.setFlagIf(16384, true);
                    }
                    if (Main.gameMode == 2) {
                        Main.updateBestSplit();
                    }
                }
                Main.renderCar();
                return;
            }
            case 9: {
                Main.cacheHolder.tick();
                Main.updateSprites();
                Main.updateStartSequence();
                Main.updateAllUnits(divFixed2(60, 1000));
                return;
            }
            case 10: {
                Main.isRunning = true;
                if (!Main.flagU) {
                    Main.inputPos = 0;
                    Main.flagU = true;
                }
                Main.cacheHolder.tick();
                Main.updateSprites();
                Main.updateStartSequence();
                Main.updateAllUnits(divFixed2(60, 1000));
                Main.updateInput();
                Main.updateTimeLeft();
                if (Main.gameMode == 2) {
                    Main.updateBestSplit();
                }
                Main.renderCar();
                return;
            }
            case 11: {
                suspendPlayer();
                return;
            }
            case 12: {
                resumePlayer();
                return;
            }
            case 13: {
                Main.midlet.unloadGame();
                return;
            }
            case 14: {
                Main.midlet.releaseGame();
                return;
            }
            case 15: {
                toggleOptionB();
                return;
            }
            case 16: {
                Main.moveToward(Main.entries[Main.dashTimer].x);
                int n2 = 0;
                int heading = 0;
                while (n2 == 0) {
                    Main.dashTimer++;
                    Main.dashTimer = ((Main.dashTimer >= Main.spriteCount) ? 0 : Main.dashTimer);
                    final Effect entry = Main.entries[Main.dashTimer];
                    n2 = (((heading = entry.toY) != 1 && heading != 0 && (heading < 11 || heading > 21) && heading != 23 && heading != 24
                            && heading != 26) ? 0 : 1);
                    if (n2 == 0) {
                        n2 = (((heading >= 2 && heading <= 5) || heading == 22) && entry.flags != 0) ? 1 : 0;
                    }
                }
                if (heading == 0) {
                    Main.moveToward(Main.entries[0].x);
                }
                return;
            }
            case 17: {
                if (Main.entries[Main.dashTimer].toY == 0 || Main.stepPath(Main.entries[Main.dashTimer].x)) {
                    setPendingCommand(52);
                }
                return;
            }
            case 18: {
                Main.collectGarbageAndWait();
                return;
            }
            case 19: {
                Main.moveToward(Main.entries[0].x);
                return;
            }
            case 20: {
                Main.resetPhaseOne();
                return;
            }
            case 21: {
                Main.updatePhaseTwo();
                return;
            }
            case 22: {
                hideMenu();
                return;
            }
            case 23: {
                if (Main.enterMenu()) {
                    setPendingCommand(52);
                }
                return;
            }
            case 24: {
                slideMenuIn();
                return;
            }
            case 25: {
                if (Main.slideMenuOut()) {
                    setPendingCommand(52);
                }
                return;
            }
            case 26: {
                Main.active = false;
                Main.phase = 1;
                Main.hideMenu();
                return;
            }
            case 27: {
                Main.phase = 2;
                Main.cacheHolder.tick();
                Main.phaseStartTime = Main.cacheHolder.time;
                Main.updatePhaseTwo();
                return;
            }
            case 28: {
                save();
                return;
            }
            case 29: {
                Main.midlet.options();
                return;
            }
            case 30: {
                reset();
                return;
            }
            case 31: {
                startThread(2);
                return;
            }
            case 32: {
                Main.midlet.applyLanguage();
                return;
            }
            case 33: {
                Main.midlet.initLanguages();
                return;
            }
            case 34: {
                Main.midlet.nextLanguage();
                return;
            }
            case 35: {
                Main.midlet.previousLanguage();
                return;
            }
            case 36: {
                toggleOptionD();
                return;
            }
            case 37: {
                toggleOptionE();
                return;
            }
            case 38: {
                toggleOptionA();
                return;
            }
            case 39: {
                initState();
                return;
            }
            case 40: {
                resetPhaseZero();
                return;
            }
            case 41: {
                startCampaignMode();
                return;
            }
            case 42: {
                setPracticeMode();
                return;
            }
            case 43: {
                startChallengeMode();
                return;
            }
            case 44: {
                advanceUnlocks();
                return;
            }
            case 45: {
                selectFirstBoard();
                return;
            }
            case 46: {
                selectSecondBoard();
                return;
            }
            case 47: {
                selectThirdBoard();
                return;
            }
            case 48: {
                Main.midlet.loadAllRecords();
                return;
            }
            case 49: {
                startPlayback();
                return;
            }
            case 50: {
                restoreRoundResult();
                return;
            }
            case 51: {
                finishRound();
                return;
            }
            case 52: {
                toggleOptionC();
                return;
            }
            case 53: {
                selectLevel();
                return;
            }
            case 54: {
                abandonStage();
                return;
            }
            case 55: {
                selectPreviousLevel();
                return;
            }
            case 56: {
                selectPreviousLevel();
                requestRepaint(true);
                return;
            }
            case 57: {
                selectNextLevel();
                requestRepaint(true);
                return;
            }
            case 58: {
                selectLevelAbove();
                requestRepaint(true);
                return;
            }
            case 59: {
                selectLevelBelow();
                requestRepaint(true);
                return;
            }
            case 60: {
                initLevelPreviews();
                return;
            }
            case 61: {
                requestPreviewRefresh();
                return;
            }
            case 62: {
                updateSelectedPreview();
                return;
            }
            case 63: {
                runGameLoop();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    // 0 fails, -3 stays, -2 reruns the selected item, -1 exits, -4 goes back,
    // 69 and above pick the first matching entry of a rule table, others open that screen.
    public static final boolean doTransition(final int n) {
        if (n == 0) {
            return false;
        }
        if (n == -3) {
            return true;
        }
        if (n == -2) {
            final int selected = Main.indices[Main.currentSlot];
            runCommand(Main.colorPalette[selected]);
        }
        else if (n == -1) {
            Main.currentSlot = 0;
            Main.clearItems();
            Main.midlet.destroyApp(true);
            Main.midlet.notifyDestroyed();
        }
        else if (n == -4) {
            gotoScreen(Main.indexTable[Main.currentSlot], true);
        }
        else {
            if (n >= 69) {
                int row = findFishType(2, n - 69, 0);
                while (true) {
                    final int entry = findFishType(3, row, 0);
                    if (checkCondition(entry & 0xFF)) {
                        doAction(entry >> 8 & 0xFF);
                        doTransition(entry >>> 16);
                        return true;
                    }
                    row++;
                }
            }
            gotoScreen(n, false);
        }
        return true;
    }
    
    // Values above 127 negate the condition in the low seven bits.
    public static final boolean checkCondition(final int n) {
        boolean b = true;
        switch (n & 0x7F) {
            case 1: {
                b = isAlwaysOpen();
                break;
            }
            case 2: {
                b = Main.isPlaying();
                break;
            }
            case 3: {
                b = Main.hasNoBlocker();
                break;
            }
            case 4: {
                b = hasRecording();
                break;
            }
            case 5: {
                b = isAudioEnabled();
                break;
            }
            case 6: {
                b = vibrationOn;
                break;
            }
            case 7: {
                b = isFirstPage();
                break;
            }
            case 8: {
                b = isLastPage();
                break;
            }
            case 9: {
                b = isSelectedLevelLocked();
                break;
            }
            case 10: {
                b = Main.midlet.needsLanguageSelection();
                break;
            }
            case 11: {
                b = isGameLinkEnabled();
                break;
            }
            case 12: {
                b = Main.canPause();
                break;
            }
            case 13: {
                b = hasHighScore();
                break;
            }
            case 14: {
                b = isGameFinished();
                break;
            }
            case 15: {
                b = Main.isCurrentFilled();
                break;
            }
            case 16: {
                b = Main.isCurrentOpen();
                break;
            }
            case 17: {
                b = hasNextEntry();
                break;
            }
            case 18: {
                b = Main.isMenuActive();
                break;
            }
            default: {
                break;
            }
        }
        if (n > 127) {
            return !b;
        }
        return b;
    }

    public static int loopCount;

    public static int charCount;


    public static int splashIndex;

    public static int splashTime;


    // Items of types other than 2, one slot per type; -128 marks an empty slot.

    // Items of type 2, kept as a list.

    private static int listItemCount;

    public static int stateStartTime;

    public static int stateTimeout;


    private static boolean fullRepaint;

    public static TextPager pager;

    public static boolean exitActionDone;

    public static boolean stateUpdated;

    public static boolean frameDrawn;


    private static int pagerSelection;

    public static int eventCode;

    public static int menuFlags;

    public static boolean specialFlag;

    public static boolean optionFlag;

    public static boolean resumeFlag;

    public static int statValue;




    public static boolean optionA;

    public static boolean optionB;

    public static boolean optionC;

    public static final void paintScreen(Graphics g) {
        currentTime = getTime();
        boolean animated = (findFishType(0, currentSlot, 1) & 0xff) != 0;
        if (!needRepaint && !animated && !runPendingCommand()) {
            return;
        }
        needRepaint = false;
        fullRepaint = shouldRepaint2;
        shouldRepaint2 = false;
        setGraphics(g);
        switch (currentSlot) {
            case 1:
                drawInfoScreen(getString(27));
                break;
            case 2:
                midlet.drawMenuScreen(getString(4), null, true, true);
                break;
            case 3:
                drawLoading(null);
                break;
            case 5:
                midlet.drawMenuScreen(getString(0), null, false, false);
                break;
            case 7:
                drawPlainBackground(false);
                break;
            case 8:
                drawLoading(getString(1));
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
                drawResultOverlay(true);
                break;
            case 17:
                redrawPlayfield();
                break;
            case 18:
                redrawPlayfieldFull();
                break;
            case 19:
                drawResultOverlay(false);
                break;
            case 20:
                drawLoading(getString(2));
                break;
            case 21:
                midlet.drawTextScreen(getString(92), null, false, false);
                break;
            case 22:
                midlet.drawMessageScreen(getString(0), getString(30), false, false);
                break;
            case 23:
                midlet.drawMessageScreen(getString(0), getString(39), false, false);
                break;
            case 24:
                drawPlainBackground(false);
                break;
            case 25:
                drawPlainBackground(false);
                break;
            case 26:
                midlet.drawMenuScreen(null, null, true, true);
                break;
            case 27:
                midlet.drawMenuScreen(getString(6), null, true, true);
                break;
            case 28:
                midlet.drawScreenFrameIfDue(getString(65), true, true);
                break;
            case 29:
                {
                    Main app = midlet;
                    app.drawTextScreen(getString(65), app.getModeName(), true, true);
                    break;
                }
            case 30:
                midlet.drawScreenFrameIfDue(getString(28), true, true);
                break;
            case 31:
                midlet.drawTextScreen(getString(28), null, true, true);
                break;
            case 32:
                midlet.drawTextScreen(getString(77 + boardIndex), null, false, false);
                break;
            case 33:
                midlet.drawMenuScreen(getString(77 + boardIndex), null, false, false);
                break;
            case 34:
                midlet.drawTextScreen(getString(77 + boardIndex), null, false, false);
                if (needsRepaint()) {
                    int satisfied = countMedals(boardIndex);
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
                    drawStarRow(filled, 5 - filled);
                }
                break;
            case 35:
                midlet.drawTextScreen(getString(93), null, false, false);
                break;
            case 37:
                {
                    // Language selection menu
                    Main app = midlet;
                    Graphics gfx = graphics;
                    setClip(gfx, 0, 0, 128, 160);
                    gfx.setColor(16777215);
                    fillRect(gfx, 0, 0, 128, 160);
                    Font font = getDefaultFont();
                    int rowHeight = font.getHeight() + 2;
                    int available = 160 - rowHeight;
                    int lineStep = smaller(rowHeight, available / (app.gameState == 0 ? 1 : app.gameState));
                    gfx.setFont(font);
                    int start = 0;
                    int y = (available >> 1) - (app.gameState * lineStep >> 1);
                    for (int index = 0; index < app.gameState; index++) {
                        int end;
                        if ((end = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".indexOf(44, start)) == -1) {
                            end = "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano".length();
                        }
                        if (app.languageIndex == index) {
                            gfx.setColor(4473924);
                            fillRect(gfx, 0, y, 128, lineStep);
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
                drawLoading(getString(1));
                break;
            case 39:
                midlet.drawMessageScreen(null, getString(29), true, true);
                break;
            case 40:
                drawLoading(getString(2));
                break;
            case 41:
                // Splash images, each shown for at least two seconds
                if (splashIndex < 2) {
                    int now = getTime();
                    if (iconImages[splashIndex] != null) {
                        clearScreen();
                        graphics.drawImage(iconImages[splashIndex], 64, 80, 3);
                        iconImages[splashIndex] = null;
                        splashTime = now;
                        break;
                    }
                    if (needsRepaint()) {
                        clearScreen();
                    }
                    if (now - splashTime > 2000) {
                        splashIndex++;
                    }
                    break;
                }
                clearScreen();
                break;
            case 42:
                drawLoading(getString(1));
                break;
            case 43:
                drawLoading(getString(1));
                break;
            case 44:
                drawPausedHud();
                break;
            case 45:
                drawPauseOverlay();
                break;
            case 46:
                drawMessageOnly(getString(31));
                break;
            case 47:
                drawLoading(getString(3));
                break;
            case 48:
                drawLoading(getString(1));
                break;
            case 49:
                drawPausedHud();
                break;
            case 50:
                drawPauseOverlay();
                break;
            case 51:
                drawMessageOnly(getString(33));
                break;
            case 52:
                drawLoading(getString(2));
                break;
            case 53:
                midlet.drawMessageScreen(getString(4), getString(32), true, true);
                break;
            case 54:
                drawLoading(getString(3));
                break;
            case 55:
                midlet.drawScreenFrameIfDue(getString(5), true, true);
                break;
            case 56:
                midlet.drawTextScreen(getString(5), null, true, true);
                break;
            case 57:
                midlet.drawMenuScreen(getString(61), null, true, true);
                break;
            case 58:
                midlet.drawMessageScreen(getString(61), getString(38), false, true);
                break;
            case 59:
                drawLoading(getString(1));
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
                    midlet.drawMenuScreen(title, null, false, true);
                    break;
                }
            case 61:
                drawLoading(getString(1));
                break;
            case 62:
                midlet.drawMessageScreen(getString(77 + boardIndex), getString(34), false, true);
                break;
            case 63:
                midlet.drawLevelSelectScreen();
                break;
            case 64:
                {
                    int messageId = gameMode == 1 ? 35 : 36;
                    midlet.drawMessageScreen(getString(77 + boardIndex), getString(messageId), false, true);
                    break;
                }
            case 65:
                midlet.drawMessageScreen(getString(77 + boardIndex), getString(37), false, true);
                break;
            case 66:
                midlet.drawLevelSelectScreen();
                break;
            case 67:
                drawLoading(getString(1));
                break;
            case 68:
                drawRect(8388768L);
                fillWithColor(0);
                drawSprite(graphics, 6, screenWidth >> 1, screenHeight >> 1);
                popTransform();
                drawSoftkeyPanel(false, 0);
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
            int selection = pager.getSelected();
            if (pagerSelection != selection) {
                removeItem(slotIndexes[0]);
                removeItem(slotIndexes[5]);
                if (selection != -128) {
                    pagerSelection = selection;
                    addItem(selection);
                } else {
                    pagerSelection = -128;
                    refreshItems();
                }
                requestRepaint(true);
            }
        }
    }

    public static final void refreshItems() {
        if (!busy) {
            if (!hasPendingChange()) {
                return;
            }
            clearItems();
            loadStateItems();
            requestRepaint(true);
        }
    }

    private static final void enterState() {
        exitActionDone = false;
        frameDrawn = false;
        stateUpdated = false;
        doAction(findFishType(0, currentSlot, 0) >> 16 & 0xff);
        int kind;
        if ((kind = findFishType(0, currentSlot, 2) & 0xff) == 1) {
            pager = openPager();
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
        stateStartTime = getTime();
        if (checkCondition(getStateParam(48) & 0xff)) {
            int timeout;
            if ((timeout = findFishType(0, currentSlot, 1) >>> 16) > 0) {
                stateTimeout = stateStartTime + timeout;
                return;
            }
            stateTimeout = Integer.MAX_VALUE;
        }
    }

    private static final void leaveState() {
        int data = findFishType(0, currentSlot, 0);
        if (!exitActionDone) {
            doAction(data >>> 24);
            exitActionDone = true;
        }
        doAction(data >> 8 & 0xff);
        if (pager != null) {
            TextPager.text = null;
        }
        pager = null;
        saveCountMax = 0;
        saveCountCurrent = 0;
        clearItems();
        resetKeyTimes();
    }

    // Looks up the row of table 4 keyed by (state | param << 16); 0 when there is none.
    public static final int getStateParam(int param) {
        int key = currentSlot | param << 16;
        int rowCount = getAnimYsize(4);
        int row = -1;
        for (int index = 0; index < rowCount; index++) {
            if (findFishType(4, index, 0) == key) {
                row = index;
                break;
            }
        }
        if (row == -1) {
            return 0;
        }
        return findFishType(4, row, 1);
    }

    private static final void loadStateItems() {
        int item = 0;
        for (long mask = flagMasks[currentSlot]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L && checkCondition(getStateParam(item) & 0xff)) {
                addItem(item);
            }
            item++;
        }
        int selection;
        if ((selection = indices[currentSlot]) > 0 && selection > listItemCount - 1) {
            indices[currentSlot] = listItemCount - 1;
        }
        pagerSelection = -128;
        syncPagerSelection();
    }

    public static final void addItem(int item) {
        int type;
        if ((type = findFishType(1, item, 0)) == 2) {
            colorPalette[listItemCount++] = item;
            return;
        }
        slotIndexes[type] = item;
    }

    public static final void removeItem(int item) {
        if (item == -128) {
            return;
        }
        int type;
        if ((type = findFishType(1, item, 0)) == 2) {
            for (int index = 0; index < listItemCount; index++) {
                if (colorPalette[index] == item) {
                    System.arraycopy(colorPalette, index + 1, colorPalette, index, colorPalette.length - (index + 1));
                    listItemCount--;
                    return;
                }
            }
        } else {
            slotIndexes[type] = -128;
        }
    }

    private static final boolean hasPendingChange() {
        int item = 0;
        for (long mask = flagMasks[currentSlot]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L) {
                if (checkCondition(getStateParam(item) & 0xff)) {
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
        if ((type = findFishType(1, item, 0)) == 2) {
            boolean found = false;
            for (int index = 0; index < listItemCount; index++) {
                if (colorPalette[index] == item) {
                    found = true;
                    break;
                }
            }
            if (found) {
                return true;
            }
            return false;
        }
        if (slotIndexes[type] == item) {
            return true;
        }
        return false;
    }

    public static final void clearItems() {
        listItemCount = 0;
        for (int index = 0; index < slotIndexes.length; index++) {
            slotIndexes[index] = -128;
        }
    }

    public static final void resetMenuSelection() {
        cursorPos[1] = 0;
    }

    public static void toggleOptionA() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        menuFlags = 2;
        if (loadResources(1)) {
            menuActive = true;
            setPendingCommand(52);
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
        if (loadResources(5 | 32 << boardIndex | bitForLevel(shadeLow(boardIndex, currentStage)))) {
            menuFlags = 0;
            menuActive = true;
            setPendingCommand(52);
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
        if (loadResources(17)) {
            menuFlags = 0;
            menuActive = true;
            inputLocked = true;
            setPendingCommand(52);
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
        if (loadResources(3)) {
            menuFlags = 0;
            menuActive = true;
            setPendingCommand(52);
        }
    }

    public static void toggleOptionE() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        menuFlags = 1;
        if (loadResources(8)) {
            menuFlags = 0;
            menuActive = true;
            setPendingCommand(52);
        }
    }

    public static void toggleOptionF() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        int mask = 5 | 32 << boardIndex;
        menuFlags = 1;
        if (loadResources(mask | bitForLevel(shadeLow(boardIndex, currentStage)))) {
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (Throwable ignored) {}
            menuFlags = 0;
            menuActive = true;
            setPendingCommand(52);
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
        if (dashTimer >= 0) {
            return describeEntry(entries[dashTimer], dashTimer);
        }
        return " ";
    }

    public static String getResultTitle() {
        if (fullVersion) {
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
            if (fullVersion) {
                textBuffer.append(getString(11));
                textBuffer.append("||");
            } else {
                textBuffer.append(getString(12));
                textBuffer.append("||");
                textBuffer.append(getRankName());
            }
        }
        if (gameMode != 1 || gameMode == 1 && fullVersion) {
            textBuffer.append(getString(16));
            textBuffer.append(" ");
            textBuffer.append(String.valueOf(menuSelY));
            if (gameMode != 1 && cheatEnabled) {
                textBuffer.append("|");
                textBuffer.append(getString(22));
            }
            if (gameMode == 2) {
                textBuffer.append("|");
                if (hasCheat) {
                    textBuffer.append(getString(23));
                } else if (gameWon) {
                    textBuffer.append(getString(24));
                } else if (gameLost) {
                    textBuffer.append(getString(25));
                } else {
                    textBuffer.append(getString(26));
                }
            }
            describeAchievements();
            if (gameMode != 1 && !cheatEnabled) {
                textBuffer.append("||");
                textBuffer.append(getString(17));
                textBuffer.append(" ");
                int limit = getRecord(boardIndex, currentStage);
                textBuffer.append(String.valueOf(limit));
            }
        }
        if (gameMode == 1 && fullVersion) {
            int target = shadeDark(boardIndex, currentStage);
            textBuffer.append("||");
            if (menuSelY < target) {
                int remaining = target - menuSelY;
                textBuffer.append(getString(178));
                replacePlaceholder(textBuffer, 0, String.valueOf(remaining));
            } else {
                textBuffer.append(getString(177));
            }
        }
        return textBuffer.toString();
    }

    public static String getDifficultyText() {
        int satisfied = countMedals(boardIndex);
        int grade = starsForMedals(satisfied);
        textBuffer.setLength(0);
        textBuffer.append(getString(21));
        textBuffer.append("|");
        textBuffer.append(getString(152 + boardIndex * 6 + (5 - grade)));
        return textBuffer.toString();
    }

    public static String getRankText() {
        int rankId;
        textBuffer.setLength(0);
        textBuffer.append(getString(170));
        textBuffer.append(" ");
        int total = getTotalStars();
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
        return isKeyPressed_2(6) || isKeyDown(56);
    }

    public static boolean canUseFeatureB(boolean unused) {
        return isKeyPressed_2(1) || isKeyDown(50);
    }
    public static int resetValue;
    public static int baseY;
    
    public static boolean isStageTwoOpen(boolean keyA) {
        if (!isKeyPressed_2(2) && !isKeyDown(52)) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean isStageFiveOpen(boolean keyA) {
        if (!isKeyPressed_2(5) && !isKeyDown(54)) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean isStageEightOpen() {
        if (!isKeyPressed_2(8) && !isKeyDown(53)) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean isAlwaysOpen() {
        return true;
    }
    
    public static void resetPhaseZero() {
        playTrack(0);
    }
    
    public static void resetPhaseOne() {
        releaseTrack();
    }
    
    public static void updatePhaseTwo() {
        playTrack(1 + shadeLow(boardIndex, currentStage));
    }
    
    public static final void startPhaseFive() {
        restartWithAction(5);
    }
    
    public static final void startPhaseFour() {
        restartWithAction(4);
    }
    
    public static final void restartWithAction(int action) {
        if (isRunning) {
            releaseTrack();
            playTrack(action);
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
                    int t = divFixed2(j, 6);
                    curveX[curveIndex] = interpolateCurve(x0, x1, x2, x3, t);
                    curveY[curveIndex] = interpolateCurve(y0, y1, y2, y3, t);

                    ++curveIndex;
                }
            }
        }

    }
    
    public static final int addSprite(int spriteID, int frameIndex, int posX, int posY, int velY, boolean brokenType, int velX) {
        Effect m = entries[spriteCount];
        m.toY = spriteID;
        m.lifetime = (frameIndex << 12) / 6;
        m.x = (posX << 12) / 6;
        m.y = (160 - posY << 12) / 6;
        m.flags = velY;
        m.setActive(brokenType);
        m.fromTime = velX;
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
               
            Effect element = entries[mid];
            if (element.x + element.lifetime <= targetX) {
                element = entries[mid + 1];
                if (element.x + element.lifetime >= targetX) {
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
            element = entries[index++];
            if (element.toY != -1) {
                boolean isCollision = false;
                
                if (element.lifetime == 0) {
                    if (element.x < targetX) {
                        isCollision = true;
                    }
                } else {
                    int dx = element.x - targetX;
                    int pos_dx = dx < 0 ? -dx : dx;
                    
                    int dy = element.y - targetY;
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
                
                if (isCollision && handleSprite(element, index - 1, searchRadius)) {
                    element.toY = -1;
                }
                
            }
        } while(element.x - element.lifetime < targetX + exclusionRadius && index < spriteCount);
        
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
            fadeTable[i] = 0;
        }
          
    }
    
    public static final int allocSlot(int linkIndex, int originIndex, int objectSize, int cellType, int spawnX, int spawnY) {
        int slot = -1;
        
        // Find first available slot
        for(int i = 0; i < 10; ++i) {
            if (fadeTable[i] == 0) {
                slot = i;
                break;
            }
        }
        
        if (slot == -1) {
            return slot;
        }
        
        // Initialize slot with the given parameters
        fadeTable[slot] = (byte)linkIndex;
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
            if (fadeTable[i] != 0 && !dirtyFlags[i]) {
                updateUnit(deltaTime, i);
            }
        }
        
    }

    public static final void updateUnit(int deltaTime, int slot) {
        int radius = cellLimits[slot];
        byte kind = fadeTable[slot];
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

    public static final Object syncLock = new Object();
    public static int currentState;
    public static int nextState;
    public static int pendingState = -1;
    private static boolean firstFrame = true;
    private static boolean interrupted;
    public static int halfWidth;
    public static int halfHeight;
    public static int keysDown;
    public static int keysPressed;
    public static int keysReleased;
    public static int lastKey;
    public static int frameTime;
    public static int elapsed;
    public static volatile int threadState;
    private static boolean running;
    public static int menuIndex;
    public static int[] bulletSpin;
    public static int cancelProgress;
    public static int launchProgress;
    public static int bonusCount;
    public static int bonusTimer;
    public static boolean levelDone;
    public static int angleDegrees;
    public static boolean levelFailed;
    public static boolean showHelp;
    public static boolean showPause;
    public static Effect[] effects;
    public static int effectCount;
    public static Effect currentEffect;
    public static int selectedEffect;
    public static int fgColor;
    public static int accentColor;
    public static int dimColor;
    public static int hintColor;
    public static int warningColor;
    public static int mistakeColor;
    public static int errorColor;
    public static int correctColor;
    public static int successColor;
    public static int gridColor;
    public static int skyColor;
    public static int winColor;
    public static int incorrectColor;
    public static int loseColor;
    public static boolean defaultPalette;
    public static boolean settingsChanged;

    public static final boolean handleSprite(Effect sprite,
                                             final int index,
                                             final int owner) {
        int unit = sprite.toY;
        final int vecX = sprite.x;
        int vecY = sprite.y;
        int zone = sprite.flags;
        if (gameMode == 1 && owner == barX) {
            if ((zone & 0x40) != 0) {
                clearSelection();
                finishGame(12);
            } else if ((zone & 0x80) != 0) {
                clearSelection();
                finishGame(11);
            } else if ((zone & 0x20) != 0) {
                if (unit == 5) {
                    finishGame(2);
                } else {
                    finishGame(1);
                }
            } else if ((zone & 0x10) != 0) {
                entries[index + 1].toY = -1;
            }
        }
        if (owner == barX) {
            switch (unit) {
            case 18:
                highlightIndex = sprite.fromTime;
                errorText = "0";
                canClimb = true;
                angleDegrees = angle[barX] * 57 >> 12;
                statValue = 0;
                angleDelta = 32768;
                return true;

            case 19:
                highlightIndex = sprite.fromTime;
                errorText = "0";
                climbing = true;
                angleDegrees = angle[barX] * 57 >> 12;
                statValue = 0;
                angleDelta = 32768;
                return true;

            case 20:
                highlightIndex = sprite.fromTime;
                errorText = "0";
                for (int i = index + 1; i < spriteCount; i++) {
                    if (entries[i].toY == 25) {
                        anchorY = vecY;
                        maxSpeedX = vecY;
                        activeIndex = i;
                        braking = true;
                        statValue = 0;
                        angleDelta = ((((entries[i].y - anchorY) >> 12) < 0 ? (-((entries[i].y - anchorY) >> 12)) : ((entries[i].y - anchorY) >> 12)) << 16) / 360;
                        break;
                    }
                }
                return true;

            case 21:
                highlightIndex = sprite.fromTime;
                errorText = "0";
                for (int i = index + 1; i < spriteCount; i++) {
                    if (entries[i].toY == 25) {
                        brakeStartX = vecX;
                        activeIndex = i;
                        statValue = 0;
                        angleDelta = ((((entries[i].x - brakeStartX) >> 12) < 0 ? (-((entries[i].x - brakeStartX) >> 12)) : ((entries[i].x - brakeStartX) >> 12)) << 16) / 360;
                        break;
                    }
                }
                return true;

            case 26:
                highlightIndex = sprite.fromTime;
                errorText = "0";
                for (int i = index + 1; i < spriteCount; i++) {
                    int f = entries[i].flags;
                    if ((f & 0x40) != 0) {
                        airTime = vecX;
                        activeIndex = i;
                        eventTime = entries[i].x;
                        break;
                    }
                    if ((f & 0x80) != 0) {
                        jumpStartX = vecX;
                        activeIndex = i;
                        break;
                    }
                }
                return true;

            case 22:
                return true;

            case 16:
                setCameraMode(true);
                return true;

            case 17:
                setCameraMode(false);
                return true;

            case 3:
                setAnimKind(2);
                setDelay(100);
                Effect.spawnTimed(vecX, vecY, 0, 1, 5, 10);
                break;

            case 2:
                setAnimKind(5);
                setDelay(250);
                Effect.spawnTimed(vecX, vecY, 0, 6, 10, 10);
                break;

            case 4:
                setAnimKind(7);
                setDelay(500);
                Effect.spawnScatter(vecX, vecY, 5, 0, 70, 6);
                break;

            case 1:
                if (!paused) {
                    checkLevelEnd();
                } else {
                    finishGame(5);
                }
                return true;

            case 6:
                setSpriteKind(8);
                setDelay(750);
                return true;

            case 7:
                setSpriteKind(48);
                setDelay(2500);
                return true;

            case 8:
                setAnimKind(2);
                setDelay(175);
                int startAngle = 0;
                int endAngle = 90;
                Effect.spawnPacked(vecX, vecY, 13, 5, (startAngle * 5825) >> 12, (endAngle * 5825) >> 12, 10, 100);
                particleX[barX] += 5 << 12;
                break;

            case 9:
                setAnimKind(2);
                setDelay(175);
                int alpha = 45;
                int beta = 90;
                Effect.spawnPacked(vecX, vecY, 13, 5, (alpha * 5825) >> 12, (beta * 5825) >> 12, 10, 100);
                bulletLife[barX] += 14391;
                particleX[barX] += 14391;
                break;

            case 10:
                setAnimKind(2);
                setDelay(175);
                int startA = 90;
                int endA = 90;
                Effect.spawnPacked(vecX, vecY, 13, 5, (startA * 5825) >> 12, (endA * 5825) >> 12, 10, 100);
                bulletLife[barX] += 5 << 12;
                break;

            case 23:
                stopBoost();
                return true;

            case 24:
                cancelTarget();
                return true;

            case 27:
                startBoost();
                return true;

            case 32:
                finishGame(8);
                return true;

            case 0:
                return true;
            }
            return true;
        }
        if (owner != carIndex) {
            return false;
        }
        switch (unit) {
        case 1:
            finishGame(7);
            return false;
        case 2:
            Effect.spawnTimed(vecX, vecY, 0, 6, 10, 10);
            return true;
        case 3:
            Effect.spawnTimed(vecX, vecY, 0, 1, 5, 10);
            return true;
        case 4:
            Effect.spawnScatter(vecX, vecY, 5, 0, 70, 6);
            return true;
        }
        return false;
    }

    public static boolean canPause() {
        return true;
    }

    public static void enableAudio() {
        setAudioEnabled(true);
    }

    public static void disableAudio() {
        setAudioEnabled(false);
    }

    // Switches between phase 0 and phase 3
    public final void advanceTurn() {
        if (getVolume() == 0) {
            setVolume(3);
            if (getCurrentSlot() == 2) {
                resetPhaseZero();
            }
        } else {
            setVolume(0);
            releaseTrack();
        }
        requestRepaint(false);
        settingsChanged = true;
    }

    // Steps the phase through 0..4 with wrap-around when item 24 is selected
    public final void retryTurn() {
        int delta;
        if ((delta = dirXFromMask(readDirection())) != 0 && getItem(getSelectedIndex()) == 24) {
            int mode = getVolume() + delta;
            if (mode >= 5) {
                mode = 0;
            }
            if (mode < 0) {
                mode = 4;
            }
            setVolume(mode);
            releaseTrack();
            if (getCurrentSlot() == 2 && mode != 0) {
                resetPhaseZero();
            }
            applyVolume();
            requestRepaint(false);
            settingsChanged = true;
        }
    }

    public static int writeState(byte[] data, int pos) {
        data[pos++] = (byte) getVolume();
        return pos;
    }

    public static int readState(byte[] data, int pos) {
        setVolume(data[(pos++)]);
        return pos;
    }

    // Default colours
    public static final void initPalette() {
        defaultPalette = true;
        bgColor = 8772;
        fgColor = 3359846;
        accentColor = 7838122;
        dimColor = 4478327;
        hintColor = 0;
        warningColor = 4214896;
        mistakeColor = 4478327;
        errorColor = 2241365;
        correctColor = 1122884;
        successColor = 1122884;
        gridColor = 4403;
    }

    public static final void setPalette(int theme, int progress) {
        defaultPalette = false;
        int group = 11 + theme;
        int shade = 2;
        if (progress / 3 == 0) {
            shade = 0;
        } else if (progress / 6 == 0) {
            shade = 1;
        }
        bgColor = findFishType(group, 0, shade);
        fgColor = findFishType(group, 1, shade);
        accentColor = findFishType(group, 2, shade);
        dimColor = findFishType(group, 3, shade);
        hintColor = findFishType(group, 4, shade);
        warningColor = findFishType(group, 5, shade);
        errorColor = findFishType(group, 6, shade);
        successColor = findFishType(group, 7, shade);
        skyColor = findFishType(group, 8, shade);
        incorrectColor = findFishType(group, 9, shade);
        mistakeColor = findFishType(group, 10, shade);
        correctColor = findFishType(group, 11, shade);
        gridColor = findFishType(group, 12, shade);
        winColor = findFishType(group, 13, shade);
        loseColor = findFishType(group, 14, shade);
        // For these ranges the first three colours become the average of background and foreground
        if (theme == 1 && progress >= 3 && progress <= 5 || theme == 2 && progress >= 6 && progress <= 8) {
            bgColor = fgColor = accentColor = ((bgColor & 0xFEFEFE) >> 1) + ((fgColor & 0xFEFEFE) >> 1);
        }
    }

    public static final int shadeLow(int theme, int factor) {
        return findFishType(8 + theme, factor, 0);
    }

    public static final int shadeMid(int theme, int factor) {
        return findFishType(8 + theme, factor, 2);
    }

    public static final int shadeHigh(int theme, int factor) {
        return findFishType(8 + theme, factor, 3);
    }

    public static final int shadeDark(int theme, int factor) {
        return findFishType(8 + theme, factor, 1);
    }

    public static final int shadeOf(int factor) {
        return findFishType(14, factor, 0);
    }

    // Puts the view at tx, at the path height there
    public static void moveToward(int tx) {
        cancelProgress = tx;
        launchProgress = 0;

        int index = findSegment(tx);
        int baseY;
        if (index == -1) {
            baseY = curveY[curveCount - 1];
        } else {
            int frac = divFixed(
                tx - curveX[index],
                curveX[index + 1] - curveX[index]);
            baseY = (int)(((long)curveY[index]
                * (4096 - frac)
                + (long)curveY[index + 1]
                    * frac) >> 12);
        }
        updateView(tx, baseY + heightOffset);
    }

    // Eases the view from its last position toward tx; returns true when it arrives
    public static boolean stepPath(int tx) {
        int dist = tx - cancelProgress;
        if (dist < 0) dist = -dist;
        // Duration grows with distance
        int duration = 2000 + (dist >> 12) * 10;
        launchProgress = smaller(
            launchProgress + 60, duration);
        int t = launchProgress * 180 / duration - 90;
        int s = scaledSin(t, 2048) + 2048;
        int bx = mulFixed(cancelProgress, 4096 - s)
                + mulFixed(tx, s);

        int index = findSegment(bx);
        int baseY;
        if (index == -1) {
            baseY = curveY[curveCount - 1];
        } else {
            int frac = divFixed(
                bx - curveX[index],
                curveX[index + 1] - curveX[index]);
            baseY = (int)(((long)curveY[index]
                * (4096 - frac)
                + (long)curveY[index + 1]
                    * frac) >> 12);
        }
        updateView(bx, baseY + heightOffset);
        boolean finished = (launchProgress == duration);
        if (finished) {
            launchProgress = 0;
            cancelProgress = tx;
        }
        return finished;
    }

    // Store the viewport layout for the next motion call.
    // The width is stored halved.
    public static void setViewport(int cx, int halfW,
        int bx, int by) {
        cameraX = cx;
        baseTime = halfW >> 1;
        baseX = bx;
        baseY = by;
    }

    // Moves the camera toward unit idx, looking ahead by its X velocity
    public static void advanceTarget(int t, int idx) {
        int bx = baseX + mulFixed(baseY,
            bulletLife[idx] - baseX
                + bulletX[idx] - cameraX);
        cameraX += mulFixed(bx, t);
    }

    // X of a unit relative to the left edge of the view
    public static int targetDeltaX(int idx) {
        return bulletX[idx] - cameraX + baseTime;
    }

    // Left boundary of the visible area in background units
    public static int leftEdge() {
        return ((cameraX - baseTime
            - viewX + 43690) * 6) >> 12;
    }

    // Right boundary of the visible area in background units
    public static int rightEdge() {
        return ((cameraX + baseTime
            - viewX + 43690) * 6) >> 12;
    }

    // True unless a frame is open and TextPager.wrapped is set
    public static boolean hasNoBlocker() {
        TextPager f = pagerForScreen();
        return f == null || !TextPager.wrapped;
    }


    public static void startLevel() {
        releaseTrack();
        resetCounters2();
        String filename = buildLevelName();
        readResource(filename);

        int offset = 0;

        // 0.75 in 16.16 fixed point
        int scale = 49152;
        resetStage();

        // 1) Header: path point, object, marker and pickup counts
        int segCount = fontData[offset++];
        objectCount = (fontData[offset++] & 0xFF) << 8
            | (fontData[offset++] & 0xFF);
        int markerCount = fontData[offset++];
        int objCountB = fontData[offset++];

        // 2) Path points (16-bit x and y)
        for (int i = 0; i < segCount; i++) {
            int px2 = ((fontData[offset++] & 0xFF) << 8)
                | (fontData[offset++] & 0xFF);
            int py2 = ((fontData[offset++] & 0xFF) << 8)
                | (fontData[offset++] & 0xFF);
            noteData[i] = (short)((px2 * scale) >> 16);
            noteData[segCount + i] = (short)((py2 * scale) >> 16);
        }
        buildSegments(segCount, noteData);

        // 3) Object X positions (first, then deltas)
        int bx = (fontData[offset++] & 0xFF) << 8
            | (fontData[offset++] & 0xFF);
        noteData[0] = (short) bx;
        for (int i = 1; i < objectCount; i++) {
            int dx = fontData[offset++];
            noteData[i] = (short)(noteData[i - 1] - dx);
        }
        // Scale positions
        for (int i = 0; i < objectCount; i++)
            noteData[i] = (short)((noteData[i] * scale) >> 16);

        // 4) Object values, two 4-bit values per byte
        for (int i = 0; i < objectCount; i++) {
            int b = fontData[offset++] & 0xFF;
            buffer[i] = (byte)((b >> 4) & 0xF);
            if (i + 1 < objectCount) {
                buffer[i + 1] = (byte)(b & 0xF);
                i++;
            }
        }

        // 5) Markers (type + x + y, plus optional direction byte)
        for (int i = 0; i < markerCount; i++) {
            int type = fontData[offset++];

            if (isSolidType(type)) {
                hasSpecialA = true;
            } else if (type == 7 || type == 6) {
                finished2 = true;
            }

            int mx = ((fontData[offset++] & 0xFF) << 8)
                    | (fontData[offset++] & 0xFF);
            int my = ((fontData[offset++] & 0xFF) << 8)
                    | (fontData[offset++] & 0xFF);

            int dir = 0;
            if (type == 5 || (type >= 2 && type <= 4)
                    || type == 22)
                dir = fontData[offset++] << 4;

            boolean tv = needsFlag(type, dir);
            int sl = spriteSlot(type, dir);

            if (gameMode != 1 && isAnimated(type))
                continue;
            if (gameMode == 1 && (dir & 0x10) != 0) {
                // Larger marker plus an extra type-32 entry beside it
                addSprite(type,
                    (3 * cellStates[type]) >> 1,
                    (mx * scale) >> 16, (my * scale) >> 16,
                    dir, tv, sl);
                addSprite(32, 0,
                    ((mx * scale) >> 16) + 12,
                    (my * scale) >> 16, 0, false, -1);
            } else {
                addSprite(type,
                    cellStates[type],
                    (mx * scale) >> 16, (my * scale) >> 16,
                    dir, tv, sl);
            }
        }

        // 6) Pickups
        for (int i = 0; i < objCountB; i++) {
            int mx = ((fontData[offset++] & 0xFF) << 8)
                | (fontData[offset++] & 0xFF);
            int my = ((fontData[offset++] & 0xFF) << 8)
                | (fontData[offset++] & 0xFF);
            int dir = fontData[offset++] & 0xFF;
            boolean dirFlag = (dir & 0x10) != 0;
            int type = dir & 0xF;
            addEvent(type,
                (mx * scale) >> 16,
                (my * scale) >> 16, dirFlag);
        }

        // 7) Link sprites into linked chains
        linkSprites();
        resetLevel();
        initRaceState();
        findStartEntry();
    }

    // Each sprite with a strength other than -1 gets the index of the next such sprite;
    // strength 7 becomes 6 when a 0x80 sprite follows before any 0x40 sprite
    public static final void linkSprites() {
        for (int i = 0; i < spriteCount; i++) {
            if (entries[i].fromTime == -1) {
                continue;
            }
            entries[i].lastUpdate = findNextActive(i + 1);
            if (entries[i].fromTime != 7) {
                continue;
            }
            for (int j = i + 1; j < spriteCount; j++) {
                if ((entries[j].flags & 0x80) != 0) {
                    entries[i].fromTime = 6;
                    hasSpecialC = true;
                    break;
                }
                if ((entries[j].flags & 0x40) != 0) {
                    break;
                }
            }
        }
    }

    // Find the next active sprite starting at start index
    public static final int findNextActive(int start) {
        for (int i = start; i < spriteCount; i++) {
            if (entries[i].fromTime != -1) {
                return i;
            }
        }
        return -1;
    }

    // Flag passed to spawnEntry for a marker type and direction
    public static final boolean needsFlag(int type, int dir) {
        return type == 0 || type == 1
            || type == 23 || type == 24
            || type == 26
            || (type >= 11 && type <= 21)
            || ((type >= 2 && type <= 5)
                || type == 22) && dir != 0;
    }

    // Slot for a marker type and direction, or -1 for none.
    public static final int spriteSlot(int type, int dir) {
        if (type == 0 || type == 1)
            return 8;
        if (type >= 2 && type <= 5) {
            if ((dir & 0x10) != 0)
                return 0;
            if ((dir & 0x20) != 0)
                return 1;
        } else if (type >= 18 && type <= 21)
            return 2 + (type - 18);
        else if (type == 26)
            return 7;
        return -1;
    }

    // Marker types that are only placed in game mode 1
    public static final boolean isAnimated(int type) {
        return type == 5
            || (type >= 11 && type <= 29);
    }

    // Marker types that set hasSpecialA
    public static final boolean isSolidType(int type) {
        return type >= 2 && type <= 10
            && (type < 4 || type > 7);
    }

    // Reset the event count and the level flags.
    public static final void resetCounters2() {
        eventCount = 0;
        hasSpecialA = false;
        finished2 = false;
        hasSpecialC = false;
    }

    // Register a pickup: x and y packed as 16-bit halves,
    // the type with 0x40 set when toggle is on.
    // Returns the pickup's index.
    public static final int addEvent(int type,
                                     int x, int y,
                                     boolean toggle) {
        counts[eventCount] = (x << 16) | y;
        cellHits[eventCount] =
            (byte)(type | (toggle ? 0x40 : 0));
        return eventCount++;
    }

    // Build the level resource name from board and stage
    private static final String buildLevelName() {
        textBuffer.setLength(0);
        textBuffer.append("movie-");
        textBuffer.append(String.valueOf(boardIndex));
        textBuffer.append("-level-");
        textBuffer.append(String.valueOf(currentStage));
        return textBuffer.toString();
    }

    // Clear the highlighted index and its text
    public static final void clearSelection() {
        highlightIndex = -1;
        errorText = null;
    }

    // Place the player at the first entry, settle the units and set up the camera
    public static final void resetLevel() {
        falling = false;
        drivingOnGround = false;
        airborne = false;
        flagN = false;
        pendingRoll = 0;
        clearSelection();
        int sx = (entries[0].x + 0x1000);
        int sy = (entries[0].y + 0x1000);
        if (barHeight != 2) {
            barX = pickStart(sx, sy);
            barY = scaleLeft(barX);
            barWidth = scaleRight(barX);
        } else {
            barX = computeTrackPoint(sx, sy);
            barY = scaleWheelLeft(barX);
            barWidth = scaleWheelRight(barX);
        }
        for (int i = 0; i < 20; i++) {
            int time = divFixed2(60, 1000);
            updateAllUnits(time);
        }
        int bcy = bulletY[barX];
        int ss = findSegment(bulletX[barX]);
        int baseY;
        if (ss == -1) {
            baseY = curveY[curveCount - 1];
        } else {
            int frac = divFixed(
                bulletX[barX] - curveX[ss],
                curveX[ss + 1] - curveX[ss]);
            baseY = (int)(((long)curveY[ss]
                * (4096 - frac)
                + (long)curveY[ss + 1]
                    * frac) >> 12);
        }
        heightOffset = (bcy - baseY);
        int halfW = 50 << 12;
        setViewport(sx,
            halfW,
            15 << 12, divFixed2(25, 100));
        renderCar();
        viewY -= heightOffset;
    }

    // Create the player's main unit and two units linked to it; returns the main unit's index
    public static final int pickStart(int x, int y) {
        int p1 = allocSlot(
            4,
            -1,
            1000 << 12,
            divFixed2(13, 10),
            x,
            y);
        allocSlot(2, p1, 0, 1 << 12, divFixed2(-30, 10),
            divFixed2(3, 10));
        allocSlot(2, p1, 0, 1 << 12, divFixed2(23, 10),
            divFixed2(3, 10));
        return p1;
    }
	public static int subMode;
	public static int lastInput;
	public static int scrollY;
	public static int touchX;
	public static int touchY;
	public static int touchState;
	public static boolean drivingOnGround;
	public static int hudTick;
	public static boolean airborne;
	public static int stopX;

	public static final int scaleLeft(int val) {
		return allocSlot(3, val, 100 << 12, divFixed2(3, 4), divFixed2(-18, 8), -1 << 12);
	}

	public static final int scaleRight(int val) {
		return allocSlot(3, val, 100 << 12, divFixed2(3, 4), divFixed2(13, 8), -1 << 12);
	}

	public static final int computeTrackPoint(int x, int y) {
		int body = allocSlot(4, -1, 1000 << 12, divFixed2(5, 3), x, y);
		allocSlot(2, body, 0, divFixed2(4, 3), divFixed2(-29, 10), divFixed2(-2, 10));
		allocSlot(2, body, 0, divFixed2(4, 3), divFixed2(25, 10), divFixed2(2, 10));
		return body;
	}

	public static final int scaleWheelLeft(int val) {
		return allocSlot(3, val, 100 << 12, divFixed2(3, 4), divFixed2(-20, 8), divFixed2(-15, 10));
	}

	public static final int scaleWheelRight(int val) {
		return allocSlot(3, val, 100 << 12, divFixed2(3, 4), divFixed2(15, 8), divFixed2(-15, 10));
	}

	public static final void updateInput() {
		boolean boost = menuScrollY > 0 && isStageEightOpen();
		boolean left;
		if ((left = isStageTwoOpen(false)) && airTime < 0) {
			airCounter++;
		}

		int drive = (isStageFiveOpen(false) ? 1 : 0) - (left ? 1 : 0);
		int tilt = (canUseFeatureB(false) ? 1 : 0) - (canUseFeatureA(false) ? 1 : 0);
		updatePhysics(drive, tilt, boost);
		if (flagU) {
			recordInput(drive, tilt, accelerating);
		}

	}

	public static final void updatePhysics(int drive, int steer, boolean boost) {
		boolean rearDown = activeFlags[barY];
		boolean frontDown = activeFlags[barWidth];
		boolean rearVisible = enemyVisible[barY];
		boolean frontVisible = enemyVisible[barWidth];
		boolean bodyDown = activeFlags[barX];
		// body angle converted to degrees
		int bodyAngle = angle[barX] * 57 >> 12;
		int x = bulletX[barX];
		int y = bulletY[barX];
		int speed = bulletLife[barX];
		if (x < entries[0].x && speed < 0) {
			bulletLife[barX] = 0;
			speed = 0;
		}

		int vertical = particleX[barX];
		accelerating = boost;
		boolean reversing = signOf(drive) != signOf(speed);
		if (speed < 0) {
			crashCount++;
		}

		if (rearVisible && !frontVisible && speed > 0) {
			updateDistanceScore(x, false);
			updateFalling(x, true);
		} else if (frontVisible && !rearVisible && speed > 0) {
			updateFalling(x, false);
			updateDistanceScore(x, true);
		} else {
			updateFalling(x, true);
			updateDistanceScore(x, true);
		}

		if (!frontDown && !rearDown && bodyDown) {
			pendingRoll++;
			if (pendingRoll > 10) {
				finishGame(14);
			}
		} else {
			pendingRoll = 0;
		}

		if (rearDown && frontDown && speed > 0) {
			if (!drivingOnGround) {
				drivingOnGround = true;
				animTick = x;
			}

			int meters;
			if ((meters = x - animTick >> 12) > 0) {
				addScore(meters * 5);
				animTick = x - (x - animTick & 0xfff);
			}
		} else {
			drivingOnGround = false;
		}

		if (!frontDown && !rearDown && !bodyDown) {
			if (!airborne) {
				airborne = true;
				inputFlags = bodyAngle;
				crashX = x;
			}

			if (braking && maxSpeedX < y) {
				maxSpeedX = y;
			}

			if (brakeStartX > 0) {
				statValue = Math.abs(x - brakeStartX >> 12);
				errorText = String.valueOf(statValue);
			} else if (braking) {
				statValue = Math.abs(anchorY - maxSpeedX >> 12);
				errorText = String.valueOf(statValue);
			} else if (canClimb) {
				statValue = bodyAngle - angleDegrees;
				errorText = String.valueOf(statValue);
			} else if (climbing) {
				statValue = angleDegrees - bodyAngle;
				errorText = String.valueOf(statValue);
			}
		} else {
			if (airborne) {
				airborne = false;
				int turned;
				if (inputFlags <= bodyAngle) {
					if ((turned = Math.abs(bodyAngle - inputFlags)) >= 900 && !hasFlag(1024)) {
						setFlagIf(1024, true);
						flashing = true;
					}
				} else {
					if ((turned = Math.abs(inputFlags - bodyAngle)) >= 900 && !hasFlag(512)) {
						setFlagIf(512, true);
						flashing = true;
					}
				}

				addScore(turned > 180 ? (turned - 180) * 5 : 0);
				if (x - crashX >= 491520 && !hasFlag(2)) {
					setFlagIf(2, true);
					flashing = true;
				}

				if (vertical < -20000) {
					int percent = smaller(Math.abs(vertical + 20000), 40000) * 100 / 40000;
					if (!rearDown && !frontDown) {
						changeHealth(25 * percent / 100);
					} else {
						changeHealth(10 * percent / 100);
					}
				}
			}

			if (braking) {
				clearSelection();
				braking = false;
				if (maxSpeedX < entries[activeIndex].y) {
					finishGame(3);
				} else {
					addScore(25 * Math.abs(anchorY - maxSpeedX >> 12));
				}
			} else if (brakeStartX > 0) {
				clearSelection();
				int startX = brakeStartX;
				brakeStartX = 0;
				if (bulletX[barX] < entries[activeIndex].x) {
					finishGame(4);
				} else {
					addScore(25 * Math.abs(x - startX >> 12));
				}
			} else if (canClimb) {
				clearSelection();
				int turned = bodyAngle - angleDegrees;
				canClimb = false;
				if (turned < 180) {
					finishGame(9);
				} else {
					addScore(5 * turned);
				}
			} else if (climbing) {
				clearSelection();
				int turned = angleDegrees - bodyAngle;
				climbing = false;
				if (turned < 180) {
					finishGame(10);
				} else {
					addScore(5 * turned);
				}
			}
		}

		if (rearDown) {
			int force = drive * (!reversing && drive <= 0 ? 7 : 7);
			bulletLife[barY] += accelX[barY] * force;
			particleX[barY] -= accelY[barY] * force;
		}

		if (frontDown && reversing) {
			int force = drive * 7;
			bulletLife[barWidth] += accelX[barWidth] * force;
			particleX[barWidth] -= accelY[barWidth] * force;
		}

		if (gameMode == 1) {
			if (airTime > 0) {
				errorText = String.valueOf(Math.abs(entries[activeIndex].x - bulletX[barX] >> 12) - 2);
				if (x > entries[activeIndex].x) {
					finishGame(12);
				} else if (speed <= 0) {
					bulletLife[barX] = 0;
					bulletLife[barWidth] = 0;
					bulletLife[barY] = 0;
					dirtyFlags[barX] = true;
					dirtyFlags[barWidth] = true;
					dirtyFlags[barY] = true;
					stopX = x;
					checkLevelEnd();
				}
			} else if (jumpStartX > 0) {
				errorText = String.valueOf(Math.abs(entries[activeIndex].x - x >> 12) - 2);
				if (x > entries[activeIndex].x) {
					finishGame(11);
				}
			}
		}

		if (steer != 0) {
			cellValues[barX] += steer * 6144;
		}

		if (boost) {
			int push = 2 << 12;
			bulletLife[barX] += (int) ((long) sinLookup((bodyAngle + 90) * 5825 >> 12) * push >> 16);
			particleX[barX] += (int) ((long) sinLookup(bodyAngle * 5825 >> 12) * push >> 16);
			menuScrollY -= 2;
			menuScrollY = menuScrollY < 0 ? 0 : menuScrollY;
			headerDirty = true;
		}

	}

	public static final void renderCar() {
		updateView(larger(bulletX[barX] + (bulletLife[barX] >> 3), cameraX - baseTime + 43690), bulletY[barX]);
	}

	public static final void updateStartSequence() {
		if (phase == 1) {
			firstRun = true;
			if (enterMenu()) {
				phase++;
				phaseStartTime = cacheHolder.time;
				firstRun = false;
				requestRepaint(true);
			}
		} else if (phase == 2) {
			if (cacheHolder.time - phaseStartTime > 3000) {
				phase++;
				slideMenuIn();
			}
		} else if (phase == 3 && slideMenuOut()) {
			phase = 0;
			setPendingCommand(52);
		}
	}

	public static final void hideMenu() {
		dashDir = -53;
	}

	public static final boolean enterMenu() {
		dashDir = 35;
		return true;
	}

	public static final void slideMenuIn() {
		dashDir = 35;
	}

	public static final boolean slideMenuOut() {
		dashDir = -53;
		return true;
	}

	public static final void drawMenuHeader() {
		drawRect(23644142859714651L, 0, (dashDir < 0 ? 35 + -1 * dashDir : 35 - dashDir) + 0);
		drawSprite(graphics, 23, screenWidth, screenHeight);
		popTransform();
	}

	public static final void drawMenuPanel(boolean showStatus) {
		drawRect(536879300643L);
		Graphics gfx = graphics;
		int offset = dashDir < 0 ? 35 + -1 * dashDir : 35 - dashDir;
		gfx.setColor(2505302);
		fillRect(gfx, 0, 0 + offset, screenWidth, screenHeight);
		gfx.setColor(4742264);
		drawLine(gfx, 1, 1 + offset, screenWidth - 2, 1 + offset);
		int bottom = screenHeight - 12;
		gfx.setColor(1714235);
		fillRect(gfx, 0, bottom + offset, screenWidth, 12);
		gfx.setColor(2505302);
		int left = screenWidth / 3;
		drawLine(gfx, left, bottom + 0 + offset, screenWidth - 44, bottom + 0 + offset);
		drawLine(gfx, left + 3, bottom + 1 + offset, screenWidth - 44 - 3, bottom + 1 + offset);
		drawLine(gfx, left + 5, bottom + 2 + offset, screenWidth - 44 - 5, bottom + 2 + offset);
		drawLine(gfx, left + 8, bottom + 3 + offset, screenWidth - 44 - 9, bottom + 3 + offset);
		drawLine(gfx, left + 12, bottom + 4 + offset, screenWidth - 44 - 14, bottom + 4 + offset);
		gfx.setColor(1714235);
		int step = screenWidth >> 3;

		// slanted edge above the bottom bar
		for (int row = 0; row < 10; row++) {
			drawLine(gfx, 0, screenHeight - 12 - 9 + row + offset, step + 3 * row, screenHeight - 12 - 9 + row + offset);
		}

		gfx.setColor(2505302);
		drawLine(gfx, 0, screenHeight - 12 - 9 + offset, 3, screenHeight - 12 - 9 + offset);
		popTransform();
		if (dashDir == 35 && showStatus) {
			drawSoftkeyPanel(false, 4090504);
		}

	}

	public static final void drawOverlay() {
		drawRect(563499714609172L);
		TextPager pager;
		if ((pager = pagerForScreen()) != null) {
			pager.paint(graphics);
		}

		popTransform();
	}

	public static final void drawHud() {
		drawRect(23644142859714651L, 0, dashDir < 0 ? 35 + -1 * dashDir : 35 - dashDir);
		Graphics gfx = graphics;
		gfx.setColor(2172207);
		fillRect(gfx, 4, 63, 36, 22);
		gfx.setColor(0);
		fillRect(gfx, 4, 59, 35, 24);
		gfx.setColor(6186096);
		fillRect(gfx, 5, 64, 34, 1);
		gfx.setColor(10857138);
		fillRect(gfx, 5, 84, 34, 1);
		gfx.setColor(6186096);
		fillRect(gfx, 5, 83, 34, 1);

		for (int i = 0; i < 4; i++) {
			drawSpriteFrame(gfx, 24, 4 + i * 9, 60, 1);
			if (firstRun) {
				drawSpriteFrame(gfx, 25, 2 + i * 5, 53 - (i + 1) * 3 + i * -2, 1);
			} else {
				drawSpriteFrame(gfx, 24, 4 + i * 9, 56, 0);
			}
		}

		if (gameMode == 1) {
			drawText(1, playerName, 22, 72, 3);
		}

		popTransform();
	}

	public static final void renderFrame(boolean showHud, boolean showStatus) {
		int offset = dashDir < 0 ? 0 : dashDir;
		drawHud(false, false);
		renderScene(offset);
		if (needsRepaint() || dashDir < 35) {
			drawMenuPanel(showStatus);
		}

		if (showHud) {
			drawHud();
		} else {
			drawMenuHeader();
		}

		if (dashDir == 35) {
			drawOverlay();
		}

	}

	public static final String describeEntry(Effect entry, int index) {
		int flags = entry.flags;
		switch (entry.toY) {
			case 0:
				textBuffer.setLength(0);
				textBuffer.append(getString(113));
				return textBuffer.toString();
			case 1:
				return getString(114);
			case 2:
			case 3:
			case 4:
			case 22:
				if ((flags & 0x10) != 0) {
					return getString(115);
				}
				if ((flags & 0x20) != 0) {
					return getString(116);
				}
				if ((flags & 0x40) == 0 && (flags & 0x80) == 0) {
					break;
				}
				return getString(118);
			case 5:
				if ((flags & 0x20) != 0) {
					return getString(117);
				}
				if ((flags & 0x40) == 0 && (flags & 0x80) == 0) {
					break;
				}
				return getString(118);
			case 11:
				return getString(131 + currentStage);
			case 12:
				return getString(134 + currentStage);
			case 13:
				return getString(136);
			case 14:
				return getString(123);
			case 15:
				return getString(124);
			case 16:
				return getString(126);
			case 17:
				return getString(128);
			case 18:
				return getString(121);
			case 19:
				return getString(122);
			case 20: {
				int nextY = 0;

				for (int i = index + 1; i < spriteCount; i++) {
					if (entries[i].toY == 25) {
						nextY = entries[i].y;
						break;
					}
				}

				int height = Math.abs(nextY - entry.y);
				int meters = Math.abs(height >> 12);
				textBuffer.setLength(0);
				textBuffer.append(getString(120));
				replacePlaceholder(textBuffer, 0, String.valueOf(meters));
				return textBuffer.toString();
			}
			case 21: {
				int nextX = 0;

				for (int i = index + 1; i < spriteCount; i++) {
					if (entries[i].toY == 25) {
						nextX = entries[i].x;
						break;
					}
				}

				int distance = Math.abs(nextX) - Math.abs(entry.x);
				int meters = Math.abs(distance >> 12);
				textBuffer.setLength(0);
				textBuffer.append(getString(119));
				replacePlaceholder(textBuffer, 0, String.valueOf(meters));
				return textBuffer.toString();
			}
			case 23:
				return getString(125);
			case 24:
				return getString(127);
			case 26:
				for (int i = index + 1; i < spriteCount; i++) {
					int nextFlags = entries[i].flags;
					if ((nextFlags & 0x40) != 0) {
						return getString(129);
					}

					if ((nextFlags & 0x80) != 0) {
						return getString(130);
					}
				}
				break;
			default:
				break;
		}

		return " ";
	}

	public static final String getRankName() {
		return rank >= 0 ? getString(137 + rank) : " ";
	}

	public static final void findStartEntry() {
		carIndex = -1;
		frozen = false;

		for (int i = 0; i < spriteCount; i++) {
			int heading;
			if ((heading = entries[i].toY) == 14 || heading == 15) {
				spawnCar(entries[i].x, entries[i].y, heading == 14);
				return;
			}
		}

	}

	public static final void spawnCar(int x, int y, boolean fast) {
		boosting = fast;
		int startY = y + 4096;
		if (hiTime != 2) {
			carIndex = pickStart(x, startY);
			ladderHeight = scaleLeft(carIndex);
			ladderTop = scaleRight(carIndex);
		} else {
			carIndex = computeTrackPoint(x, startY);
			ladderHeight = scaleWheelLeft(carIndex);
			ladderTop = scaleWheelRight(carIndex);
		}

		for (int i = 0; i < 20; i++) {
			updateAllUnits(divFixed2(60, 1000));
		}

		dirtyFlags[carIndex] = true;
		dirtyFlags[ladderHeight] = true;
		dirtyFlags[ladderTop] = true;
	}

	public static final void startBoost() {
		frozen = true;
		boostTicks = 0;
		bulletLife[carIndex] = boosting ? 5 * bulletLife[barX] / 10 : 10 * bulletLife[barX] / 10;
		dirtyFlags[carIndex] = false;
		dirtyFlags[ladderHeight] = false;
		dirtyFlags[ladderTop] = false;
	}

	public static final void stopBoost() {
		frozen = false;
	}

	public static final void updateBoost() {
		if (bulletLife[carIndex] <= 0) {
			bulletLife[carIndex] = 35000;
		}

		boostTicks++;
		boolean tooFast = bulletLife[carIndex] > 140000;
		int direction = tooFast ? -1 : 1;
		int power = boosting ? 7 : 8;
		if (activeFlags[ladderHeight] || tooFast && activeFlags[ladderTop]) {
			int force = direction * power;
			bulletLife[ladderHeight] += accelX[ladderHeight] * force;
			particleX[ladderHeight] -= accelY[ladderHeight] * force;
		}

		// turn the car back when it tilts beyond 60 degrees
		int carAngle = angle[carIndex] * 57 >> 12;
		if (carAngle < -60 || carAngle > 60) {
			int turn = carAngle < 0 ? 1 : -1;
			cellValues[carIndex] += (turn << 1) << 12;
		}

		int playerX = bulletX[barX];
		int carX = bulletX[carIndex];
		if (boosting && playerX > carX + 16384) {
			stopBoost();
			return;
		}

		if (!boosting && boostTicks > 5 && playerX + 32768 < carX) {
			bulletLife[carIndex] = bulletLife[carIndex] >> 1;
			stopBoost();
			finishGame(6);
		}
	}

	public static final void recordInput(int drive, int tilt, boolean boost) {
		if (inputPos < inputBuffer.length) {
			byte bits = 0;
			if (drive == 1) {
				bits = 1;
			} else if (drive == -1) {
				bits = 2;
			}

			if (tilt == 1) {
				bits = (byte)(bits | 4);
			} else if (tilt == -1) {
				bits = (byte)(bits | 8);
			}

			if (boost) {
				bits = (byte)(bits | 16);
			}

			inputBuffer[inputPos] = bits;
			++inputPos;
		}

	}

    // Replays one recorded input byte: bits 0-1 steer horizontally, bits 2-3 vertically, bit 4 is the action key.
    public static final void handleInput() {
        if (inputLen - 20 < inputPos) {
            byte keys = inputBuffer[smaller(inputLen, inputPos - 1)];
            inputLen++;
            int dx = 0;
            if ((keys & 1) != 0) {
                dx = 1;
            } else if ((keys & 2) != 0) {
                dx = -1;
            }
            int dy = 0;
            if ((keys & 4) != 0) {
                dy = 1;
            } else if ((keys & 8) != 0) {
                dy = -1;
            }
            updatePhysics(dx, dy, (keys & 0x10) != 0 && inputLen < inputPos);
            return;
        }
        setPendingCommand(54);
    }

    // Layout: recorded length, board, stage, game mode, then the recorded input bytes.
    public static int writeRecording(byte[] data, int offset) {
        int pos = writeInt32LE(data, offset, inputPos);
        data[pos++] = (byte) boardIndex;
        data[pos++] = (byte) currentStage;
        data[pos++] = (byte) gameMode;
        for (int n = 0; n < inputPos; n++) {
            data[pos++] = inputBuffer[n];
        }
        return pos;
    }

    public static int readRecording(byte[] data, int offset) {
        inputPos = data[offset++] & 0xff | data[offset++] << 8 & 0xff00 | data[offset++] << 16 & 0xff0000 | data[offset++] << 24 & ~0xffffff;
        boardIndex = data[offset++];
        currentStage = data[offset++];
        gameMode = data[offset++];
        for (int n = 0; n < inputPos; n++) {
            inputBuffer[n] = data[offset++];
        }
        startStage = currentStage;
        return offset;
    }

    public static void cancelRecording() {
        hasSavedData = false;
        inputPos = 0;
    }

    public static boolean hasRecording() {
        return hasSavedData;
    }

    public static void startPlayback() {
        inputLen = 0;
        finished = false;
        collisionEnabled = true;
        cacheHolder.clear();
        resetStartPosition();
    }

    public static void resetGame() {
        cacheHolder.reset();
        loopState = 0;
    }

    public static void runGameLoop() {
        for (int pass = 0; pass < 1; pass++) {
            frameHandled = false;
            final boolean replaying = inputLen < inputPos;
            cacheHolder.update();
            updateSprites();
            final int frameTicks = divFixed2(60, 1000);
            updateAllUnits(frameTicks);
            if (frozen && replaying) {
                updateBoost();
            }
            if ((gameOver || paused) && replaying) {
                updateRace();
            }
            handleInput();
            if (replaying) {
                renderCar();
            }
        }
    }

    public static void save() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        hasSavedData = true;
        menuFlags = 5;
        if (loadResources(5)) {
            menuFlags = 0;
            menuActive = true;
            setPendingCommand(52);
        }
    }

    public static void reset() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        inputPos = 0;
        hasSavedData = false;
        menuFlags = 5;
        if (loadResources(3)) {
            menuFlags = 0;
            menuActive = true;
            setPendingCommand(52);
        }
    }

    public static void options() {
        if (menuActive) {
            menuActive = false;
            resetMenuSelection();
            return;
        }
        menuFlags = 8;
        if (loadResources(5)) {
            menuFlags = 0;
            menuActive = true;
            setPendingCommand(52);
        }
    }

    public static final void resetEventState() {
        inputMark = 0;
        stopX = -1;
        eventTime = -1;
        airCounter = 0;
        crashCount = 0;
        menuRows = -1;
    }

    public static final void saveMark() {
        savedCursorX = inputMark;
    }

    public static final void restoreMark() {
        inputMark = savedCursorX;
    }

    public static final String textOf(final int index) {
        return getString(96 + index);
    }

    public static final void setFlagIf(final int flag, final boolean value) {
        if (value) {
            inputMark |= flag;
        }
    }

    public static boolean hasFlag(final int flag) {
        return (inputMark & flag) != 0;
    }

    // Awards 50 points for every 4096 units covered; a long enough run also earns flag 0x20.
    public static final void updateDistanceScore(final int time, final boolean z) {
        if (!z) {
            if (!flagN) {
                flagN = true;
                hitTimer = time;
                recoilTimer = time;
            }
            final int i = (time - recoilTimer) >> 12;
            if (i > 0) {
                addScore(i * 50);
                recoilTimer = time - ((time - recoilTimer) & 0xfff);
            }
            return;
        }
        if (flagN) {
            flagN = false;
            final int i = (time - recoilTimer) >> 12;
            if (i > 0) {
                addScore(i * 50);
                recoilTimer = time - ((time - recoilTimer) & 0xfff);
            }
            if (!hasFlag(0x20) && time - hitTimer >= 49152) {
                setFlagIf(0x20, true);
                flashing = true;
            }
        }
    }

    public static final void updateFalling(final int frame, final boolean z) {
        if (!z) {
            if (!falling) {
                falling = true;
                animFrame = frame;
                blinkTimer = frame;
            }
            final int i = (frame - blinkTimer) >> 12;
            if (i > 0) {
                addScore(i * 50);
                blinkTimer = frame - ((frame - blinkTimer) & 0xfff);
            }
            return;
        }
        if (falling) {
            falling = false;
            final int i2 = (frame - blinkTimer) >> 12;
            if (i2 > 0) {
                addScore(i2 * 50);
                blinkTimer = frame - ((frame - blinkTimer) & 0xfff);
            }
            if (!hasFlag(64) && frame - animFrame >= 65536) {
                setFlagIf(64, true);
                flashing = true;
            }
        }
    }

    // Each achievement is one bit of inputMark.
    public static final boolean checkAchievement(final int index) {
        switch (1 << index) {
            case 32:
                return hasFlag(0x20);
            case 64:
                return hasFlag(64);
            case 4096:
                setFlagIf(4096, gameMode == 1 && fullVersion && menuRows <= 8192);
                return hasFlag(0x1000);
            case 8192:
                setFlagIf(0x2000, !fullVersion && healthPercent == 100);
                return hasFlag(0x2000);
            case 32768:
                setFlagIf(32768, gameMode != 1 && crashCount >= 40);
                return hasFlag(32768);
            case 65536:
                setFlagIf(65536, airCounter >= 10);
                return hasFlag(65536);
            case 256:
                if (hasSpecialA) {
                    for (int i = 0; i < spriteCount; i++) {
                        final Effect effect = entries[i];
                        if (isSolidType(effect.toY)) {
                            return false;
                        }
                    }

                    setFlagIf(256, true);
                }
                return hasFlag(256);
            case 2:
                return hasFlag(2);
            case 1024:
                return hasFlag(1024);
            case 512:
                return hasFlag(512);
            case 1:
                setFlagIf(1, gameMode == 1 && getLevelStat(boardIndex, currentStage) == 1);
                return hasFlag(1);
            case 2048:
                setFlagIf(0x800, gameMode == 1 && getLevelStat(boardIndex, currentStage) > 9);
                return hasFlag(0x800);
            case 4:
                setFlagIf(4, fullVersion && airCounter == 0);
                return hasFlag(4);
            case 8:
                setFlagIf(8, fullVersion && healthPercent == 100);
                return hasFlag(8);
            case 16384:
                return hasFlag(16384);
            case 128:
                if (finished2) {
                    for (int i = 0; i < spriteCount; i++) {
                        final Effect effect2 = entries[i];
                        if (effect2.toY == 7 || effect2.toY == 6) {
                            return false;
                        }
                    }

                    setFlagIf(128, true);
                }
                return hasFlag(128);
            default:
                return false;

            case 16:
                setFlagIf(16, eventTime > 0 && stopX < eventTime && eventTime - stopX <= 32768);
                return hasFlag(0x10);
        }
    }

    public static final void grantAchievements() {
        for (int i = 0; i < 17; i++) {
            if (checkAchievement(i)) {
                addScore(shadeOf(i));
            }
        }
    }

    public static final void describeAchievements() {
        boolean anyAchievements = false;
        textBuffer.append("|");
        textBuffer.append(getString(20));
        for (int i = 0; i < 17; i++) {
            if (checkAchievement(i)) {
                anyAchievements = true;
                String name = textOf(i);
                String score = String.valueOf(shadeOf(i));
                textBuffer.append("|");
                textBuffer.append(name);
                textBuffer.append(" +");
                textBuffer.append(score);
            }
        }

        if (!anyAchievements) {
            textBuffer.append("|");
            textBuffer.append(getString(19));
        }
    }

    public static final void resetGameState() {
        menuSelY = 0;
        healthPercent = 0;
        menuScrollY = 0;
        currentStage = startStage;
        fullVersion = false;
        creditsRunning = false;
        collisionEnabled = false;
        active = false;
        flashing = false;
        flashStart = -1;
        confirmPrompt = false;
        hiScore = -1;
        inGame = false;
        barHeight = shadeMid(boardIndex, currentStage);
        hiTime = shadeHigh(boardIndex, currentStage);
        menuAnimating = true;
        headerDirty = true;
        gameWon = false;
        gameLost = false;
        cheatEnabled = false;
        hasCheat = false;
        accelerating = false;
        flagU = false;
        if (gameMode == 1) {
            playerName = String.valueOf(getLevelStat(boardIndex, currentStage) + 1);
        }
        setPalette(boardIndex, currentStage);

        if (boardIndex == 0) {
            barColor = 0x957550;
        } else {
            if (boardIndex == 1) {
                barColor = 0x666531;
            } else {
                barColor = 0x96c7db;
            }
        }

        finished = gameMode == 1;
        dashTimer = 0;
        rank = -1;
        airTime = -1;
        activeIndex = -1;
        anchorY = -1;
        jumpStartX = -1;
        brakeStartX = -1;
        braking = false;
        canClimb = false;
        climbing = false;
        statValue = 0;
        resetStartPosition();
        resetEventState();
        for (int i = 0; i < boardValues.length; i++) {
            boardValues[i] = 0;
        }

        cameraMode = 0;
        hintCount = 0;
        hintText = "0";
    }

    public static final void updateTimeLeft() {
        advanceTarget(divFixed2(60, 1000), barX);
        int timeLeft = targetDeltaX(barX);
        menuRows = (menuRows < 0) ? timeLeft : ((menuRows > timeLeft) ? timeLeft : menuRows);
        active = timeLeft < 40000;
        if (timeLeft <= 0) {
            finishGame(0);
        }
    }

    public static final void finishGame(final int result) {
        if (creditsRunning) {
            return;
        }

        clearSelection();
        cancelTarget();
        stopBoost();
        if (!fadeOut) {
            rank = result;
            fullVersion = false;
            startPhaseFive();
            setPendingCommand(51);
            creditsRunning = true;
        }
    }

    public static final void checkLevelEnd() {
        if (creditsRunning) {
            return;
        }

        clearSelection();
        if (!fadeDone && !fadeOut && frozen && boosting) {
            finishGame(7);
            return;
        }
        if (gameMode == 1 && !fadeDone && anyEffectFlagged()) {
            finishGame(8);
            return;
        }
        if (gameMode == 1 && !fadeDone && climbing) {
            finishGame(10);
            return;
        }
        if (gameMode == 1 && !fadeDone && canClimb) {
            finishGame(9);
            return;
        }
        cancelTarget();
        stopBoost();
        fullVersion = true;
        startPhaseFour();
        fadeDone = false;
        setPendingCommand(51);
        creditsRunning = true;
    }

    public static final boolean anyEffectFlagged() {
        for (int i = 0; i < spriteCount; i++) {
            final Effect effect = entries[i];
            if (effect.toY != -1 && (effect.flags & 0x10) != 0) {
                return true;
            }
        }
        return false;
    }

    public static final void finishRound() {
        flagU = false;
        if (gameMode == 1) {
            setLevelStat(boardIndex, currentStage, getLevelStat(boardIndex, currentStage) + 1);
        }
        if (gameMode == 1 && !fullVersion) {
            setRecord(gameMode, boardIndex, currentStage, -1);
        } else {
            if (gameMode == 1) {
                setLevelCompleted(boardIndex, currentStage, true);
                setChallengeCompleted(boardIndex, currentStage, true);
            }
            grantAchievements();
            if (getRecord(boardIndex, currentStage) < menuSelY) {
                setRecord(gameMode, boardIndex, currentStage, menuSelY);
                cheatEnabled = true;
            }
            if (gameMode == 2) {
                if (mapHeight == 0) {
                    hasCheat = true;
                }
                if (menuSelY > mapHeight) {
                    mapHeight = menuSelY;
                    System.arraycopy(boardValues, 0, flashTimers, 0, flashTimers.length);
                    gameWon = true;
                } else if (menuSelY < mapHeight) {
                    gameLost = true;
                }
            }
        }
        accelerating = false;
        dragging = fullVersion;
        creditsPos = menuSelY;
        infiniteLives = gameWon;
        slowMotion = gameLost;
        fastForward = cheatEnabled;
        restartPending = hasCheat;
        saveMark();
    }

    public static final void addScore(final int amount) {
        menuSelY += amount;
        menuSelY = (menuSelY > 9999990) ? 9999990 : menuSelY;
        menuAnimating = true;
        if (gameMode == 2) {
            final int stage = bulletX[barX] >> 13;
            if (stage > cameraMode && stage < boardValues.length) {
                cameraMode = stage;
                boardValues[cameraMode] = menuSelY;
            }
        }
    }

    public static final void addScroll(final int amount) {
        menuScrollY += amount;
        menuScrollY = (menuScrollY > 128) ? 128 : menuScrollY;
        headerDirty = true;
    }

    public static final void changeHealth(final int amount) {
        if (inGame) {
            return;
        }
        // A cheap hash of health and score picks the particle style.
        final int seed = (healthPercent + menuSelY) ^ 0xdeece66d;
        Effect.spawnScatter(bulletX[barWidth], bulletY[barWidth], 5, 90, 30, (((seed * -554899859 + 11) & 0x7fffffff) & 1) == 0 ? 4 : 2);
        healthPercent += amount;
        confirmPrompt = true;
        healthPercent = (healthPercent > 100) ? 100 : healthPercent;
        if (healthPercent == 100) {
            Effect.spawnTimed(bulletX[barX], bulletY[barX], 0, 7, 10, 10);
            bulletLife[barX] = 0;
            inGame = true;
        }
        if (healthPercent == 100 && jumpStartX > 0) {
            checkLevelEnd();
        } else if (healthPercent == 100) {
            finishGame(13);
        }
    }

    public static final boolean canPlace(final int x, final int y) {
        if (gameMode == 1) {
            return x > creditsSpeed || (x == creditsSpeed && y > creditsMax);
        }
        return !isChallengeCompleted(x, y);
    }

    public static boolean hasAnyExtra() {
        for (int i = 0; i < 27; i++) {
            if (extraValues[i] >= 1) {
                return true;
            }
        }
        return false;
    }

    public static void startCampaignMode() {
        gameMode = 1;
        advanceUnlocks();
    }

    public static void setCampaignMode() {
        gameMode = 1;
    }

    public static void setPracticeMode() {
        gameMode = 0;
    }

    public static void startChallengeMode() {
        gameMode = 2;
        clearBestSplits();
        mapHeight = 0;
    }

    public static void abandonStage() {
        if (gameMode == 1) {
            setRecord(1, boardIndex, currentStage, -1);
            setLevelCompleted(boardIndex, currentStage, false);
        }
    }

    public final void quitStage() {
        if (gameMode == 1) {
            setRecord(1, boardIndex, currentStage, -1);
            setLevelCompleted(boardIndex, currentStage, false);
        }
        resetChallenge();
    }

    public static boolean isCampaignMode() {
        return gameMode == 1;
    }

    public static boolean isPracticeMode() {
        return gameMode == 0;
    }

    public static boolean isChallengeMode() {
        return gameMode == 2;
    }

    public static boolean isCampaignWon() {
        return gameMode == 1 && fullVersion;
    }

    public static boolean allStagesPlayed() {
        for (int stage = 0; stage < 9; stage++) {
            if (getRecord(boardIndex, stage) < 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isLastBoard() {
        return boardIndex == 2;
    }

    public static boolean isBeyondUnlockedBoard() {
        if (gameMode == 1) {
            return boardIndex > creditsSpeed;
        }
        return false;
    }

    // Picks the first unlocked stage of the board that has no result yet.
    public static final void selectFirstOpenStage(final int board) {
        startStage = 0;
        if (gameMode == 1) {
            for (int stage = 0; stage < 9; stage++) {
                int limit = getRecord(board, stage);
                if (!canPlace(board, stage) && limit < 0) {
                    startStage = stage;
                    return;
                }
            }
        }
    }

    public static void selectFirstBoard() {
        boardIndex = 0;
        boardChanged = true;
        selectFirstOpenStage(boardIndex);
    }

    public static void selectSecondBoard() {
        boardIndex = 1;
        boardChanged = true;
        selectFirstOpenStage(boardIndex);
    }

    public static void selectThirdBoard() {
        boardIndex = 2;
        boardChanged = true;
        selectFirstOpenStage(boardIndex);
    }

    // Unlocks three more stages once every unlocked stage has a result, moving on to the next board when full.
    public static void advanceUnlocks() {
        resetLimits();
        if (gameMode == 1) {
            for (int stage = 0; stage < creditsMax + 1; stage++) {
                if (getRecord(creditsSpeed, stage) < 0) {
                    return;
                }
            }
            creditsMax += 3;
            if (creditsMax > 8 && creditsSpeed < 2) {
                creditsMax = 2;
                creditsSpeed++;
                return;
            }
            if (creditsMax > 8 && creditsSpeed == 2) {
                creditsMax = 8;
            }
        }
    }

    public static void restoreRoundResult() {
        fullVersion = dragging;
        menuSelY = creditsPos;
        gameWon = infiniteLives;
        gameLost = slowMotion;
        cheatEnabled = fastForward;
        hasCheat = restartPending;
        restoreMark();
    }

    public static boolean canContinue() {
        return true;
    }

    public static final void clearBestSplits() {
        for (int i = 0; i < flashTimers.length; i++) {
            flashTimers[i] = 0;
        }
    }

    public static final void updateBestSplit() {
        int segment = bulletX[barX] >> 13;
        if (segment >= 0 && segment < flashTimers.length && flashTimers[segment] > hintCount) {
            hintCount = flashTimers[segment];
            hintText = String.valueOf(hintCount);
        }
    }

    public static void resetChallenge() {
        clearBestSplits();
        hintCount = 0;
        hintText = "0";
        mapHeight = 0;
    }

    public static final void loadCheatSetting() {
        String appProperty = midlet.getAppProperty("Enable-Cheats");
        cheatsAllowed = appProperty != null && "true".equals(appProperty);
    }

    // Marks every stage of the current board as completed; the first stages get their preset scores.
    public static final void completeBoardCheat(final int screen, int presetCount) {
        if (screen == 16 && gameMode == 1) {
            for (int stage = 0; stage < 9; stage++) {
                int score = 100;
                if (presetCount > 0) {
                    score = shadeDark(boardIndex, stage);
                    presetCount--;
                }
                setRecord(1, boardIndex, stage, score);
                setLevelCompleted(boardIndex, stage, true);
                setChallengeCompleted(boardIndex, stage, true);
                if (stage == currentStage) {
                    menuSelY = score;
                }
                if (creditsMax < stage) {
                    creditsMax = stage;
                }
            }
            fadeDone = true;
            checkLevelEnd();
        }
    }

    public static void handleCheatCode(final int code) {
        if (cheatsAllowed) {
            int key = getCurrentSlot();
            switch (code) {
                case 4369:
                    fadeActive = true;
                    return;
                case 4370:
                    if (key == 16) {
                        checkLevelEnd();
                        return;
                    }
                    break;
                case 4371:
                    creditsMax = 8;
                    creditsSpeed = 2;
                    for (int i = 0; i < 27; i++) {
                        filledCells[i] = true;
                    }
                    break;
                case 4372:
                    fadeActive = true;
                    fadeOut = true;
                    return;
                case 8736:
                    completeBoardCheat(key, 0);
                    break;
                case 8737:
                    completeBoardCheat(key, 1);
                    return;
                case 8738:
                    completeBoardCheat(key, 2);
                    return;
                case 8739:
                    completeBoardCheat(key, 3);
                    return;
                case 8740:
                    completeBoardCheat(key, 4);
                    return;
                case 8741:
                    completeBoardCheat(key, 5);
                    return;
                case 8742:
                    completeBoardCheat(key, 6);
                    return;
                case 8743:
                    completeBoardCheat(key, 7);
                    return;
                case 8744:
                    completeBoardCheat(key, 8);
                    return;
                case 8745:
                    completeBoardCheat(key, 9);
                    return;
                default:
                    break;
            }
        }
    }
    public static DataInputStream dataInput;
    public static int selectedItem;
    private static boolean initialized;
    public static boolean frameHandled;
    public static int[] bulletState;
    public static int worldWidth;
    public static int worldHeight;
    public static int savedCursorX;
    public static int savedCursorY;
    private static boolean cheatsAllowed;
    public static int scrollSpeed;
    public static int startStage;
    public static boolean boardChanged;
    public static int displayMode = -1;
    public static int[] extY;
    public static int[] extX;
    public static short[] packedValues;
    public static int redrawCounter;
    public static int menuTop;

    public static void initState() {
        cacheHolder = new RandomSource(getLoopState());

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
        loadCheatSetting();
        loopState = 0;
    }

    public static boolean isPlaying() {
        return loopState > 0;
    }

    public static void enterLoadState() {
        loopState = 1;
        requestPreviewRefresh();
    }

    public final void prepareGame() {
        if (loopState < 1) {
            enterLoadState();
        }
        resetGameState();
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
        resetGame();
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
        int elapsed = getTime() - lastFrameTime;
        for (int i = layerIndex; --i >= 0; ) {
            activeSprites[i].advance(elapsed);
        }
        lastFrameTime = getTime();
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

        int start = first, end = last, pivot = activeSprites[first].lifetime;
        while (first < last) {
            while (activeSprites[last].lifetime >= pivot && first < last) {
                last--;
            }

            if (first != last) {
                swapSprites(last, first);
                first++;
            }

            while (activeSprites[first].lifetime <= pivot && first < last) {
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
        int screenY = ((viewY - effect.y) + 54613) * 6 >> 12;
        int screenX = ((effect.x - viewX) + 43690) * 6 >> 12;
        int size = 70 + (sinLookup(effect.getProgress() >> 1) >> 8);
        int seed = effect.toX;
        int range = larger(1, 20 * size >> 8);
        range <<= 1;
        int swing = sinLookup(size) * (smaller(128, 160) * 30 >> 8) >> 16;
        drawParticles(blendColor(16746496, 16724736, size), screenX, screenY, 220 * effect.toY >> 8, swing * 160 >> 8, seed, range, size);
        drawParticles(blendColor(16763904, 16746496, size), screenX, screenY, effect.toY, swing * 70 >> 8, seed, range, size);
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
        fillRect(graphics, x - inset, y - r, inset << 1, r << 1);
        fillRect(graphics, x - r, y - inset, r - inset, inset << 1);
        fillRect(graphics, x + inset, y - inset, r - inset, inset << 1);
    }

    public static final void drawSprite(Effect e) {
        int wobbleX = sinLookup(getTime() >> 1) << 1 >> 16;
        int wobbleY = sinLookup((getTime() >> 1) + 128) << 1 >> 16;
        graphics.setColor(0);
        int screenX = (e.x - viewX + 43690) * 6 >> 12;
        int screenY = (viewY - e.y + 54613) * 6 >> 12;

        if ((e.lastUpdate & 1) != 0) {
            if (e.toX != 0) {
                int nearX = screenX - wobbleX;
                int nearY = screenY - wobbleY;
                // the previous position is packed: x in the high half, |y| and its sign in the low half
                int prevX = ((((e.toX >> 16) << 12) / 6) - viewX + 43690) * 6 >> 12;
                int prevWorldY;
                if ((e.toX & 0x8000) != 0) {
                    prevWorldY = -(((e.toX & 0x7FFF) << 12) / 6);
                } else {
                    prevWorldY = ((e.toX & 0x7FFF) << 12) / 6;
                }
                int prevY = (viewY - prevWorldY + 54613) * 6 >> 12;
                drawDottedLine(nearX, nearY, prevX, prevY, (15 * e.fromTime) >> 12, 16755200);
            }

            int absY = (e.y * 6) >> 12;
            if (absY < 0) {
                absY = -absY;
            }
            e.toX = (e.y >= 0 ? 0 : 32768) | (((e.x * 6) >> 12) - wobbleX << 16) | ((absY - wobbleY) & Short.MAX_VALUE);
        }

        if ((e.lastUpdate & 2) != 0) {
            fillRect(graphics, screenX, screenY, (3 * e.fromTime) >> 12, (3 * e.fromTime) >> 12);
        }

        if ((e.lastUpdate & 4) != 0) {
            drawLine(graphics, screenX - wobbleX, screenY - wobbleY, screenX + wobbleX, screenY + wobbleY);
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
            fillRect(g, x - (w >> 1), y - (h >> 1), w, h);
        }
    }

    public final void handleRecord(String name) {
        if (name.equals("stuntman2gamedata")) {
            hasSavedData = false;
            resetLevelRecords();
            resetChallengeRecords();
            creditsSpeed = 0;
            creditsMax = 2;
        } else if (name.equals("gamefile")) {
            cancelRecording();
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
            return readRecording(data, offset);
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
            return writeRecording(data, offset);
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

        noiseSource.toY = -1;
        noiseSource.lifetime = (cellStates[30] << 12) / 6;
        paused = false;
        gameOver = false;
        levelLocked = false;
        bonusActive = false;
    }

    public static final void setCameraMode(boolean mode) {
        viewOffsetX = cameraStartX;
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
            noiseSource.toY = 30;
            int x = viewOffsetX >> 16;
            int y = cameraZ >> 16;
            x += -((0 - viewX + 43690) * 6 >> 12);
            y += -((viewY - 109226 + 54613) * 6 >> 12);

            noiseSource.x = (x << 12) / 6;
            noiseSource.y = ((160 - y) << 12) / 6;
            levelLocked = true;
        }
    }

    public static final void updateRace() {
        setRotation(sinLookup(animFrame2) >> 10, animFrame2 * 3, sinLookup(animFrame2 + 128) >> 10);
        if (coinScore == 0) {
            viewOffsetX -= cameraSpeed;
            if (viewOffsetX <= cameraMinZ) {
                viewOffsetX = cameraMinZ;
                coinScore = 1;
            }
        } else if (coinScore == 1) {
            if (paused) {
                coinScore = 2;
                return;
            }
            if (levelLocked) {
                noiseSource.x += shakeY;
                noiseSource.y += hitCount2;
                int distX = noiseSource.x - bulletX[barX];
                if (distX < 0) {
                    distX = -distX;
                }
                int distY = noiseSource.y - bulletY[barX];
                if (distY < 0) {
                    distY = -distY;
                }
                if (distX < noiseSource.lifetime && distY < noiseSource.lifetime) {
                    noiseSource.toY = -1;
                    levelLocked = false;
                    int bonus = hasSpecialC ? 20 : 10;
                    addScroll(bonus);
                    Effect.spawnTimed(noiseSource.x, noiseSource.y, 0, 7, 10, 10);
                } else if (bulletY[barX] > noiseSource.y) {
                    noiseSource.toY = -1;
                    levelLocked = false;
                    Effect.spawnTimed(noiseSource.x, noiseSource.y, 0, 7, 10, 10);
                }
            }
            if (!levelLocked && healthPercent < 100) {
                placeTarget();
            }
        } else if (coinScore == 2) {
            viewOffsetX -= cameraSpeed;
            cameraZ -= cameraSpeed;
            if (viewOffsetX <= cameraMinY) {
                viewOffsetX = cameraMinY;
            }
            if ((cameraZ >> 16) < -36) {
                if (gameOver) {
                    coinScore = 0;
                    gameOver = false;
                } else {
                    int rowY = cameraZ >> 16;
                    int offsetY = (54613 + viewY - 109226) * 6 >> 12;
                    aiCar.x = bulletX[barX];
                    aiCar.y = ((160 - (rowY + -offsetY)) << 12) / 6;
                    coinScore = 3;
                }
            }
        } else if (coinScore == 3) {
            aiCar.y -= speedStep;
            aiCar.x = bulletX[barX];
            int groundY;
            int carX = aiCar.x;
            int segment = findSegment(aiCar.x);
            if (segment == -1) {
                groundY = curveY[curveCount - 1];
            } else {
                int t = divFixed(carX - curveX[segment], curveX[segment + 1] - curveX[segment]);
                groundY = (int) (((long) curveY[segment] * (4096 - t) + (long) curveY[segment + 1] * t) >> 12);
            }
            int gap = aiCar.y - groundY;
            int absGap = gap < 0 ? -gap : gap;
            if (absGap < frameStep) {
                aiCar.y = groundY + frameStep;
            }

            if (!creditsRunning && !bonusActive && bulletY[barX] > aiCar.y) {
                bonusActive = true;
                checkLevelEnd();
            }
        }

    }

    public static final void renderRaceFrame() {
        Graphics g = graphics;
        g.setColor(0);
        drawScenery();
        if (levelLocked) {
            int x = (noiseSource.x - viewX + 43690) * 6 >> 12;
            int y = (viewY - noiseSource.y + 54613) * 6 >> 12;
            g.setColor(16711680);
            g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
        } else if (coinScore >= 3) {
            g.setColor(0);
            int screenX = (aiCar.x - viewX + 43690) * 6 >> 12;
            int left = screenX - (barWidth2 >> 1);
            int screenY = (viewY - aiCar.y + 54613) * 6 >> 12;
            for (int rowY = screenY - (barHeight2 >> 1); rowY > -12; rowY -= barHeight2) {
                labelWidth = noiseCosine((bulletX[barX] >> 10) + (rowY >> 1), 4, 6);
                g.drawRect(left - labelWidth, rowY, barWidth2, barHeight2);
            }
            if (bonusActive) {
                int sway = noiseCosine((bulletX[barX] >> 10) + (screenY - 12 >> 1), 4, 6);
                drawSprite(g, 32, left - sway, screenY - 12);
            }
        }
    }

    public static final void drawScenery() {
        fillProjectedCircle(0, 4, 0, 18688);
        fillProjectedCircle(13, 4, 0, 11520);
        projectLine(8, -10, 0, false);

        projectLine(63, -7, 0, true);
        projectLine(67, -15, 0, true);
        projectLine(65, -6, 0, true);
        projectLine(22, 0, 0, true);

        int swingX = sinLookup(animFrame2 * 60) * 55 >> 16;
        int angle = animFrame2 * 60;
        int swingZ = sinLookup(angle + 128) * 55 >> 16;

        projectLine(swingX, -17, swingZ, false);
        projectLine(-swingX, -17, -swingZ, true);

        swingX = sinLookup(angle) * 11 >> 16;
        swingZ = sinLookup(angle + 128) * 11 >> 16;

        projectLine(65 + swingX, -6 + swingZ, 0, false);
        projectLine(65 - swingX, -6 - swingZ, 0, true);

        projectLine(-14, 21, 13, false);
        projectLine(13, 21, 13, true);
        projectLine(-14, 21, -13, false);
        projectLine(13, 21, -13, true);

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
    public static int tickCount;
    public static int stage;
    public static int subStage;
    public static int[] entityData;
    public static int[] entityState;
    public static boolean showOverlay;
    public static int video;
    public static int viewOffsetX;
    public static int viewAngle;
    public static int projX;
    public static int projY;
    public static int projZ;
    public static int electDice;
    public static int backgroundBuilt;
    public static int waterCount;
    public static int firstVisibleColumn;
    public static int lastVisibleColumn;
    public static int scrollX;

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
        int screenY = (projY << 8) / projZ + (cameraZ >> 16);
        if (draw)
        {
            drawLine(graphics, screenX, screenY, video, lastScreenY);
        }
        video = screenX;
        lastScreenY = screenY;
    }

    public static final void fillProjectedCircle(int x, int y, int z, int radius)
    {
        transformPoint(x, y, z);
        projZ += 153600;
        int centerX = (projX << 8) / projZ;
        int centerY = (projY << 8) / projZ + (cameraZ >> 16);
        int size = (projX + radius << 8) / projZ - centerX >> 1;
        int screenX = centerX + (viewOffsetX >> 16);
        graphics.fillArc(screenX - (size >> 1), centerY - (size >> 1), size, size, 0, 360);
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
        drawRect(55842963603L);
        waterCount = 0;
        Main.bottomMargin = bottomMargin;
        if (Main.bottomMargin != 0)
        {
            clipRect(graphics, 0, 0, screenWidth, screenHeight - Main.bottomMargin);
        }
        drawBackground();
        if (gameOver || paused)
        {
            renderRaceFrame();
        }
        int index = 0;
        int scaledX;
        scrollX = -((scaledX = (0 - viewX + 43690) * 6) >> 12);
        int scaledY;
        scrollY = -((scaledY = (54613 + viewY - 109226) * 6) >> 12);
        drawObjects(false);
        drawTerrain();
        drawObjects(true);
        drawSprites();
        drawUnitSprite(barX, barY, barWidth, barHeight);
        renderSprites();
        if (carIndex != -1)
        {
            drawUnitSprite(carIndex, ladderHeight, ladderTop, hiTime);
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
        popTransform();
    }

    /**
     * Накладывание спрайтов на уровень
     */
    public static final void drawTerrain()
    {
        Graphics graphics = Main.graphics;
        int count = objectCount;
        firstVisibleColumn = scrollX / 12 - 1;
        lastVisibleColumn = firstVisibleColumn + 11 + 2;
        int unusedOffset = 0;
        for (int column = firstVisibleColumn; column < lastVisibleColumn; column++)
        {
            int tile = clamp(column, 0, count - 1);
            byte type = 0;
            if (column == tile)
            {
                type = buffer[tile];
            }
            int top;
            if ((top = noteData[tile] - scrollY) < 160)
            {
                int x = column * 12 - scrollX;
                if (type != 7)
                {
                    graphics.setColor(barColor);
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
                type = buffer[tile];
            }
            int top;
            int y;
            if (type != 7 && (y = (top = noteData[tile] - scrollY) + (column != tile ? column & 1 : 0)) <= 160)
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
                    imageId = 35 + (boardIndex << 2) + variant;
                }
                else
                {
                    imageId = 34;
                }
                int spriteId = imageId;
                // Спрайт для тайла
                drawSpriteFrame(graphics, spriteId, x - 0, y, type >> 2);
            }
        }
    }

    public static final void drawWater()
    {
        Graphics graphics = Main.graphics;
        firstVisibleColumn = larger(firstVisibleColumn, 0);
        lastVisibleColumn = smaller(lastVisibleColumn, objectCount);
        for (int column = firstVisibleColumn; column < lastVisibleColumn; column++)
        {
            byte type = buffer[column];
            short height = noteData[column];
            if (type == 7)
            {
                graphics.setColor(5932176);
                fillRect(graphics, column * 12 - scrollX, height - scrollY + 12, 12, 160 - (height - scrollY - 12));
            }
        }
        for (int column = firstVisibleColumn; column < lastVisibleColumn; column++)
        {
            byte type;
            if ((type = buffer[column]) == 7)
            {
                short height = noteData[column];
                int x = column * 12;
                int variant = type;
                int imageId;
                if (type != 7)
                {
                    if (variant > 3)
                    {
                        variant -= 3;
                    }
                    imageId = 35 + (boardIndex << 2) + variant;
                }
                else
                {
                    imageId = 34;
                }
                int spriteId = imageId;
                drawSpriteFrame(graphics, spriteId, x - scrollX - 0, height - scrollY, type >> 2);
                int left = column - 1;
                int right = column + 1;
                // redraw the neighbouring land tiles over the water
                if (left >= 0 && buffer[left] != 7)
                {
                    short leftHeight = noteData[column - 1];
                    int leftX = left * 12;
                    int leftType;
                    int leftImage;
                    if ((leftType = buffer[left]) != 7)
                    {
                        if (leftType > 3)
                        {
                            leftType -= 3;
                        }
                        leftImage = 35 + (boardIndex << 2) + leftType;
                    }
                    else
                    {
                        leftImage = 34;
                    }
                    int leftSprite = leftImage;
                    drawSpriteFrame(graphics, leftSprite, leftX - scrollX - 0, leftHeight - scrollY, buffer[left] >> 2);
                }
                if (right < objectCount && buffer[right] != 7)
                {
                    short rightHeight = noteData[right];
                    int rightX = right * 12;
                    int rightType;
                    int rightImage;
                    if ((rightType = buffer[right]) != 7)
                    {
                        if (rightType > 3)
                        {
                            rightType -= 3;
                        }
                        rightImage = 35 + (boardIndex << 2) + rightType;
                    }
                    else
                    {
                        rightImage = 34;
                    }
                    int rightSprite = rightImage;
                    drawSpriteFrame(graphics, rightSprite, rightX - scrollX - 0, rightHeight - scrollY, buffer[right] >> 2);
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
        Graphics graphics = Main.graphics;
        int unusedOffset = 0;
        int top = 45 + (viewY >> 14);
        graphics.drawImage(backgroundImage, 0, top, 0);
        graphics.setColor(incorrectColor);
        fillRect(graphics, 0, larger(0, top + 64), 128, 160 - larger(0, top + 35));
        drawHorizonGradient(top);
    }

    // Draws one column of the background: sky, then hill layers depending on the theme
    public static final void drawBackgroundColumn(Graphics graphics, int seed, int x, int height)
    {
        int skyHeight = height * 141 >> 8;
        int groundHeight = height - skyHeight;
        if (defaultPalette)
        {
            drawSkyColumn(graphics, seed, x, skyHeight);
            int peak = skyHeight - ((noiseCosine(seed, 1, 4) + noiseCosine(seed, 5, 2) + noiseLinear(seed, 5, 2))
                    * (skyHeight + (skyHeight >> 1)) >> 8) + (skyHeight >> 2);
            int limited = smaller(peak, skyHeight);
            int ridge = limited - noiseCosine(seed, 5, 3);
            int speckleTop = ridge;
            graphics.setColor(warningColor);
            fillRect(graphics, x, smaller(ridge, skyHeight), 1, skyHeight);
            int y = skyHeight + (skyHeight - smaller(ridge, skyHeight) >> 2);
            graphics.setColor(mistakeColor);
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
                graphics.setColor(blendColor(blendColor(successColor, warningColor, 130), warningColor, mix));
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
                graphics.setColor(blendColor(successColor, blendColor(successColor, warningColor, 130), mix));
                fillRect(graphics, x, y, 1, 1);
                lowerFade -= lowerStep;
            }
        }
        else
        {
            drawSkyColumn(graphics, seed, x, skyHeight);
            if (boardIndex == 0)
            {
                int peak = skyHeight - ((noiseCosine(seed, 1, 4) + noiseCosine(seed, 5, 2) + noiseLinear(seed, 5, 2))
                        * (skyHeight + (skyHeight >> 1)) >> 8) + (skyHeight >> 2);
                int limited = smaller(peak, skyHeight);
                int ridge = limited - noiseCosine(seed, 5, 3);
                int speckleTop = ridge;
                graphics.setColor(warningColor);
                fillRect(graphics, x, smaller(ridge, skyHeight), 1, height);
                int y = skyHeight + (skyHeight - smaller(ridge, skyHeight) >> 2);
                graphics.setColor(mistakeColor);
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
                    graphics.setColor(blendColor(blendColor(successColor, warningColor, 130), warningColor, mix));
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
                    graphics.setColor(blendColor(successColor, blendColor(successColor, warningColor, 130), mix));
                    fillRect(graphics, x, y, 1, 1);
                    lowerFade -= lowerStep;
                }
            }
            else
            {
                if (boardIndex == 1)
                {
                    int farTop = skyHeight - ((noiseCosine(seed, 1, 5) + noiseCosine(seed, 5, 2)) * skyHeight >> 8);
                    int nearTop = skyHeight - ((noiseCosine(seed + 10000, 1, 5) + noiseCosine(seed + 10000, 5, 2)) * skyHeight >> 8);
                    graphics.setColor(warningColor);
                    fillRect(graphics, x, farTop, 1, skyHeight);
                    graphics.setColor(mistakeColor);
                    drawSpeckles(graphics, x, farTop, noiseCosine(seed, 3, 7) >> 1);
                    graphics.setColor(errorColor);
                    fillRect(graphics, x, nearTop, 1, skyHeight);
                    graphics.setColor(correctColor);
                    drawSpeckles(graphics, x, nearTop, noiseCosine(seed + 10000, 3, 7) >> 1);
                    int thirdTop = skyHeight + (groundHeight * 90 >> 8) - ((noiseCosine(seed, 1, 6) + noiseCosine(seed, 4, 3)) * skyHeight >> 8);
                    int fourthTop = skyHeight + (groundHeight * 90 >> 8) - ((noiseCosine(seed + 9000, 1, 6) + noiseCosine(seed + 9000, 4, 3)) * skyHeight >> 8);
                    graphics.setColor(successColor);
                    fillRect(graphics, x, thirdTop, 1, skyHeight);
                    graphics.setColor(gridColor);
                    drawSpeckles(graphics, x, thirdTop, noiseCosine(seed, 3, 7) >> 1);
                    graphics.setColor(skyColor);
                    fillRect(graphics, x, fourthTop + 5, 1, skyHeight);
                    graphics.setColor(winColor);
                    drawSpeckles(graphics, x, fourthTop + 5, noiseCosine(seed + 10000, 3, 7) >> 1);
                    int fifthTop = skyHeight + groundHeight - ((noiseCosine(seed, 1, 7) + noiseCosine(seed, 3, 4)) * skyHeight >> 8);
                    graphics.setColor(incorrectColor);
                    fillRect(graphics, x, fifthTop, 1, skyHeight);
                    graphics.setColor(loseColor);
                    drawSpeckles(graphics, x, fifthTop, noiseCosine(seed, 3, 7) >> 1);
                    return;
                }
                if (boardIndex == 2)
                {
                    int farTop = skyHeight - ((noiseLinear(seed, 1, 4) + noiseLinear(seed, 4, 2)) * skyHeight >> 8);
                    int nearTop = skyHeight - ((noiseLinear(seed + 10000, 1, 4) + noiseLinear(seed + 10000, 4, 2)) * skyHeight >> 8);
                    graphics.setColor(warningColor);
                    fillRect(graphics, x, farTop, 1, skyHeight);
                    graphics.setColor(mistakeColor);
                    drawSpeckles(graphics, x, farTop, (noiseCosine(seed, 3, 7) >> 1) + 5);
                    graphics.setColor(errorColor);
                    fillRect(graphics, x, nearTop, 1, skyHeight);
                    graphics.setColor(correctColor);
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
                    graphics.setColor(successColor);
                    fillRect(graphics, x, thirdTop, 1, skyHeight);
                    graphics.setColor(gridColor);
                    drawSpeckles(graphics, x, thirdTop, noiseCosine(seed, 3, 7) + 6);
                }
            }
        }
    }

    // Sky gradient with noise clouds, one pixel per row
    public static final void drawSkyColumn(Graphics graphics, int seed, int x, int height)
    {
        int red = fgColor & 0xff0000;
        int green = (fgColor & 0xff00) << 8;
        int blue = (fgColor & 0xff) << 16;
        int redStep = ((accentColor & 0xff0000) - red) / height;
        int greenStep = (((accentColor & 0xff00) << 8) - green) / height;
        int blueStep = (((accentColor & 0xff) << 16) - blue) / height;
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
            int shaded = blendColor(dimColor, red & 0xff0000 | green >> 8 & 0xff00 | blue >> 16, (density * density * density >> 16) * density >> 8);
            int lit = blendColor(hintColor, shaded, density * density * density >> 16);
            graphics.setColor(blendColor(lit, accentColor, depth - 128 << 1));
            fillRect(graphics, x, row, 1, 1);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    public static final void drawHorizonGradient(int top)
    {
        drawGradientBands(top, fgColor, bgColor, 4, 3);
    }

    // Draws colour bands upwards from y, the bands growing taller as they go
    public static final void drawGradientBands(int y, int fromColor, int toColor, int bandShift, int growMask)
    {
        Graphics graphics = Main.graphics;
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
        Graphics graphics = Main.graphics;
        int layer = front ? 64 : 0;
        for (int index = 0; index < eventCount; index++)
        {
            int objectFlag;
            if (((objectFlag = cellHits[index]) & 0x40) != layer)
            {
                int packed = counts[index];
                int screenX = (packed >> 16) - scrollX;
                int screenY = (packed & 0xffff) - scrollY;
                if (screenX + 24 >= 0 && screenX - 24 <= screenWidth && screenY + 24 >= 0 && screenY - 24 <= screenHeight)
                {
                    int kind;
                    drawSprite(graphics, (kind = objectFlag & 0x3f) > 0 ? 47 + boardIndex * 3 + kind : 47, screenX, screenY);
                }
            }
        }
    }
    public static int lineHeight;
    public static int alphaMax;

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
            e = entries[_idx];

            int icon;
            icon = e.toY;

            int selected;
            selected = ((e).toX == 1) ? 1 : 0;

            if (icon != -1) {
                // world to screen coordinates
                int px;
                px = ((((e.x - viewX) + 43690) * 6) >> 12);

                int py;
                py = ((54613 + viewY - e.y) * 6) >> 12;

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
                            ang = 180 - ((getTime() / 50) % 10) * 20;

                            g.drawArc(px - radius, py - radius, d, d, ang, 60);
                            g.drawArc(px - radius, py - radius, d, d, ang + 180, 60);
                        }
                    }

                    if (e.fromTime != -1) {
                        if (px > 116 && !blendOn) {
                            blendOn = true;
                            bannerHeight = _idx;
                            baselineY = (e = entries[_idx]).lastUpdate;

                            if (bannerHeight != savedBanner) {
                                lineHeight = 128;
                                alphaMax = 140;
                            }
                        } else {
                            if (visible != 0) {
                                drawMarker(px, e.fromTime, false);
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
                drawMarker(lineHeight, entries[bannerHeight].fromTime, false);
            }

            if (baselineY != -1) {
                drawMarker(alphaMax, entries[baselineY].fromTime, false);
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
                    drawLine(graphics, marker - 2, 8, (marker - 0) + 2, 4);
                    drawLine(graphics, marker - 2, 4, (marker - 0) + 2, 8);
                    break;

                case 2:
                    drawLine(graphics, marker - 2, 8, (marker - 0) + 2, 4);
                    break;

                case 3:
                    drawLine(graphics, marker - 2, 4, (marker - 0) + 2, 8);
                    break;

                case 4:
                    drawLine(graphics, marker, 4, marker, 8);
                    break;

                case 5:
                    drawLine(graphics, marker - 2, 6, (marker - 0) + 2, 6);
                    break;

                case 6:
                    drawLine(graphics, marker - 2 - 1, 4, (marker - 0) + 0, 7);
                    drawLine(graphics, marker, 7, (marker - 0) + 2 + 1, 4);
                    break;

                case 7:
                    drawLine(graphics, marker - 1, 3, marker - 1, 9);
                    drawLine(graphics, marker + 1, 3, marker + 1, 9);
                    break;

                case 8:
                    fillRect(graphics, marker - 1, 5, 3, 3);
                break;
            }
        } else {
            int r;
            r = 5;

            if (kind == 6) {
                drawLine(graphics, marker - 2 - 1, 4, marker, 7);
                drawLine(graphics, marker + 2 + 1, 4, marker, 7);
            } else {
                if (kind == 7) {
                    drawLine(graphics, marker - 1, 3, marker - 1, 9);
                    drawLine(graphics, marker + 1, 3, marker + 1, 9);
                } else {
                    int ext;
                    ext = (statValue << 16) / angleDelta;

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

                drawLine(graphics, dx - lx + 2, dy - ly + 2, dx + lx + 2, dy + ly + 2);
            }
        }

        drawSpriteFrame(graphics, tile, dx, dy, phase);
    }

    public static final void drawUnitSprite(int index, int colorIndex, int iconIndex, int mode) {
        int forward;
        forward = divFixed2(-3, 10);

        int x;
        x = bulletX[index]
            + (int)(((long) sinLookup((((angle[index] * 0x39) >> 12) + 90) * 5825 >> 12) * forward) >> 16)
            - (int)(((long) sinLookup(((angle[index] * 0x39) >> 12) * 5825 >> 12) * 0) >> 16);

        int sx;
        sx = (((x - viewX) + 43690) * 6) >> 12;

        int forward2;
        forward2 = divFixed2(-3, 10);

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
                    hiScore = getTime();
                } else {
                    if (getTime() - hiScore > 1000) {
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
                    flashStart = getTime();
                } else {
                    if (getTime() - flashStart > 1000) {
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
        drawRect(0x0001007D00090008L, L1, 0);
        g.setColor(0xFFFFFF);
        drawLine(g, 0, 0, 0, screenHeight - 1);
        drawLine(g, 0, screenHeight - 1, screenWidth - 1, screenHeight - 1);
        g.setColor(0);
        drawLine(g, 1, 0, 1, screenHeight - 2);
        drawLine(g, 1, screenHeight - 2, screenWidth - 1, screenHeight - 2);
        popTransform();

        drawRect(0x0076007D00090008L, L2, 0);
        g.setColor(0xFFFFFF);
        drawLine(g, screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
        drawLine(g, screenWidth - 1, screenHeight - 1, 0, screenHeight - 1);
        g.setColor(0);
        drawLine(g, screenWidth - 2, 0, screenWidth - 2, screenHeight - 2);
        drawLine(g, screenWidth - 2, screenHeight - 2, 0, screenHeight - 2);
        popTransform();

        drawRect(0x0076002B00090008L, L2, 0);
        g.setColor(0xFFFFFF);
        drawLine(g, screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
        drawLine(g, screenWidth - 1, 0, 0, 0);
        g.setColor(0);
        drawLine(g, screenWidth - 2, 1, screenWidth - 2, screenHeight - 1);
        drawLine(g, screenWidth - 2, 1, 0, 1);
        popTransform();

        drawRect(0x0001002B00090008L, L1, 0);
        g.setColor(0xFFFFFF);
        drawLine(g, 0, 0, 0, screenHeight - 1);
        drawLine(g, 0, 0, screenWidth - 1, 0);
        g.setColor(0);
        drawLine(g, 1, 1, screenWidth - 1, 1);
        drawLine(g, 1, 1, 1, screenHeight - 1);
        popTransform();

        setClip(g, 0, 0, screenWidth, screenHeight - bottomMargin);
    }

    public static final void drawBevelBorder() {
        Graphics g;
        g = graphics;

        g.setColor(0x06101E);
        g.drawRect(0, 3, screenWidth - 1, screenHeight - 7);
        g.drawRect(3, 0, screenWidth - 7, screenHeight - 1);
        drawLine(g, 2, 1, screenWidth - 3, 1);
        drawLine(g, 1, 2, screenWidth - 2, 2);
        drawLine(g, 2, screenHeight - 2, screenWidth - 3, screenHeight - 2);
        drawLine(g, 1, screenHeight - 3, screenWidth - 2, screenHeight - 3);

        g.setColor(0x3E6A88);
        drawLine(g, 3, 1, screenWidth - 4, 1);
        drawLine(g, 2, 2, screenWidth - 3, 2);
        drawLine(g, 3, screenHeight - 2, screenWidth - 4, screenHeight - 2);
        drawLine(g, 2, screenHeight - 3, screenWidth - 3, screenHeight - 3);

        fillRect(g, 1, 3, screenWidth - 2, screenHeight - 6);

        g.setColor(0x548CB3);
        drawLine(g, 4, 2, screenWidth - 5, 2);
        drawLine(g, 3, 3, 3, 3);
        drawLine(g, 2, 4, 2, 4);
        drawLine(g, screenWidth - 4, 3, screenWidth - 4, 3);
        drawLine(g, screenWidth - 3, 4, screenWidth - 3, 4);

        g.setColor(0x2E5075);
        drawLine(g, 4, screenHeight - 3, screenWidth - 5, screenHeight - 3);
        drawLine(g, 3, screenHeight - 4, 3, screenHeight - 4);
        drawLine(g, 2, screenHeight - 5, 2, screenHeight - 5);
        drawLine(g, screenWidth - 4, screenHeight - 4, screenWidth - 4, screenHeight - 4);
        drawLine(g, screenWidth - 3, screenHeight - 5, screenWidth - 3, screenHeight - 5);
    }

    public static final void drawButtonFrame(int fill, int accent) {
        Graphics g;
        g = graphics;
        g.setColor(0);

        drawLine(g, 2, 0, screenWidth - 3, 0);
        drawLine(g, 1, 1, screenWidth - 2, 1);

        drawLine(g, screenWidth - 1, 3, screenWidth - 1, screenHeight - 4);
        drawLine(g, screenWidth - 2, 3, screenWidth - 2, screenHeight - 4);

        drawLine(g, 2, screenHeight - 1, screenWidth - 3, screenHeight - 1);
        drawLine(g, 1, screenHeight - 2, screenWidth - 2, screenHeight - 2);

        drawLine(g, 0, 3, 0, screenHeight - 4);
        drawLine(g, 1, 3, 1, screenHeight - 4);

        g.setColor(fill);
        fillRect(g, 2, 2, screenWidth - 4, screenHeight - 4);

        g.setColor(0);
        drawLine(g, 0, 2, 2, 2);
        drawLine(g, screenWidth - 3, 2, screenWidth - 1, 2);
        drawLine(g, 0, screenHeight - 3, 2, screenHeight - 3);
        drawLine(g, screenWidth - 3, screenHeight - 3, screenWidth - 1, screenHeight - 3);

        g.setColor(accent);
        drawLine(g, 4, 3, screenWidth - 5, 3);
        drawLine(g, 3, 4, 3, 7);
        drawLine(g, screenWidth - 4, 4, screenWidth - 4, 7);
        drawLine(g, 4, screenHeight - 4, screenWidth - 5, screenHeight - 4);
        drawLine(g, 3, screenHeight - 5, 3, screenHeight - 7);
        drawLine(g, screenWidth - 4, screenHeight - 5, screenWidth - 4, screenHeight - 7);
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
            fillRect(g, 0, 0, 128, 10);

            g.setColor(fill);
            fillRect(g, 0, 74, 128, 96);

            hudVisible = false;
            return;
        }

        drawGradientBands(top, fill, bottom, 0x05, 0x0F);
        g.setColor(fill);
        fillRect(g, 0, top, screenWidth, screenHeight - top);
    }

    public static final void drawDiagonalsTop(int color) {
        Graphics g;
        g = graphics;

        g.setColor(color);

        int t;
        t = 0;

        for (int len = screenWidth - 1; len >= 0; len -= 2) {
            drawLine(g, t, t, t + len, t);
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
            drawLine(g, t, screenHeight - t - 1, t + len, screenHeight - t - 1);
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
                    fillRect(g, x + r, y, 24, h);
                    fillRect(g, x + 1, y + 1, 26, 4);
                    fillRect(g, x, y + 2, w, 2);

                    g.setColor(0x666666);
                    fillRect(g, x + r, y + 1, 24, 4);
                    fillRect(g, x + 1, y + 2, 26, 2);

                    g.setColor(0x333333);
                    fillRect(g, x + r, y + 2, 24, 2);

                    int fill;
                    fill = ((100 - healthPercent) * 15728) >> 16;

                    g.setColor(0x66FF55);
                    fillRect(g, x + r, y + 2, fill, 2);
                }
            break;
        }
    }

    public static final void drawBox(Graphics g, int x, int y, int w, int h, int p, boolean active) {
        g.setColor(active ? 0xFA8A37 : 0x3E99D8);
        g.drawRect(x, y, w - 1, h - 2);

        if (p != 0) {
            fillRect(g, x + 2, y + 2, w - 4, h - 5);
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
            fillRect(g, sx, y + 1, seg - 1, h - 1);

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
  public static int gameState = -1;
  public static DataInputStream dataIn;
  public static int pressedKeys;
  public static int releasedKeys;
  public static int tickCounter;
  public static int animationTick;
  public static byte[][] resourceData;
  public static int randomSeed;
  public static int softkeyHeight;
  public static boolean[] keyDown;
  public static boolean[] keyHit;
  public static int[] keyTimes;
  public static int totalTime;
  public static int[] softkeyPositions;
  public static boolean vibrationOn;
  public static boolean recordFlash;
  public static boolean levelWon;
  public static int attemptCount;
  public static int livesLeft;
  public static boolean showHints;
  public static boolean tutorialSeen;
  public static int[] layoutValues;
  public static int backdropStyle;
  public static int titleColor;
  public static int textColor;
  public static int highlightColor;
  public static int shadowColor;
  public static int panelColor;
  public static int menuColor;
  public static int selectedColor;
  public static int hudColor;
  public static int scoreColor;
  public static int barBackColor;
  public static int arrowColor;
  public static int softkeyColor;
  public static int lineColor;
  public static int lockedColor;
  public static int iconColor;
  public static int messageColor;
  public static int bonusColor;
  public static int timerColor;
  public static int levelColor;
  public static int starColor;
  public static int frameColor;
  public static int glowColor;
  public static int backgroundColor;
  public static boolean effectsEnabled;
  private int cachedModeIndex = -1;
  private String cachedModeName;
  private int menuScrollTop;
  public static int gridOffsetX;
  public static int selectedLevel;
  public static boolean previewRefreshRequested;
  public static boolean skipPreviewUpdate;
  public int lastMenuSelection;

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
    if (loadResources(0x1001 | getFeatureMask())) {
      setPendingCommand(52);
    }
  }

  public static void drawTextPage() {
    TextPager pager = pagerForScreen();
    drawRect(1407525215141988L);
    drawBevelBorder();
    drawRect(3096405139390552L);
    pager.paint(graphics);
    popTransform();
    popTransform();
    if (TextPager.wrapped) {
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
    return getString(86 + specialValue);
  }

  public final String getModeName() {
    if (specialValue != cachedModeIndex) {
      textBuffer.setLength(0);
      textBuffer.append(getString(92 + specialValue));
      cachedModeName = textBuffer.toString();
    }
    return cachedModeName;
  }

  public static int getItemIcon(int index) {
    if (getItem(index) == 24) {
      return 0x20005000 | getVolume();
    }
    return 0;
  }

  public final void drawMenu() {
    drawRect(844579556950117L);
    int selected = getCurrentValue();
    int count = getMaxValue();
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
    int rows = smaller(4, getMaxValue());
    int top = screenHeight - rows * 22 >> 1;
    int upArrowY = top + 2;
    int downArrowY = -top + 1;
    for (int row = 0; row < rows; row++) {
      drawMenuItem(row + menuScrollTop, row, top);
    }
    popTransform();
    if (menuScrollTop > 0) {
      drawScrollUpAt(upArrowY);
    }
    if (menuScrollTop < getMaxValue() - 4) {
      drawScrollDownAt(downArrowY);
    }
  }

  private static void drawMenuItem(int index, int row, int top) {
    drawRect(844592441851926L, 0, row * unpackHeight(844592441851926L) + top);
    boolean selected = index == getCurrentValue();
    String label;
    if ((label = getValueName(index)).equals(getString(69))) {
      label = gameLinkUrl;
    }
    int labelWidth = textWidth(0, label);
    int flags = getItemIcon(index);
    drawRect(844592441851924L);
    if (selected) {
      drawButtonFrame(11356929, 14576148);
      int cursorOffset = screenWidth / 14;
      if ((flags & 0xf0000000) == 0x10000000) {
        cursorOffset = screenWidth / 10 + 2;
      } else if ((flags & 0xf0000000) == 0x20000000) {
        cursorOffset = screenWidth / 5 + 2;
      }
      drawSprite(graphics, 12, (screenWidth >> 1) - (labelWidth >> 1) - cursorOffset, screenHeight >> 1);
    } else {
      drawButtonFrame(4024712, 5803958);
    }
    popTransform();
    drawRect(3940834364030990L);
    int textX = (screenWidth >> 1) - (labelWidth >> 1);
    if ((flags & 0xf0000000) == 0x20000000) {
      // label followed by a value sprite
      int sprite = selected ? 10 : 9;
      int x = textX - ((getSpriteWidth(sprite) >> 1) + 2);
      int valueX = x + drawText(0, label, x, screenHeight >> 1, 6);
      valueX += 4;
      drawSpriteFrame(graphics, sprite, valueX, (screenHeight - getSpriteHeight(sprite) >> 1) - 1, flags & 0xfff);
      getSpriteWidth(sprite);
    } else if ((flags & 0xf0000000) == 0x10000000) {
      // on/off sprite in front of the label
      int sprite = selected ? 8 : 7;
      int x = textX - ((getSpriteWidth(sprite) >> 1) + 2);
      drawSpriteFrame(graphics, sprite, x, screenHeight - getSpriteHeight(sprite) >> 1, flags & 1);
      drawText(0, label, x + (getSpriteWidth(sprite) + 4), screenHeight >> 1, 6);
    } else {
      drawText(0, label, textX, screenHeight >> 1, 6);
    }
    popTransform();
    popTransform();
  }

  public static final String getLevelInfoText() {
    textBuffer.setLength(0);
    if (!canPlace(boardIndex, selectedLevel)) {
      int record = getRecord(boardIndex, selectedLevel);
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
      frameDelays[level] = level * 10 * 22;
      if (!canPlace(boardIndex, level)) {
        setPalette(boardIndex, level);
        for (int row = 0; row < 22; row++) {
          drawBackgroundColumn(frameGraphics[level], frameDelays[level]++ << 1, row, 22);
        }
      } else {
        frameGraphics[level].setColor(6052956);
        frameGraphics[level].fillRect(0, 0, 22, 22);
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
      drawRect(3940808589901852L, level % 3 * 33 + gridOffsetX, level / 3 * 28);
      drawRect(4785246404214806L);
      boolean unlocked = !canPlace(boardIndex, level);
      // draw the scrolling preview clipped to a rounded tile
      saveClip(g);
      setClip(g, 3, 0, screenWidth - 6, 1);
      g.drawImage(frameImages2[level], 22 + -(frameDelays[level] % 22), 0, 0);
      g.drawImage(frameImages2[level], -(frameDelays[level] % 22), 0, 0);
      restoreClip(g);
      setClip(g, 1, 1, screenWidth - 2, 1);
      g.drawImage(frameImages2[level], 22 + -(frameDelays[level] % 22), 0, 0);
      g.drawImage(frameImages2[level], -(frameDelays[level] % 22), 0, 0);
      restoreClip(g);
      setClip(g, 0, 2, screenWidth, screenHeight - 5);
      g.drawImage(frameImages2[level], 22 + -(frameDelays[level] % 22), 0, 0);
      g.drawImage(frameImages2[level], -(frameDelays[level] % 22), 0, 0);
      restoreClip(g);
      setClip(g, 1, screenHeight - 3, screenWidth - 2, 1);
      g.drawImage(frameImages2[level], 22 + -(frameDelays[level] % 22), 0, 0);
      g.drawImage(frameImages2[level], -(frameDelays[level] % 22), 0, 0);
      restoreClip(g);
      setClip(g, 3, screenHeight - 2, screenWidth - 6, 1);
      g.drawImage(frameImages2[level], 22 + -(frameDelays[level] % 22), 0, 0);
      g.drawImage(frameImages2[level], -(frameDelays[level] % 22), 0, 0);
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
    drawSprite(g, 15, screenWidth >> 1, screenHeight >> 1);
    popTransform();
  }

  public static final void drawLevelBadge(boolean unlocked, int level) {
    if (!unlocked) {
      drawRect(8162993368465417L);
      drawSpriteFrame(graphics, 13, screenWidth >> 1, screenHeight >> 1, 0);
      popTransform();
      return;
    }
    if (unlocked && gameMode == 1 && getRecord(boardIndex, level) >= 0) {
      drawRect(8162993368465417L);
      int frame = shadeDark(boardIndex, level) <= getRecord(boardIndex, level) ? 2 : 1;
      drawSpriteFrame(graphics, 13, screenWidth >> 1, screenHeight >> 1, frame);
      popTransform();
    }
  }

  public static void updateSelectedPreview() {
    if (!canPlace(boardIndex, selectedLevel)) {
      if (!skipPreviewUpdate) {
        setPalette(boardIndex, selectedLevel);
        drawBackgroundColumn(frameGraphics[selectedLevel], frameDelays[selectedLevel] << 1, frameDelays[selectedLevel] % 22, 22);
        frameDelays[selectedLevel]++;
        return;
      }
      skipPreviewUpdate = false;
    }
  }

  public static void drawSelectedLevel(boolean showCursor) {
    Graphics g = graphics;
    drawRect(3940808589901852L, selectedLevel % 3 * 33 + gridOffsetX, selectedLevel / 3 * 28);
    drawRect(4785246404214806L);
    boolean unlocked = !canPlace(boardIndex, selectedLevel);
    g.drawImage(frameImages2[selectedLevel], 22 + -(frameDelays[selectedLevel] % 22), 0, 0);
    g.drawImage(frameImages2[selectedLevel], -(frameDelays[selectedLevel] % 22), 0, 0);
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
    return canPlace(boardIndex, selectedLevel);
  }

  public static boolean isSelectedRecordEmpty() {
    if (gameMode == 1) {
      return getRecord(boardIndex, selectedLevel) < 0;
    }
    return true;
  }

  public static final void drawScrollUpAt(int y) {
    drawRect(16044198227279879L, 0, y);
    drawUpArrow();
    popTransform();
  }

  public static final void drawUpArrow() {
    drawDiagonalsBottom(0);
    pushRect(2, 2, screenWidth - 4, screenHeight - 3);
    drawDiagonalsBottom(16777215);
    popTransform();
    pushRect(4, 3, screenWidth - 8, screenHeight - 5);
    drawDiagonalsBottom(16681524);
    popTransform();
  }

  public static final void drawScrollDownAt(int y) {
    drawRect(16044662083747847L, 0, y);
    drawDownArrow();
    popTransform();
  }

  public static final void drawDownArrow() {
    drawDiagonalsTop(0);
    pushRect(2, 1, screenWidth - 4, screenHeight - 3);
    drawDiagonalsTop(16777215);
    popTransform();
    pushRect(4, 2, screenWidth - 8, screenHeight - 5);
    drawDiagonalsTop(16681524);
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
      drawTopBar(5402497, 861251, screenHeight >> 1, gradient);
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
    drawLine(top, 0, 0, screenWidth, 0);
    top.setColor(16645111);
    drawLine(top, 0, 1, screenWidth, 1);
    top.setColor(11384514);
    drawLine(top, 0, 2, screenWidth, 2);
    popTransform();
    drawRect(622778646531L);
    Graphics bottom = graphics;
    bottom.setColor(11384514);
    drawLine(bottom, 0, 0, screenWidth, 0);
    bottom.setColor(16645111);
    drawLine(bottom, 0, 1, screenWidth, 1);
    bottom.setColor(397342);
    drawLine(bottom, 0, 2, screenWidth, 2);
    popTransform();
  }

  public static final void drawLogo() {
    drawRect(4785465453379653L);
    drawSpriteFrame(graphics, 11, screenWidth, screenHeight, 0);
    popTransform();
  }

  public static final void drawShine() {
    drawRect(33214704382377989L);
    Graphics g = graphics;
    g.setColor(16777215);
    int offset = 0;
    for (int length = screenWidth - 1; length >= 0; length -= 2) {
      drawLine(g, offset, offset, offset + length, offset);
      offset++;
    }
    popTransform();
  }

  public static final void drawTitle(String s) {
    Graphics g = graphics;
    if (s == null) {
      drawRect(8388640L, 0, 1);
      drawSpriteAnchored(g, 0, 0, 0, screenWidth, screenHeight, 0);
      popTransform();
      return;
    }
    drawRect(21483225100L);
    drawWrappedText(g, 0, 0, screenWidth, screenHeight, s, 0, 0, 3);
    popTransform();
  }

  public static final void drawSubtitle(String s) {
    if (s != null) {
      drawRect(73022832650L);
      drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, s, 1, 1, 3);
      popTransform();
    }
  }

  public static final void drawStarRow(int filled, int empty) {
    int total = filled + empty;
    int rowWidth = total * 12;
    drawRect(73022832650L);
    int x = (screenWidth >> 1) - (rowWidth >> 1) + 4 + 2;
    for (int n = 0; n < filled; n++) {
      drawSpriteFrame(graphics, 13, x, screenHeight >> 1, 2);
      x += 12;
    }
    for (int n = 0; n < empty; n++) {
      drawSpriteFrame(graphics, 13, x, screenHeight >> 1, 1);
      x += 12;
    }
    popTransform();
  }

  public static final void drawHud(boolean drawStats, boolean showMessage) {
    if (needsRepaint()) {
      drawRect(8388621L);
      fillWithColor(hudColor);
      popTransform();
    }
    if (drawStats) {
      if (needsRepaint() || menuAnimating) {
        drawScore();
        menuAnimating = false;
      }
      if (needsRepaint() || headerDirty) {
        drawEnergyBar();
        headerDirty = false;
      }
    }
    if (gameMode == 2 && showMessage && hintCount > 0) {
      drawText(1, hintText, 126, 14, 24);
    }
  }

  public static final void drawScore() {
    drawRect(19703256963350538L);
    fillWithColor(hudColor);
    int value = menuSelY;
    int x = screenWidth;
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
    int barWidth = menuScrollY * 28672 >> 16;
    g.setColor(15114037);
    fillRect(g, 0, 0, barWidth, screenHeight - 1);
    g.setColor(16777215);
    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    popTransform();
  }

  public static final void drawMessagePage(String s) {
    drawRect(1407516625207406L);
    drawBevelBorder();
    drawRect(2251967324749924L);
    drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, s, 0, 1, 17);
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
    String left = getLeftSoftKeyLabel();
    String right = getRightSoftKeyLabel();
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
    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    int total = cursorPos[0];
    int done = cursorPos[1];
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
    int barWidth = (screenWidth >> 4) + (screenWidth - 4 - (screenWidth >> 4)) * smaller(filled, range) / range;
    g.setColor(16419383);
    fillRect(g, 2, 2, barWidth, screenHeight - 4);
    popTransform();
  }

  public final void drawMenuScreen(String title, String subtitle, boolean logo, boolean gradient) {
    if (needsRepaint() || lastMenuSelection != getCurrentValue()) {
      drawScreenFrame(title, logo, gradient);
      drawSubtitle(subtitle);
      lastMenuSelection = getCurrentValue();
      drawMenu();
    }
    if (settingsChanged) {
      drawMenu();
      settingsChanged = false;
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
    if (needsRepaint()) {
      drawScreenFrame(title, logo, gradient);
    }
  }

  public final void drawTextScreen(String title, String subtitle, boolean logo, boolean gradient) {
    if (needsRepaint()) {
      drawScreenFrame(title, logo, gradient);
      drawSubtitle(subtitle);
      drawTextPage();
    }
  }

  public final void drawLevelSelectScreen() {
    if (needsRepaint()) {
      drawScreenFrame(getString(77 + boardIndex), false, true);
      drawLevelGrid(true);
      return;
    }
    drawSelectedLevel(true);
  }

  public static void drawInfoScreen(String s) {
    if (needsRepaint()) {
      drawBackground(false);
      drawAlignedText(1, s, 3);
      drawHeaderLines();
      drawSoftkeys(861251);
    }
  }

  public final void drawMessageScreen(String title, String message, boolean logo, boolean gradient) {
    if (needsRepaint()) {
      drawScreenFrame(title, logo, gradient);
    }
    drawMessagePage(message);
  }

  public static void drawMessageOnly(String s) {
    if (needsRepaint()) {
      drawSoftkeys(0);
    }
    drawMessagePage(s);
  }

  public static void drawPlainBackground(boolean gradient) {
    drawBackground(gradient);
    drawHeaderLines();
  }

  public static void drawLoading(String s) {
    if (needsRepaint()) {
      fillWithColor(861251);
      drawHeaderLines();
    }
    drawLoadingScreen(s);
  }

  public static void drawResultOverlay(boolean showMessage) {
    renderScene(0);
    drawHud(true, showMessage);
    drawShine();
  }

  public static void redrawPlayfield() {
    renderFrame(gameMode != 1, false);
    drawHud(true, true);
  }

  public static void redrawPlayfieldFull() {
    recordFlash = false;
    renderFrame(true, false);
    drawHud(true, true);
  }

  public static void drawPausedHud() {
    drawHud(false, false);
    drawRect(55842963603L);
    renderScene(0);
    popTransform();
    drawSoftkeyBar();
  }

  public static void drawPauseOverlay() {
    if (needsRepaint()) {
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
      keyDelay[n] = 0;
      filledCells[n] = false;
    }
  }

  public static final void resetLevelRecords() {
    for (int n = 0; n < 27; n++) {
      keyMap[n] = -1;
      enabled[n] = false;
      extraValues[n] = 0;
    }
    attemptCount = 0;
    livesLeft = 2;
  }

  public static final int getRecord(int world, int level) {
    int index = world * 9 + level;
    if (gameMode == 1) {
      return keyMap[index];
    }
    return keyDelay[index];
  }

  public static final int getLevelStat(int world, int level) {
    return extraValues[world * 9 + level];
  }

  /** Number of levels of the world whose best score reaches the target. */
  public static final int countMedals(int world) {
    int count = 0;
    int base = world * 9;
    for (int level = 0; level < 9; level++) {
      if (shadeDark(world, level) <= keyMap[base + level]) {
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
      keyMap[index] = value;
      return;
    }
    keyDelay[index] = value;
  }

  public static final void setLevelCompleted(int world, int level, boolean completed) {
    enabled[world * 9 + level] = completed;
  }

  public static final void setChallengeCompleted(int world, int level, boolean completed) {
    filledCells[world * 9 + level] = completed;
  }

  public static final boolean isChallengeCompleted(int world, int level) {
    return filledCells[world * 9 + level];
  }

  public static final void setLevelStat(int world, int level, int value) {
    extraValues[world * 9 + level] = value;
  }

    // Turns a checked throwable into one that loaders can throw without a throws clause.
    public static final RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) return (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        return new RuntimeException(t.toString());
    }

    public static final void collectGarbageAndWait() {
        System.gc();
        try { Thread.sleep(100L); } catch (Throwable t) {}
    }

    // Hit feedback: the kind has no consumer in the code; the delay vibrates the phone when vibration is on.
    public static final void setAnimKind(int kind) {}
    public static final void setSpriteKind(int kind) {}
    public static final void setDelay(int ms) {
        if (vibrationOn) display.vibrate(ms);
    }

    public static final void applyVolume() {
        setVolume(getVolume());
    }

    public static final boolean isFirstPage() { return !TextPager.canScrollUp(); }
    public static final boolean isLastPage() { return !TextPager.wrapped; }

    public static final boolean isGameLinkEnabled() { return debugVisible; }
    public static final boolean hasHighScore() { return hasAnyExtra(); }
    public static final boolean isGameFinished() { return gameMode == 1 && allStagesPlayed(); }
    public static final boolean isCurrentFilled() { return !isSelectedRecordEmpty(); }
    public static final boolean isCurrentOpen() {
        for (int stage = 0; stage < 9; stage++) if (!canPlace(boardIndex, stage)) return true;
        return false;
    }
    public static final boolean hasNextEntry() { return entries[dashTimer].toY != 0; }
    public static final void selectLevel() { startStage = currentStage = selectedLevel; resetChallenge(); }
    public static final void resetLimits() {}
}
