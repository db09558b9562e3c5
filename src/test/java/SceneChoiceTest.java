import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Play: the mode (57), the movie (60, a locked one explains why, 64), the scene grid (63: cursor, caption, locks). */
public class SceneChoiceTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	private static void key(int key, int slot) {
		GameDriver.tap(key);
		GameDriver.waitForSlot(slot, 5000);
	}

	@Test
	public void choosesModeMovieAndSceneAndRefusesLockedOnes() {
		GameDriver.start();
		GameDriver.waitForSlot(37, 10000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(1, 20000);
		key(GameDriver.LEFT_SOFT, 26);
		key(GameDriver.FIRE, 57);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.DOWN);
		key(GameDriver.FIRE, 60);
		assertEquals(0, Main.gameMode);
		key(GameDriver.FIRE, 64); // Practice: no scene finished in Career yet, the movie is locked
		key(GameDriver.LEFT_SOFT, 60);
		key(GameDriver.RIGHT_SOFT, 57);
		GameDriver.tap(GameDriver.DOWN);
		key(GameDriver.FIRE, 60);
		assertEquals(2, Main.gameMode);
		key(GameDriver.RIGHT_SOFT, 57);
		GameDriver.tap(GameDriver.UP);
		GameDriver.tap(GameDriver.UP);
		key(GameDriver.FIRE, 60); // Continue the career
		assertEquals(1, Main.gameMode);
		GameDriver.tap(GameDriver.DOWN);
		key(GameDriver.FIRE, 64); // movie 2 is not open yet
		key(GameDriver.LEFT_SOFT, 60);
		GameDriver.tap(GameDriver.UP);
		key(GameDriver.FIRE, 33);
		key(GameDriver.FIRE, 63);
		// Holding the lock waits out that walk, so the caption read is the first scene's.
		synchronized (Main.lock) { // the grid's enter action walks the cursor over every scene to draw the previews
			assertEquals(Main.getString(14), Main.getLevelInfoText());
		}
		GameDriver.tap(GameDriver.RIGHT);
		GameDriver.tap(GameDriver.DOWN);
		// The grid has three columns: one RIGHT and one DOWN from scene 0 give 1 + 3 = 4.
		assertEquals(4, Main.selectedLevel);
		assertEquals(Main.getString(13), Main.getLevelInfoText()); // "Locked"
		GameDriver.tap(GameDriver.FIRE);
		// Half a second with the slot unchanged shows that a locked scene does not open.
		GameDriver.sleep(500);
		assertEquals(63, Main.currentSlot);
		// UP goes back three scenes, to index 1, which opens as stage 1.
		GameDriver.tap(GameDriver.UP);
		key(GameDriver.FIRE, 42);
		assertEquals(1, Main.currentStage);
	}
}
