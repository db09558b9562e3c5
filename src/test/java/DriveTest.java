import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** Driving scene 1 of movie 1 (state 16): left behind by the film camera, then RIGHT to the finish. */
public class DriveTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	/** The scene as renderScene draws it (under the frame lock), as pixels. */
	private static int[] scene() {
		Image image = Image.createImage(128, 160);
		// Main.graphics points at an off-screen image while renderScene draws, then is set back to
		// null.
		Main.graphics = image.getGraphics();
		Main.renderScene(0);
		Main.graphics = null;
		int[] pixels = new int[128 * 160];
		image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
		return pixels;
	}

	@Test
	public void failsBehindTheCameraThenReachesTheFinish() {
		Main.airborne = true; // as if an earlier take had ended in the air after a back flip
		Main.takeoffAngle = 400;
		SceneDriver.open(0, 0);
		GameDriver.waitForSlot(10, 10000);
		// Holds the frame lock so the game thread cannot draw or move anything between renders.
		synchronized (Main.lock) {
			int markers = Main.spriteCount;
			// Markers hidden first, so the first difference comes from the debris alone.
			Main.spriteCount = 0;
			int[] bare = scene();
			Effect.spawnScatter(Main.unitX[Main.barWidth], Main.unitY[Main.barWidth], 5, 90, 30, 2); // as a hit does
			assertFalse(Arrays.equals(bare, scene())); // its debris shows
			// The new baseline includes the debris, so the next difference comes only from the
			// markers.
			bare = scene();
			Main.spriteCount = markers;
			assertFalse(Arrays.equals(bare, scene())); // and so do the scene's markers (the barrel, the marker strip)
		}
		// No keys: the car stands still while the camera moves on.
		SceneDriver.drive(() -> 0);
		assertEquals(0, Main.rank); // the camera moved on without the car
		assertEquals(0, Main.takeScore); // no points for a landing that this take never had
		assertFalse(Main.takeSucceeded);
		GameDriver.waitForSlot(32, 5000);
		assertTrue(Main.midlet.describe().contains(Main.getString(137)));
		SceneDriver.key(GameDriver.LEFT_SOFT, 49);
		SceneDriver.take(GameDriver.LEFT_SOFT); // Retry
		SceneDriver.drive(() -> SceneDriver.bit(GameDriver.RIGHT));
		assertTrue(Main.takeSucceeded); // reached the finish
		assertEquals(-1, Main.rank);
		assertTrue(SceneDriver.x() >= 280);
		assertTrue(Main.takeScore > 5 * 260); // 5 points a metre on both wheels
	}
}
