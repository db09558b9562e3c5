import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** *787#: the strings listed in /$check measured against their places: green (""), red (the ids), again: off. */
public class TextCheckTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	static Object field(String name) throws Exception {
		Field f = Main.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	@Test
	public void shippedStringsFitAndATooLongOneIsListed() throws Exception {
		GameDriver.start();
		GameDriver.waitForSlot(37, 10000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(1, 20000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(26, 20000);
		GameDriver.type("*787#");
		assertEquals("", field("statusText")); // green: every string fits
		GameDriver.type("*787#");
		// Typing the code a second time switches the check off, and the status becomes null.
		assertNull(field("statusText"));
		// a translation too long for its menu button (string 63, 99 px): loaded strings are kept by the check
		((String[]) field("stringTable"))[63] = "Options and more options";
		// A third entry runs the check again, now on the changed table.
		GameDriver.type("*787#");
		assertEquals("63", field("statusText")); // red, with the id
	}
}
