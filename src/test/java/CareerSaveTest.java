import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Progress is saved in "stuntman2gamedata" (scores, completion flags, takes, unlocked movie and scene, volume,
 *  replay flag) and comes back through the game's own load path after its fields were set to the start values. */
public class CareerSaveTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void progressSurvivesASaveAndReload() {
		GameDriver.toMenu("Program.jad");
		CareerDriver.openGrid(0);
		synchronized (Main.lock) {
			// With scenes 1 and 2 given results, playing scene 3 completes the open three and
			// opens stages 3-5 (lastUnlockedStage 5).
			Main.setRecord(1, 0, 0, 800);
			Main.setRecord(1, 0, 1, 1600);
		}
		CareerDriver.playScene(2, 300, true);                  // kept as the replay; the menu load saves the store
		assertEquals(5, Main.lastUnlockedStage);
		assertTrue(Main.hasSavedData);
		// Cloned so the expected copies keep their values while the fields are reset and loaded.
		int[] best = Main.careerBestScores.clone(), other = Main.nonCareerBestScores.clone(), takes = Main.careerTakeCounts.clone();
		boolean[] done = Main.enabled.clone(), filled = Main.sceneFinished.clone();
		int volume = Main.getVolume();
		// The volume must be nonzero, so that setVolume(0) is a change the load has to undo.
		assertTrue(volume > 0);
		synchronized (Main.lock) {
			Main.midlet.setStoreDefaults("stuntman2gamedata");     // start values, as on a first start
			Main.setVolume(0);
			// Shows the defaults really changed a field before the load restores it.
			assertEquals(2, Main.lastUnlockedStage);
			Main.loadFromStore("stuntman2gamedata");
		}
		assertArrayEquals(best, Main.careerBestScores);
		assertArrayEquals(other, Main.nonCareerBestScores);
		assertArrayEquals(takes, Main.careerTakeCounts);
		assertEquals(1, Main.careerTakeCounts[2]);
		assertArrayEquals(done, Main.enabled);
		assertArrayEquals(filled, Main.sceneFinished);
		assertTrue(Main.enabled[2] && Main.sceneFinished[2]);
		assertEquals(0, Main.lastUnlockedBoard);
		assertEquals(5, Main.lastUnlockedStage);
		assertEquals(volume, Main.getVolume());
		assertTrue(Main.hasSavedData);
	}
}
