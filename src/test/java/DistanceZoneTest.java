import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Scene 2 of movie 1, the distance zone (marker 21, start x in farJumpStartX): letting go of RIGHT before the kicker jumps too short. */
public class DistanceZoneTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void aShortJumpFailsTheScene() {
		SceneDriver.open(0, 1);
		// RIGHT is held only until x 60, so the car meets the kicker too slowly to jump far
		// enough.
		SceneDriver.drive(() -> SceneDriver.x() < 60 ? SceneDriver.bit(GameDriver.RIGHT) : 0);
		assertEquals(4, Main.rank);
		assertEquals(Main.getString(141), Main.getRankName());
	}
}
