import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Driving scene 1 of movie 1 (state 16): left behind by the film camera, then RIGHT to the finish. */
public class DriveTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void failsBehindTheCameraThenReachesTheFinish() {
		SceneDriver.open(0, 0);
		SceneDriver.drive(() -> 0);
		assertEquals(0, Main.rank); // the camera moved on without the car
		assertFalse(Main.fullVersion);
		GameDriver.waitForSlot(32, 5000);
		assertTrue(Main.midlet.describe().contains(Main.getString(137)));
		SceneDriver.key(GameDriver.LEFT_SOFT, 49);
		SceneDriver.take(GameDriver.LEFT_SOFT); // Retry
		SceneDriver.drive(() -> SceneDriver.bit(GameDriver.RIGHT));
		assertTrue(Main.fullVersion); // reached the finish
		assertEquals(-1, Main.rank);
		assertTrue(SceneDriver.x() >= 280);
		assertTrue(Main.menuSelY > 5 * 260); // 5 points a metre on both wheels
	}
}
