import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Movie rating (state 34): stars from the scenes at target, with the critics' text; career rank (state 35): the
 *  stars of the three movies together. */
public class CareerRatingTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	/** Pixels of the full-star colour in the star row under the title. */
	private static int starPixels() {
		// Gives the rating screen time to be drawn before its pixels are read.
		GameDriver.sleep(300);
		Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		int[] px = new int[128 * 16];
		// A 128 x 16 strip starting at y 14 holds the star row.
		screen.getRGB(px, 0, 128, 0, 14, 128, 16);
		int n = 0;
		for (int p : px) n += (p & 0xFFFFFF) == 0xFFD040 ? 1 : 0;
		return n;
	}

	private static void openRating(int movie) {
		CareerDriver.choose(37 + movie, 33);
		CareerDriver.choose(40, 34);
	}

	@Test
	public void ratingAndRankCountTheScenesAtTarget() {
		GameDriver.toMenu("Program.jad");
		synchronized (Main.lock) {                             // Career bests: movie 1 all at target (5 stars),
			for (int stage = 0; stage < 9; stage++) {          // movie 2 four at target, one a point short (2 stars)
				Main.setRecord(1, 0, stage, Main.sceneTargetScore(0, stage));
				// Stage 4 sits one point below its target, and stages 5-8 have no result (-1).
				Main.setRecord(1, 1, stage, stage < 5 ? Main.sceneTargetScore(1, stage) - (stage == 4 ? 1 : 0) : -1);
			}
			Main.lastUnlockedBoard = 1;                             // movie 2 open, as after movie 1's ninth scene
		}
		CareerDriver.choose(21, 57);
		CareerDriver.choose(34, 60);
		openRating(0);
		assertEquals(Main.getString(21) + "|" + Main.getString(152), Main.midlet.describe());
		int fiveStars = starPixels();
		assertTrue(fiveStars > 0);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		CareerDriver.choose(41, 35);
		assertEquals(Main.getString(170) + " " + Main.getString(174), Main.midlet.describe());   // 7 stars
		GameDriver.tap(GameDriver.LEFT_SOFT);
		// Back to the movie hub, then to the movie list, to open movie 2.
		GameDriver.waitForSlot(33, 5000);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(60, 5000);
		openRating(1);
		assertEquals(Main.getString(21) + "|" + Main.getString(152 + 6 + 3), Main.midlet.describe());
		// Movie 2 shows 2 full stars against 5, so its full-star pixels are 2/5 of movie 1's:
		// fiveStars * 2 == twoStars * 5.
		assertEquals(fiveStars * 2, starPixels() * 5);
	}
}
