import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** Program.jad sets neither Enable-Cheats nor GameLinkEnabled: codes do nothing, no GameLink entry. */
public class NoCheatsTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void codesDoNothingAndGameLinkIsHidden() {
		GameDriver.toMenu("Program.jad");
		assertFalse(GameDriver.hasItem(29));
		// These are the codes that open every movie and disable failing when cheats are enabled.
		GameDriver.type("*1113#");
		GameDriver.type("*1114#");
		// fadeOut still false shows *1114# had no effect.
		assertFalse(Main.fadeOut);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(57, 5000);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(60, 5000);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(64, 5000); // movie 3 is still locked
	}
}
