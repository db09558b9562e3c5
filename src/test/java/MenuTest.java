/*
 * Starts the game, picks the language four entries down its list, then walks the help topics,
 * About and Exit by tapping keys and waiting for each state number. screen() snapshots the
 * emulator display so a test can tell that a tap redrew it, and TextPager's fields show how a help
 * text is paged. The steps must run in this order, since each key acts on the state the step
 * before reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Main menu in Italian: help topics and pages, About with the JAD's version, Back, Exit no then yes. */
public class MenuTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	private static int[] screen() {
		int[] rgb = new int[128 * 160];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 128, 0, 0, 128, 160);
		return rgb;
	}

	private static void key(int key, int slot) {
		GameDriver.tap(key);
		GameDriver.waitForSlot(slot, 5000);
	}

	@Test
	public void helpAboutBackAndExit() {
		GameDriver.start();
		GameDriver.waitForSlot(37, 10000);
		// Four DOWNs on the language list (state 37) choose the language whose texts are checked
		// below.
		for (int i = 0; i < 4; i++) {
			GameDriver.tap(GameDriver.DOWN);
		}
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(1, 20000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(26, 20000);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.DOWN);
		key(GameDriver.FIRE, 27);
		int[] topics = screen();
		GameDriver.tap(GameDriver.DOWN);
		// The same pixels before and after DOWN would mean the cursor move was not drawn.
		assertFalse("topic list not drawn", Arrays.equals(topics, screen()));
		GameDriver.tap(GameDriver.UP);
		key(GameDriver.FIRE, 29); // "Comandi": two pages
		assertTrue(Main.isFirstPage() && !Main.isLastPage());
		int lines = TextPager.pageLineCount;
		// A full page of lines, times the line height, must fit in 88 pixels.
		assertTrue("lines below the page", lines * Main.lineHeight(1) <= 88);
		GameDriver.tap(GameDriver.DOWN);
		// DOWN and UP scroll by one line; FIRE turns a whole page, so pageStart goes from 0 to
		// lines.
		assertEquals(1, TextPager.pageStart);
		GameDriver.tap(GameDriver.UP);
		assertEquals(0, TextPager.pageStart);
		GameDriver.tap(GameDriver.FIRE);
		assertEquals(lines, TextPager.pageStart);
		assertTrue(!Main.isFirstPage() && Main.isLastPage());
		key(GameDriver.FIRE, 27);
		GameDriver.tap(GameDriver.DOWN);
		key(GameDriver.FIRE, 29);
		assertEquals(Main.getString(87), TextPager.text);
		key(GameDriver.FIRE, 27);
		key(GameDriver.RIGHT_SOFT, 26);
		GameDriver.tap(GameDriver.DOWN);
		key(GameDriver.FIRE, 31);
		// The version comes from the properties of Program.jad, which start() loads.
		assertTrue(TextPager.text, TextPager.text.contains("Versione 1.0.0"));
		key(GameDriver.FIRE, 56);
		key(GameDriver.RIGHT_SOFT, 26);
		GameDriver.tap(GameDriver.DOWN);
		key(GameDriver.FIRE, 39);
		// At the exit question (39), RIGHT_SOFT is No and returns to the menu; LEFT_SOFT is Yes
		// and ends in state 0.
		key(GameDriver.RIGHT_SOFT, 26);
		key(GameDriver.FIRE, 39);
		key(GameDriver.LEFT_SOFT, 0);
	}
}
