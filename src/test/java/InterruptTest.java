import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Interruption: the host pauses the MIDlet or covers the canvas; the game freezes until the left soft key. */
public class InterruptTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	private static boolean musicPaused() throws Exception {
		java.lang.reflect.Field paused = Main.class.getDeclaredField("musicOn");   // set by pauseAudio
		paused.setAccessible(true);
		// getBoolean(null) reads the static field.
		return paused.getBoolean(null);
	}

	/** Frozen: the overlay is up, music paused, state and game clock stand, every key but the left soft one is ignored. */
	private static void assertFrozenUntilLeftSoft() throws Exception {
		GameDriver.waitFor("pause overlay", 2000, Main::isPaused);
		assertTrue(musicPaused());
		int clock = Main.gameClock.time, state = Main.currentSlot;
		MIDletBridge.getMIDletAccess().startApp();   // the host resuming the MIDlet does not unfreeze it
		// 53 is the code of the '5' key.
		for (int key : new int[] { GameDriver.RIGHT_SOFT, GameDriver.FIRE, 53, GameDriver.RIGHT }) {
			GameDriver.tap(key);
		}
		// 1.5 s spans many frames, so anything still running would move the state or the clock.
		GameDriver.sleep(1500);
		assertTrue(Main.isPaused());
		assertEquals(state, Main.currentSlot);
		assertEquals(clock, Main.gameClock.time);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		assertFalse(Main.isPaused());
		assertFalse(musicPaused());
		GameDriver.waitFor("clock going on", 2000, () -> Main.gameClock.time > clock);
	}

	@Test
	public void pauseAppAndHiddenCanvasFreezeUntilTheLeftSoftKey() throws Exception {
		GameDriver.toMenu("Program.jad");
		int[][] toTake = { { GameDriver.FIRE, 57 }, { GameDriver.FIRE, 58 }, { GameDriver.LEFT_SOFT, 21 },
				{ GameDriver.LEFT_SOFT, -60 }, { GameDriver.FIRE, 33 }, { GameDriver.FIRE, 63 }, { GameDriver.FIRE, 14 },
				{ GameDriver.RIGHT_SOFT, 11 } };
		for (int[] step : toTake) {
			// A negative slot means: tap until that state appears, for screens that need several
			// taps.
			if (step[1] < 0) {
				GameDriver.tapUntil(step[0], -step[1], 15000);
				continue;
			}
			GameDriver.tap(step[0]);
			GameDriver.waitForSlot(step[1], 15000);
		}
		GameDriver.waitForSlot(10, 5000); // the game clock runs from here (the clapper before does not tick it)
		MIDletBridge.getMIDletAccess().pauseApp();
		assertFrozenUntilLeftSoft();
		Display display = Display.getDisplay(Main.midlet);
		// Setting another Displayable hides the canvas and calls hideNotify; setting the canvas
		// current again must not unfreeze the game.
		display.setCurrent(new Form("call"));
		display.setCurrent(Main.screen);
		assertFrozenUntilLeftSoft();
	}
}
