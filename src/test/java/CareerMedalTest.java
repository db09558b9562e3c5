import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Career medals: a played scene shows a medal on the grid, full once its score reaches the scene's /db target. */
public class CareerMedalTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	/** What the grid cell of scene stage shows: -1 lock, 0 nothing, 1 medal, 2 full medal (badge sprite 13 colours). */
	private static int badge(int stage) {
		Image screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		int[] px = new int[24 * 24];
		// Cells lie 33 px apart across and 31 down, three to a row; stage 4 is read at x 17 + 33 =
		// 50, y 40 + 31 = 71.
		screen.getRGB(px, 0, 24, 17 + 33 * (stage % 3), 40 + 31 * (stage / 3), 24, 24);
		int yellow = 0, grey = 0;
		for (int p : px) {
			yellow += (p & 0xFFFFFF) == 0xFFD040 ? 1 : 0;
			grey += (p & 0xFFFFFF) == 0x707070 ? 1 : 0;
		}
		// Many grey pixels mean the lock; otherwise yellow means a full medal, and a few grey
		// pixels a plain one.
		return grey > 40 ? -1 : yellow > 40 ? 2 : grey > 0 ? 1 : 0;
	}

	@Test
	public void theSameScoreEarnsAFullMedalOnlyWhereItReachesTheTarget() {
		GameDriver.toMenu("Program.jad");
		CareerDriver.openGrid(0);
		// Gives the grid time to be drawn before its pixels are read.
		GameDriver.sleep(300);
		assertEquals(0, badge(0));
		assertEquals(-1, badge(3));
		CareerDriver.playScene(0, 300, false);                 // targets (/db table 8): scene 1 500, scene 2 1550
		CareerDriver.playScene(1, 300, false);
		// Both scenes hold the same score, so any difference in their badges comes from their
		// targets.
		assertEquals(Main.getRecord(0, 0), Main.getRecord(0, 1));
		GameDriver.sleep(300);
		assertEquals(2, badge(0));
		assertEquals(1, badge(1));
		assertEquals(0, badge(2));
	}
}
