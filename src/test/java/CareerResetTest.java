import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Options - Reset game asks first; "Yes" clears the progress and the replay in memory and in both record stores. */
public class CareerResetTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	private static void assertFreshStart() {
		// 27 entries: three movies of nine scenes each.
		for (int i = 0; i < 27; i++) {
			assertEquals(-1, Main.careerBestScores[i]);
			assertEquals(0, Main.careerTakeCounts[i]);
			assertFalse(Main.enabled[i] || Main.sceneFinished[i]);
		}
		assertEquals(0, Main.lastUnlockedBoard);
		// A fresh start opens scenes 1-3, so the last open stage is 2.
		assertEquals(2, Main.lastUnlockedStage);
		assertFalse(Main.hasSavedData);
		assertEquals(0, Main.recordedLength);
	}

	@Test
	public void resetAsksAndThenClearsBothStores() {
		GameDriver.toMenu("Program.jad");
		CareerDriver.openGrid(0);
		CareerDriver.playScene(0, 300, true);                  // a result and a kept replay, both saved
		// With keep set, playScene saves both the result and the replay.
		assertTrue(Main.hasSavedData && Main.careerBestScores[0] > 0 && Main.recordedLength > 0);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(33, 5000);
		CareerDriver.choose(43, 26);
		CareerDriver.choose(23, 2);
		// Reset game (28) brings up its confirmation question (53).
		CareerDriver.choose(28, 53);
		GameDriver.tap(GameDriver.RIGHT_SOFT);                 // No: nothing changes
		GameDriver.waitForSlot(2, 5000);
		assertTrue(Main.hasSavedData && Main.careerBestScores[0] > 0);
		CareerDriver.choose(28, 53);
		GameDriver.tap(GameDriver.LEFT_SOFT);                  // Yes
		GameDriver.waitForSlot(2, 5000);
		assertFreshStart();
		synchronized (Main.lock) {                             // what the stores hold now, read back over other values
			// These values differ from a fresh start, so they only end up fresh if both stores
			// were cleared and the loads overwrite them.
			Main.setRecord(1, 0, 0, 999);
			Main.lastUnlockedStage = 8;
			Main.hasSavedData = true;
			Main.recordedLength = 5;
			Main.loadFromStore("stuntman2gamedata");
			Main.loadFromStore("gamefile");
		}
		assertFreshStart();
	}
}
