/*
 * Taps keys from boot through the language list and main menu to exit, checking the chosen
 * language and menu labels at each awaited slot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Start: language list, logos and loading, the sound question, the main menu, and Exit. */
public class StartTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void bootsToTheMenuInTheChosenLanguageAndExits() {
		GameDriver.start();
		GameDriver.waitForSlot(37, 10000);
		// One DOWN picks the second language entry, which the assertion below expects to be "de".
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(1, 20000);
		assertEquals("de", Main.midlet.language);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(26, 20000);
		// A menu label is string 40 plus the item id.
		assertEquals("Spielen", Main.getString(40 + Main.getItem(Main.getSelectedIndex())));
		GameDriver.tap(GameDriver.DOWN);
		assertEquals(23, Main.getItem(Main.getSelectedIndex()));
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(39, 5000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(0, 5000);
	}
}
