import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Cheat codes and the GameLink menu entry with a JAD that enables them (src/test/resources/cheats.jad). */
public class CheatsTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	/** From the scene grid (63): pick the scene under the cursor, skip the briefing, wait for driving (16). */
	static void driveScene() {
		// LEFT_SOFT picks the scene and RIGHT_SOFT skips the briefing; scene loading gets 20 s.
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(14, 20000);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(16, 20000);
	}

	@Test
	public void codesUnlockFinishAndCompleteAndGameLinkShowsItsName() {
		// cheats.jad enables the cheat codes and the GameLink entry.
		GameDriver.toMenu("src/test/resources/cheats.jad");
		assertTrue(GameDriver.hasItem(29));
		assertEquals("More G\u00e4mes", Main.gameLinkUrl); // its label, \u00e4 decoded
		// Two UPs move the cursor onto GameLink (29).
		GameDriver.tap(GameDriver.UP);
		GameDriver.tap(GameDriver.UP);
		assertEquals(29, Main.getItem(Main.getSelectedIndex()));
		GameDriver.tap(GameDriver.LEFT_SOFT); // nothing in the code opens a link
		assertEquals(26, Main.currentSlot);
		// Back to the first item, so the LEFT_SOFT after the code opens Career.
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.type("*1113#"); // every movie and scene open: Career, movie 3, its scene grid
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(57, 5000);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(60, 5000);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(33, 5000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(63, 20000);
		GameDriver.type("*1114#"); // no failure: failTake does nothing from now on
		assertTrue(Main.fadeOut);
		driveScene();
		assertFalse(Main.defaultPalette); // movie 3's scenes draw its own backdrop (drawBackgroundColumn), not the menu's
		GameDriver.type("*1112#"); // stunt finished
		GameDriver.waitForSlot(17, 5000);
		assertTrue(Main.takeSucceeded);
		GameDriver.waitForSlot(32, 10000);
		// OK through the result's pages; the 9-tap cap ends the loop if the state never changes.
		for (int page = 0; page < 9 && Main.currentSlot == 32; page++) {
			GameDriver.tap(GameDriver.LEFT_SOFT);
		}
		GameDriver.waitForSlot(49, 5000);
		driveScene(); // its LEFT_SOFT is Retry here
		GameDriver.type("*2225#"); // movie 3 complete: 5 scenes at their target, the rest at 100
		GameDriver.waitForSlot(17, 5000);
		for (int scene = 0; scene < 9; scene++) {
			// Scenes 0-4 hold their targets, and scenes 5-8 hold 100.
			assertEquals(scene < 5 ? Main.sceneTargetScore(2, scene) : 100, Main.getRecord(2, scene));
		}
	}
}
