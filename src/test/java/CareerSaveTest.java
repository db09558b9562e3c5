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
			Main.setRecord(1, 0, 0, 800);
			Main.setRecord(1, 0, 1, 1600);
		}
		CareerDriver.playScene(2, 300, true);                  // kept as the replay; the menu load saves the store
		assertEquals(5, Main.creditsMax);
		assertTrue(Main.hasSavedData);
		int[] best = Main.keyMap.clone(), other = Main.keyDelay.clone(), takes = Main.extraValues.clone();
		boolean[] done = Main.enabled.clone(), filled = Main.filledCells.clone();
		int volume = Main.getVolume();
		assertTrue(volume > 0);
		synchronized (Main.lock) {
			Main.midlet.handleRecord("stuntman2gamedata");     // start values, as on a first start
			Main.setVolume(0);
			assertEquals(2, Main.creditsMax);
			Main.loadFromStore("stuntman2gamedata");
		}
		assertArrayEquals(best, Main.keyMap);
		assertArrayEquals(other, Main.keyDelay);
		assertArrayEquals(takes, Main.extraValues);
		assertEquals(1, Main.extraValues[2]);
		assertArrayEquals(done, Main.enabled);
		assertArrayEquals(filled, Main.filledCells);
		assertTrue(Main.enabled[2] && Main.filledCells[2]);
		assertEquals(0, Main.creditsSpeed);
		assertEquals(5, Main.creditsMax);
		assertEquals(volume, Main.getVolume());
		assertTrue(Main.hasSavedData);
	}
}
