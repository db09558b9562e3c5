// Runs the real MIDlet in-process the way org.microemu.app.Headless does (no window), on a 128x160 device,
// and drives it through MicroEmulator's key events (the same path as keys in its window).
import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public final class GameDriver {
	/**
	 * Key codes MicroEmulator uses for the arrows, FIRE and the two soft keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts Main with Program.jad's properties; the system class loader lets the test see the MIDlet's statics. */
	public static void start() {
		start("Program.jad");
	}

	/** Starts Main with the properties of the given JAD (e.g. src/test/resources/cheats.jad). */
	public static void start(String jad) {
		// Must be set before any AWT class initialises, because headless mode is only read then.
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "128", "160", "Main",
				"--propertiesjad", jad });
	}

	/** Starts Main with the given JAD, then English, loading, "Enable sound?" yes: the main menu (26). */
	public static void toMenu(String jad) {
		start(jad);
		// 37 is the language list and 1 the sound question; LEFT_SOFT accepts each.
		GameDriver.waitForSlot(37, 10000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(1, 20000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(26, 20000);
	}

	/** Whether the current screen lists item. */
	public static boolean hasItem(int item) {
		for (int i = 0; i < Main.getItemCount(); i++) {
			if (Main.getItem(i) == item) {
				return true;
			}
		}
		return false;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static void press(int key) {
		display().keyPressed(key);
	}

	public static void release(int key) {
		display().keyReleased(key);
	}

	/** Press, hold for a few frames, release, and give the game a few frames to react. */
	public static void tap(int key) {
		press(key);
		// Held for 200 ms so the press spans several frames.
		sleep(200);
		release(key);
		sleep(200);
	}

	/** Taps key until Main.currentSlot == slot (e.g. OK through the pages of a text); fails after timeoutMs. */
	public static void tapUntil(int key, int slot, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		// The state is checked before each tap, so no extra tap lands once it is reached.
		while (Main.currentSlot != slot) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("no state " + slot + " after " + timeoutMs + " ms (state " + Main.currentSlot + ")");
			}
			tap(key);
		}
	}

	/** Taps the number keys of s one by one: digits, '*' and '#' (their key codes are their characters). */
	public static void type(String s) {
		for (char c : s.toCharArray()) {
			// The char widens to its code, e.g. '1' is 49, '*' is 42 and '#' is 35.
			tap(c);
		}
	}

	/** Waits until Main.currentSlot == slot; fails after timeoutMs. */
	public static void waitForSlot(int slot, long timeoutMs) {
		waitFor("state " + slot, timeoutMs, () -> Main.currentSlot == slot);
	}

	/** Waits until cond() holds; fails after timeoutMs. */
	public static void waitFor(String what, long timeoutMs, java.util.function.BooleanSupplier cond) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("no " + what + " after " + timeoutMs + " ms (state " + Main.currentSlot + ")");
			}
			// Polls every 10 ms.
			sleep(10);
		}
	}

	public static void stop() {
		try {
			// With true, the MIDlet may not refuse to end.
			MIDletBridge.getMIDletAccess().destroyApp(true);
		} catch (Exception e) {
			// Checked exceptions are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
