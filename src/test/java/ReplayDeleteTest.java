import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Replay: Delete replay in the movie hub clears the replay flag in "stuntman2gamedata"; the menu entries go. */
public class ReplayDeleteTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void deletedReplayLeavesTheMenus() {
		ReplayTest.playSaveAndGoToMenu(0);
		assertTrue(GameDriver.hasItem(22));
		// Each pair is a menu item to select and the slot it must lead to.
		int[][] toHub = { { 21, 57 }, { 34, 60 }, { 37, 33 }, { 42, 52 } };
		for (int[] step : toHub) {
			ReplayTest.select(step[0]);
			GameDriver.waitForSlot(step[1], 5000);
		}
		GameDriver.waitForSlot(33, 10000);
		assertFalse(GameDriver.hasItem(42) || GameDriver.hasItem(22));
		// Reloaded from the store so that the flag is checked as saved, not as held in memory.
		Main.loadFromStore("stuntman2gamedata");
		assertFalse(Main.hasRecording());
		ReplayTest.select(43);
		GameDriver.waitForSlot(26, 5000);
		assertFalse(GameDriver.hasItem(22));
	}
}
