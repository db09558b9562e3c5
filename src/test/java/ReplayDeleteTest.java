import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Replay: Delete replay in the options clears the replay flag in "stuntman2gamedata"; both menu entries go. */
public class ReplayDeleteTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void deletedReplayLeavesTheMenus() {
		ReplayTest.playSaveAndGoToMenu(0);
		assertTrue(ReplayTest.hasItem(22));
		ReplayTest.select(23);
		GameDriver.waitForSlot(2, 5000);
		ReplayTest.select(27);
		GameDriver.waitForSlot(52, 5000);
		GameDriver.waitForSlot(2, 10000);
		assertFalse(ReplayTest.hasItem(27));
		Main.loadFromStore("stuntman2gamedata");
		assertFalse(Main.hasRecording());
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(26, 10000);
		assertFalse(ReplayTest.hasItem(22));
	}
}
