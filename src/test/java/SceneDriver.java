import java.util.function.IntSupplier;

/** Career scenes through the keys: boot to the menu, open a scene, skip its briefing, drive a take. */
public final class SceneDriver {
	static void key(int key, int slot) {
		GameDriver.tap(key);
		GameDriver.waitForSlot(slot, 10000);
	}

	/** Boots, then Play, Continue (Career), movie, Scenes; scenes beyond the first three are unlocked through the statics. */
	static void open(int movie, int scene) {
		GameDriver.start();
		GameDriver.waitForSlot(37, 10000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(1, 20000);
		key(GameDriver.LEFT_SOFT, 26);
		key(GameDriver.FIRE, 57);
		GameDriver.tap(GameDriver.DOWN);
		key(GameDriver.FIRE, 60);
		// These are set before the movie is chosen, so the movie and scene reached below are not
		// locked.
		Main.lastUnlockedBoard = movie;
		Main.lastUnlockedStage = scene;
		for (int i = 0; i < movie; i++) {
			GameDriver.tap(GameDriver.DOWN);
		}
		key(GameDriver.FIRE, 33);
		key(GameDriver.FIRE, 63);
		// The grid has three columns: scene 7 is one RIGHT and two DOWN.
		for (int i = 0; i < scene % 3; i++) {
			GameDriver.tap(GameDriver.RIGHT);
		}
		for (int i = 0; i < scene / 3; i++) {
			GameDriver.tap(GameDriver.DOWN);
		}
		take(GameDriver.FIRE);
	}

	/** Starts a take with the given key (scene grid select or Retry): loads, skips the briefing, waits for the clapper. */
	static void take(int key) {
		key(key, 42);
		GameDriver.waitForSlot(14, 10000);
		key(GameDriver.RIGHT_SOFT, 11);
	}

	static int bit(int key) {
		// Gives each key code from UP down to FIRE its own bit; -3, for example, gives 1 << 3 = 8.
		return 1 << -key;
	}

	static int x() {
		// unitX has 12 fractional bits, so 4096 is one metre and this returns whole metres.
		return Main.unitX[Main.playerBody] >> 12;
	}

	/** Holds the keys that keys() asks for (bits of bit(key)) until the take ends with event 51 (state 17). */
	static void drive(IntSupplier keys) {
		int held = 0;
		GameDriver.waitForSlot(10, 10000);
		for (long end = System.currentTimeMillis() + 60000; Main.currentSlot != 17 && System.currentTimeMillis() < end;) {
			// Keys are asked for only in slots 10 and 16; in any other slot all of them are let
			// go.
			int want = Main.currentSlot == 10 || Main.currentSlot == 16 ? keys.getAsInt() : 0;
			for (int k = GameDriver.UP; k >= GameDriver.FIRE; k--) {
				// Only keys whose wanted state changed are pressed or released, so a held key is
				// not pressed again.
				if (((want ^ held) & bit(k)) != 0) {
					if ((want & bit(k)) != 0) {
						GameDriver.press(k);
					} else {
						GameDriver.release(k);
					}
				}
			}
			held = want;
			GameDriver.sleep(20);
		}
		// Releases whatever is still held, so no key stays down after the take.
		for (int k = GameDriver.UP; k >= GameDriver.FIRE; k--) {
			if ((held & bit(k)) != 0) {
				GameDriver.release(k);
			}
		}
		GameDriver.waitForSlot(17, 1000);
	}
}
