import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** After a take: "Cut!" (17), the result page (32), Retry (new take) or Continue (49, 50, 51), in all three modes. */
public class ResultTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	private static void key(int key, int slot) {
		GameDriver.tap(key);
		GameDriver.waitForSlot(slot, 10000);
	}

	/** From the scene grid: scene 1, skip the briefing, take (number), won or failed; returns the result page text. */
	private static String take(String number, boolean win) {
		key(GameDriver.FIRE, 42);
		GameDriver.waitForSlot(14, 10000);
		key(GameDriver.RIGHT_SOFT, 11);
		if (number != null) {
			assertEquals(number, Main.playerName); // the take on the clapperboard (Career)
		}
		Main.fadeOut = win; // stand-in for driving (another job): no-fail, as cheat *1114#, then the win of *1112#
		if (win) {
			GameDriver.waitForSlot(16, 10000);
			Main.completeTake();
		}
		GameDriver.waitForSlot(17, 20000);
		// The "Cut!" text is string 9 for a win and string 10 for a failure.
		assertEquals(Main.getString(win ? 9 : 10), Main.midlet.describe());
		GameDriver.waitForSlot(32, 5000);
		return Main.midlet.describe();
	}

	/** Result page -> Continue, Continue, no replay saved -> back on the scene grid -> play menu -> mode entry. */
	private static void nextMode() {
		key(GameDriver.LEFT_SOFT, 49);
		key(GameDriver.RIGHT_SOFT, 50);
		key(GameDriver.RIGHT_SOFT, 51);
		key(GameDriver.RIGHT_SOFT, 63);
		key(GameDriver.RIGHT_SOFT, 33);
		key(GameDriver.RIGHT_SOFT, 60);
		key(GameDriver.RIGHT_SOFT, 57);
		// The mode menu keeps its cursor, so one DOWN steps to the next mode: Continue, then
		// Practice, then Challenge, as the asserts on gameMode show.
		GameDriver.tap(GameDriver.DOWN);
		key(GameDriver.FIRE, 60);
		key(GameDriver.FIRE, 33);
		key(GameDriver.FIRE, 63);
	}

	@Test
	public void showsTheResultThenRetriesOrGoesOn() {
		GameDriver.start();
		GameDriver.waitForSlot(37, 10000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(1, 20000);
		key(GameDriver.LEFT_SOFT, 26);
		// The taps go in without waits, so each one must land on the screen the previous one
		// opened.
		int[] keys = { GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE };
		for (int key : keys) {
			GameDriver.tap(key); // Play, Continue (Career), movie 1, Scenes
		}
		GameDriver.waitForSlot(63, 5000);
		assertTrue(take("1", false).startsWith(Main.getString(12))); // Career: "Scene failed!" and why
		key(GameDriver.LEFT_SOFT, 49);
		GameDriver.tap(GameDriver.LEFT_SOFT); // Retry: a new take
		String page = take("2", true);
		assertTrue(page, page.startsWith(Main.getString(11)) && page.contains(Main.getString(20))); // complete, bonuses
		// For example, a target of 5000 and a score of 4200 give string 178 with 800; at or above
		// the target, string 177.
		int missing = Main.sceneTargetScore(0, 0) - Main.takeScore; // target score of scene 1 - score
		assertTrue(page, page.endsWith(missing > 0 ? Main.getString(178).replace("{0}", "" + missing) : Main.getString(177)));
		nextMode(); // Practice
		assertEquals(0, Main.gameMode);
		assertTrue(take(null, false).startsWith(Main.getString(16))); // "Score N"
		Main.setSceneFinished(0, 1, true); // scene 2 done in Career too
		nextMode(); // Challenge
		assertEquals(2, Main.gameMode);
		assertTrue(take(null, false).startsWith(Main.getString(16)));
		key(GameDriver.LEFT_SOFT, 49);
		GameDriver.tap(GameDriver.LEFT_SOFT); // Retry
		// Only a won take sets the score to beat, so Retry is needed after the failed one.
		assertTrue(take(null, true).contains(Main.getString(23))); // sets the score to beat
		key(GameDriver.LEFT_SOFT, 49);
		key(GameDriver.RIGHT_SOFT, 50);
		key(GameDriver.RIGHT_SOFT, 51);
		key(GameDriver.RIGHT_SOFT, 63);
		GameDriver.tap(GameDriver.RIGHT); // scene 2: its own score to beat, not scene 1's
		assertTrue(take(null, false).contains(Main.getString(23)));
	}
}
