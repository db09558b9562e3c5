import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Scene 8 of movie 3: past the stop zone (marker 26) whose mark has the wreck flag, a wreck (100 % damage) completes the
 * scene; the zone must not touch the brake counter. Then the "precise stop" bonus: stopped within 8 m before a stop mark.
 */
public class WreckZoneTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void wreckingInTheWreckZoneCompletesTheScene() {
		// Indices count from 0: movie 3, scene 8.
		SceneDriver.open(2, 7);
		SceneDriver.drive(() -> {
			// Damage comes only past 45 m and while driving (slot 16).
			if (SceneDriver.x() > 45 && Main.currentSlot == 16) {
				synchronized (Main.lock) {
					Main.addDamage(100); // as four hard landings on the body
				}
			}
			return SceneDriver.bit(GameDriver.RIGHT);
		});
		assertEquals(100, Main.damagePercent);
		assertEquals(-1, Main.rank);
		assertTrue(Main.takeSucceeded);
		assertEquals(0, Main.brakeTicks); // LEFT never pressed: "No brakes" still holds
		Main.stopMarkX = 100 << 12; // a stop mark at 100 m, the car stopped at 94 m
		Main.stopX = 94 << 12;
		assertTrue(Main.checkAchievement(4));
	}
}
