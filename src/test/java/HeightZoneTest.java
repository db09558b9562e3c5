import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Scene 5 of movie 1, the height zone (marker 20, its height base in anchorY): climbing 6 m is a success, not the wreck zone's "missed the mark". */
public class HeightZoneTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void aHighEnoughJumpCompletesTheScene() {
		SceneDriver.open(0, 4);
		int[] best = { 0 };
		SceneDriver.drive(() -> {
			// Read only while braking, when the text over the car holds a number of metres.
			if (Main.braking) {
				best[0] = Math.max(best[0], Integer.parseInt(Main.stuntProgressText)); // metres above the zone base, shown over the car
			}
			// RIGHT throughout, plus DOWN once the car is airborne past x 140.
			return SceneDriver.bit(GameDriver.RIGHT) | (SceneDriver.x() > 140 && Main.airborne ? SceneDriver.bit(GameDriver.DOWN) : 0);
		});
		assertEquals(-1, Main.rank);
		assertTrue(Main.takeSucceeded);
		assertTrue("height " + best[0], best[0] >= 6);
	}
}
