import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Replay: a take is recorded, replayed at once, saved as "gamefile" and watched from the main menu, both times
 *  driving as played. */
public class ReplayTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	static void select(int item) {
		while (Main.getItem(Main.getSelectedIndex()) != item) {
			GameDriver.tap(GameDriver.DOWN);
		}
		GameDriver.tap(GameDriver.FIRE);
	}

	/** Car x and score when replay state {@code state} has fed all recorded frames (before the 20 closing frames). */
	static int[] atRecordedEnd(int state) {
		GameDriver.waitForSlot(state, 20000);
		int[] seen = new int[3];
		// Position and score are sampled in the same poll that finds the replay at its recorded
		// end, so they belong to that frame and not to the closing frames after it.
		GameDriver.waitFor("recorded end", 60000, () -> {
			seen[0] = Main.unitX[Main.playerBody];
			seen[1] = Main.takeScore;
			seen[2] = Main.replayPos;
			return seen[2] >= Main.recordedLength;
		});
		// replayPos must stop exactly at recordedLength, not beyond it.
		assertEquals(Main.recordedLength, seen[2]);
		return seen;
	}

	/** Boots, plays Career movie 1 scene 1 with RIGHT held for driveMs, replays it (driveMs > 0) and saves it,
	 *  goes back to the main menu; returns the played take's car x and score after its last recorded frame. */
	static int[] playSaveAndGoToMenu(long driveMs) {
		GameDriver.toMenu("Program.jad");
		// No replay may exist beforehand, so item 22 can only come from this save.
		assertFalse(GameDriver.hasItem(22));
		select(21);
		GameDriver.waitForSlot(57, 5000);
		select(34);
		GameDriver.waitForSlot(60, 5000);
		select(37);
		GameDriver.waitForSlot(33, 5000);
		select(33);
		GameDriver.waitForSlot(63, 5000);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForSlot(14, 20000);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(10, 20000);
		GameDriver.press(GameDriver.RIGHT);
		GameDriver.sleep(driveMs);
		GameDriver.release(GameDriver.RIGHT);
		GameDriver.waitForSlot(32, 60000);
		int[] played = { Main.unitX[Main.playerBody], Main.takeScore }; // a failed take: finishRound added no bonus
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(49, 5000);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(50, 5000);
		// With driveMs 0 the replay is skipped, and only the save path runs.
		if (driveMs > 0) {
			GameDriver.tap(GameDriver.LEFT_SOFT);
			int[] replayed = atRecordedEnd(19);
			assertEquals("position", played[0], replayed[0]);
			assertEquals("score", played[1], replayed[1]);
			GameDriver.waitForSlot(50, 60000);
			assertEquals("result kept across the replay", played[1], Main.takeScore);
		}
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(51, 5000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(63, 20000);
		// LEFT_SOFT on 51 saved the replay, so the flag must be set once the grid (63) shows.
		assertTrue(Main.hasRecording());
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(33, 5000);
		select(43);
		GameDriver.waitForSlot(26, 5000);
		return played;
	}

	@Test
	public void savedTakeWatchedFromTheMenuDrivesAsPlayed() {
		int[] played = playSaveAndGoToMenu(2500);
		// Holding RIGHT for 2.5 s must move the car past 200000, so the comparison covers real
		// driving.
		assertTrue(played[0] > 200000);
		select(22);
		// State 15 is the replay started from the menu; 19 is the one right after the take.
		int[] watched = atRecordedEnd(15);
		GameDriver.waitForSlot(26, 60000);
		assertEquals("position", played[0], watched[0]);
		assertEquals("score", played[1], watched[1]);
	}
}
