import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Career unlocking: scenes 1-3 open, three more once all open scenes have a result, the next movie after scene 9;
 *  Practice offers only scenes completed in Career. */
public class CareerUnlockTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void completingScenesOpensTheNextThreeAndThenTheNextMovie() {
		GameDriver.toMenu("Program.jad");
		CareerDriver.openGrid(0);
		// Stages 0-2 start open; stage 3 is the first locked one.
		assertFalse(Main.isStageLocked(0, 2));
		assertTrue(Main.isStageLocked(0, 3));
		CareerDriver.cursorTo(3);
		GameDriver.tap(GameDriver.FIRE);                       // a locked scene cannot be chosen
		assertEquals(63, Main.currentSlot);
		for (int stage = 0; stage < 9; stage++) {
			// Only the last scene of each three is played through the menus, so every play crosses
			// an unlock point; the other scenes get their result directly.
			if (stage % 3 == 2) {
				assertTrue(stage == 8 || Main.isStageLocked(0, stage + 1));   // the next scene waits for this result
				CareerDriver.playScene(stage, 100, false);
			} else synchronized (Main.lock) {                  // a result the way finishRound records it
				Main.setRecord(1, 0, stage, 100);
				Main.setLevelCompleted(0, stage, true);
				Main.setSceneFinished(0, stage, true);
			}
		}
		assertEquals(65, Main.currentSlot);                    // movie complete
		assertFalse(Main.isStageLocked(1, 2));
		assertTrue(Main.isStageLocked(1, 3));
		GameDriver.tap(GameDriver.LEFT_SOFT);                  // rating, hub, movie list: movie 2 now has a hub
		GameDriver.waitForSlot(34, 5000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(33, 5000);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(60, 5000);
		CareerDriver.choose(38, 33);
		GameDriver.tap(GameDriver.RIGHT_SOFT);                 // Practice: movie 1 completed in Career, movie 2 not
		GameDriver.waitForSlot(60, 5000);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(57, 5000);
		// Practice: movie 1's scenes are open there because they were completed in Career.
		CareerDriver.choose(35, 60);
		CareerDriver.choose(38, 64);
		assertFalse(Main.isStageLocked(0, 8));
	}
}
