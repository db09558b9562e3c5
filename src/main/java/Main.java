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
    public static GameCanvas screen;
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
    public static int stackTop;

    // Audio state
    public static final int[] trackStart = new int[6];
    public static final Object[] playerCache = new Object[ 6];

    // Track slot state: -2 = absent, -1 = own data, otherwise index of the aliased track
    public static final int[] trackLinks = new int[6];

    public static int resumeTrack = -1;
    private static final byte[] trackFlags = new byte[6];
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

    public static int[] loadProgress = new int[2 ];

    public static final byte[] ioBuffer= new byte[18280 ];
    public static DataInputStream resourceStream;

    public static int featureMask;
    public static int loadIndex;  
    public static int streamPos;
    public static int counter;

    public static int lastForcedSprite;

    private static boolean stringsDone;
    private static boolean imagesDone;
    private static boolean tracksDone;
    private static boolean actionsDone;
    private static long loadStartTime;
    private static boolean loadStarted;

    public static byte[][] outfitData = new byte[58 ][];
    public static byte[][] frameEntries; 
    public static byte[][] spritePalettes; 
    public static int colorCount; 

    public static Image[] frameImages; 
    public static byte[] flags; 
    public static boolean groupUnread; 
    public static int frameEncoding; 
    public static int rawFrameWidth; 
    public static int count; 

    private static int plainFrameLength;
    private static byte[] frameBuffer;
    public static boolean frameChained;
    public static byte[][] glyphMaps; 
    public static byte[][] fontInfo= new byte[2 ][];
    public static Font[] fonts = new Font[2]; 
    private static long keyState;

    public static int rowCount;

    public static int[][] dbTables; 
    public static int[] dbTableColumnCounts; 

    public Timer frameTimer;
    public FrameTask frameTask;
    public String language;
    public int languageIndex;


    private static final TextPager[] textPagers = new TextPager[3 ];
    private static short[] lineWidths = new short[20 ];

    public static int[] crcTable;
    public static Thread[] threads = new Thread[3 ];
    public static Image[] splashImages;
    public static int frameCounter;
    public static volatile int runState = 0;

    private static boolean loading;
    public static long[] stateItemMasks = new long[69]; 
    public static int[] selectedIndexes = new int[69];
    public static final RandomSource appClock = new RandomSource(null );
    public static int currentSlot = 0; 
    private static int pendingCommand = -1;
    private static int[] keySlotItems= new int[6 ]; 
    public static int[] listItems= new int[16 ]; 

    public static int currentTime;
    public static boolean needRepaint;
    private static int selectorCount;
    private static int selectorValue;
    public static boolean debugMode;
    private static boolean busy = false;

    private static int[] previousStates = new int[69];

    public static int exitCode;

    public static StringBuffer textBuffer = new StringBuffer(100);
    public static boolean loadFinished = true;
    public static boolean isRunning;
    public static int viewX;
    public static int viewY;

    public static int viewOffsetTargetY;
    public static int viewOffsetY;

    public static int curveCount; 
    public static int[] curveX = null;
    public static int[] curveY = null;
    public static int fadeStep;
    public static int fadeTarget;

    public static int spriteCount;
    public static int[] markerRadii = null;
    public static byte[] unitKinds = new byte[10];
    public static int[] unitOrigins = new int[10]; 
    public static int[] unitRadii = new int[10]; 
    public static int[] unitMasses = new int[10]; 
    public static boolean[] unitGrounded = new boolean[10]; 
    public static boolean[] unitNearGround = new boolean[10]; 
    public static boolean[] unitFrozen = new boolean[10]; 
    public static int[] unitX = new int[10]; 
    public static int[] unitY = new int[10];
    public static int[] unitOffsetX = new int[10]; 
    public static int[] unitOffsetY = new int[10]; 
    public static int[] unitVelocityX = new int[10]; 
    public static int[] unitVelocityY = new int[10]; 
    public static int[] unitContactNormalX = new int[10]; 
    public static int[] unitContactNormalY = new int[10]; 
    public static int[] angle = new int[10]; 
    public static int[] unitAngularVelocity = new int[10]; 
    public static int[] quarterSineTable = new int[128];

    public static int heightOffset; 
    public static int cameraHalfWidth; 
    public static int cameraLead;
    public static short[] noteData = new short[425]; 
    public static byte[] buffer = new byte[425]; 
    public static int objectCount; 
    public static int[] pickupPositions = new int[50];
    public static int[] pickupTypes = new int[50];
    public static int placedPickupCount;
    public static boolean hasDemolitionMarkers; 
    public static boolean hasTargetMarkers; 
    public static boolean hasSpecialC; 

    public static int playerBody;
    public static int playerRearWheel;
    public static int barWidth;
    public static int bodyGroundTicks; 
    public static int activeMarkerKind;
    public static String stuntProgressText;
    public static boolean falling; 
    public static boolean wheelieActive; 
    public static int groundScoredX;
    public static int stoppieStartX;
    public static int wheelieStartX; 
    public static int stoppieScoredX;
    public static int wheelieScoredX; 
    public static boolean firstRun; 
    public static int briefingMarkerIndex;
    public static int panelPosition;
    public static int phase; 
    public static int phaseStartTime; 
    public static int rank;
    public static int stopStuntStartX;
    public static int anchorY; 
    public static int jumpStartX; 
    public static int farJumpStartX; 
    public static int maxSpeedX; 
    public static boolean braking; 
    public static int stuntTargetIndex;
    public static boolean backFlipActive; 
    public static boolean climbing; 
    public static int carIndex; 
    public static int carRearWheel; 
    public static int carFrontWheel;
    public static boolean chaseActive;
    public static boolean overtakeChase; 
    public static int chaseTicks; 
    public static boolean recording = false; 
    public static boolean hasSavedData = false;
    public static byte[] recordedInputs = new byte[1000 ]; 
    public static int recordedLength; 
    public static int replayPos; 
    public static int bonusMask; 
    public static int takeoffAngle;

    public static int takeoffX; 
    public static int stopMarkX; 
    public static int minCameraMargin; 

    public static int brakeTicks;
    public static int reverseTicks;
    public static int takeScore; 
    public static int damagePercent;
    public static int boostEnergy; 

    public static boolean accelerating;
    public static boolean scoreDirty;
    public static String playerName;

    public static int gameMode;
    public static int boardIndex;
    public static int currentStage;
    public static boolean carWrecked;
    public static boolean takeSucceeded;
    public static boolean savedTakeSucceeded;

    public static int savedTakeScore;
    public static boolean takeEnded;
    public static int lastUnlockedBoard;
    public static int lastUnlockedStage;
    public static boolean collisionEnabled;
    public static boolean active;

    public static boolean finished;
    public static boolean flashing;
    public static int flashStart; 
    public static boolean damageBarShown;
    public static int damageBarStart;
    public static int barHeight;  
    public static int hiTime; 
    public static boolean firstChallengeTake;
    public static boolean beatChallengeBest; 
    public static boolean missedChallengeBest; 
    public static boolean newRecord; 
    public static boolean savedBeatChallengeBest; 
    public static boolean savedMissedChallengeBest; 
    public static boolean savedNewRecord; 
    public static boolean savedFirstChallengeTake; 
    public static int groundColor; 
    public static int[] takeSplits = new int[425];
    public static int[] bestSplits = new int[425]; 
    public static int lastSplitSegment; 
    public static int challengeBest; 
    public static int splitToBeat; 
    public static String splitToBeatText; 
    public static boolean fadeOut = false;
    public static boolean fadeDone = false;
    private static boolean fadeActive; 
    public static int loopState; 
    public static RandomSource gameClock;
    private static int lastFrameTime; 
    public static Effect[] activeSprites = null;
    public static int activeSpriteCount = 0; 
    public static int bitIndex; 
    public static int helicopterStartX; 
    public static int helicopterStartY; 
    public static int helicopterHoverX; 
    public static int helicopterExitX; 
    public static int helicopterSpeed; 
    public static int dropStepX;
    public static int dropStepY; 
    public static int ladderDescentStep; 
    public static int ladderRungHeight = 9; 
    public static int ladderRungWidth = 7; 
    public static final int frameStep;

    public static int lastScreenY;
    public static int cameraX; 
    public static int helicopterY; 
    public static int helicopterPhase; 
    public static boolean paused; 
    public static boolean helicopterDropsBoost; 
    public static Effect helicopterDrop; 
    public static boolean dropFalling; 
    public static Effect ladderEnd; 
    public static boolean ladderGrabbed;
    public static int rotation00; 
    public static int rotation20;
    public static int rotation01; 
    public static int rotation11; 
    public static int rotation21; 
    public static int rotation02; 
    public static int rotation12; 
    public static int rotation22; 
    public static int bottomMargin; 
    public static Image backgroundImage; 
    public static Graphics backBuffer; 
    public static int labelWidth;
    public static int iconFrame; 
    public static int clipX; 
    public static int clipY; 
    public static int nextMarkerEntry; 
    public static boolean nextMarkerFound; 
    public static int stuntGaugeDivisor; 
    public static boolean hudVisible; 
    public static String gameLinkUrl; 
    public static boolean gameLinkEnabled; 


    public static Image[] levelPreviewImages;
    public static Graphics[] levelPreviewGraphics;
    public static int[] levelPreviewScroll; 
    public static boolean pendingRepaint;
    public static boolean inputLocked = true; 

    public static boolean assetsLoaded;

    public static final int[] careerBestScores= new int[27 ];
    public static final int[] nonCareerBestScores= new int[27 ]; 
    public static final boolean[] enabled= new boolean[27 ]; 
    public static final boolean[] sceneFinished= new boolean[27 ]; 
    public static final int[] careerTakeCounts= new int[27 ]; 
    static {
    // Rotates a fixed-point vector by one degree per step to fill the sine table.
    long cosLoss=2555,sinStep=292802;
    long cosPart=0x1000000,sinPart=0;
    for(int i=0;i<90;i++)
{
    long prevCos=cosPart;
    cosPart-=(cosLoss*cosPart>>24)+(sinStep*sinPart>>24);
    sinPart+=(sinStep*prevCos>>24)-(cosLoss*sinPart>>24);
    sinTable[i + 1 ]=(int)(sinPart>>8);
    }
        viewOffsetY = viewOffsetTargetY;
        frameStep = (48 << 12) / 6;
    }

        /**
         * Acquire the current client clip rectangular state and return it as a long containing the raw
         * rectangular bounds data.
         */
        public static final long peekRect()
        {
            final int i;
            if ((i=Main.stackTop)<6)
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
	public static final void drawRect(final long r, final int dx, final int dy) {
        final int height = (int)r & 65535;
        final int width = (int)(r >> 16) & 65535;
        final int y = ((int)(r >> 32) & 65535) - Main.offsetY;
        final int x = ((int)(r >> 48) & 65535) - Main.mode;
        pushViewport(x + dx, y + dy, width, height, x, y);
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
    public static final void popViewport()
    {
        final int dy,dx,y,x;
        Main.stackTop-=2;
        dy=Main.stack[--Main.stackTop];
        dx=Main.stack[--Main.stackTop];
        y=Main.stack[--Main.stackTop];
        x=Main.stack[--Main.stackTop];
        final int h=Main.screenHeight=Main.stack[Main.stackTop-1];
        final int w=Main.screenWidth=Main.stack[Main.stackTop-2];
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
    public static final int drawAlignedText(final int index,final String text,final int anchor)
    {
        if (text==null) return 0;
        int x=0, y=0;
        if ((anchor&8)!=0) x+=Main.screenWidth;
        else if ((anchor&1)!=0) x+=Main.screenWidth>>1;
        if ((anchor&32)!=0) y+=Main.screenHeight;
        else if ((anchor&2)!=0) y+=Main.screenHeight>>1;
else if ((anchor&64)!=0)
            y+=Main.lineHeight(index);
    return drawText(index,text,x,y,anchor);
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
        Main.stackTop=0;
        Main.mode=0;
        Main.offsetY=0;
        Main.stack[Main.stackTop++]=128;
        Main.screenWidth=128;
        Main.stack[Main.stackTop++]=160;
        Main.screenHeight=160;
        if (Main.debugMode) { Main.graphics.setColor(0);
        Main.fillRect(Main.graphics, 0, 0, 128, 160); }
    }

    private static final void pushViewport(final int x,final int y,final int pWidth,final int pHeight,final int tx,final int ty)
    {
        Main.stack[Main.stackTop++]=x;
        Main.stack[Main.stackTop++]=y;
        Main.stack[Main.stackTop++]=tx;
        Main.stack[Main.stackTop++]=ty;
        Main.stack[Main.stackTop++]=pWidth;
        Main.screenWidth=pWidth;
        Main.stack[Main.stackTop++]=pHeight;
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
        Main.resumeTrack=-1;
        currentTrack= -1;
    }

    // Audio play
public static final void playTrack(final int track)
{
        if (Main.getTrackPlayer(track)==null) return;

        if (isTrackKeptPlaying(track))
        {
            if (isTrackActive(track)) return;
            if (currentTrack!=-1)
            {
                // The current track shares this player and is still running: just take over its slot.
                if (Main.playerCache[track]==Main.playerCache[currentTrack] &&
                    isTrackActive(Main.currentTrack) && isTrackKeptPlaying(Main.currentTrack))
                {
                    Main.currentTrack=track;
                    return;
                }
            }
        }

        Main.releaseTrack();

        if (Main.musicOn)
        {
            if (Main.isTrackPersistent(track)) Main.resumeTrack=track;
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
      public static final boolean isTrackKeptPlaying(final int track)
{
    if ((trackFlags[track]&1)==1) return true;
    return false;
}
        public static final boolean isTrackPersistent(final int track)
{
    if ((trackFlags[track]&2)!=0) return true;
    return false;
}

      public static final void setAudioEnabled(final boolean enabled)
{
    if (enabled==isAudioEnabled()) return;
    if (enabled) volume=savedVolume;
    else        { savedVolume=volume; volume=0; }

Main.refreshTrack();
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
    for (int track=0;track<6;track++) Main.trackLinks[track]= -2;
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
            Main.trackFlags[track]=(byte)((loop ? 2:0)|flags);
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

            Main.trackLinks[track]=link;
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
                if (Main.trackLinks[track2]!=track||Main.playerCache[track2]==null) continue;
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
                if (Main.trackLinks[track2]==track) Main.clearTrack(track2);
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
        Main.streamPos=0;
        Main.loadIndex=0;
    }
}



public static final boolean loadNextTrack()
{
    if (Main.loadIndex<6) try {
    do 
    {
    	if(!isTrackPending(Main.loadIndex)) break;
        if(Main.playerCache[Main.loadIndex]!=null) break;
        Main.resourceStream.skipBytes(Main.trackStart[Main.loadIndex]-Main.streamPos);
        int length=Main.resourceStream.readUnsignedShort();
        Main.playerCache[Main.loadIndex]=Main.midlet.createPlayer(Main.loadIndex,Main.resourceStream,length);
        Main.streamPos=Main.trackStart[Main.loadIndex]+2+length;
        Main.loadProgress[1]++;
		}while(false);
    	Main.loadIndex++;
	} catch(Exception ex) {}
    
    
    	
	if(Main.loadIndex==6) 
	{
	    Main.closeAudioStream();
	
		for (int track=5;track>=0;track--)
	    {
	        if((Main.getTableValue(7, track, 0)&Main.featureMask)!=0)
	        {
	            if(Main.trackLinks[track]>=0) Main.playerCache[track]=Main.playerCache[Main.trackLinks[track]];
	            continue;
	        }
	        if(Main.trackLinks[track]==-1) clearTrack(track);
	    }
	    Main.loadProgress[1]++;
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
    if (pausedTrack!=-1&&Main.isTrackPersistent(pausedTrack)) Main.resumeTrack=pausedTrack;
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

    if(Main.resumeTrack!=-1) 
        Main.playTrack(Main.resumeTrack);

    Main.resumeTrack=-1;
}

public static final void refreshTrack()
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
    if (Main.trackLinks[track]==-1)
    {
        if ((Main.getTableValue(7,track,0)&Main.featureMask)!=0) return true;
        for (int track2=track+1;track2<6;track2++)
        {
            if(Main.trackLinks[track2]==track&&(Main.getTableValue(7,track2,0)&Main.featureMask)!=0) return true;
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
        if (Main.isTrackKeptPlaying(track)) return Main.loopSfxEnabled;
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

	public static int followingMarkerEntry;

	public final void playerUpdate(Player player, String event, Object data) {
		if ("deviceAvailable".equals(event)) {
			refreshTrack();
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
			if ((getTableValue(5, i, 0) & featureMask) != 0) {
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
			streamPos = 0;
			loadIndex = -1;
			advanceIndex();
		}
	}

	public static final boolean readNextString() {
		boolean readString = false;
		while (loadIndex < 181 && !readString) {
			try {
				resourceStream.skipBytes(resourceOffsets[loadIndex] - streamPos);
				int length = resourceStream.readUnsignedShort();
				if (stringTable[loadIndex] == null) {
					stringTable[loadIndex] = resourceStream.readUTF();
					loadProgress[1]++;
					readString = true;
				} else
					resourceStream.skipBytes(length);
				streamPos = resourceOffsets[loadIndex] + 2 + length;
				advanceIndex();
			} catch (Exception ex) {
			}
		}
		if (loadIndex == 181) {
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
					int maxWidth = dataStream.readUnsignedShort();
					int fontType = dataStream.readUnsignedByte();
					boolean multiline = dataStream.readBoolean();

					String text;
					if ((text = getString(key)) != null && !isValidEntry(text, maxWidth, fontType, multiline)) {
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

	public static final void drawStatus(Graphics g, int width, int height) {
		if (statusText != null) {
			if (statusText.length() > 0) {
				g.setColor(0x00FF0000);
				fillRect(g, 0, 0, width, (height >> 1));
				g.setColor(0x00FFFFFF);
				g.drawString(statusText, 0, 0, 0);
			} else {
				g.setColor(0x0000FF00);
				fillRect(g, 0, 0, width, (height >> 1));
			}
		}
	}

	private static void advanceIndex() {
		loadIndex++;
		while (loadIndex < 181 && (((getTableValue(5, loadIndex, 0) & featureMask) == 0) || (resourceOffsets[loadIndex] == 0))) {
			loadIndex++;
		}
	}

	private static final boolean isValidEntry(String text, int maxWidth, int fontType, boolean multiline) {
		if (fontType(fontType) == 1 && hasUnsupportedChar(text, fontType))
			return false;
		if (multiline)
			return isWordAligned(text, maxWidth, fontType);
		if (textWidth(fontType, text) > maxWidth)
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
		return loadStep(mask, -1, -1, true, true);
	}

	public static final int getFeatureMask() {
		return featureMask;
	}

	public static final int readResource(String path) {
		int length = 0;
		try {
			DataInputStream resource = new DataInputStream(midlet.getClass().getResourceAsStream(path));
			length = resource.read(ioBuffer);
			resource.close();
		} catch (Exception ex) {
		}
		return length;
	}

	public static final int readFully(DataInputStream stream, byte[] buffer, int offset, int length) throws Exception {
		stream.readFully(buffer, offset, length);
		return length;
	}

	private static final boolean loadStep(int mask, int firstSprite, int lastSprite, boolean useTimeSlice, boolean collectGarbage) {
		long ticks = System.currentTimeMillis();
		int missingImages;

		if (!loadStarted) {
			loadStartTime = ticks;
			int count = 0;
			int pending;
			if ((pending = requestedLoadTasks & 0x00FFFFFF) != 0) {
				exitCode |= pending;
				count += bitCount(pending);
			}
			actionsDone = (count == 0);
			if (!actionsDone) { loadProgress[0] = count; loadProgress[1] = 0; }
			loadStarted = true;
		}
		if (mask != featureMask || firstSprite != counter || lastSprite != lastForcedSprite) {
			// the requested set changed: work out what still has to be loaded
			featureMask  = mask;
			counter          = firstSprite;
			lastForcedSprite         = lastSprite;
			if (actionsDone) { loadProgress[0] =  0;         loadProgress[1] = 0; }
			missingImages = 0;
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
					missingImages++;
			}
			loadIndex   = 0;
			groupUnread = true;
			imagesDone     = (missingImages == 0);
			int missingTracks         = countMissingTracks();
			tracksDone       = (missingTracks == 0);
			int missingStrings         = countMissingStrings();
			stringsDone    = (missingStrings == 0);
			loadProgress[0] +=
			missingImages + missingTracks + missingStrings;
			if (collectGarbage)
				System.gc();
			return false;
		}
		if (stringsDone && imagesDone && tracksDone && actionsDone) {
			if (ticks - loadStartTime < 1000)
				return false;
			loadStarted = false;
			return true;
		}
		else {
			int space = frameRate;
			while (processPending() && useTimeSlice && System.currentTimeMillis() - ticks < space) ;

			return false;
		}
	}

	// Loads the next pending piece of data; false when nothing is left.
	private static boolean processPending() {
		try {
			if (!imagesDone) {
				int continueProcessing = 0;
				while (loadIndex < frameCount && continueProcessing == 0) {
					continueProcessing = 0;
					if (resourceStream == null) {
						resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream("/images"));
						resourceStream.skipBytes(5);
					}
					int key = getFrameKey(loadIndex);
					if (loadIndex != 0)
						if (key != getFrameKey(loadIndex - 1)) {
							frameChained = false;
							// skip the previous group's data if it was not read
							if (groupUnread) {
								frameEncoding = resourceStream.readUnsignedByte();
								int size;
								if (frameEncoding == 2) {
									rawFrameWidth = resourceStream.readUnsignedShort();
									count = resourceStream.readUnsignedShort();
									size = rawFrameWidth * count;
								} else
									size = resourceStream.readUnsignedShort();
								resourceStream.skipBytes(size);
							}
							groupUnread = true;
						}
					boolean loaded = isPrevFrameLoaded(key, loadIndex);
					if (flags[loadIndex] == 1 && frameImages[loadIndex] == null) {
						groupUnread = false;
						frameImages[loadIndex] = readFrame(loaded);
						continueProcessing = 1;
					}
					loadIndex++;
				}
				boolean done;
				if (loadIndex == frameCount) {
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
				if (!tracksDone) {
					openAudioStream();
					tracksDone = loadNextTrack();
					return true;
				}
			else
				if (!stringsDone) {
					openStringStream();
					stringsDone = readNextString();
					return true;
				}
                else
                    if (!actionsDone) {
                        Main dummy = Main.midlet;
                        if ((exitCode & 0x0002) != 0) {
                            loadFromStore("stuntman2gamedata");
                            exitCode &= 0xFFFFFFFF ^ 0x0002;
                            loadProgress[1]++;
                        } else
                            if ((exitCode & 0x0001) != 0) {
                                saveToStore("stuntman2gamedata");
                                exitCode &= 0xFFFFFFFF ^ 0x0001;
                                loadProgress[1]++;
                            }
                            else
                                if ((exitCode & 0x0008) != 0) {
                                    loadFromStore("gamefile");
                                    exitCode &= 0xFFFFFFFF ^ 0x0008;
                                    loadProgress[1]++;
                                }
                                else
                                    if ((exitCode & 0x0004) != 0) {
                                        saveToStore("gamefile");
                                        exitCode &= 0xFFFFFFFF ^ 0x0004;
                                        loadProgress[1]++;
                                    }
                                    else
                                        if ((exitCode & 0x0010) != 0) {
                                            dummy.prepareGame();
                                            exitCode &= 0xFFFFFFFF ^ 0x0010;
                                            loadProgress[1]++;
                                        }
                                        else
                                            if ((exitCode & 0x0020) != 0) {
                                                initPalette();
                                                exitCode &= 0xFFFFFFFF ^ 0x0020;
                                                loadProgress[1]++;
                                            }
                                            else
                                                if ((exitCode & 0x0040) != 0) {
                                                    buildBackground();
                                                    exitCode &= 0xFFFFFFFF ^ 0x0040;
                                                    loadProgress[1]++;
                                                }
                                                else
                                                    if ((exitCode & 0x0080) != 0) {
                                                        initSprites();
                                                        exitCode &= 0xFFFFFFFF ^ 0x0080;
                                                        loadProgress[1]++;
                                                    }
                                                    else
                                                        if ((exitCode & 0x0100) != 0) {
                                                            if (pendingRepaint) { initLevelPreviews(); pendingRepaint = false; }
                                                            exitCode &= 0xFFFFFFFF ^ 0x0100;
                                                            loadProgress[1]++;
                                                        }
                        actionsDone = (exitCode == 0);
                        return true;
                    }
			return false;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static final void drawSprite(Graphics gfx, int index, int x, int y) {
		drawSpriteFrame(gfx, index, x, y, 0);
	}

	public static final void drawSpriteFrame(Graphics gfx, int type, int x, int y, int frame) {
		drawSpriteData(gfx, type, outfitData[type], x, y, frame);
	}

	public static final void drawSpriteAnchored(Graphics gfx, int type, int x, int y, int width, int height, int frame) {
		int anchor = outfitData[type][2];
		if ((anchor & 0x08) > 0) x += width;
		else
		if ((anchor & 0x01) > 0) x += width >> 1;
		if ((anchor & 0x20) > 0) y += height;
		else
		if ((anchor & 0x02) > 0) y += height >> 1;
		drawSpriteData(gfx, type, outfitData[type], x, y, frame);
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
		 &&     ((getTableValue(6, level, 0) & featureMask) == 0 && !(counter <= level && level <= lastForcedSprite)) == false);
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
		byte[] data = frameEntries[level];
		return ((data[3] & 0x00FF) << 8) | (data[4] & 0x00FF);
	}

	public static final int getSpriteFrameCount(int type) {
		byte[] data = outfitData[type];
		int slot    = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		return (data[slot + 2] & 0xFF) << 8 | (data[slot + 3] & 0xFF);
	}

	public static final int getFrameIndex(int type, int frame) {
		byte[] data = outfitData[type];
		int offset  = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		int index   = offset + 4 + (frame << 1);
		return (data[index] & 0xFF) << 8 | (data[index + 1] & 0xFF);
	}

	public static final Image readFrame(boolean skipHeader) throws Exception {
		Image image   = null;
		if (skipHeader == false)
			frameEncoding = resourceStream.readUnsignedByte();
		if (frameEncoding == 2)
			image = readCompressedFrame(skipHeader);
		if (image == null)
			image = readPlainFrame(skipHeader);
		loadProgress[1]++;
		return image;
	}

	private static final Image readCompressedFrame(boolean skipHeader) throws Exception {
		byte[] data = frameEntries[loadIndex];
		int key     = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		int offset  = data[2] & 0xFF;
		byte[] palette;
		if (skipHeader == false) {
            rawFrameWidth         = resourceStream.readUnsignedShort();
            count        = resourceStream.readUnsignedShort();
            frameBuffer = new byte[rawFrameWidth * count];
            frameChained     = true;
			readFully(resourceStream, frameBuffer, 0, rawFrameWidth * count);
		}
		palette = spritePalettes[key];
		int length = writePng(ioBuffer, frameBuffer, rawFrameWidth, count, palette, offset, true);
		return createImage(ioBuffer, length);
    }

	private static final Image readPlainFrame(boolean skipHeader) throws Exception {
		if (skipHeader == false) {
			plainFrameLength =         resourceStream.readUnsignedShort();
			readFully(resourceStream, ioBuffer,  0, plainFrameLength);
            frameChained     = true;
			frameBuffer = null;
		}
		return createImage(ioBuffer, plainFrameLength);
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
			if ((((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) != 7) {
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

	public static final int frameCountOf(byte[] data, Image image, int frames) {
		int type;
		if ((type = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) != 7) {
			return (type - 7) >> 2;
		}
		int width  = data[6] & 0x00FF;
		int height = data[7] & 0x00FF;
		if (width == 0) {
			return frames;
		}
		else
			return ((image.getWidth() / width) * (image.getHeight() / height));
	}

	public static final Font getDefaultFont() {
		return Font.getFont(0, 0, 0);
	}

    public static final int drawText(int index, String text, int x, int y, int anchor) {
        return drawFontString(index, graphics, text, x, y, anchor);
    }

    public static final int drawFontObject(int index, Graphics graphics, Object text, int offset, int length, int x, int y, int anchor) {
        if (fontInfo[index][0] == 1) {
            return drawText(index, graphics, text, offset, length, x, y, anchor);
        }
        return 0;
    }

	public static final int drawFontString(int index, Graphics g, String text, int x, int y, int anchor) {
        return drawFontObject(index, g, text, 0, text.length(), x, y, anchor);
	}

	public static final int glyphWidth(int font, char ch) {
        if (fontInfo[font][0] == 1) {
            return charAdvance(fontInfo[font], ch);
        }
		return 0;
	}

	public static final int glyphAdvance(int font, char ch) {
        if (fontInfo[font][0] == 1) {
            return charSpacing(fontInfo[font], ch);
        }
		return 0;
	}

    private static int cheatCode;
    private static long deferredActionReleases;
    // key codes held (>= 0 and < 0) and released in the frame they were pressed
    private static long heldKeyCodes;
    private static long heldNegativeKeyCodes;
    private static long deferredKeyCodeReleases;
    private static long deferredNegativeKeyCodeReleases;

    public static int pressTime;
    public static int releaseTime;
    private static int pressFrame;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public static boolean loaded;

    public static final int textWidth(int font, Object text) {
        if (text instanceof String) {
            return textWidth(font, text, 0, ((String) text).length());
        }
        return textWidth(font, text, 0, ((char[]) text).length);
    }

    public static final int textWidth(int font, Object text, int offset, int length) {
        if (fontInfo[font][0] == 1) {
            return measureText(font, text, offset, length);
        }
        return 0;
    }

    public static final int lineHeight(int font) {
        if (fontInfo[font][0] == 1) {
            return computeLineHeight(font);
        }
        return 0;
    }

    public static final int fontHeight(int font) {
        if (fontInfo[font][0] == 1) {
            return computeFontHeight(font);
        }
        return 0;
    }

    /* checks for unsupported characters, returns true at first occurence */
    public static final boolean hasUnsupportedChar(String text, int font) {
        int length = text.length();
        for (int index = 0; index < length; index++) {
            char ch;
            if ((ch = text.charAt(index)) != '{' && ch != '}' && ch != '|' && ch != '_'
                    && glyphIndex(font, ch) == -2) {
                return true;
            }
        }
        return false;
    }

    public static final int fontType(int font) {
        return fontInfo[font][0];
    }

    private static final int drawText(int font, Graphics graphics, Object text, int offset, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        byte[] info = fontInfo[font];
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
            byte map = fontInfo[font][11];
            return glyphMaps[map][ch - 33];
        }
        return -1;
    }

    private static final int overlayGlyphIndex(int font, char ch) {
        if (ch >= '!' && ch <= '\u00ff') {
            byte map = fontInfo[font][11];
            return glyphMaps[map][223 + ch - 33];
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
        if (info[2] < 0) {
            return getSpriteWidth(info[7]);
        }
        return info[2];
    }

    private static final int measureText(int font, Object text, int offset, int length) {
        byte[] info = fontInfo[font];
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
        return getSpriteHeight((info = fontInfo[font])[7]) + info[3] + info[4];
    }

    private static final int computeLineHeight(int font) {
        byte[] info;
        return getSpriteHeight((info = fontInfo[font])[7]) + info[3] + fontInfo[font][5];
    }

    /* direction mask of the held game actions */
    public static final int readDirection() {
        if (isActionDown(1)) {
            return 1;
        }
        if (isActionDown(6)) {
            return 4;
        }
        if (isActionDown(2)) {
            return 8;
        }
        if (isActionDown(5)) {
            return 2;
        }
        return 0;
    }

    public static final boolean isKeyDown(int kid) {
        if (kid >= 0) { if ((Main.heldKeyCodes & (1L << kid)) > 0L) return true; }
        else { if ((Main.heldNegativeKeyCodes & (1L << -kid)) > 0L) return true; }
        return false;
    }
    public static final boolean isActionDown(int kid) { if ((Main.keyState & (1L << kid)) > 0L) return true; return false; }
    public static final void clearActions() { Main.keyState = 0L; }
    public static final void clearKeys() { Main.heldKeyCodes = 0L; Main.heldNegativeKeyCodes = 0L; }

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
    public static final void applyDeferredReleases(){ Main.keyState &= ~Main.deferredActionReleases;
    									  Main.deferredActionReleases = 0L;
     									  Main.heldKeyCodes &= ~Main.deferredKeyCodeReleases;
     									  Main.deferredKeyCodeReleases = 0L;
    									  Main.heldNegativeKeyCodes &= ~Main.deferredNegativeKeyCodeReleases;
    									  Main.deferredNegativeKeyCodeReleases = 0L; }

    public static final void onKeyPressed(int keyCode) {
        synchronized (lock) {
            pressFrame = frameCounter;
            if (keyCode == 0) {
                return;
            }
            pressTime = getTime();
            if (keyCode >= 0 && keyCode <= 63) {
                heldKeyCodes |= 1L << keyCode;
                deferredKeyCodeReleases &= ~(1L << keyCode);
            } else if (keyCode < 0 && keyCode >= -63) {
                heldNegativeKeyCodes |= 1L << -keyCode;
                deferredNegativeKeyCodeReleases &= ~(1L << -keyCode);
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
                deferredActionReleases &= ~(1L << action);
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
            if (frameCounter > pressFrame) {
                if (keyCode >= 0 && keyCode <= 63) {
                    heldKeyCodes &= ~(1L << keyCode);
                } else if (keyCode < 0 && keyCode >= -63) {
                    heldNegativeKeyCodes &= ~(1L << -keyCode);
                }
            } else if (keyCode >= 0 && keyCode <= 63) {
                deferredKeyCodeReleases |= 1L << keyCode;
            } else if (keyCode < 0 && keyCode >= -63) {
                deferredNegativeKeyCodeReleases |= 1L << -keyCode;
            }
            int action;
            if ((action = toGameAction(keyCode)) != 0) {
                if (frameCounter > pressFrame) {
                    keyState &= ~(1L << action);
                } else {
                    deferredActionReleases |= 1L << action;
                }
            }
        }
    }

	/* moves an index by dir inside [0, count), cycling or clamping at the edges */
	public final static int stepIndex(int index, int count, boolean canCycle, int dir) {
		if (dir != 0)
		{
			index+= dir;

			count--;

			if (index < 0) if (!canCycle) index=0; else index= count;
			if (index > count) if (!canCycle) index= count; else index= 0;
			clearActions();
		}
		return(index);
	}

    public static final int stepWithInput(int index, int count, boolean canCycle) {
        return stepIndex(index, count, canCycle, dirYFromMask(readDirection()));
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
	              loadStream.getRecord(1, ioBuffer, 0);
	              midlet.readRecord(file, ioBuffer, 0);
            	  loadStream.closeRecordStore();
            	  return;
                }
            } catch (Exception e) {}
            midlet.setStoreDefaults(file);
    }
    public final static void saveToStore(String file){
            int size = 0;
            try {
                size = midlet.writeRecord(file, ioBuffer, 0);
                RecordStore saveStream = RecordStore.openRecordStore(file, true);
                if (0 == (saveStream.getNumRecords())) saveStream.addRecord(ioBuffer, 0, size);
                else saveStream.setRecord(1, ioBuffer, 0, size);
                saveStream.closeRecordStore();
            }
            catch (Exception e2) {
            }
    }

    public final static int writeInt32LE(byte[] target,  int offset,  int value) {
        target[offset++] = (byte) (value & 0xFF);
        value >>= 8;
        target[offset++] = (byte) (value & 0xFF);
        value >>= 8;
        target[offset++] = (byte) (value & 0xFF);
        value >>= 8;
        target[offset++] = (byte) (value & 0xFF);
        return offset;
    }

    /* row-major table lookup, dbTableColumnCounts holds the row width of each table */
    public static int getTableValue(int table, int row, int column)
    {
        return dbTables[table][dbTableColumnCounts[table] * row + column];
    }

    public static int getTableRowCount(int table)
    { return dbTables[table].length/dbTableColumnCounts[table]; }

    /* 20.12 fixed point */
    public static final int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    public static final int divFixed(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    public static final int divFixedInt(int a, int b) {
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
            appClock.update();
            if (currentTime >= stateTimeout) {
                runCommand(48);
            }
            int entry;
            doAction((entry = getTableValue(0, currentSlot, 0)) & 0xff);
            if (frameDrawn) {
                if (!exitActionDone) {
                    exitActionDone = true;
                    doAction(entry >>> 24);
                }
                if (!stateUpdated) {
                    stateUpdated = true;
                    int track;
                    if ((track = getTableValue(0, currentSlot, 1) >> 8 & 0xff) != 255) {
                        playTrack(track);
                    }
                }
            }
            if (pager != null) {
                pager.handleKey();
                syncPagerSelection();
            }
            applyDeferredReleases();
        }
        setClip(graphics, 0, 0, width, height);
        paintScreen(graphics);
        runPendingCommand();
    }

    public final void applyLanguage() { this.language = splitToken("en,de,es,fr,it", this.languageIndex, ','); }
    private final static String readDeviceLanguage() { return null; }
    private void countLanguages(){ // dynamically count the number of possible languages
		languageCount = 1;
    	for (int idx = "en,de,es,fr,it".indexOf(',',0); idx != -1; idx = "en,de,es,fr,it".indexOf(',',idx+1))
    		languageCount++;
    }
    public final void nextLanguage(){ this.languageIndex++; if (languageIndex>= languageCount) languageIndex = 0; requestRepaint(true); }
    public final void previousLanguage() { this.languageIndex--; if (languageIndex < 0) languageIndex = languageCount-1; requestRepaint(true); }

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
        if (((entry = getTableValue(0, getCurrentSlot(), 2)) & 0xff) != 1) {
            return null;
        }
        return textPagers[entry >> 8 & 0xff];
    }

    public static final TextPager openPager() {
        TextPager pager = pagerForScreen();
        int textId = getTableValue(0, getCurrentSlot(), 2) >> 16 & 0xff;
        pager.setText(textId == 0 ? midlet.describe() : getString(85 + textId));
        return pager;
    }

    public static final void registerPager(TextPager pager, int slot, long rect, int headerFont, int bodyFont, int style) {
        pager.textRect = rect;
        pager.wrapWidth = unpackWidth(rect);
        pager.height = unpackHeight(rect);
        pager.headerFontId = headerFont;
        pager.bodyFontId = bodyFont;
        TextPager.resetLineWidths();
        textPagers[slot] = pager;
    }

    public static final void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int anchor) {
        int totalHeight = layoutText(width, height, text, headerFont, bodyFont);
        int start = 0;
        int font = -1;
        for (int line = 0; line < 20; line++) {
            short length;
            if ((length = lineWidths[line]) < 0) {
                return;
            }
            int lineH = fontHeight(font = fontAt(font, text, start, headerFont, bodyFont));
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
    public static int frameCount;
    // alignment tag in effect for the current line: 'l', 'c', 'i' or '\0'
    private static char lineAlign;
    public static int helpTopic;
    public static int appTransactionMode;
    public static int bgColor;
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

    public static TextPager createPagingPager() { return new TextPager(0); }
    public static TextPager createRevealingPager() { return new TextPager(2); }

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

    public static void registerPagers()
    {
        registerPager(createPagingPager(), 0, 3096405139390552L, 1, 1, 12);
        registerPager(createRevealingPager(), 1, 2251967324749924L, 1, 1, 12);
        registerPager(createRevealingPager(), 2, 563499714609172L, 1, 1, 12);
    }

    public final String describe()
    {
        switch (getCurrentSlot())
        {
            case 17:return getResultTitle();
            case 34:return getMovieRatingText();
            case 32:return getResultPageText();
            case 13:return getBriefingMarkerText();
            case 15:return getReplayCaption();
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
            case 27:return helpTopic;
            default:return getSelectedIndex();
        }
    }

    public static final void setCurrentValue(int value)
    {
        int old = getCurrentValue();

        switch (getCurrentSlot())
        {
            case 27: helpTopic = value; break;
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
            byte c=ioBuffer[pos++];
            glyphMaps = new byte[c][];
            for (byte i=0; i<c; i++) {
                int l = ((ioBuffer[pos++] &0xFF) <<8) | (ioBuffer[pos++] &0xFF);
                glyphMaps[i] = new byte[l];
                System.arraycopy(ioBuffer, pos, glyphMaps[i], 0, l);
                pos+=l;
            }

            c=ioBuffer[pos++];
            for (byte i=0; i<c; i++) {
                int l = ((ioBuffer[pos++] &0xFF) <<8) | (ioBuffer[pos++] &0xFF);
                fontInfo[i] = new byte[l];
                System.arraycopy(ioBuffer, pos, fontInfo[i], 0, l);
                pos+=l;
            }

            // descriptor 0 selects a system font: face, style and size bits
            for (byte i=0; i<2; i++) {
                if (fontInfo[i][0]==0) {
                    byte desc = fontInfo[i][1];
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
            spritePalettes = new byte[ colorCount ][];
            for (int i=0; i<colorCount; i++) {
                byte[] rawData = new byte[ 3 * dis.readUnsignedShort() ];
                readFully( dis, rawData, 0, rawData.length );
                spritePalettes[i] = rawData;
            }

            frameCount = dis.readUnsignedShort();
            frameEntries = new byte[frameCount][];
            flags = new byte[frameCount];
            frameImages = new Image[frameCount];

            for (int i=0; i<frameCount; i++) {
                byte[] keyData = new byte[5];
                readFully( dis, keyData, 0, 5 );
                frameEntries[i] = keyData;
            }

            dis.close();

            registerPagers();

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
        int threadIndex=-1;
        synchronized (threads) {
            Thread t=Thread.currentThread();
            for(int i=0;i<3;i++)if(threads[i]==t){
                threadIndex=i;
                break;
            }
            if(threadIndex==-1)return;
        }
        try{loadAssets(threadIndex);}catch (Exception e){}
        synchronized (threads) {
            if(!isThreadInvalid(threadIndex))clearThread(threadIndex);
        }
    }

    public static final boolean isThreadInvalid(int idx){synchronized (threads){return threads[idx]!=Thread.currentThread();}}

    public static final void clearThread(int idx){synchronized (threads){threads[idx]=null;}}

    public static final void startThread(int idx){startWithPriority(idx, Thread.MIN_PRIORITY);}

    public static final void startWithPriority(int idx,int priority)
    {
        Thread thread=new Thread(midlet);
        thread.setPriority(priority);
        synchronized (threads){threads[idx]=thread;}
        thread.start();
    }

    public void destroyApp( boolean unconditional ) { pauseGame(); }
    public void startApp() { initialize(); }
    private static boolean boostEnergyDirty = true;
    public static int time;
    private static boolean fullRepaintRequested;
    public static Effect[] entries;
    public static int width;
    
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
        Main.frameCounter++;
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
    
    public static final void paintScreen(final Graphics graphics, final int width, final int height) {
        synchronized (Main.lock) {
            Main.paintFrame(graphics, width, height);
            if (isPaused()) {
                drawPauseOverlay(graphics);
            }
            Main.drawStatus(graphics, width, height);
        }
    }
    
    private static final void drawPauseOverlay(final Graphics graphics) {
        final int panelHeight = larger(44, 53);
        graphics.setColor(0);
        fillRect(graphics, 0, 160 - panelHeight, 128, panelHeight);
        graphics.setColor(13421772);
        drawLine(graphics, 1, 160 - panelHeight + 2, 126, 160 - panelHeight + 2);
        graphics.setFont(getDefaultFont());
        graphics.drawString(splitToken("Paused,Pausiert,En pausa,Pause,In pausa", midlet.languageIndex, ','), 64, 160 - panelHeight + 6, 17);
        graphics.drawString(splitToken("Resume,Weiter,Seguir,Retour,Riprendi", midlet.languageIndex, ','), 2, 158, 36);
    }
    
    public static final boolean isPaused() {
        if (Main.runState == 2) {
            return true;
        }
        return false;
    }
    
    public static final void resumeGame() {
        Main.clearActions();
        Main.clearKeys();
        if (Main.runState == 2) {
            Main.runState = 1;
            Main.appClock.resume();
            Main.midlet.frameTask = new FrameTask();
            Main.midlet.frameTimer.schedule(Main.midlet.frameTask, Main.frameRate, Main.frameRate);
            Main.resumeAudio();
            requestRepaint(true);
            Main.screen.requestRedraw();
        }
    }
    
    public static final void suspendGame() {
        if (Main.loading) {
            return;
        }
        if (Main.runState == 1) {
            Main.runState = 2;
            Main.clearActions();
            Main.clearKeys();
            Main.pauseAudio();
            requestRepaint(true);
            Main.appClock.pause();
            if (Main.midlet.frameTask != null) {
                Main.midlet.frameTask.cancel();
                Main.midlet.frameTask = null;
            }
            Main.screen.requestRedraw();
        }
    }
    
    public final void stopGame() {
        synchronized (Main.lock) {
            Main.appClock.stop();
            if (this.frameTask != null) {
                this.frameTask.cancel();
                this.frameTask = null;
            }
            if (getCurrentSlot() == 41) {
                return;
            }
            Main.releaseTrack();
        }
    }
    
    public final void initialize() {
        synchronized (Main.lock) {
            if (Main.runState != 0) {
                return;
            }
            Main.runState = 2;
            Main.midlet = this;
            Main.display = Display.getDisplay(this);
            Main.screen = new GameCanvas();
            this.frameTimer = new Timer();
            readResource("/db");
            // Table count sits at offset 3; each table then lists its column byte widths,
            // a 16-bit row count and the packed values (first byte of each value signed).
            int pos = 4;
            final int tableCount = Main.ioBuffer[3];
            Main.dbTables = new int[tableCount][];
            Main.dbTableColumnCounts = new int[tableCount];
            for (int i = 0; i < tableCount; ++i) {
                final int columnCount = Main.ioBuffer[pos++];
                final byte[] columnWidths = new byte[columnCount];
                for (int j = 0; j < columnCount; ++j) {
                    columnWidths[j] = Main.ioBuffer[pos++];
                }
                final int rows = ((Main.ioBuffer[pos++] & 0xFF) << 8 | (Main.ioBuffer[pos++] & 0xFF));
                final int[] values = new int[rows * columnCount];
                int cell = 0;
                for (int row = 0; row < rows; ++row) {
                    for (int column = 0; column < columnCount; ++column) {
                        int value = 0;
                        for (int byteIndex = 0; byteIndex < columnWidths[column]; ++byteIndex) {
                            value = (value << 8 | ((byteIndex > 0) ? (Main.ioBuffer[pos++] & 0xFF) : Main.ioBuffer[pos++]));
                        }
                        values[cell++] = value;
                    }
                }
                Main.dbTables[i] = values;
                Main.dbTableColumnCounts[i] = columnCount;
            }
            Main.resumeGame();
            Main.display.setCurrent(Main.screen);
            Main.splashImages = new Image[2];
            Main.splashImages[0] = loadImageFromFile("/logo.png");
            for (int i = 1; i < 2; ++i) {
                Main.splashImages[1] = loadImageFromFile("/logo.png" + 2);
            }
            Main.clearItems();
            Main.stateItemMasks[1] = 24L;
            Main.stateItemMasks[2] = 419430720L;
            Main.stateItemMasks[3] = 0L;
            Main.stateItemMasks[4] = 0L;
            Main.stateItemMasks[5] = 52776576483392L;
            Main.stateItemMasks[6] = 0L;
            Main.stateItemMasks[7] = 0L;
            Main.stateItemMasks[8] = 0L;
            Main.stateItemMasks[9] = 0L;
            Main.stateItemMasks[10] = 0L;
            Main.stateItemMasks[11] = 0L;
            Main.stateItemMasks[12] = 0L;
            Main.stateItemMasks[13] = 6144L;
            Main.stateItemMasks[14] = 2048L;
            Main.stateItemMasks[15] = 0L;
            Main.stateItemMasks[16] = 8192L;
            Main.stateItemMasks[17] = 0L;
            Main.stateItemMasks[18] = 0L;
            Main.stateItemMasks[19] = 0L;
            Main.stateItemMasks[20] = 0L;
            Main.stateItemMasks[21] = 1L;
            Main.stateItemMasks[22] = 24L;
            Main.stateItemMasks[23] = 24L;
            Main.stateItemMasks[24] = 0L;
            Main.stateItemMasks[25] = 0L;
            Main.stateItemMasks[26] = 2799699008L;
            Main.stateItemMasks[27] = 320L;
            Main.stateItemMasks[28] = 0L;
            Main.stateItemMasks[29] = 1L;
            Main.stateItemMasks[30] = 0L;
            Main.stateItemMasks[31] = 1L;
            Main.stateItemMasks[32] = 1L;
            Main.stateItemMasks[33] = 16501268545856L;
            Main.stateItemMasks[34] = 1L;
            Main.stateItemMasks[35] = 1L;
            Main.stateItemMasks[36] = 0L;
            Main.stateItemMasks[37] = 211106232532992L;
            Main.stateItemMasks[38] = 0L;
            Main.stateItemMasks[39] = 24L;
            Main.stateItemMasks[40] = 0L;
            Main.stateItemMasks[41] = 0L;
            Main.stateItemMasks[42] = 0L;
            Main.stateItemMasks[43] = 0L;
            Main.stateItemMasks[44] = 262656L;
            Main.stateItemMasks[45] = 66048L;
            Main.stateItemMasks[46] = 24L;
            Main.stateItemMasks[47] = 0L;
            Main.stateItemMasks[48] = 0L;
            Main.stateItemMasks[49] = 131584L;
            Main.stateItemMasks[50] = 66048L;
            Main.stateItemMasks[51] = 24L;
            Main.stateItemMasks[52] = 0L;
            Main.stateItemMasks[53] = 24L;
            Main.stateItemMasks[54] = 0L;
            Main.stateItemMasks[55] = 0L;
            Main.stateItemMasks[56] = 256L;
            Main.stateItemMasks[57] = 124554051904L;
            Main.stateItemMasks[58] = 24L;
            Main.stateItemMasks[59] = 0L;
            Main.stateItemMasks[60] = 962072674624L;
            Main.stateItemMasks[61] = 0L;
            Main.stateItemMasks[62] = 1L;
            Main.stateItemMasks[63] = 320L;
            Main.stateItemMasks[64] = 1L;
            Main.stateItemMasks[65] = 1L;
            Main.stateItemMasks[66] = 320L;
            Main.stateItemMasks[67] = 0L;
            Main.stateItemMasks[68] = 256L;
            Main.gotoScreen(36, false);
        }
    }
    
    public static final int getTime() {
        return Main.appClock.time;
    }
    
    public static final int getElapsedTime() {
        return smaller(getTime() - Main.stateStartTime, Main.stateTimeout - Main.stateStartTime);
    }
    
    public static final int getCurrentSlot() {
        return Main.currentSlot;
    }
    
    public static final RandomSource getAppClock() {
        return Main.appClock;
    }
    
    public static final String getLeftSoftKeyLabel() {
        int slotItem;
        int item = (slotItem = Main.keySlotItems[0]) == -128 ? Main.keySlotItems[5] : slotItem;
        if (item == -128) {
            return null;
        }
        return getLabel(item);
    }
    
    public static final String getRightSoftKeyLabel() {
        int slotItem;
        int item = (slotItem = Main.keySlotItems[1]) == -128 ? Main.keySlotItems[3] : slotItem;
        if (item == -128) {
            return null;
        }
        return getLabel(item);
    }
    
    public static final boolean triggerSlot(final int slot) {
        final int item = Main.keySlotItems[slot];
        if (item == -128) {
            return false;
        }
        runCommand(item);
        return true;
    }
    
    public static final int getItemCount() {
        return Main.listItemCount;
    }
    
    public static final int getSelectedIndex() {
        return Main.selectedIndexes[Main.currentSlot];
    }
    
    public static final void setSelectedIndex(final int index) {
        Main.selectedIndexes[Main.currentSlot] = index;
        requestRepaint(false);
    }
    
    public static final String getItemLabel(final int index) {
        return getLabel(Main.listItems[index]);
    }
    
    public static final int getItem(final int index) {
        if (Main.listItemCount <= index) {
            return -128;
        }
        return Main.listItems[index];
    }
    
    public static final void requestRepaint(final boolean force) {
        Main.needRepaint = true;
        Main.fullRepaintRequested = (Main.fullRepaintRequested || force);
    }
    
    public static final boolean needsRepaint() {
        if (!Main.fullRepaint && !isPaused()) {
            return false;
        }
        return true;
    }
    
    public static final void gotoScreen(int nextSlot, final boolean back) {
        final int previousSlot = Main.currentSlot;
        if (!back) {
            Main.previousStates[nextSlot] = previousSlot;
        }
        Main.busy = true;
        leaveState();
        Main.currentSlot = nextSlot;
        enterState();
        Main.busy = false;
        requestRepaint(previousSlot != nextSlot);
    }
    
    public static final boolean pressSlot(final int slot) {
        if (Main.keySlotItems[slot] != -128) {
            triggerSlot(slot);
            Main.clearKeys();
            return true;
        }
        return false;
    }
    
    public static final void setPendingCommand(final int command) {
        Main.pendingCommand = command;
    }
    
    public static final boolean runPendingCommand() {
        if (Main.pendingCommand != -1) {
            return runCommand(Main.pendingCommand);
        }
        return false;
    }
    
    public static final boolean runCommand(final int command) {
        Main.pendingCommand = -1;
        if (Main.selectorCount > 0) {
            final int previousValue = Main.selectorValue;
            Main.selectorValue = stepWithInput(Main.selectorValue, Main.selectorCount, true);
            if (Main.selectorValue != previousValue) {
                requestRepaint(false);
                setCurrentValue(Main.selectorValue);
            }
        }
        if (Main.pager != null && Main.pager.getSelected() == command) {
            Main.pager.advance();
            Main.syncPagerSelection();
            return true;
        }
        final int slotBefore = Main.currentSlot;
        final int slotValue = getStateParam(command);
        if (!checkCondition(slotValue & 0xFF)) {
            return false;
        }
        Main.doAction(slotValue >> 8 & 0xFF);
        return slotBefore == Main.currentSlot && Main.doTransition(slotValue >> 16);
    }
    
    public static final void doAction(final int n) {
        switch (n) {
            case 1: {
                Main.midlet.stepVolume();
                return;
            }
            case 2: {
                Main.midlet.toggleSound();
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
                    Main.gameClock.tick();
                    Main.updateSprites();
                    Main.updateAllUnits(divFixedInt(60, 1000));
                    if (!Main.fadeActive) {
                        Main.updateInput();
                    }
                    if (Main.chaseActive) {
                        Main.updateChase();
                    }
                    if (Main.helicopterDropsBoost || Main.paused) {
                        Main.updateHelicopter();
                    }
                    Main.updateCameraFollow();
                    final int bar = Main.playerBody;
                    final int segment = clamp((Main.unitX[bar] * 6 >> 12) / 12, 0, Main.objectCount - 1);
                    int hitSegment;
                    if (Main.buffer[segment] == 7) {
                        final int offset = divFixedInt(-3, 10);
                        final int tilt = Main.angle[bar] * 57 >> 12;
                        int y = Main.unitY[bar] + (int) ((long) sinLookup((tilt + 90) * 5825 >> 12) * 0 >> 16);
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
                        Main.setBonusIf(16384, true);
                    }
                    if (Main.gameMode == 2) {
                        Main.updateBestSplit();
                    }
                }
                Main.scrollViewToPlayer();
                return;
            }
            case 9: {
                Main.gameClock.tick();
                Main.updateSprites();
                Main.updateStartSequence();
                Main.updateAllUnits(divFixedInt(60, 1000));
                return;
            }
            case 10: {
                Main.isRunning = true;
                if (!Main.recording) {
                    Main.recordedLength = 0;
                    Main.recording = true;
                }
                Main.gameClock.tick();
                Main.updateSprites();
                Main.updateStartSequence();
                Main.updateAllUnits(divFixedInt(60, 1000));
                Main.updateInput();
                Main.updateCameraFollow();
                if (Main.gameMode == 2) {
                    Main.updateBestSplit();
                }
                Main.scrollViewToPlayer();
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
                loadSceneAssets();
                return;
            }
            case 16: {
                Main.placeViewAt(Main.entries[Main.briefingMarkerIndex].x);
                int found = 0;
                int entryType = 0;
                while (found == 0) {
                    Main.briefingMarkerIndex++;
                    Main.briefingMarkerIndex = ((Main.briefingMarkerIndex >= Main.spriteCount) ? 0 : Main.briefingMarkerIndex);
                    final Effect entry = Main.entries[Main.briefingMarkerIndex];
                    found = (((entryType = entry.toY) != 1 && entryType != 0 && (entryType < 11 || entryType > 21) && entryType != 23 && entryType != 24
                            && entryType != 26) ? 0 : 1);
                    if (found == 0) {
                        found = (((entryType >= 2 && entryType <= 5) || entryType == 22) && entry.flags != 0) ? 1 : 0;
                    }
                }
                if (entryType == 0) {
                    Main.placeViewAt(Main.entries[0].x);
                }
                return;
            }
            case 17: {
                if (Main.entries[Main.briefingMarkerIndex].toY == 0 || Main.stepPath(Main.entries[Main.briefingMarkerIndex].x)) {
                    setPendingCommand(52);
                }
                return;
            }
            case 18: {
                Main.collectGarbageAndWait();
                return;
            }
            case 19: {
                Main.placeViewAt(Main.entries[0].x);
                return;
            }
            case 20: {
                Main.stopMusic();
                return;
            }
            case 21: {
                Main.playSceneMusic();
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
                Main.gameClock.tick();
                Main.phaseStartTime = Main.gameClock.time;
                Main.playSceneMusic();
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
                loadPaletteAndBackground();
                return;
            }
            case 37: {
                saveGameData();
                return;
            }
            case 38: {
                loadBootData();
                return;
            }
            case 39: {
                initState();
                return;
            }
            case 40: {
                playMenuMusic();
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
                Main.midlet.resetAllStores();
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
                loadMenuAssets();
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
            final int selected = Main.selectedIndexes[Main.currentSlot];
            runCommand(Main.listItems[selected]);
        }
        else if (n == -1) {
            Main.currentSlot = 0;
            Main.clearItems();
            Main.midlet.destroyApp(true);
            Main.midlet.notifyDestroyed();
        }
        else if (n == -4) {
            gotoScreen(Main.previousStates[Main.currentSlot], true);
        }
        else {
            if (n >= 69) {
                int row = getTableValue(2, n - 69, 0);
                while (true) {
                    final int entry = getTableValue(3, row, 0);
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
                b = Main.isLoadFinished();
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


    public static int requestedLoadTasks;



    public static boolean resumeFlag;

    public static int stuntProgress;







    public static final void paintScreen(Graphics g) {
        currentTime = getTime();
        boolean animated = (getTableValue(0, currentSlot, 1) & 0xff) != 0;
        if (!needRepaint && !animated && !runPendingCommand()) {
            return;
        }
        needRepaint = false;
        fullRepaint = fullRepaintRequested;
        fullRepaintRequested = false;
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
                    int medals = countMedals(boardIndex);
                    int filled = 0;
                    if (medals >= 9) {
                        filled = 5;
                    } else if (medals >= 7) {
                        filled = 4;
                    } else if (medals >= 5) {
                        filled = 3;
                    } else if (medals >= 3) {
                        filled = 2;
                    } else if (medals >= 1) {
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
                    if (splashImages[splashIndex] != null) {
                        clearScreen();
                        graphics.drawImage(splashImages[splashIndex], 64, 80, 3);
                        splashImages[splashIndex] = null;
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
                popViewport();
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
                removeItem(keySlotItems[0]);
                removeItem(keySlotItems[5]);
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
        doAction(getTableValue(0, currentSlot, 0) >> 16 & 0xff);
        int kind;
        if ((kind = getTableValue(0, currentSlot, 2) & 0xff) == 1) {
            pager = openPager();
        } else if (kind == 2) {
            selectorCount = getMaxValue();
            selectorValue = getCurrentValue();
            if (selectorValue >= selectorCount) {
                selectorValue = selectorCount - 1;
                setCurrentValue(selectorValue);
            }
        }
        loadStateItems();
        appClock.reset();
        stateStartTime = getTime();
        if (checkCondition(getStateParam(48) & 0xff)) {
            int timeout;
            if ((timeout = getTableValue(0, currentSlot, 1) >>> 16) > 0) {
                stateTimeout = stateStartTime + timeout;
                return;
            }
            stateTimeout = Integer.MAX_VALUE;
        }
    }

    private static final void leaveState() {
        int data = getTableValue(0, currentSlot, 0);
        if (!exitActionDone) {
            doAction(data >>> 24);
            exitActionDone = true;
        }
        doAction(data >> 8 & 0xff);
        if (pager != null) {
            TextPager.text = null;
        }
        pager = null;
        selectorCount = 0;
        selectorValue = 0;
        clearItems();
        resetKeyTimes();
    }

    // Looks up the row of table 4 keyed by (state | param << 16); 0 when there is none.
    public static final int getStateParam(int param) {
        int key = currentSlot | param << 16;
        int rowCount = getTableRowCount(4);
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
        for (long mask = stateItemMasks[currentSlot]; mask != 0L; mask >>= 1) {
            if (mask % 2L != 0L && checkCondition(getStateParam(item) & 0xff)) {
                addItem(item);
            }
            item++;
        }
        int selection;
        if ((selection = selectedIndexes[currentSlot]) > 0 && selection > listItemCount - 1) {
            selectedIndexes[currentSlot] = listItemCount - 1;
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
        keySlotItems[type] = item;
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
            keySlotItems[type] = -128;
        }
    }

    private static final boolean hasPendingChange() {
        int item = 0;
        for (long mask = stateItemMasks[currentSlot]; mask != 0L; mask >>= 1) {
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
        if ((type = getTableValue(1, item, 0)) == 2) {
            boolean found = false;
            for (int index = 0; index < listItemCount; index++) {
                if (listItems[index] == item) {
                    found = true;
                    break;
                }
            }
            if (found) {
                return true;
            }
            return false;
        }
        if (keySlotItems[type] == item) {
            return true;
        }
        return false;
    }

    public static final void clearItems() {
        listItemCount = 0;
        for (int index = 0; index < keySlotItems.length; index++) {
            keySlotItems[index] = -128;
        }
    }

    public static final void resetLoadProgress() {
        loadProgress[1] = 0;
    }

    public static void loadBootData() {
        if (loadFinished) {
            loadFinished = false;
            resetLoadProgress();
            return;
        }
        requestedLoadTasks = 2;
        if (loadResources(1)) {
            loadFinished = true;
            setPendingCommand(52);
        }
    }

    public static final int bitForLevel(int level) {
        return 256 << level;
    }

    public static void loadSceneAssets() {
        if (loadFinished) {
            loadFinished = false;
            resetLoadProgress();
            return;
        }
        requestedLoadTasks = 16;
        requestedLoadTasks |= 0x40;
        if (loadResources(5 | 32 << boardIndex | bitForLevel(sceneLevelSet(boardIndex, currentStage)))) {
            requestedLoadTasks = 0;
            loadFinished = true;
            setPendingCommand(52);
        }
    }

    public static void loadMenuAssets() {
        if (loadFinished) {
            loadFinished = false;
            resetLoadProgress();
            return;
        }
        requestedLoadTasks = 417;
        requestedLoadTasks |= 0x40;
        if (loadResources(17)) {
            requestedLoadTasks = 0;
            loadFinished = true;
            inputLocked = true;
            setPendingCommand(52);
        }
    }

    public static void loadPaletteAndBackground() {
        if (loadFinished) {
            loadFinished = false;
            resetLoadProgress();
            return;
        }
        requestedLoadTasks = 32;
        requestedLoadTasks |= 0x40;
        if (loadResources(3)) {
            requestedLoadTasks = 0;
            loadFinished = true;
            setPendingCommand(52);
        }
    }

    public static void saveGameData() {
        if (loadFinished) {
            loadFinished = false;
            resetLoadProgress();
            return;
        }
        requestedLoadTasks = 1;
        if (loadResources(8)) {
            requestedLoadTasks = 0;
            loadFinished = true;
            setPendingCommand(52);
        }
    }

    public static void saveAndLoadSceneAssets() {
        if (loadFinished) {
            loadFinished = false;
            resetLoadProgress();
            return;
        }
        int mask = 5 | 32 << boardIndex;
        requestedLoadTasks = 1;
        if (loadResources(mask | bitForLevel(sceneLevelSet(boardIndex, currentStage)))) {
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (Throwable ignored) {}
            requestedLoadTasks = 0;
            loadFinished = true;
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

    public static String getBriefingMarkerText() {
        if (briefingMarkerIndex >= 0) {
            return describeMarker(entries[briefingMarkerIndex], briefingMarkerIndex);
        }
        return " ";
    }

    public static String getResultTitle() {
        if (takeSucceeded) {
            return getString(9);
        }
        return getString(10);
    }

    public static String getHelpText() {
        return getString(7);
    }

    public static String getReplayCaption() {
        return getString(8);
    }

    public static String getResultPageText() {
        textBuffer.setLength(0);
        if (gameMode == 1) {
            if (takeSucceeded) {
                textBuffer.append(getString(11));
                textBuffer.append("||");
            } else {
                textBuffer.append(getString(12));
                textBuffer.append("||");
                textBuffer.append(getRankName());
            }
        }
        if (gameMode != 1 || gameMode == 1 && takeSucceeded) {
            textBuffer.append(getString(16));
            textBuffer.append(" ");
            textBuffer.append(String.valueOf(takeScore));
            if (gameMode != 1 && newRecord) {
                textBuffer.append("|");
                textBuffer.append(getString(22));
            }
            if (gameMode == 2) {
                textBuffer.append("|");
                if (firstChallengeTake) {
                    textBuffer.append(getString(23));
                } else if (beatChallengeBest) {
                    textBuffer.append(getString(24));
                } else if (missedChallengeBest) {
                    textBuffer.append(getString(25));
                } else {
                    textBuffer.append(getString(26));
                }
            }
            describeAchievements();
            if (gameMode != 1 && !newRecord) {
                textBuffer.append("||");
                textBuffer.append(getString(17));
                textBuffer.append(" ");
                int best = getRecord(boardIndex, currentStage);
                textBuffer.append(String.valueOf(best));
            }
        }
        if (gameMode == 1 && takeSucceeded) {
            int target = sceneTargetScore(boardIndex, currentStage);
            textBuffer.append("||");
            if (takeScore < target) {
                int remaining = target - takeScore;
                textBuffer.append(getString(178));
                replacePlaceholder(textBuffer, 0, String.valueOf(remaining));
            } else {
                textBuffer.append(getString(177));
            }
        }
        return textBuffer.toString();
    }

    public static String getMovieRatingText() {
        int medals = countMedals(boardIndex);
        int grade = starsForMedals(medals);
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

    public static boolean isDownHeld(boolean unused) {
        return isActionDown(6) || isKeyDown(56);
    }

    public static boolean isUpHeld(boolean unused) {
        return isActionDown(1) || isKeyDown(50);
    }
    public static int baseY;
    
    public static boolean isLeftHeld(boolean keyA) {
        if (!isActionDown(2) && !isKeyDown(52)) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean isRightHeld(boolean keyA) {
        if (!isActionDown(5) && !isKeyDown(54)) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean isFireHeld() {
        if (!isActionDown(8) && !isKeyDown(53)) {
            return false;
        } else {
            return true;
        }
    }
    
    public static boolean isAlwaysOpen() {
        return true;
    }
    
    public static void playMenuMusic() {
        playTrack(0);
    }
    
    public static void stopMusic() {
        releaseTrack();
    }
    
    public static void playSceneMusic() {
        playTrack(1 + sceneLevelSet(boardIndex, currentStage));
    }
    
    public static final void playFailedTune() {
        playResultTune(5);
    }
    
    public static final void playCompletedTune() {
        playResultTune(4);
    }
    
    public static final void playResultTune(int track) {
        if (isRunning) {
            releaseTrack();
            playTrack(track);
        }

    }
    
    // Coordinates are 12-bit fixed point, scaled down by 6
    public static final void resetView() {
        viewOffsetTargetY = 18204;
        viewOffsetY = 18204;
        viewX = (64 << 12) / 6;
        viewY = (80 << 12) / 6;
    }
    
    public static final void updateView(int targetX, int targetY) {
        if (bottomMargin != 0) {
            int height = 160 - bottomMargin * 3;
            viewOffsetTargetY = (height << 12) / 6 / 6;
        } else {
            viewOffsetTargetY = 18204;
        }

        final int delta = viewOffsetTargetY - viewOffsetY;
        // Ease towards the target offset, snap when close
        if ((delta < 0? -delta :  delta)  > 10) {
            viewOffsetY += delta * 50 >> 8;
        } else {
            viewOffsetY += delta;
        }

        viewX = targetX;
        viewY = targetY + viewOffsetY;
    }
    
    public static final void resetCounters() {
        spriteCount = 0;
        curveCount = 0;
    }
    
    // Samples a spline through the points (x values first, then y values), 6 samples per non-empty segment
    public static final void buildSegments(int pointCount, short[] coordinates) {
        curveCount = 0;

        for(int i = 0; i < pointCount - 1; ++i) {
            if (coordinates[i] != coordinates[i + 1] || coordinates[pointCount + i] != coordinates[pointCount + i + 1]) {
                curveCount += 6;
            }
        }

        int curveIndex = 0;

        for(int i = 0; i < pointCount - 1; ++i) {
            int x0 = (coordinates[larger(0, i - 1)] << 12) / 6;
            int y0 = (160 - coordinates[larger(pointCount, pointCount + i - 1)] << 12) / 6;
            int x1 = (coordinates[i] << 12) / 6;
            int y1 = (160 - coordinates[pointCount + i] << 12) / 6;
            int x2 = (coordinates[i + 1] << 12) / 6;
            int y2 = (160 - coordinates[pointCount + i + 1] << 12) / 6;
            int x3 = (coordinates[smaller(pointCount - 1, i + 2)] << 12) / 6;
            int y3 = (160 - coordinates[smaller(pointCount + pointCount - 1, pointCount + i + 2)] << 12) / 6;
            if (x1 != x2 || y1 != y2) {
                for(int j = 0; j < 6; ++j) {
                    int t = divFixedInt(j, 6);
                    curveX[curveIndex] = interpolateCurve(x0, x1, x2, x3, t);
                    curveY[curveIndex] = interpolateCurve(y0, y1, y2, y3, t);

                    ++curveIndex;
                }
            }
        }

    }
    
    public static final int addSprite(int type, int radius, int posX, int posY, int dir, boolean flagged, int slot) {
        Effect m = entries[spriteCount];
        m.toY = type;
        m.lifetime = (radius << 12) / 6;
        m.x = (posX << 12) / 6;
        m.y = (160 - posY << 12) / 6;
        m.flags = dir;
        m.setActive(flagged);
        m.fromTime = slot;
        return spriteCount++;
    }
    
    // Cubic Hermite interpolation between the two middle points, tangents taken from the neighbours
    public static final int interpolateCurve(int p0, int p1, int p2, int p3, int t) {
        int tangent1 = p2 - p0 >> 1;
        int tangent2 = p3 - p1 >> 1;
        int tSquared = mulFixed(t, t);
        int tCubed = mulFixed(t, tSquared);
        int result1 = mulFixed(p1, (tCubed << 1) - 3 * tSquared + 4096);
        int temp1 = tCubed - (tSquared << 1);
        int term1 = mulFixed(tangent1, temp1 + t);
        int temp2 = 3 * tSquared - (tCubed << 1);
        int term2 = mulFixed(p2, temp2);
        int temp3 = tCubed - tSquared;
        int term3 = mulFixed(tangent2, temp3);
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
    
    public static final void hitSprites(int targetX, int targetY, int radius, int owner) {
        // Find starting index using binary search
        int index = findSpriteIndex(targetX - radius);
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
                    int absDx = dx < 0 ? -dx : dx;
                    
                    int dy = element.y - targetY;
                    int absDy = dy < 0 ? -dy : dy;
                    
                    int combinedRadius = radius + element.lifetime;

                    if(absDx <= combinedRadius && absDy <= combinedRadius) {
                        // Calculate squared distance (using fixed-point)
                        int distSq = (int)((absDx * (long)absDx + absDy * (long)absDy) >> 12);
                        int combinedRadiusSquared = mulFixed(combinedRadius, combinedRadius);

                        if(distSq < combinedRadiusSquared) {
                            isCollision = true;
                        }
                    }
                }
                
                if (isCollision && handleMarkerHit(element, index - 1, owner)) {
                    element.toY = -1;
                }
                
            }
        } while(element.x - element.lifetime < targetX + radius && index < spriteCount);
        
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
    public static final void computeSegmentNormal(int segmentIndex) {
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
    
    public static final void clearUnits() {
        for(int i = 0; i < 10; ++i) {
            unitKinds[i] = 0;
        }
          
    }
    
    public static final int allocUnit(int kind, int originIndex, int mass, int radius, int spawnX, int spawnY) {
        int slot = -1;
        
        // Find first available slot
        for(int i = 0; i < 10; ++i) {
            if (unitKinds[i] == 0) {
                slot = i;
                break;
            }
        }
        
        if (slot == -1) {
            return slot;
        }
        
        // Initialize slot with the given parameters
        unitKinds[slot] = (byte)kind;
        unitOrigins[slot] = originIndex;
        unitRadii[slot] = radius;
        unitMasses[slot] = mass;
        unitGrounded[slot] = false;
        unitNearGround[slot] = false;
        unitFrozen[slot] = false;
        
        // Set position: the offset is rotated by the origin's angle
        if (originIndex != -1) {
            unitOffsetX[slot] = spawnX;
            unitOffsetY[slot] = spawnY;
            unitX[slot] = unitX[originIndex] + ((int)((long)(sinLookup(((angle[originIndex] * 57 >> 12) + 90) * 0x16C1 >> 12)) * (long)spawnX >> 16)) - ((int)((long)(sinLookup((angle[originIndex] * 57 >> 12) * 0x16C1 >> 12)) * (long)spawnY >> 16));
            unitY[slot] = unitY[originIndex] + ((int)((long)(sinLookup(((angle[originIndex] * 57 >> 12) + 90) * 0x16C1 >> 12)) * (long)spawnY >> 16)) + ((int)((long)(sinLookup((angle[originIndex] * 57 >> 12) * 0x16C1 >> 12)) * (long)spawnX >> 16));
        } else {
            unitX[slot] = spawnX;
            unitY[slot] = spawnY;
        }
        
        // Initialize remaining values to zero
        unitVelocityX[slot] = 0;
        unitVelocityY[slot] = 0;
        angle[slot] = 0;
        unitAngularVelocity[slot] = 0;
        
        return slot;
    }

    public static final void updateAllUnits(int deltaTime) {
        for(int i = 0; i < 10; ++i) {
            if (unitKinds[i] != 0 && !unitFrozen[i]) {
                updateUnit(deltaTime, i);
            }
        }
        
    }

    public static final void updateUnit(int deltaTime, int slot) {
        int radius = unitRadii[slot];
        byte kind = unitKinds[slot];
        int origin = unitOrigins[slot];
        int x;
        int y;
        int vx;
        int vy;
        int rot;
        if (kind == 2) {
            // Rigidly attached to the origin unit
            int angleDeg = angle[origin] * 57 >> 12;
            x = unitX[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * unitOffsetX[slot] >> 16) - (int)((long)sinLookup(angleDeg * 5825 >> 12) * unitOffsetY[slot] >> 16);
            y = unitY[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * unitOffsetY[slot] >> 16) + (int)((long)sinLookup(angleDeg * 5825 >> 12) * unitOffsetX[slot] >> 16);
            vx = unitVelocityX[origin] - mulFixed(y - unitY[origin], unitAngularVelocity[origin]);
            vy = unitVelocityY[origin] + mulFixed(x - unitX[origin], unitAngularVelocity[origin]);
            rot = 0;
        } else {
            // Free movement under gravity
            vx = unitVelocityX[slot];
            vy = unitVelocityY[slot] - mulFixed(40960, deltaTime);
            x = unitX[slot] + mulFixed(vx, deltaTime);
            y = unitY[slot] + mulFixed(vy, deltaTime);
            rot = angle[slot] + mulFixed(unitAngularVelocity[slot], deltaTime);
        }
        unitGrounded[slot] = false;
        unitNearGround[slot] = false;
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
            computeSegmentNormal(segment);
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
                    unitGrounded[slot] = true;
                    unitNearGround[slot] = true;
                    unitContactNormalX[slot] = normalX;
                    unitContactNormalY[slot] = normalY;
                }
            }
        } else if (groundY > y - radius - 4096) {
            unitNearGround[slot] = true;
        }
        if (kind == 3) {
            // Sprung along an axis of the origin unit
            int angleDeg = angle[origin] * 57 >> 12;
            int axisX = -(int)((long)sinLookup(angleDeg * 5825 >> 12) * 4096 >> 16);
            int axisY = (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * 4096 >> 16);
            int anchorX = unitX[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * unitOffsetX[slot] >> 16) - (int)((long)sinLookup(angleDeg * 5825 >> 12) * unitOffsetY[slot] >> 16);
            int anchorY = unitY[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * unitOffsetY[slot] >> 16) + (int)((long)sinLookup(angleDeg * 5825 >> 12) * unitOffsetX[slot] >> 16);
            int extension = clamp((int)((long)(x - anchorX) * axisX + (long)(y - anchorY) * axisY >> 12), 0, unitRadii[slot] << 1);
            int clampedX = anchorX + mulFixed(axisX, extension);
            int clampedY = anchorY + mulFixed(axisY, extension);
            int anchorVx = unitVelocityX[origin] - mulFixed(anchorY - unitY[origin], unitAngularVelocity[origin]);
            int anchorVy = unitVelocityY[origin] + mulFixed(anchorX - unitX[origin], unitAngularVelocity[origin]);
            int axisSpeed = (int)((long)(vx - anchorVx) * axisX + (long)(vy - anchorVy) * axisY >> 12);
            int springX = (int)((long)extension * (axisX * 20000) + (long)axisX * (axisSpeed * 2000) >> 12);
            int springY = (int)((long)extension * (axisY * 20000) + (long)axisY * (axisSpeed * 2000) >> 12);
            int railVx = anchorVx + mulFixed(axisX, axisSpeed);
            int railVy = anchorVy + mulFixed(axisY, axisSpeed);
            int impulseX = springX + (int)((long)(vx - railVx + divFixed(x - clampedX, deltaTime)) * unitMasses[slot] / deltaTime);
            int impulseY = springY + (int)((long)(vy - railVy + divFixed(y - clampedY, deltaTime)) * unitMasses[slot] / deltaTime);
            x = clampedX;
            y = clampedY;
            vx = railVx - (int)((long)springX * deltaTime / unitMasses[origin]);
            vy = railVy - (int)((long)springY * deltaTime / unitMasses[origin]);
            int forceX = mulFixed(impulseX, deltaTime);
            int forceY = mulFixed(impulseY, deltaTime);
            unitVelocityX[origin] += divFixed(forceX, unitMasses[origin]);
            unitVelocityY[origin] += divFixed(forceY, unitMasses[origin]);
            unitAngularVelocity[origin] += (int)(((long)forceX * (unitY[origin] - y) + (long)forceY * (x - unitX[origin])) / unitMasses[origin]);
        } else if (kind == 2) {
            if (unitGrounded[slot]) {
                // Pass the ground contact on to the origin unit
                int angleDeg = angle[origin] * 57 >> 12;
                int anchorX = unitX[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * unitOffsetX[slot] >> 16) - (int)((long)sinLookup(angleDeg * 5825 >> 12) * unitOffsetY[slot] >> 16);
                int anchorY = unitY[origin] + (int)((long)sinLookup((angleDeg + 90) * 5825 >> 12) * unitOffsetY[slot] >> 16) + (int)((long)sinLookup(angleDeg * 5825 >> 12) * unitOffsetX[slot] >> 16);
                int penetration = (int)((long)((anchorX - x) * 50000) * normalX + (long)((anchorY - y) * 50000) * normalY >> 12);
                int pushX = mulFixed(penetration, normalX) + (unitVelocityX[origin] - mulFixed(y - unitY[origin], unitAngularVelocity[origin])) * 2000;
                int pushY = mulFixed(penetration, normalY) + (unitVelocityY[origin] + mulFixed(x - unitX[origin], unitAngularVelocity[origin])) * 2000;
                int forceX = mulFixed(pushX, deltaTime);
                int forceY = mulFixed(pushY, deltaTime);
                unitVelocityX[origin] -= divFixed(forceX, unitMasses[origin]);
                unitVelocityY[origin] -= divFixed(forceY, unitMasses[origin]);
                unitAngularVelocity[origin] -= (int)(((long)forceX * (unitY[origin] - y) + (long)forceY * (x - unitX[origin])) / unitMasses[origin]);
            }
        } else if (unitGrounded[slot]) {
            // Ground friction
            int dragX = vx * 2000;
            int dragY = vy * 2000;
            vx -= (int)((long)dragX * deltaTime / unitMasses[slot]);
            vy -= (int)((long)dragY * deltaTime / unitMasses[slot]);
        }
        if (unitGrounded[slot] && origin != -1) {
            unitGrounded[origin] = true;
        }
        unitVelocityX[slot] = mulFixed(vx, 4055);
        unitVelocityY[slot] = mulFixed(vy, 4055);
        if (x <= 0) {
            unitFrozen[playerBody] = true;
            unitFrozen[barWidth] = true;
            unitFrozen[playerRearWheel] = true;
        }
        unitX[slot] = x;
        unitY[slot] = y;
        angle[slot] = rot;
        if (kind == 4 && collisionEnabled) {
            hitSprites(x, y, radius, slot);
        }
    }

    public static final void resetStage() {
        resetView();
        resetCounters();
        clearUnits();
    }

    public static int elapsed;
    public static volatile int threadState;
    private static boolean running;
    public static int pathStartX;
    public static int pathElapsed;
    public static int stuntStartAngle;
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

    public static final boolean handleMarkerHit(Effect sprite,
                                             final int index,
                                             final int unitIndex) {
        int markerType = sprite.toY;
        final int vecX = sprite.x;
        int vecY = sprite.y;
        int markerFlags = sprite.flags;
        if (gameMode == 1 && unitIndex == playerBody) {
            if ((markerFlags & 0x40) != 0) {
                clearActiveMarker();
                failTake(12);
            } else if ((markerFlags & 0x80) != 0) {
                clearActiveMarker();
                failTake(11);
            } else if ((markerFlags & 0x20) != 0) {
                if (markerType == 5) {
                    failTake(2);
                } else {
                    failTake(1);
                }
            } else if ((markerFlags & 0x10) != 0) {
                entries[index + 1].toY = -1;
            }
        }
        if (unitIndex == playerBody) {
            switch (markerType) {
            case 18:
                activeMarkerKind = sprite.fromTime;
                stuntProgressText = "0";
                backFlipActive = true;
                stuntStartAngle = angle[playerBody] * 57 >> 12;
                stuntProgress = 0;
                stuntGaugeDivisor = 32768;
                return true;

            case 19:
                activeMarkerKind = sprite.fromTime;
                stuntProgressText = "0";
                climbing = true;
                stuntStartAngle = angle[playerBody] * 57 >> 12;
                stuntProgress = 0;
                stuntGaugeDivisor = 32768;
                return true;

            case 20:
                activeMarkerKind = sprite.fromTime;
                stuntProgressText = "0";
                for (int i = index + 1; i < spriteCount; i++) {
                    if (entries[i].toY == 25) {
                        anchorY = vecY;
                        maxSpeedX = vecY;
                        stuntTargetIndex = i;
                        braking = true;
                        stuntProgress = 0;
                        stuntGaugeDivisor = ((((entries[i].y - anchorY) >> 12) < 0 ? (-((entries[i].y - anchorY) >> 12)) : ((entries[i].y - anchorY) >> 12)) << 16) / 360;
                        break;
                    }
                }
                return true;

            case 21:
                activeMarkerKind = sprite.fromTime;
                stuntProgressText = "0";
                for (int i = index + 1; i < spriteCount; i++) {
                    if (entries[i].toY == 25) {
                        farJumpStartX = vecX;
                        stuntTargetIndex = i;
                        stuntProgress = 0;
                        stuntGaugeDivisor = ((((entries[i].x - farJumpStartX) >> 12) < 0 ? (-((entries[i].x - farJumpStartX) >> 12)) : ((entries[i].x - farJumpStartX) >> 12)) << 16) / 360;
                        break;
                    }
                }
                return true;

            case 26:
                activeMarkerKind = sprite.fromTime;
                stuntProgressText = "0";
                for (int i = index + 1; i < spriteCount; i++) {
                    int f = entries[i].flags;
                    if ((f & 0x40) != 0) {
                        stopStuntStartX = vecX;
                        stuntTargetIndex = i;
                        stopMarkX = entries[i].x;
                        break;
                    }
                    if ((f & 0x80) != 0) {
                        jumpStartX = vecX;
                        stuntTargetIndex = i;
                        break;
                    }
                }
                return true;

            case 22:
                return true;

            case 16:
                startHelicopter(true);
                return true;

            case 17:
                startHelicopter(false);
                return true;

            case 3:
                setAnimKind(2);
                vibrateFor(100);
                Effect.spawnTimed(vecX, vecY, 0, 1, 5, 10);
                break;

            case 2:
                setAnimKind(5);
                vibrateFor(250);
                Effect.spawnTimed(vecX, vecY, 0, 6, 10, 10);
                break;

            case 4:
                setAnimKind(7);
                vibrateFor(500);
                Effect.spawnScatter(vecX, vecY, 5, 0, 70, 6);
                break;

            case 1:
                if (!paused) {
                    completeTake();
                } else {
                    failTake(5);
                }
                return true;

            case 6:
                setSpriteKind(8);
                vibrateFor(750);
                return true;

            case 7:
                setSpriteKind(48);
                vibrateFor(2500);
                return true;

            case 8:
                setAnimKind(2);
                vibrateFor(175);
                int startAngle = 0;
                int endAngle = 90;
                Effect.spawnPacked(vecX, vecY, 13, 5, (startAngle * 5825) >> 12, (endAngle * 5825) >> 12, 10, 100);
                unitVelocityY[playerBody] += 5 << 12;
                break;

            case 9:
                setAnimKind(2);
                vibrateFor(175);
                int alpha = 45;
                int beta = 90;
                Effect.spawnPacked(vecX, vecY, 13, 5, (alpha * 5825) >> 12, (beta * 5825) >> 12, 10, 100);
                unitVelocityX[playerBody] += 14391;
                unitVelocityY[playerBody] += 14391;
                break;

            case 10:
                setAnimKind(2);
                vibrateFor(175);
                int startA = 90;
                int endA = 90;
                Effect.spawnPacked(vecX, vecY, 13, 5, (startA * 5825) >> 12, (endA * 5825) >> 12, 10, 100);
                unitVelocityX[playerBody] += 5 << 12;
                break;

            case 23:
                stopChase();
                return true;

            case 24:
                sendHelicopterAway();
                return true;

            case 27:
                startChase();
                return true;

            case 32:
                failTake(8);
                return true;

            case 0:
                return true;
            }
            return true;
        }
        if (unitIndex != carIndex) {
            return false;
        }
        switch (markerType) {
        case 1:
            failTake(7);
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

    // Switches the volume between 0 and 3
    public final void toggleSound() {
        if (getVolume() == 0) {
            setVolume(3);
            if (getCurrentSlot() == 2) {
                playMenuMusic();
            }
        } else {
            setVolume(0);
            releaseTrack();
        }
        requestRepaint(false);
        settingsChanged = true;
    }

    // Steps the volume through 0..4 with wrap-around when item 24 is selected
    public final void stepVolume() {
        int delta;
        if ((delta = dirXFromMask(readDirection())) != 0 && getItem(getSelectedIndex()) == 24) {
            int newVolume = getVolume() + delta;
            if (newVolume >= 5) {
                newVolume = 0;
            }
            if (newVolume < 0) {
                newVolume = 4;
            }
            setVolume(newVolume);
            releaseTrack();
            if (getCurrentSlot() == 2 && newVolume != 0) {
                playMenuMusic();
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

    public static final void setPalette(int movie, int scene) {
        defaultPalette = false;
        int group = 11 + movie;
        int shade = 2;
        if (scene / 3 == 0) {
            shade = 0;
        } else if (scene / 6 == 0) {
            shade = 1;
        }
        bgColor = getTableValue(group, 0, shade);
        fgColor = getTableValue(group, 1, shade);
        accentColor = getTableValue(group, 2, shade);
        dimColor = getTableValue(group, 3, shade);
        hintColor = getTableValue(group, 4, shade);
        warningColor = getTableValue(group, 5, shade);
        errorColor = getTableValue(group, 6, shade);
        successColor = getTableValue(group, 7, shade);
        skyColor = getTableValue(group, 8, shade);
        incorrectColor = getTableValue(group, 9, shade);
        mistakeColor = getTableValue(group, 10, shade);
        correctColor = getTableValue(group, 11, shade);
        gridColor = getTableValue(group, 12, shade);
        winColor = getTableValue(group, 13, shade);
        loseColor = getTableValue(group, 14, shade);
        // For these ranges the first three colours become the average of background and foreground
        if (movie == 1 && scene >= 3 && scene <= 5 || movie == 2 && scene >= 6 && scene <= 8) {
            bgColor = fgColor = accentColor = ((bgColor & 0xFEFEFE) >> 1) + ((fgColor & 0xFEFEFE) >> 1);
        }
    }

    public static final int sceneLevelSet(int movie, int scene) {
        return getTableValue(8 + movie, scene, 0);
    }

    public static final int scenePlayerVehicle(int movie, int scene) {
        return getTableValue(8 + movie, scene, 2);
    }

    public static final int sceneCarType(int movie, int scene) {
        return getTableValue(8 + movie, scene, 3);
    }

    public static final int sceneTargetScore(int movie, int scene) {
        return getTableValue(8 + movie, scene, 1);
    }

    public static final int bonusPoints(int bonus) {
        return getTableValue(14, bonus, 0);
    }

    // Puts the view at tx, at the path height there
    public static void placeViewAt(int tx) {
        pathStartX = tx;
        pathElapsed = 0;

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
        int dist = tx - pathStartX;
        if (dist < 0) dist = -dist;
        // Duration grows with distance
        int duration = 2000 + (dist >> 12) * 10;
        pathElapsed = smaller(
            pathElapsed + 60, duration);
        int t = pathElapsed * 180 / duration - 90;
        int s = scaledSin(t, 2048) + 2048;
        int bx = mulFixed(pathStartX, 4096 - s)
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
        boolean finished = (pathElapsed == duration);
        if (finished) {
            pathElapsed = 0;
            pathStartX = tx;
        }
        return finished;
    }

    // Store the viewport layout for the next motion call.
    // The width is stored halved.
    public static void setViewport(int cx, int shotWidth,
        int bx, int by) {
        cameraX = cx;
        cameraHalfWidth = shotWidth >> 1;
        cameraLead = bx;
        baseY = by;
    }

    // Moves the camera toward unit idx, looking ahead by its X velocity
    public static void advanceCamera(int t, int idx) {
        int bx = cameraLead + mulFixed(baseY,
            unitVelocityX[idx] - cameraLead
                + unitX[idx] - cameraX);
        cameraX += mulFixed(bx, t);
    }

    // X of a unit relative to the left edge of the view
    public static int targetDeltaX(int idx) {
        return unitX[idx] - cameraX + cameraHalfWidth;
    }

    // Left boundary of the visible area in background units
    public static int leftEdge() {
        return ((cameraX - cameraHalfWidth
            - viewX + 43690) * 6) >> 12;
    }

    // Right boundary of the visible area in background units
    public static int rightEdge() {
        return ((cameraX + cameraHalfWidth
            - viewX + 43690) * 6) >> 12;
    }

    // True unless a frame is open and TextPager.hasMoreText is set
    public static boolean hasNoBlocker() {
        TextPager f = pagerForScreen();
        return f == null || !TextPager.hasMoreText;
    }


    public static void startLevel() {
        releaseTrack();
        resetLevelFlags();
        readResource(buildLevelName());

        int offset = 0;

        // 0.75 in 16.16 fixed point
        int scale = 49152;
        resetStage();

        // 1) Header: path point, object, marker and pickup counts
        int segCount = ioBuffer[offset++];
        objectCount = (ioBuffer[offset++] & 0xFF) << 8
            | (ioBuffer[offset++] & 0xFF);
        int markerCount = ioBuffer[offset++];
        int pickupCount = ioBuffer[offset++];

        // 2) Path points (16-bit x and y)
        for (int i = 0; i < segCount; i++) {
            int px = ((ioBuffer[offset++] & 0xFF) << 8)
                | (ioBuffer[offset++] & 0xFF);
            int py = ((ioBuffer[offset++] & 0xFF) << 8)
                | (ioBuffer[offset++] & 0xFF);
            noteData[i] = (short)((px * scale) >> 16);
            noteData[segCount + i] = (short)((py * scale) >> 16);
        }
        buildSegments(segCount, noteData);

        // 3) Object X positions (first, then deltas)
        int bx = (ioBuffer[offset++] & 0xFF) << 8
            | (ioBuffer[offset++] & 0xFF);
        noteData[0] = (short) bx;
        for (int i = 1; i < objectCount; i++) {
            int dx = ioBuffer[offset++];
            noteData[i] = (short)(noteData[i - 1] - dx);
        }
        // Scale positions
        for (int i = 0; i < objectCount; i++)
            noteData[i] = (short)((noteData[i] * scale) >> 16);

        // 4) Object values, two 4-bit values per byte
        for (int i = 0; i < objectCount; i++) {
            int b = ioBuffer[offset++] & 0xFF;
            buffer[i] = (byte)((b >> 4) & 0xF);
            if (i + 1 < objectCount) {
                buffer[i + 1] = (byte)(b & 0xF);
                i++;
            }
        }

        // 5) Markers (type + x + y, plus optional direction byte)
        for (int i = 0; i < markerCount; i++) {
            int type = ioBuffer[offset++];

            if (isSolidType(type)) {
                hasDemolitionMarkers = true;
            } else if (type == 7 || type == 6) {
                hasTargetMarkers = true;
            }

            int mx = ((ioBuffer[offset++] & 0xFF) << 8)
                    | (ioBuffer[offset++] & 0xFF);
            int my = ((ioBuffer[offset++] & 0xFF) << 8)
                    | (ioBuffer[offset++] & 0xFF);

            int dir = 0;
            if (type == 5 || (type >= 2 && type <= 4)
                    || type == 22)
                dir = ioBuffer[offset++] << 4;

            boolean flag = needsFlag(type, dir);
            int slot = spriteSlot(type, dir);

            if (gameMode != 1 && isCareerOnlyType(type))
                continue;
            if (gameMode == 1 && (dir & 0x10) != 0) {
                // Larger marker plus an extra type-32 entry beside it
                addSprite(type,
                    (3 * markerRadii[type]) >> 1,
                    (mx * scale) >> 16, (my * scale) >> 16,
                    dir, flag, slot);
                addSprite(32, 0,
                    ((mx * scale) >> 16) + 12,
                    (my * scale) >> 16, 0, false, -1);
            } else {
                addSprite(type,
                    markerRadii[type],
                    (mx * scale) >> 16, (my * scale) >> 16,
                    dir, flag, slot);
            }
        }

        // 6) Pickups
        for (int i = 0; i < pickupCount; i++) {
            int mx = ((ioBuffer[offset++] & 0xFF) << 8)
                | (ioBuffer[offset++] & 0xFF);
            int my = ((ioBuffer[offset++] & 0xFF) << 8)
                | (ioBuffer[offset++] & 0xFF);
            int dir = ioBuffer[offset++] & 0xFF;
            boolean dirFlag = (dir & 0x10) != 0;
            int type = dir & 0xF;
            addPickup(type,
                (mx * scale) >> 16,
                (my * scale) >> 16, dirFlag);
        }

        // 7) Link sprites into linked chains
        linkSprites();
        resetLevel();
        initHelicopter();
        findChaseCar();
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
    public static final boolean isCareerOnlyType(int type) {
        return type == 5
            || (type >= 11 && type <= 29);
    }

    // Marker types that set hasDemolitionMarkers
    public static final boolean isSolidType(int type) {
        return type >= 2 && type <= 10
            && (type < 4 || type > 7);
    }

    // Reset the event count and the level flags.
    public static final void resetLevelFlags() {
        placedPickupCount = 0;
        hasDemolitionMarkers = false;
        hasTargetMarkers = false;
        hasSpecialC = false;
    }

    // Register a pickup: x and y packed as 16-bit halves,
    // the type with 0x40 set when toggle is on.
    // Returns the pickup's index.
    public static final int addPickup(int type,
                                     int x, int y,
                                     boolean toggle) {
        pickupPositions[placedPickupCount] = (x << 16) | y;
        pickupTypes[placedPickupCount] =
            (byte)(type | (toggle ? 0x40 : 0));
        return placedPickupCount++;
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
    public static final void clearActiveMarker() {
        activeMarkerKind = -1;
        stuntProgressText = null;
    }

    // Place the player at the first entry, settle the units and set up the camera
    public static final void resetLevel() {
        falling = false;
        drivingOnGround = false;
        airborne = false;
        wheelieActive = false;
        bodyGroundTicks = 0;
        clearActiveMarker();
        int sx = (entries[0].x + 0x1000);
        int sy = (entries[0].y + 0x1000);
        if (barHeight != 2) {
            playerBody = addCarBody(sx, sy);
            playerRearWheel = addCarRearWheel(playerBody);
            barWidth = addCarFrontWheel(playerBody);
        } else {
            playerBody = addTruckBody(sx, sy);
            playerRearWheel = addTruckRearWheel(playerBody);
            barWidth = addTruckFrontWheel(playerBody);
        }
        for (int i = 0; i < 20; i++) {
            updateAllUnits(divFixedInt(60, 1000));
        }
        int bcy = unitY[playerBody];
        int segment = findSegment(unitX[playerBody]);
        int baseY;
        if (segment == -1) {
            baseY = curveY[curveCount - 1];
        } else {
            int frac = divFixed(
                unitX[playerBody] - curveX[segment],
                curveX[segment + 1] - curveX[segment]);
            baseY = (int)(((long)curveY[segment]
                * (4096 - frac)
                + (long)curveY[segment + 1]
                    * frac) >> 12);
        }
        heightOffset = (bcy - baseY);
        int halfW = 50 << 12;
        setViewport(sx,
            halfW,
            15 << 12, divFixedInt(25, 100));
        scrollViewToPlayer();
        viewY -= heightOffset;
    }

    // Create the player's main unit and two units linked to it; returns the main unit's index
    public static final int addCarBody(int x, int y) {
        int p1 = allocUnit(
            4,
            -1,
            1000 << 12,
            divFixedInt(13, 10),
            x,
            y);
        allocUnit(2, p1, 0, 1 << 12, divFixedInt(-30, 10),
            divFixedInt(3, 10));
        allocUnit(2, p1, 0, 1 << 12, divFixedInt(23, 10),
            divFixedInt(3, 10));
        return p1;
    }
	public static int scrollY;
	public static boolean drivingOnGround;
	public static boolean airborne;
	public static int stopX;

	public static final int addCarRearWheel(int val) {
		return allocUnit(3, val, 100 << 12, divFixedInt(3, 4), divFixedInt(-18, 8), -1 << 12);
	}

	public static final int addCarFrontWheel(int val) {
		return allocUnit(3, val, 100 << 12, divFixedInt(3, 4), divFixedInt(13, 8), -1 << 12);
	}

	public static final int addTruckBody(int x, int y) {
		int body = allocUnit(4, -1, 1000 << 12, divFixedInt(5, 3), x, y);
		allocUnit(2, body, 0, divFixedInt(4, 3), divFixedInt(-29, 10), divFixedInt(-2, 10));
		allocUnit(2, body, 0, divFixedInt(4, 3), divFixedInt(25, 10), divFixedInt(2, 10));
		return body;
	}

	public static final int addTruckRearWheel(int val) {
		return allocUnit(3, val, 100 << 12, divFixedInt(3, 4), divFixedInt(-20, 8), divFixedInt(-15, 10));
	}

	public static final int addTruckFrontWheel(int val) {
		return allocUnit(3, val, 100 << 12, divFixedInt(3, 4), divFixedInt(15, 8), divFixedInt(-15, 10));
	}

	public static final void updateInput() {
		boolean boost = boostEnergy > 0 && isFireHeld();
		boolean left;
		if ((left = isLeftHeld(false)) && stopStuntStartX < 0) {
			brakeTicks++;
		}

		int drive = (isRightHeld(false) ? 1 : 0) - (left ? 1 : 0);
		int tilt = (isUpHeld(false) ? 1 : 0) - (isDownHeld(false) ? 1 : 0);
		updatePhysics(drive, tilt, boost);
		if (recording) {
			recordInput(drive, tilt, accelerating);
		}

	}

	public static final void updatePhysics(int drive, int steer, boolean boost) {
		boolean rearDown = unitGrounded[playerRearWheel];
		boolean frontDown = unitGrounded[barWidth];
		boolean rearVisible = unitNearGround[playerRearWheel];
		boolean frontVisible = unitNearGround[barWidth];
		boolean bodyDown = unitGrounded[playerBody];
		// body angle converted to degrees
		int bodyAngle = angle[playerBody] * 57 >> 12;
		int x = unitX[playerBody];
		int y = unitY[playerBody];
		int speed = unitVelocityX[playerBody];
		if (x < entries[0].x && speed < 0) {
			unitVelocityX[playerBody] = 0;
			speed = 0;
		}

		int vertical = unitVelocityY[playerBody];
		accelerating = boost;
		boolean reversing = signOf(drive) != signOf(speed);
		if (speed < 0) {
			reverseTicks++;
		}

		if (rearVisible && !frontVisible && speed > 0) {
			updateWheelie(x, false);
			updateStoppieScore(x, true);
		} else if (frontVisible && !rearVisible && speed > 0) {
			updateStoppieScore(x, false);
			updateWheelie(x, true);
		} else {
			updateStoppieScore(x, true);
			updateWheelie(x, true);
		}

		if (!frontDown && !rearDown && bodyDown) {
			bodyGroundTicks++;
			if (bodyGroundTicks > 10) {
				failTake(14);
			}
		} else {
			bodyGroundTicks = 0;
		}

		if (rearDown && frontDown && speed > 0) {
			if (!drivingOnGround) {
				drivingOnGround = true;
				groundScoredX = x;
			}

			int meters;
			if ((meters = x - groundScoredX >> 12) > 0) {
				addScore(meters * 5);
				groundScoredX = x - (x - groundScoredX & 0xfff);
			}
		} else {
			drivingOnGround = false;
		}

		if (!frontDown && !rearDown && !bodyDown) {
			if (!airborne) {
				airborne = true;
				takeoffAngle = bodyAngle;
				takeoffX = x;
			}

			if (braking && maxSpeedX < y) {
				maxSpeedX = y;
			}

			if (farJumpStartX > 0) {
				stuntProgress = Math.abs(x - farJumpStartX >> 12);
				stuntProgressText = String.valueOf(stuntProgress);
			} else if (braking) {
				stuntProgress = Math.abs(anchorY - maxSpeedX >> 12);
				stuntProgressText = String.valueOf(stuntProgress);
			} else if (backFlipActive) {
				stuntProgress = bodyAngle - stuntStartAngle;
				stuntProgressText = String.valueOf(stuntProgress);
			} else if (climbing) {
				stuntProgress = stuntStartAngle - bodyAngle;
				stuntProgressText = String.valueOf(stuntProgress);
			}
		} else {
			if (airborne) {
				airborne = false;
				int turned;
				if (takeoffAngle <= bodyAngle) {
					if ((turned = Math.abs(bodyAngle - takeoffAngle)) >= 900 && !hasBonus(1024)) {
						setBonusIf(1024, true);
						flashing = true;
					}
				} else {
					if ((turned = Math.abs(takeoffAngle - bodyAngle)) >= 900 && !hasBonus(512)) {
						setBonusIf(512, true);
						flashing = true;
					}
				}

				addScore(turned > 180 ? (turned - 180) * 5 : 0);
				if (x - takeoffX >= 491520 && !hasBonus(2)) {
					setBonusIf(2, true);
					flashing = true;
				}

				if (vertical < -20000) {
					int percent = smaller(Math.abs(vertical + 20000), 40000) * 100 / 40000;
					if (!rearDown && !frontDown) {
						addDamage(25 * percent / 100);
					} else {
						addDamage(10 * percent / 100);
					}
				}
			}

			if (braking) {
				clearActiveMarker();
				braking = false;
				if (maxSpeedX < entries[stuntTargetIndex].y) {
					failTake(3);
				} else {
					addScore(25 * Math.abs(anchorY - maxSpeedX >> 12));
				}
			} else if (farJumpStartX > 0) {
				clearActiveMarker();
				int startX = farJumpStartX;
				farJumpStartX = 0;
				if (unitX[playerBody] < entries[stuntTargetIndex].x) {
					failTake(4);
				} else {
					addScore(25 * Math.abs(x - startX >> 12));
				}
			} else if (backFlipActive) {
				clearActiveMarker();
				int turned = bodyAngle - stuntStartAngle;
				backFlipActive = false;
				if (turned < 180) {
					failTake(9);
				} else {
					addScore(5 * turned);
				}
			} else if (climbing) {
				clearActiveMarker();
				int turned = stuntStartAngle - bodyAngle;
				climbing = false;
				if (turned < 180) {
					failTake(10);
				} else {
					addScore(5 * turned);
				}
			}
		}

		if (rearDown) {
			int force = drive * 7;
			unitVelocityX[playerRearWheel] += unitContactNormalY[playerRearWheel] * force;
			unitVelocityY[playerRearWheel] -= unitContactNormalX[playerRearWheel] * force;
		}

		if (frontDown && reversing) {
			int force = drive * 7;
			unitVelocityX[barWidth] += unitContactNormalY[barWidth] * force;
			unitVelocityY[barWidth] -= unitContactNormalX[barWidth] * force;
		}

		if (gameMode == 1) {
			if (stopStuntStartX > 0) {
				stuntProgressText = String.valueOf(Math.abs(entries[stuntTargetIndex].x - unitX[playerBody] >> 12) - 2);
				if (x > entries[stuntTargetIndex].x) {
					failTake(12);
				} else if (speed <= 0) {
					unitVelocityX[playerBody] = 0;
					unitVelocityX[barWidth] = 0;
					unitVelocityX[playerRearWheel] = 0;
					unitFrozen[playerBody] = true;
					unitFrozen[barWidth] = true;
					unitFrozen[playerRearWheel] = true;
					stopX = x;
					completeTake();
				}
			} else if (jumpStartX > 0) {
				stuntProgressText = String.valueOf(Math.abs(entries[stuntTargetIndex].x - x >> 12) - 2);
				if (x > entries[stuntTargetIndex].x) {
					failTake(11);
				}
			}
		}

		if (steer != 0) {
			unitAngularVelocity[playerBody] += steer * 6144;
		}

		if (boost) {
			int push = 2 << 12;
			unitVelocityX[playerBody] += (int) ((long) sinLookup((bodyAngle + 90) * 5825 >> 12) * push >> 16);
			unitVelocityY[playerBody] += (int) ((long) sinLookup(bodyAngle * 5825 >> 12) * push >> 16);
			boostEnergy -= 2;
			boostEnergy = boostEnergy < 0 ? 0 : boostEnergy;
			boostEnergyDirty = true;
		}

	}

	public static final void scrollViewToPlayer() {
		updateView(larger(unitX[playerBody] + (unitVelocityX[playerBody] >> 3), cameraX - cameraHalfWidth + 43690), unitY[playerBody]);
	}

	public static final void updateStartSequence() {
		if (phase == 1) {
			firstRun = true;
			if (enterMenu()) {
				phase++;
				phaseStartTime = gameClock.time;
				firstRun = false;
				requestRepaint(true);
			}
		} else if (phase == 2) {
			if (gameClock.time - phaseStartTime > 3000) {
				phase++;
				slideMenuIn();
			}
		} else if (phase == 3 && slideMenuOut()) {
			phase = 0;
			setPendingCommand(52);
		}
	}

	public static final void hideMenu() {
		panelPosition = -53;
	}

	public static final boolean enterMenu() {
		panelPosition = 35;
		return true;
	}

	public static final void slideMenuIn() {
		panelPosition = 35;
	}

	public static final boolean slideMenuOut() {
		panelPosition = -53;
		return true;
	}

	public static final void drawMenuHeader() {
		drawRect(23644142859714651L, 0, (panelPosition < 0 ? 35 + -1 * panelPosition : 35 - panelPosition) + 0);
		drawSprite(graphics, 23, screenWidth, screenHeight);
		popViewport();
	}

	public static final void drawMenuPanel(boolean showStatus) {
		drawRect(536879300643L);
		Graphics gfx = graphics;
		int offset = panelPosition < 0 ? 35 + -1 * panelPosition : 35 - panelPosition;
		gfx.setColor(2505302);
		fillRect(gfx, 0, 0 + offset, screenWidth, screenHeight);
		gfx.setColor(4742264);
		drawLine(gfx, 1, 1 + offset, screenWidth - 2, 1 + offset);
		int bottom = screenHeight - 12;
		gfx.setColor(1714235);
		fillRect(gfx, 0, bottom + offset, screenWidth, 12);
		gfx.setColor(2505302);
		int left = screenWidth / 3;
		drawLine(gfx, left, bottom + offset, screenWidth - 44, bottom + offset);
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
		popViewport();
		if (panelPosition == 35 && showStatus) {
			drawSoftkeyPanel(false, 4090504);
		}

	}

	public static final void drawOverlay() {
		drawRect(563499714609172L);
		TextPager pager;
		if ((pager = pagerForScreen()) != null) {
			pager.paint(graphics);
		}

		popViewport();
	}

	public static final void drawHud() {
		drawRect(23644142859714651L, 0, panelPosition < 0 ? 35 + -1 * panelPosition : 35 - panelPosition);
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

		popViewport();
	}

	public static final void renderFrame(boolean showHud, boolean showStatus) {
		int offset = panelPosition < 0 ? 0 : panelPosition;
		drawHud(false, false);
		renderScene(offset);
		if (needsRepaint() || panelPosition < 35) {
			drawMenuPanel(showStatus);
		}

		if (showHud) {
			drawHud();
		} else {
			drawMenuHeader();
		}

		if (panelPosition == 35) {
			drawOverlay();
		}

	}

	public static final String describeMarker(Effect entry, int index) {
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

	public static final void findChaseCar() {
		carIndex = -1;
		chaseActive = false;

		for (int i = 0; i < spriteCount; i++) {
			int markerType;
			if ((markerType = entries[i].toY) == 14 || markerType == 15) {
				spawnCar(entries[i].x, entries[i].y, markerType == 14);
				return;
			}
		}

	}

	public static final void spawnCar(int x, int y, boolean overtake) {
		overtakeChase = overtake;
		int startY = y + 4096;
		if (hiTime != 2) {
			carIndex = addCarBody(x, startY);
			carRearWheel = addCarRearWheel(carIndex);
			carFrontWheel = addCarFrontWheel(carIndex);
		} else {
			carIndex = addTruckBody(x, startY);
			carRearWheel = addTruckRearWheel(carIndex);
			carFrontWheel = addTruckFrontWheel(carIndex);
		}

		for (int i = 0; i < 20; i++) {
			updateAllUnits(divFixedInt(60, 1000));
		}

		unitFrozen[carIndex] = true;
		unitFrozen[carRearWheel] = true;
		unitFrozen[carFrontWheel] = true;
	}

	public static final void startChase() {
		chaseActive = true;
		chaseTicks = 0;
		unitVelocityX[carIndex] = overtakeChase ? 5 * unitVelocityX[playerBody] / 10 : 10 * unitVelocityX[playerBody] / 10;
		unitFrozen[carIndex] = false;
		unitFrozen[carRearWheel] = false;
		unitFrozen[carFrontWheel] = false;
	}

	public static final void stopChase() {
		chaseActive = false;
	}

	public static final void updateChase() {
		if (unitVelocityX[carIndex] <= 0) {
			unitVelocityX[carIndex] = 35000;
		}

		chaseTicks++;
		boolean tooFast = unitVelocityX[carIndex] > 140000;
		int direction = tooFast ? -1 : 1;
		int power = overtakeChase ? 7 : 8;
		if (unitGrounded[carRearWheel] || tooFast && unitGrounded[carFrontWheel]) {
			int force = direction * power;
			unitVelocityX[carRearWheel] += unitContactNormalY[carRearWheel] * force;
			unitVelocityY[carRearWheel] -= unitContactNormalX[carRearWheel] * force;
		}

		// turn the car back when it tilts beyond 60 degrees
		int carAngle = angle[carIndex] * 57 >> 12;
		if (carAngle < -60 || carAngle > 60) {
			int turn = carAngle < 0 ? 1 : -1;
			unitAngularVelocity[carIndex] += (turn << 1) << 12;
		}

		int playerX = unitX[playerBody];
		int carX = unitX[carIndex];
		if (overtakeChase && playerX > carX + 16384) {
			stopChase();
			return;
		}

		if (!overtakeChase && chaseTicks > 5 && playerX + 32768 < carX) {
			unitVelocityX[carIndex] = unitVelocityX[carIndex] >> 1;
			stopChase();
			failTake(6);
		}
	}

	public static final void recordInput(int drive, int tilt, boolean boost) {
		if (recordedLength < recordedInputs.length) {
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

			recordedInputs[recordedLength] = bits;
			++recordedLength;
		}

	}

    // Replays one recorded input byte: bits 0-1 steer horizontally, bits 2-3 vertically, bit 4 is the action key.
    public static final void replayInput() {
        if (replayPos - 20 < recordedLength) {
            byte keys = recordedInputs[smaller(replayPos, recordedLength - 1)];
            replayPos++;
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
            updatePhysics(dx, dy, (keys & 0x10) != 0 && replayPos < recordedLength);
            return;
        }
        setPendingCommand(54);
    }

    // Layout: recorded length, board, stage, game mode, then the recorded input bytes.
    public static int writeRecording(byte[] data, int offset) {
        int pos = writeInt32LE(data, offset, recordedLength);
        data[pos++] = (byte) boardIndex;
        data[pos++] = (byte) currentStage;
        data[pos++] = (byte) gameMode;
        for (int n = 0; n < recordedLength; n++) {
            data[pos++] = recordedInputs[n];
        }
        return pos;
    }

    public static int readRecording(byte[] data, int offset) {
        recordedLength = data[offset++] & 0xff | data[offset++] << 8 & 0xff00 | data[offset++] << 16 & 0xff0000 | data[offset++] << 24 & ~0xffffff;
        boardIndex = data[offset++];
        currentStage = data[offset++];
        gameMode = data[offset++];
        for (int n = 0; n < recordedLength; n++) {
            recordedInputs[n] = data[offset++];
        }
        startStage = currentStage;
        return offset;
    }

    public static void cancelRecording() {
        hasSavedData = false;
        recordedLength = 0;
    }

    public static boolean hasRecording() {
        return hasSavedData;
    }

    public static void startPlayback() {
        replayPos = 0;
        finished = false;
        collisionEnabled = true;
        gameClock.clear();
        resetStartPosition();
    }

    public static void resetGame() {
        gameClock.reset();
        loopState = 0;
    }

    public static void runGameLoop() {
        for (int pass = 0; pass < 1; pass++) {
            frameHandled = false;
            final boolean replaying = replayPos < recordedLength;
            gameClock.update();
            updateSprites();
            updateAllUnits(divFixedInt(60, 1000));
            if (chaseActive && replaying) {
                updateChase();
            }
            if ((helicopterDropsBoost || paused) && replaying) {
                updateHelicopter();
            }
            replayInput();
            if (replaying) {
                scrollViewToPlayer();
            }
        }
    }

    public static void save() {
        if (loadFinished) {
            loadFinished = false;
            resetLoadProgress();
            return;
        }
        hasSavedData = true;
        requestedLoadTasks = 5;
        if (loadResources(5)) {
            requestedLoadTasks = 0;
            loadFinished = true;
            setPendingCommand(52);
        }
    }

    public static void reset() {
        if (loadFinished) {
            loadFinished = false;
            resetLoadProgress();
            return;
        }
        recordedLength = 0;
        hasSavedData = false;
        requestedLoadTasks = 5;
        if (loadResources(3)) {
            requestedLoadTasks = 0;
            loadFinished = true;
            setPendingCommand(52);
        }
    }

    public static void options() {
        if (loadFinished) {
            loadFinished = false;
            resetLoadProgress();
            return;
        }
        requestedLoadTasks = 8;
        if (loadResources(5)) {
            requestedLoadTasks = 0;
            loadFinished = true;
            setPendingCommand(52);
        }
    }

    public static final void resetEventState() {
        bonusMask = 0;
        stopX = -1;
        stopMarkX = -1;
        brakeTicks = 0;
        reverseTicks = 0;
        minCameraMargin = -1;
    }

    public static final void saveBonusMask() {
        savedBonusMask = bonusMask;
    }

    public static final void restoreBonusMask() {
        bonusMask = savedBonusMask;
    }

    public static final String bonusName(final int index) {
        return getString(96 + index);
    }

    public static final void setBonusIf(final int flag, final boolean value) {
        if (value) {
            bonusMask |= flag;
        }
    }

    public static boolean hasBonus(final int flag) {
        return (bonusMask & flag) != 0;
    }

    // Awards 50 points for every 4096 units covered; a long enough run also earns flag 0x20.
    public static final void updateWheelie(final int x, final boolean z) {
        if (!z) {
            if (!wheelieActive) {
                wheelieActive = true;
                wheelieStartX = x;
                wheelieScoredX = x;
            }
            final int i = (x - wheelieScoredX) >> 12;
            if (i > 0) {
                addScore(i * 50);
                wheelieScoredX = x - ((x - wheelieScoredX) & 0xfff);
            }
            return;
        }
        if (wheelieActive) {
            wheelieActive = false;
            final int i = (x - wheelieScoredX) >> 12;
            if (i > 0) {
                addScore(i * 50);
                wheelieScoredX = x - ((x - wheelieScoredX) & 0xfff);
            }
            if (!hasBonus(0x20) && x - wheelieStartX >= 49152) {
                setBonusIf(0x20, true);
                flashing = true;
            }
        }
    }

    public static final void updateStoppieScore(final int x, final boolean stoppieEnded) {
        if (!stoppieEnded) {
            if (!falling) {
                falling = true;
                stoppieStartX = x;
                stoppieScoredX = x;
            }
            final int i = (x - stoppieScoredX) >> 12;
            if (i > 0) {
                addScore(i * 50);
                stoppieScoredX = x - ((x - stoppieScoredX) & 0xfff);
            }
            return;
        }
        if (falling) {
            falling = false;
            final int i2 = (x - stoppieScoredX) >> 12;
            if (i2 > 0) {
                addScore(i2 * 50);
                stoppieScoredX = x - ((x - stoppieScoredX) & 0xfff);
            }
            if (!hasBonus(64) && x - stoppieStartX >= 65536) {
                setBonusIf(64, true);
                flashing = true;
            }
        }
    }

    // Each achievement is one bit of bonusMask.
    public static final boolean checkAchievement(final int index) {
        switch (1 << index) {
            case 32:
                return hasBonus(0x20);
            case 64:
                return hasBonus(64);
            case 4096:
                setBonusIf(4096, gameMode == 1 && takeSucceeded && minCameraMargin <= 8192);
                return hasBonus(0x1000);
            case 8192:
                setBonusIf(0x2000, !takeSucceeded && damagePercent == 100);
                return hasBonus(0x2000);
            case 32768:
                setBonusIf(32768, gameMode != 1 && reverseTicks >= 40);
                return hasBonus(32768);
            case 65536:
                setBonusIf(65536, brakeTicks >= 10);
                return hasBonus(65536);
            case 256:
                if (hasDemolitionMarkers) {
                    for (int i = 0; i < spriteCount; i++) {
                        final Effect effect = entries[i];
                        if (isSolidType(effect.toY)) {
                            return false;
                        }
                    }

                    setBonusIf(256, true);
                }
                return hasBonus(256);
            case 2:
                return hasBonus(2);
            case 1024:
                return hasBonus(1024);
            case 512:
                return hasBonus(512);
            case 1:
                setBonusIf(1, gameMode == 1 && getTakeCount(boardIndex, currentStage) == 1);
                return hasBonus(1);
            case 2048:
                setBonusIf(0x800, gameMode == 1 && getTakeCount(boardIndex, currentStage) > 9);
                return hasBonus(0x800);
            case 4:
                setBonusIf(4, takeSucceeded && brakeTicks == 0);
                return hasBonus(4);
            case 8:
                setBonusIf(8, takeSucceeded && damagePercent == 100);
                return hasBonus(8);
            case 16384:
                return hasBonus(16384);
            case 128:
                if (hasTargetMarkers) {
                    for (int i = 0; i < spriteCount; i++) {
                        final Effect effect2 = entries[i];
                        if (effect2.toY == 7 || effect2.toY == 6) {
                            return false;
                        }
                    }

                    setBonusIf(128, true);
                }
                return hasBonus(128);
            default:
                return false;

            case 16:
                setBonusIf(16, stopMarkX > 0 && stopX < stopMarkX && stopMarkX - stopX <= 32768);
                return hasBonus(0x10);
        }
    }

    public static final void grantAchievements() {
        for (int i = 0; i < 17; i++) {
            if (checkAchievement(i)) {
                addScore(bonusPoints(i));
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
                String name = bonusName(i);
                String score = String.valueOf(bonusPoints(i));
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
        takeScore = 0;
        damagePercent = 0;
        boostEnergy = 0;
        currentStage = startStage;
        takeSucceeded = false;
        takeEnded = false;
        collisionEnabled = false;
        active = false;
        flashing = false;
        flashStart = -1;
        damageBarShown = false;
        damageBarStart = -1;
        carWrecked = false;
        barHeight = scenePlayerVehicle(boardIndex, currentStage);
        hiTime = sceneCarType(boardIndex, currentStage);
        scoreDirty = true;
        boostEnergyDirty = true;
        beatChallengeBest = false;
        missedChallengeBest = false;
        newRecord = false;
        firstChallengeTake = false;
        accelerating = false;
        recording = false;
        if (gameMode == 1) {
            playerName = String.valueOf(getTakeCount(boardIndex, currentStage) + 1);
        }
        setPalette(boardIndex, currentStage);

        if (boardIndex == 0) {
            groundColor = 0x957550;
        } else {
            if (boardIndex == 1) {
                groundColor = 0x666531;
            } else {
                groundColor = 0x96c7db;
            }
        }

        finished = gameMode == 1;
        briefingMarkerIndex = 0;
        rank = -1;
        stopStuntStartX = -1;
        stuntTargetIndex = -1;
        anchorY = -1;
        jumpStartX = -1;
        farJumpStartX = -1;
        braking = false;
        backFlipActive = false;
        climbing = false;
        stuntProgress = 0;
        resetStartPosition();
        resetEventState();
        for (int i = 0; i < takeSplits.length; i++) {
            takeSplits[i] = 0;
        }

        lastSplitSegment = 0;
        splitToBeat = 0;
        splitToBeatText = "0";
    }

    public static final void updateCameraFollow() {
        advanceCamera(divFixedInt(60, 1000), playerBody);
        int cameraMargin = targetDeltaX(playerBody);
        minCameraMargin = (minCameraMargin < 0) ? cameraMargin : ((minCameraMargin > cameraMargin) ? cameraMargin : minCameraMargin);
        active = cameraMargin < 40000;
        if (cameraMargin <= 0) {
            failTake(0);
        }
    }

    public static final void failTake(final int reason) {
        if (takeEnded) {
            return;
        }

        clearActiveMarker();
        sendHelicopterAway();
        stopChase();
        if (!fadeOut) {
            rank = reason;
            takeSucceeded = false;
            playFailedTune();
            setPendingCommand(51);
            takeEnded = true;
        }
    }

    public static final void completeTake() {
        if (takeEnded) {
            return;
        }

        clearActiveMarker();
        if (!fadeDone && !fadeOut && chaseActive && overtakeChase) {
            failTake(7);
            return;
        }
        if (gameMode == 1 && !fadeDone && anyEffectFlagged()) {
            failTake(8);
            return;
        }
        if (gameMode == 1 && !fadeDone && climbing) {
            failTake(10);
            return;
        }
        if (gameMode == 1 && !fadeDone && backFlipActive) {
            failTake(9);
            return;
        }
        sendHelicopterAway();
        stopChase();
        takeSucceeded = true;
        playCompletedTune();
        fadeDone = false;
        setPendingCommand(51);
        takeEnded = true;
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
        recording = false;
        if (gameMode == 1) {
            setTakeCount(boardIndex, currentStage, getTakeCount(boardIndex, currentStage) + 1);
        }
        if (gameMode == 1 && !takeSucceeded) {
            setRecord(gameMode, boardIndex, currentStage, -1);
        } else {
            if (gameMode == 1) {
                setLevelCompleted(boardIndex, currentStage, true);
                setSceneFinished(boardIndex, currentStage, true);
            }
            grantAchievements();
            if (getRecord(boardIndex, currentStage) < takeScore) {
                setRecord(gameMode, boardIndex, currentStage, takeScore);
                newRecord = true;
            }
            if (gameMode == 2) {
                if (challengeBest == 0) {
                    firstChallengeTake = true;
                }
                if (takeScore > challengeBest) {
                    challengeBest = takeScore;
                    System.arraycopy(takeSplits, 0, bestSplits, 0, bestSplits.length);
                    beatChallengeBest = true;
                } else if (takeScore < challengeBest) {
                    missedChallengeBest = true;
                }
            }
        }
        accelerating = false;
        savedTakeSucceeded = takeSucceeded;
        savedTakeScore = takeScore;
        savedBeatChallengeBest = beatChallengeBest;
        savedMissedChallengeBest = missedChallengeBest;
        savedNewRecord = newRecord;
        savedFirstChallengeTake = firstChallengeTake;
        saveBonusMask();
    }

    public static final void addScore(final int amount) {
        takeScore += amount;
        takeScore = (takeScore > 9999990) ? 9999990 : takeScore;
        scoreDirty = true;
        if (gameMode == 2) {
            final int segment = unitX[playerBody] >> 13;
            if (segment > lastSplitSegment && segment < takeSplits.length) {
                lastSplitSegment = segment;
                takeSplits[lastSplitSegment] = takeScore;
            }
        }
    }

    public static final void addBoostEnergy(final int amount) {
        boostEnergy += amount;
        boostEnergy = (boostEnergy > 128) ? 128 : boostEnergy;
        boostEnergyDirty = true;
    }

    public static final void addDamage(final int amount) {
        if (carWrecked) {
            return;
        }
        // A cheap hash of damage and score picks the particle style.
        final int seed = (damagePercent + takeScore) ^ 0xdeece66d;
        Effect.spawnScatter(unitX[barWidth], unitY[barWidth], 5, 90, 30, (((seed * -554899859 + 11) & 0x7fffffff) & 1) == 0 ? 4 : 2);
        damagePercent += amount;
        damageBarShown = true;
        damagePercent = (damagePercent > 100) ? 100 : damagePercent;
        if (damagePercent == 100) {
            Effect.spawnTimed(unitX[playerBody], unitY[playerBody], 0, 7, 10, 10);
            unitVelocityX[playerBody] = 0;
            carWrecked = true;
        }
        if (damagePercent == 100 && jumpStartX > 0) {
            completeTake();
        } else if (damagePercent == 100) {
            failTake(13);
        }
    }

    public static final boolean isStageLocked(final int board, final int stage) {
        if (gameMode == 1) {
            return board > lastUnlockedBoard || (board == lastUnlockedBoard && stage > lastUnlockedStage);
        }
        return !isSceneFinished(board, stage);
    }

    public static boolean hasAnyExtra() {
        for (int i = 0; i < 27; i++) {
            if (careerTakeCounts[i] >= 1) {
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
        challengeBest = 0;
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
        return gameMode == 1 && takeSucceeded;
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
            return boardIndex > lastUnlockedBoard;
        }
        return false;
    }

    // Picks the first unlocked stage of the board that has no result yet.
    public static final void selectFirstOpenStage(final int board) {
        startStage = 0;
        if (gameMode == 1) {
            for (int stage = 0; stage < 9; stage++) {
                int limit = getRecord(board, stage);
                if (!isStageLocked(board, stage) && limit < 0) {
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
            for (int stage = 0; stage < lastUnlockedStage + 1; stage++) {
                if (getRecord(lastUnlockedBoard, stage) < 0) {
                    return;
                }
            }
            lastUnlockedStage += 3;
            if (lastUnlockedStage > 8 && lastUnlockedBoard < 2) {
                lastUnlockedStage = 2;
                lastUnlockedBoard++;
                return;
            }
            if (lastUnlockedStage > 8 && lastUnlockedBoard == 2) {
                lastUnlockedStage = 8;
            }
        }
    }

    public static void restoreRoundResult() {
        takeSucceeded = savedTakeSucceeded;
        takeScore = savedTakeScore;
        beatChallengeBest = savedBeatChallengeBest;
        missedChallengeBest = savedMissedChallengeBest;
        newRecord = savedNewRecord;
        firstChallengeTake = savedFirstChallengeTake;
        restoreBonusMask();
    }

    public static boolean canContinue() {
        return true;
    }

    public static final void clearBestSplits() {
        for (int i = 0; i < bestSplits.length; i++) {
            bestSplits[i] = 0;
        }
    }

    public static final void updateBestSplit() {
        int segment = unitX[playerBody] >> 13;
        if (segment >= 0 && segment < bestSplits.length && bestSplits[segment] > splitToBeat) {
            splitToBeat = bestSplits[segment];
            splitToBeatText = String.valueOf(splitToBeat);
        }
    }

    public static void resetChallenge() {
        clearBestSplits();
        splitToBeat = 0;
        splitToBeatText = "0";
        challengeBest = 0;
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
                    score = sceneTargetScore(boardIndex, stage);
                    presetCount--;
                }
                setRecord(1, boardIndex, stage, score);
                setLevelCompleted(boardIndex, stage, true);
                setSceneFinished(boardIndex, stage, true);
                if (stage == currentStage) {
                    takeScore = score;
                }
                if (lastUnlockedStage < stage) {
                    lastUnlockedStage = stage;
                }
            }
            fadeDone = true;
            completeTake();
        }
    }

    public static void handleCheatCode(final int code) {
        if (cheatsAllowed) {
            int menuState = getCurrentSlot();
            switch (code) {
                case 4369:
                    fadeActive = true;
                    return;
                case 4370:
                    if (menuState == 16) {
                        completeTake();
                        return;
                    }
                    break;
                case 4371:
                    lastUnlockedStage = 8;
                    lastUnlockedBoard = 2;
                    for (int i = 0; i < 27; i++) {
                        sceneFinished[i] = true;
                    }
                    break;
                case 4372:
                    fadeActive = true;
                    fadeOut = true;
                    return;
                case 8736:
                    completeBoardCheat(menuState, 0);
                    break;
                case 8737:
                    completeBoardCheat(menuState, 1);
                    return;
                case 8738:
                    completeBoardCheat(menuState, 2);
                    return;
                case 8739:
                    completeBoardCheat(menuState, 3);
                    return;
                case 8740:
                    completeBoardCheat(menuState, 4);
                    return;
                case 8741:
                    completeBoardCheat(menuState, 5);
                    return;
                case 8742:
                    completeBoardCheat(menuState, 6);
                    return;
                case 8743:
                    completeBoardCheat(menuState, 7);
                    return;
                case 8744:
                    completeBoardCheat(menuState, 8);
                    return;
                case 8745:
                    completeBoardCheat(menuState, 9);
                    return;
                default:
                    break;
            }
        }
    }
    public static boolean frameHandled;
    public static int savedBonusMask;
    private static boolean cheatsAllowed;
    public static int startStage;
    public static boolean boardChanged;

    public static void initState() {
        gameClock = new RandomSource(getAppClock());

        // Quarter-wave sine table in 16.16 fixed point, built by stepping a rotation
        long sine = 0;
        long cosine = 16777216;
        long cosDelta = 1263;
        long sinDelta = 205882;
        quarterSineTable = new int[128];
        for (int i = 0; i < 128; i++) {
            long prevCosine = cosine;
            quarterSineTable[i] = (int) (sine >> 8);
            cosine -= (cosDelta * cosine >> 24) + (sinDelta * sine >> 24);
            sine += (sinDelta * prevCosine >> 24) - (cosDelta * sine >> 24);
        }
        curveX = new int[380];
        curveY = new int[380];
        entries = new Effect[80];
        for (int i = 0; i < 80; i++) {
            entries[i] = new Effect();
        }
        markerRadii = new int[32];
        for (int i = 0; i < 32; i++) {
            markerRadii[i] = 0;
        }
        for (int i = 2; i < 11; i++) {
            markerRadii[i] = 12;
        }
        markerRadii[30] = 12;
        initSprites();
        assetsLoaded = false;
        pendingRepaint = true;
        levelPreviewImages = new Image[9];
        levelPreviewGraphics = new Graphics[9];
        levelPreviewScroll = new int[9];
        for (int i = 9; --i >= 0; ) {
            levelPreviewImages[i] = Image.createImage(22, 22);
            levelPreviewGraphics[i] = levelPreviewImages[i].getGraphics();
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
        gameClock.start();
        loopState = 3;
    }

    public static void suspendPlayer() {
        gameClock.pause();
        loopState = 4;
    }

    public static void resumePlayer() {
        gameClock.resume();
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
        activeSpriteCount = 0;
        if (barHeight != 2) {
            Effect.spawnBurst(260, 22);
        } else {
            Effect.spawnBurst(260, 24);
        }
    }

    public static final void updateSprites() {
        int elapsed = getTime() - lastFrameTime;
        for (int i = activeSpriteCount; --i >= 0; ) {
            activeSprites[i].advance(elapsed);
        }
        lastFrameTime = getTime();
    }

    public static final void renderSprites() {
        quickSortSprites(0, activeSpriteCount - 1);
        for (int i = activeSpriteCount; --i >= 0; ) {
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

        activeSprites[i1].setSlot(i1);
        activeSprites[i2].setSlot(i2);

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

            drawRoundDot(g, x + (dx * scale >> 8), y + (dy * scale >> 8), radius + readBits(seed, 1));
        }
    }

    public static final void drawRoundDot(Graphics graphics, int x, int y, int r) {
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

    public final void setStoreDefaults(String name) {
        if (name.equals("stuntman2gamedata")) {
            hasSavedData = false;
            resetLevelRecords();
            resetChallengeRecords();
            lastUnlockedBoard = 0;
            lastUnlockedStage = 2;
        } else if (name.equals("gamefile")) {
            cancelRecording();
        }
    }

    public final void resetAllStores() {
        setStoreDefaults("stuntman2gamedata");
        setStoreDefaults("gamefile");
        saveToStore("stuntman2gamedata");
        saveToStore("gamefile");
    }

    public final int readRecord(String name, byte[] data, int offset) {
        if (name.equals("stuntman2gamedata")) {
            int pos = readState(data, offset);
            hasSavedData = data[pos++] != 0;
            for (int i = 0; i < 27; i++) {
                nonCareerBestScores[i] = data[pos++] & 255 | (data[pos++] << 8) & 65280 | (data[pos++] << 16) & 16711680 | (data[pos++] << 24) & -16777216;
                careerBestScores[i] = data[pos++] & 255 | (data[pos++] << 8) & 65280 | (data[pos++] << 16) & 16711680 | (data[pos++] << 24) & -16777216;
                enabled[i] = data[pos++] != 0;
                careerTakeCounts[i] = data[pos++] & 255 | (data[pos++] << 8) & 65280 | (data[pos++] << 16) & 16711680 | (data[pos++] << 24) & -16777216;
                sceneFinished[i] = data[pos++] != 0;
            }

            lastUnlockedBoard = data[pos++] & 255 | (data[pos++] << 8) & 65280 | (data[pos++] << 16) & 16711680 | (data[pos++] << 24) & -16777216;
            lastUnlockedStage = data[pos++] & 255 | (data[pos++] << 8) & 65280 | (data[pos++] << 16) & 16711680 | (data[pos++] << 24) & -16777216;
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
                pos = writeInt32LE(data, writeInt32LE(data, pos, nonCareerBestScores[i]), careerBestScores[i]);
                data[pos++] = (byte) (enabled[i] ? 1 : 0);
                pos = writeInt32LE(data, pos, careerTakeCounts[i]);
                data[pos++] = (byte) (sceneFinished[i] ? 1 : 0);
            }
            pos = writeInt32LE(data, pos, lastUnlockedBoard);
            end = writeInt32LE(data, pos, lastUnlockedStage);

            return end;
        }
        if (name.equals("gamefile")) {
            return writeRecording(data, offset);
        }

        return 0;
    }

    public static final void initHelicopter() {
        if (helicopterDrop == null) {
            helicopterDrop = new Effect();
            ladderEnd = new Effect();
        }

        helicopterStartX = 176 << 16;
        helicopterStartY = 40 << 16;
        helicopterHoverX = 115 << 16;
        helicopterExitX = 64 << 16;

        helicopterSpeed = 98304;
        ladderDescentStep = 2621;
        dropStepX = 524;
        dropStepY = -3932;

        helicopterDrop.toY = -1;
        helicopterDrop.lifetime = (markerRadii[30] << 12) / 6;
        paused = false;
        helicopterDropsBoost = false;
        dropFalling = false;
        ladderGrabbed = false;
    }

    public static final void startHelicopter(boolean mode) {
        helicopterX = helicopterStartX;
        helicopterY = helicopterStartY;
        helicopterDropsBoost = mode;
        paused = !mode;
        helicopterPhase = 0;
    }

    public static final void sendHelicopterAway() {
        if (helicopterDropsBoost) {
            helicopterPhase = 2;
            dropFalling = false;
        }
    }

    public static final void dropFromHelicopter() {
        if (!dropFalling) {
            helicopterDrop.toY = 30;
            int x = helicopterX >> 16;
            int y = helicopterY >> 16;
            x += -((0 - viewX + 43690) * 6 >> 12);
            y += -((viewY - 109226 + 54613) * 6 >> 12);

            helicopterDrop.x = (x << 12) / 6;
            helicopterDrop.y = ((160 - y) << 12) / 6;
            dropFalling = true;
        }
    }

    public static final void updateHelicopter() {
        setRotation(sinLookup(frameCounter) >> 10, frameCounter * 3, sinLookup(frameCounter + 128) >> 10);
        if (helicopterPhase == 0) {
            helicopterX -= helicopterSpeed;
            if (helicopterX <= helicopterHoverX) {
                helicopterX = helicopterHoverX;
                helicopterPhase = 1;
            }
        } else if (helicopterPhase == 1) {
            if (paused) {
                helicopterPhase = 2;
                return;
            }
            if (dropFalling) {
                helicopterDrop.x += dropStepX;
                helicopterDrop.y += dropStepY;
                int distX = helicopterDrop.x - unitX[playerBody];
                if (distX < 0) {
                    distX = -distX;
                }
                int distY = helicopterDrop.y - unitY[playerBody];
                if (distY < 0) {
                    distY = -distY;
                }
                if (distX < helicopterDrop.lifetime && distY < helicopterDrop.lifetime) {
                    helicopterDrop.toY = -1;
                    dropFalling = false;
                    addBoostEnergy(hasSpecialC ? 20 : 10);
                    Effect.spawnTimed(helicopterDrop.x, helicopterDrop.y, 0, 7, 10, 10);
                } else if (unitY[playerBody] > helicopterDrop.y) {
                    helicopterDrop.toY = -1;
                    dropFalling = false;
                    Effect.spawnTimed(helicopterDrop.x, helicopterDrop.y, 0, 7, 10, 10);
                }
            }
            if (!dropFalling && damagePercent < 100) {
                dropFromHelicopter();
            }
        } else if (helicopterPhase == 2) {
            helicopterX -= helicopterSpeed;
            helicopterY -= helicopterSpeed;
            if (helicopterX <= helicopterExitX) {
                helicopterX = helicopterExitX;
            }
            if ((helicopterY >> 16) < -36) {
                if (helicopterDropsBoost) {
                    helicopterPhase = 0;
                    helicopterDropsBoost = false;
                } else {
                    int rowY = helicopterY >> 16;
                    int offsetY = (54613 + viewY - 109226) * 6 >> 12;
                    ladderEnd.x = unitX[playerBody];
                    ladderEnd.y = ((160 - (rowY + -offsetY)) << 12) / 6;
                    helicopterPhase = 3;
                }
            }
        } else if (helicopterPhase == 3) {
            ladderEnd.y -= ladderDescentStep;
            ladderEnd.x = unitX[playerBody];
            int groundY;
            int ladderX = ladderEnd.x;
            int segment = findSegment(ladderEnd.x);
            if (segment == -1) {
                groundY = curveY[curveCount - 1];
            } else {
                int t = divFixed(ladderX - curveX[segment], curveX[segment + 1] - curveX[segment]);
                groundY = (int) (((long) curveY[segment] * (4096 - t) + (long) curveY[segment + 1] * t) >> 12);
            }
            int gap = ladderEnd.y - groundY;
            int absGap = gap < 0 ? -gap : gap;
            if (absGap < frameStep) {
                ladderEnd.y = groundY + frameStep;
            }

            if (!takeEnded && !ladderGrabbed && unitY[playerBody] > ladderEnd.y) {
                ladderGrabbed = true;
                completeTake();
            }
        }

    }

    public static final void drawHelicopterScene() {
        Graphics g = graphics;
        g.setColor(0);
        drawHelicopterModel();
        if (dropFalling) {
            int x = (helicopterDrop.x - viewX + 43690) * 6 >> 12;
            int y = (viewY - helicopterDrop.y + 54613) * 6 >> 12;
            g.setColor(16711680);
            g.fillArc(x - 3, y - 3, 6, 6, 0, 360);
        } else if (helicopterPhase >= 3) {
            g.setColor(0);
            int screenX = (ladderEnd.x - viewX + 43690) * 6 >> 12;
            int left = screenX - (ladderRungWidth >> 1);
            int screenY = (viewY - ladderEnd.y + 54613) * 6 >> 12;
            for (int rowY = screenY - (ladderRungHeight >> 1); rowY > -12; rowY -= ladderRungHeight) {
                labelWidth = noiseCosine((unitX[playerBody] >> 10) + (rowY >> 1), 4, 6);
                g.drawRect(left - labelWidth, rowY, ladderRungWidth, ladderRungHeight);
            }
            if (ladderGrabbed) {
                int sway = noiseCosine((unitX[playerBody] >> 10) + (screenY - 12 >> 1), 4, 6);
                drawSprite(g, 32, left - sway, screenY - 12);
            }
        }
    }

    public static final void drawHelicopterModel() {
        fillProjectedCircle(0, 4, 0, 18688);
        fillProjectedCircle(13, 4, 0, 11520);
        projectLine(8, -10, 0, false);

        projectLine(63, -7, 0, true);
        projectLine(67, -15, 0, true);
        projectLine(65, -6, 0, true);
        projectLine(22, 0, 0, true);

        int swingX = sinLookup(frameCounter * 60) * 55 >> 16;
        int angle = frameCounter * 60;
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
            idx = quarterSineTable[index];
        } else if (index < 256) {
            idx = quarterSineTable[255 - index];
        } else if (index < 384) {
            idx = -quarterSineTable[index - 256];
        } else {
            idx = -quarterSineTable[511 - index];
        }

        return idx;
    }
    public static int stage;
    public static boolean showOverlay;
    public static int video;
    public static int helicopterX;
    public static int projX;
    public static int projY;
    public static int projZ;
    public static int rotation10;
    public static int backgroundBuilt;
    public static int waterCount;
    public static int firstVisibleColumn;
    public static int lastVisibleColumn;
    public static int scrollX;

    // Builds the rotation matrix from three angles (sine table, +128 gives the cosine)
    public static final void setRotation(int angleX, int angleY, int angleZ)
    {
        int sinX = sinLookup(angleX) >> 8;
        int cosX = sinLookup(angleX + 128) >> 8;
        int sinY = sinLookup(angleY) >> 8;
        int cosY = sinLookup(angleY + 128) >> 8;
        int sinZ = sinLookup(angleZ) >> 8;
        int cosZ = sinLookup(angleZ + 128) >> 8;
        rotation00 = cosY * cosZ;
        rotation10 = -cosY * sinZ;
        rotation20 = sinY << 8;
        rotation01 = (sinX * sinY >> 8) * cosZ + cosX * sinZ;
        rotation11 = (-sinX * sinY >> 8) * sinZ + cosX * cosZ;
        rotation21 = -sinX * cosY;
        rotation02 = (-cosX * sinY >> 8) * cosZ + sinX * sinZ;
        rotation12 = (cosX * sinY >> 8) * sinZ + sinX * cosZ;
        rotation22 = cosX * cosY;
    }

    public static void transformPoint(int x, int y, int z)
    {
        projX = (rotation00 * x >> 8) + (rotation01 * y >> 8) + (rotation02 * z >> 8);
        projY = (rotation10 * x >> 8) + (rotation11 * y >> 8) + (rotation12 * z >> 8);
        projZ = (rotation20 * x >> 8) + (rotation21 * y >> 8) + (rotation22 * z >> 8);
    }

    // Projects a point and optionally draws a line from the previously projected one
    public static final void projectLine(int x, int y, int z, boolean draw)
    {
        transformPoint(x, y, z);
        projZ += 153600;
        int screenX = (projX << 8) / projZ + (helicopterX >> 16);
        int screenY = (projY << 8) / projZ + (helicopterY >> 16);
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
        int centerY = (projY << 8) / projZ + (helicopterY >> 16);
        int size = (projX + radius << 8) / projZ - centerX >> 1;
        int screenX = centerX + (helicopterX >> 16);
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
        if (helicopterDropsBoost || paused)
        {
            drawHelicopterScene();
        }
        scrollX = -(((0 - viewX + 43690) * 6) >> 12);
        scrollY = -(((54613 + viewY - 109226) * 6) >> 12);
        drawObjects(false);
        drawTerrain();
        drawObjects(true);
        drawSprites();
        drawCar(playerBody, playerRearWheel, barWidth, barHeight);
        renderSprites();
        if (carIndex != -1)
        {
            drawCar(carIndex, carRearWheel, carFrontWheel, hiTime);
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
        popViewport();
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
                // Спрайт для тайла
                drawSpriteFrame(graphics, imageId, x, y, type >> 2);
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
                drawSpriteFrame(graphics, imageId, x - scrollX, height - scrollY, type >> 2);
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
                    drawSpriteFrame(graphics, leftImage, leftX - scrollX, leftHeight - scrollY, buffer[left] >> 2);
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
                    drawSpriteFrame(graphics, rightImage, rightX - scrollX, rightHeight - scrollY, buffer[right] >> 2);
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
        for (int index = 0; index < placedPickupCount; index++)
        {
            int objectFlag;
            if (((objectFlag = pickupTypes[index]) & 0x40) != layer)
            {
                int packed = pickupPositions[index];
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
    public static int nextMarkerX;
    public static int followingMarkerX;

    public static final void drawSprites() {
        Graphics g;
        g = graphics;
        int lastNextMarkerEntry;
        lastNextMarkerEntry = nextMarkerEntry;

        if (finished) {
            nextMarkerEntry = -1;
            followingMarkerEntry = -1;
            nextMarkerFound = false;

            int oldNextMarkerX;
            oldNextMarkerX = nextMarkerX;
            nextMarkerX = oldNextMarkerX - 1;
            if (oldNextMarkerX <= 116) {
                nextMarkerX = 116;
            }

            int oldFollowingMarkerX;
            oldFollowingMarkerX = followingMarkerX;
            followingMarkerX = oldFollowingMarkerX - 1;
            if (oldFollowingMarkerX <= 128) {
                followingMarkerX = 128;
            }
        }

        int index;
        index = 0;

        while (index < spriteCount) {
            Effect e;
            e = entries[index];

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
                        if (px > 116 && !nextMarkerFound) {
                            nextMarkerFound = true;
                            nextMarkerEntry = index;
                            followingMarkerEntry = (e = entries[index]).lastUpdate;

                            if (nextMarkerEntry != lastNextMarkerEntry) {
                                nextMarkerX = 128;
                                followingMarkerX = 140;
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
                        drawSpriteFrame(g, tile, px, py, iconFrame);
                    }
                }
            }

            ++index;
        }

        if (finished) {
            if (nextMarkerEntry != -1) {
                drawMarker(nextMarkerX, entries[nextMarkerEntry].fromTime, false);
            }

            if (followingMarkerEntry != -1) {
                drawMarker(followingMarkerX, entries[followingMarkerEntry].fromTime, false);
            }
        }
    }


    public static final void drawMarker(int x, int kind, boolean active) {
        drawSpriteFrame(graphics, 33, x, 1, 0);
        graphics.setColor(0xFFFFFF);

        if (!active) {
            switch (kind) {
                case 0:
                    break;

                case 1:
                    drawLine(graphics, x - 2, 8, x + 2, 4);
                    drawLine(graphics, x - 2, 4, x + 2, 8);
                    break;

                case 2:
                    drawLine(graphics, x - 2, 8, x + 2, 4);
                    break;

                case 3:
                    drawLine(graphics, x - 2, 4, x + 2, 8);
                    break;

                case 4:
                    drawLine(graphics, x, 4, x, 8);
                    break;

                case 5:
                    drawLine(graphics, x - 2, 6, x + 2, 6);
                    break;

                case 6:
                    drawLine(graphics, x - 2 - 1, 4, x, 7);
                    drawLine(graphics, x, 7, x + 2 + 1, 4);
                    break;

                case 7:
                    drawLine(graphics, x - 1, 3, x - 1, 9);
                    drawLine(graphics, x + 1, 3, x + 1, 9);
                    break;

                case 8:
                    fillRect(graphics, x - 1, 5, 3, 3);
                break;
            }
        } else {
            int r;
            r = 5;

            if (kind == 6) {
                drawLine(graphics, x - 2 - 1, 4, x, 7);
                drawLine(graphics, x + 2 + 1, 4, x, 7);
            } else {
                if (kind == 7) {
                    drawLine(graphics, x - 1, 3, x - 1, 9);
                    drawLine(graphics, x + 1, 3, x + 1, 9);
                } else {
                    int ext;
                    ext = (stuntProgress << 16) / stuntGaugeDivisor;

                    if (ext < 0) {
                        ext = 0;
                    } else {
                        if (ext > 360) {
                            ext = 360;
                        }
                    }

                    int sx;
                    sx = x - r;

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
        iconFrame = 0;

        if (type >= 6 && type <= 7) {
            return 30;
        }

        if (type >= 2 && type <= 7) {
            return 26 + (type - 2);
        }

        if (type >= 8 && type <= 10) {
            iconFrame = type - 8;
            return 31;
        }

        return -1;
    }

    public static final void drawCarBody(int x, int y, int rotation, String part1, String part2, String part3, int sprite) {
        drawCarPart(sprite, rotation, rotation, x, y, part1);
        drawCarPart(sprite, rotation, rotation + 32, x, y, part2);
        drawCarPart(sprite, rotation, rotation + 64, x, y, part3);

        if (sprite == 19) {
            drawCarPart(22, rotation, rotation, x, y,
                "CDCDCEDDDDECECFDDCDCECDBDBCACAD@CBCBCABBBBACAC@BBCBCACBDBDCECEBF");
        }
    }

    public static final void drawCarPart(int sprite, int rotation, int frame, int x, int y, String offsets) {
        // offsets are stored as character pairs relative to 'F'
        int dx;
        dx = x + (offsets.charAt(rotation * 2) - 70);

        int dy;
        dy = y + (offsets.charAt(rotation * 2 + 1) - 70);

        if (sprite == 21) {
            int f;
            f = frameCounter % 6;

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

        drawSpriteFrame(graphics, sprite, dx, dy, frame);
    }

    public static final void drawCar(int body, int rearWheel, int frontWheel, int carType) {
        int forward;
        forward = divFixedInt(-3, 10);

        int x;
        x = unitX[body]
            + (int)(((long) sinLookup((((angle[body] * 0x39) >> 12) + 90) * 5825 >> 12) * forward) >> 16)
            - (int)(((long) sinLookup(((angle[body] * 0x39) >> 12) * 5825 >> 12) * 0) >> 16);

        int sx;
        sx = (((x - viewX) + 43690) * 6) >> 12;

        int forward2;
        forward2 = divFixedInt(-3, 10);

        int y;
        y = unitY[body]
            + (int)(((long) sinLookup((((angle[body] * 0x39) >> 12) + 90) * 5825 >> 12) * 0) >> 16)
            + (int)(((long) sinLookup(((angle[body] * 0x39) >> 12) * 5825 >> 12) * forward2) >> 16);

        int sy;
        sy = ((54613 + viewY - y) * 6) >> 12;

        int rotation;
        rotation = normalizeAngle(((angle[body] * 0x39) >> 12) + 6);
        rotation = rotation * 32 / 360;
        rotation &= 31;

        if (carType == 2) {
            drawSprite(graphics, 17,
                (((unitX[rearWheel] - viewX) + 43690) * 6) >> 12,
                (((54613 + viewY) - unitY[rearWheel]) * 6) >> 12);

            drawSprite(graphics, 17,
                (((unitX[frontWheel] - viewX) + 43690) * 6) >> 12,
                (((54613 + viewY) - unitY[frontWheel]) * 6) >> 12);

            drawCarBody(sx, sy, rotation,
                "0@1B1C3G6H9J<K=L@LBKCKGIHFJCK@L?L<K:K9I5F4C2@1?0<0:1915346291<0=",
                ">>?>@>?>@=?<?<?=>>>=><>==<<=<===>>=><>=><?=@=@=?>>>?>@>??@@?@???",
                "L?L=L:J8I4G3E2B1?0=0:0824335271:0=0?0B2D3H5I7J:K=L?LBLDJHIIGJEKB",
                20);
        } else {
            int bodySprite;
            bodySprite = (carType == 0) ? 18 : 19;

            if (carType == 1) {
                drawCarPart(21, rotation, frameCounter, sx, sy,
                    "B=@>??=A=B=C=D=F=F>H?IAKBKCKDKFKFKHJIIKGKFKEKDKBKBJ@I?G=F=E=D=B=");
            }

            drawSprite(graphics, 17,
                (((unitX[rearWheel] - viewX) + 43690) * 6) >> 12,
                (((54613 + viewY) - unitY[rearWheel]) * 6) >> 12);

            drawSprite(graphics, 17,
                (((unitX[frontWheel] - viewX) + 43690) * 6) >> 12,
                (((54613 + viewY) - unitY[frontWheel]) * 6) >> 12);

            drawCarBody(sx, sy, rotation,
                "2>3A3C5E7G9I;K>L>KAJCJEHGFIDKBL?K?J<J:H8F6D4B2?1?2<3:38567492;1>",
                "?===>><@=>=>><>@=>=@>?@A>@>@<?@?>@@@??A=@?@??A?=@?@=?>=<?=?=A>=>",
                "L?L=L<J:J8H5E3A3?1=1<1:38355383<1>1@1A3C3E5H8J<J>L@LALCJEJHHJEJA",
                bodySprite);
        }

        if (body == playerBody) {
            if (damageBarShown) {
                if (damageBarStart == -1) {
                    damageBarStart = getTime();
                } else {
                    if (getTime() - damageBarStart > 1000) {
                        damageBarStart = -1;
                        damageBarShown = false;
                    } else {
                        drawSpriteFrame(graphics, 16, sx - 14, sy - 36, 0);
                    }
                }
            }

            if (activeMarkerKind != -1) {
                if (finished) {
                    drawMarker(sx, activeMarkerKind, true);

                    if (stuntProgressText != null) {
                        drawText(1, stuntProgressText, sx, 12, 17);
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
        popViewport();

        drawRect(0x0076007D00090008L, L2, 0);
        g.setColor(0xFFFFFF);
        drawLine(g, screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
        drawLine(g, screenWidth - 1, screenHeight - 1, 0, screenHeight - 1);
        g.setColor(0);
        drawLine(g, screenWidth - 2, 0, screenWidth - 2, screenHeight - 2);
        drawLine(g, screenWidth - 2, screenHeight - 2, 0, screenHeight - 2);
        popViewport();

        drawRect(0x0076002B00090008L, L2, 0);
        g.setColor(0xFFFFFF);
        drawLine(g, screenWidth - 1, 0, screenWidth - 1, screenHeight - 1);
        drawLine(g, screenWidth - 1, 0, 0, 0);
        g.setColor(0);
        drawLine(g, screenWidth - 2, 1, screenWidth - 2, screenHeight - 1);
        drawLine(g, screenWidth - 2, 1, 0, 1);
        popViewport();

        drawRect(0x0001002B00090008L, L1, 0);
        g.setColor(0xFFFFFF);
        drawLine(g, 0, 0, 0, screenHeight - 1);
        drawLine(g, 0, 0, screenWidth - 1, 0);
        g.setColor(0);
        drawLine(g, 1, 1, screenWidth - 1, 1);
        drawLine(g, 1, 1, 1, screenHeight - 1);
        popViewport();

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
                if (damagePercent < 100) {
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
                    fill = ((100 - damagePercent) * 15728) >> 16;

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
        value = midlet.getAppProperty("GameLinkEnabled");

        if (value != null && "true".equals(value)) {
            gameLinkEnabled = true;

            String lang;
            lang = midlet.language;

            String name;
            name = midlet.getAppProperty("GameLinkName-" + lang);

            if (name != null) {
                gameLinkUrl = decodeUnicode(name);
            }
        } else {
            gameLinkEnabled = false;
        }
    }
  public static int languageCount = -1;
  public static boolean vibrationOn;
  public static boolean recordFlash;
  public static int attemptCount;
  public static int livesLeft;
  public static int hudColor;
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

  public static boolean isLoadFinished() {
    return loadFinished;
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
    popViewport();
    popViewport();
    if (TextPager.hasMoreText) {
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
    return getString(86 + helpTopic);
  }

  public final String getModeName() {
    if (helpTopic != cachedModeIndex) {
      textBuffer.setLength(0);
      textBuffer.append(getString(92 + helpTopic));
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
    popViewport();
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
    popViewport();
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
    popViewport();
    popViewport();
  }

  public static final String getLevelInfoText() {
    textBuffer.setLength(0);
    if (!isStageLocked(boardIndex, selectedLevel)) {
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
      levelPreviewScroll[level] = level * 10 * 22;
      if (!isStageLocked(boardIndex, level)) {
        setPalette(boardIndex, level);
        for (int column = 0; column < 22; column++) {
          drawBackgroundColumn(levelPreviewGraphics[level], levelPreviewScroll[level]++ << 1, column, 22);
        }
      } else {
        levelPreviewGraphics[level].setColor(6052956);
        levelPreviewGraphics[level].fillRect(0, 0, 22, 22);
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
      boolean unlocked = !isStageLocked(boardIndex, level);
      // draw the scrolling preview clipped to a rounded tile
      saveClip(g);
      setClip(g, 3, 0, screenWidth - 6, 1);
      g.drawImage(levelPreviewImages[level], 22 + -(levelPreviewScroll[level] % 22), 0, 0);
      g.drawImage(levelPreviewImages[level], -(levelPreviewScroll[level] % 22), 0, 0);
      restoreClip(g);
      setClip(g, 1, 1, screenWidth - 2, 1);
      g.drawImage(levelPreviewImages[level], 22 + -(levelPreviewScroll[level] % 22), 0, 0);
      g.drawImage(levelPreviewImages[level], -(levelPreviewScroll[level] % 22), 0, 0);
      restoreClip(g);
      setClip(g, 0, 2, screenWidth, screenHeight - 5);
      g.drawImage(levelPreviewImages[level], 22 + -(levelPreviewScroll[level] % 22), 0, 0);
      g.drawImage(levelPreviewImages[level], -(levelPreviewScroll[level] % 22), 0, 0);
      restoreClip(g);
      setClip(g, 1, screenHeight - 3, screenWidth - 2, 1);
      g.drawImage(levelPreviewImages[level], 22 + -(levelPreviewScroll[level] % 22), 0, 0);
      g.drawImage(levelPreviewImages[level], -(levelPreviewScroll[level] % 22), 0, 0);
      restoreClip(g);
      setClip(g, 3, screenHeight - 2, screenWidth - 6, 1);
      g.drawImage(levelPreviewImages[level], 22 + -(levelPreviewScroll[level] % 22), 0, 0);
      g.drawImage(levelPreviewImages[level], -(levelPreviewScroll[level] % 22), 0, 0);
      restoreClip(g);
      drawLevelBadge(unlocked, level);
      popViewport();
      if (level == selectedLevel && showCursor) {
        drawLevelCursor(g);
      }
      popViewport();
    }
  }

  public static final void drawLevelCursor(Graphics g) {
    drawRect(3940808589574172L);
    drawSprite(g, 15, screenWidth >> 1, screenHeight >> 1);
    popViewport();
  }

  public static final void drawLevelBadge(boolean unlocked, int level) {
    if (!unlocked) {
      drawRect(8162993368465417L);
      drawSpriteFrame(graphics, 13, screenWidth >> 1, screenHeight >> 1, 0);
      popViewport();
      return;
    }
    if (unlocked && gameMode == 1 && getRecord(boardIndex, level) >= 0) {
      drawRect(8162993368465417L);
      int frame = sceneTargetScore(boardIndex, level) <= getRecord(boardIndex, level) ? 2 : 1;
      drawSpriteFrame(graphics, 13, screenWidth >> 1, screenHeight >> 1, frame);
      popViewport();
    }
  }

  public static void updateSelectedPreview() {
    if (!isStageLocked(boardIndex, selectedLevel)) {
      if (!skipPreviewUpdate) {
        setPalette(boardIndex, selectedLevel);
        drawBackgroundColumn(levelPreviewGraphics[selectedLevel], levelPreviewScroll[selectedLevel] << 1, levelPreviewScroll[selectedLevel] % 22, 22);
        levelPreviewScroll[selectedLevel]++;
        return;
      }
      skipPreviewUpdate = false;
    }
  }

  public static void drawSelectedLevel(boolean showCursor) {
    Graphics g = graphics;
    drawRect(3940808589901852L, selectedLevel % 3 * 33 + gridOffsetX, selectedLevel / 3 * 28);
    drawRect(4785246404214806L);
    boolean unlocked = !isStageLocked(boardIndex, selectedLevel);
    g.drawImage(levelPreviewImages[selectedLevel], 22 + -(levelPreviewScroll[selectedLevel] % 22), 0, 0);
    g.drawImage(levelPreviewImages[selectedLevel], -(levelPreviewScroll[selectedLevel] % 22), 0, 0);
    drawLevelBadge(unlocked, selectedLevel);
    popViewport();
    if (showCursor) {
      drawLevelCursor(g);
    }
    popViewport();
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
    return isStageLocked(boardIndex, selectedLevel);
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
    popViewport();
  }

  public static final void drawUpArrow() {
    drawDiagonalsBottom(0);
    pushRect(2, 2, screenWidth - 4, screenHeight - 3);
    drawDiagonalsBottom(16777215);
    popViewport();
    pushRect(4, 3, screenWidth - 8, screenHeight - 5);
    drawDiagonalsBottom(16681524);
    popViewport();
  }

  public static final void drawScrollDownAt(int y) {
    drawRect(16044662083747847L, 0, y);
    drawDownArrow();
    popViewport();
  }

  public static final void drawDownArrow() {
    drawDiagonalsTop(0);
    pushRect(2, 1, screenWidth - 4, screenHeight - 3);
    drawDiagonalsTop(16777215);
    popViewport();
    pushRect(4, 2, screenWidth - 8, screenHeight - 5);
    drawDiagonalsTop(16681524);
    popViewport();
  }

  public static final void drawScrollUpIndicator() {
    drawRect(16044189637345287L);
    drawUpArrow();
    popViewport();
  }

  public static final void drawScrollDownIndicator() {
    drawRect(16044657788780551L);
    drawDownArrow();
    popViewport();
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
    popViewport();
    drawRect(8598323203L);
    Graphics top = graphics;
    top.setColor(397342);
    drawLine(top, 0, 0, screenWidth, 0);
    top.setColor(16645111);
    drawLine(top, 0, 1, screenWidth, 1);
    top.setColor(11384514);
    drawLine(top, 0, 2, screenWidth, 2);
    popViewport();
    drawRect(622778646531L);
    Graphics bottom = graphics;
    bottom.setColor(11384514);
    drawLine(bottom, 0, 0, screenWidth, 0);
    bottom.setColor(16645111);
    drawLine(bottom, 0, 1, screenWidth, 1);
    bottom.setColor(397342);
    drawLine(bottom, 0, 2, screenWidth, 2);
    popViewport();
  }

  public static final void drawLogo() {
    drawRect(4785465453379653L);
    drawSpriteFrame(graphics, 11, screenWidth, screenHeight, 0);
    popViewport();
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
    popViewport();
  }

  public static final void drawTitle(String s) {
    Graphics g = graphics;
    if (s == null) {
      drawRect(8388640L, 0, 1);
      drawSpriteAnchored(g, 0, 0, 0, screenWidth, screenHeight, 0);
      popViewport();
      return;
    }
    drawRect(21483225100L);
    drawWrappedText(g, 0, 0, screenWidth, screenHeight, s, 0, 0, 3);
    popViewport();
  }

  public static final void drawSubtitle(String s) {
    if (s != null) {
      drawRect(73022832650L);
      drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, s, 1, 1, 3);
      popViewport();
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
    popViewport();
  }

  public static final void drawHud(boolean drawStats, boolean showMessage) {
    if (needsRepaint()) {
      drawRect(8388621L);
      fillWithColor(hudColor);
      popViewport();
    }
    if (drawStats) {
      if (needsRepaint() || scoreDirty) {
        drawScore();
        scoreDirty = false;
      }
      if (needsRepaint() || boostEnergyDirty) {
        drawEnergyBar();
        boostEnergyDirty = false;
      }
    }
    if (gameMode == 2 && showMessage && splitToBeat > 0) {
      drawText(1, splitToBeatText, 126, 14, 24);
    }
  }

  public static final void drawScore() {
    drawRect(19703256963350538L);
    fillWithColor(hudColor);
    int value = takeScore;
    int x = screenWidth;
    // digits right to left, each picked from a vertical strip of 10 pixel high glyphs
    do {
      x -= 8;
      drawSprite(graphics, 5, x, -(value % 10) * 10);
    } while ((value /= 10) > 0);
    popViewport();
  }

  public static final void drawEnergyBar() {
    drawRect(562954252058635L);
    Graphics g = graphics;
    fillWithColor(0);
    int barWidth = boostEnergy * 28672 >> 16;
    g.setColor(15114037);
    fillRect(g, 0, 0, barWidth, screenHeight - 1);
    g.setColor(16777215);
    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    popViewport();
  }

  public static final void drawMessagePage(String s) {
    drawRect(1407516625207406L);
    drawBevelBorder();
    drawRect(2251967324749924L);
    drawWrappedText(graphics, 0, 0, screenWidth, screenHeight, s, 0, 1, 17);
    popViewport();
    popViewport();
  }

  public static final void drawSoftkeyBar() {
    drawRect(8388619L);
    fillWithColor(0);
    popViewport();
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
    popViewport();
    popViewport();
  }

  public static final void drawLoadingScreen(String s) {
    Graphics g = graphics;
    if (s != null) {
      drawRect(1126183382548488L);
      drawAlignedText(1, s, 3);
      popViewport();
    }
    drawRect(3378034734792715L);
    fillWithColor(0);
    g.setColor(12803344);
    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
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
    int barWidth = (screenWidth >> 4) + (screenWidth - 4 - (screenWidth >> 4)) * smaller(filled, range) / range;
    g.setColor(16419383);
    fillRect(g, 2, 2, barWidth, screenHeight - 4);
    popViewport();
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
    popViewport();
    drawSoftkeyBar();
  }

  public static void drawPauseOverlay() {
    if (needsRepaint()) {
      drawRect(8388621L);
      fillWithColor(4090504);
      popViewport();
      drawRect(55842963603L);
      fillWithColor(4090504);
      drawAlignedText(0, getString(18), 3);
      popViewport();
      drawSoftkeyBar();
    }
  }

  public static final void resetChallengeRecords() {
    for (int n = 0; n < 27; n++) {
      nonCareerBestScores[n] = 0;
      sceneFinished[n] = false;
    }
  }

  public static final void resetLevelRecords() {
    for (int n = 0; n < 27; n++) {
      careerBestScores[n] = -1;
      enabled[n] = false;
      careerTakeCounts[n] = 0;
    }
    attemptCount = 0;
    livesLeft = 2;
  }

  public static final int getRecord(int world, int level) {
    int index = world * 9 + level;
    if (gameMode == 1) {
      return careerBestScores[index];
    }
    return nonCareerBestScores[index];
  }

  public static final int getTakeCount(int world, int level) {
    return careerTakeCounts[world * 9 + level];
  }

  /** Number of levels of the world whose best score reaches the target. */
  public static final int countMedals(int world) {
    int count = 0;
    int base = world * 9;
    for (int level = 0; level < 9; level++) {
      if (sceneTargetScore(world, level) <= careerBestScores[base + level]) {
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
      careerBestScores[index] = value;
      return;
    }
    nonCareerBestScores[index] = value;
  }

  public static final void setLevelCompleted(int world, int level, boolean completed) {
    enabled[world * 9 + level] = completed;
  }

  public static final void setSceneFinished(int world, int level, boolean completed) {
    sceneFinished[world * 9 + level] = completed;
  }

  public static final boolean isSceneFinished(int world, int level) {
    return sceneFinished[world * 9 + level];
  }

  public static final void setTakeCount(int world, int level, int value) {
    careerTakeCounts[world * 9 + level] = value;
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
    public static final void vibrateFor(int ms) {
        if (vibrationOn) display.vibrate(ms);
    }

    public static final void applyVolume() {
        setVolume(getVolume());
    }

    public static final boolean isFirstPage() { return !TextPager.canScrollUp(); }
    public static final boolean isLastPage() { return !TextPager.hasMoreText; }

    public static final boolean isGameLinkEnabled() { return gameLinkEnabled; }
    public static final boolean hasHighScore() { return hasAnyExtra(); }
    public static final boolean isGameFinished() { return gameMode == 1 && allStagesPlayed(); }
    public static final boolean isCurrentFilled() { return !isSelectedRecordEmpty(); }
    public static final boolean isCurrentOpen() {
        for (int stage = 0; stage < 9; stage++) if (!isStageLocked(boardIndex, stage)) return true;
        return false;
    }
    public static final boolean hasNextEntry() { return entries[briefingMarkerIndex].toY != 0; }
    public static final void selectLevel() { startStage = currentStage = selectedLevel; resetChallenge(); }
    public static final void resetLimits() {}
}
