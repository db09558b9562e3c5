import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** In-game pause: the game clock stands while the pause menu shows; Resume, Restart (new take), Quit (career: unplayed). */
public class PauseMenuTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	/** Skips the briefing: a new take, clock from 0; takeEnded keeps the take from ending by itself. */
	private static void takeToDriving() {
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(11, 2000);
		assertTrue(Main.gameClock.time < 1000);
		GameDriver.waitForSlot(10, 8000);
		Main.takeEnded = true;
		GameDriver.waitForSlot(16, 8000);
	}

	private static void pick(int item) {
		// At most five DOWN taps, then FIRE on whatever is selected.
		for (int i = 0; i < 5 && Main.getItem(Main.getSelectedIndex()) != item; i++) {
			GameDriver.tap(GameDriver.DOWN);
		}
		GameDriver.tap(GameDriver.FIRE);
	}

	@Test
	public void pauseFreezesTheClockAndRestartsOrQuitsTheTake() {
		GameDriver.toMenu("Program.jad");
		int[][] toScene = { { GameDriver.FIRE, 57 }, { GameDriver.FIRE, 58 }, { GameDriver.LEFT_SOFT, 21 },
				{ GameDriver.LEFT_SOFT, -60 }, { GameDriver.FIRE, 33 }, { GameDriver.FIRE, 63 }, { GameDriver.FIRE, 14 } };
		for (int[] step : toScene) {
			// A negative second value means tapping the key until slot -value shows, rather than
			// one tap followed by a wait.
			if (step[1] < 0) {
				GameDriver.tapUntil(step[0], -step[1], 15000);
				continue;
			}
			GameDriver.tap(step[0]);
			GameDriver.waitForSlot(step[1], 15000);
		}
		takeToDriving();
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(5, 2000);
		int stood = Main.gameClock.time;
		// A pause of 1.5 s must leave the clock exactly where it stood.
		GameDriver.sleep(1500);
		assertEquals(stood, Main.gameClock.time);
		pick(19);
		GameDriver.waitForSlot(16, 2000);
		GameDriver.waitFor("clock going on", 2000, () -> Main.gameClock.time > stood);
		// Resume continues from the stood time, so the clock gains under 1 s and not the paused
		// span.
		assertTrue(Main.gameClock.time - stood < 1000);

		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(5, 2000);
		pick(20);
		GameDriver.waitForSlot(22, 2000);
		// RIGHT_SOFT on 22 declines and returns to the pause menu (5), and the take goes on.
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(5, 2000);
		int recorded = Main.recordedLength;
		pick(20);
		GameDriver.waitForSlot(22, 2000);
		// LEFT_SOFT on 22 confirms the restart.
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(14, 15000);
		takeToDriving();
		assertTrue(Main.recordedLength < recorded); // the new take's recording starts anew, not after the dropped one's

		Main.setRecord(1, 0, 0, 700);                 // an earlier career take of this scene
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(5, 2000);
		pick(45);
		GameDriver.waitForSlot(23, 2000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(63, 15000);
		// After Quit the career shows the scene unplayed: record -1 and no takes counted.
		assertEquals(0, Main.loopState);
		assertEquals(-1, Main.getRecord(0, 0));
		assertEquals(0, Main.getTakeCount(0, 0));
	}
}
