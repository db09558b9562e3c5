import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** A Career scene: loading (42), briefing fly-over (14 glide, 13 marker text, More, Skip), take 1 (11, 10), driving. */
public class BriefingTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void loadsBriefsAndStartsTheTake() {
		GameDriver.toMenu("Program.jad");
		int[] keys = { GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE };
		for (int key : keys) {
			GameDriver.tap(key); // Play, Continue (Career), movie 1, Scenes, scene 1
		}
		GameDriver.waitForSlot(14, 10000);
		Set<Integer> camera = new HashSet<>();
		// Collects camera positions while the glide lasts; more than five distinct values show a
		// glide rather than a jump.
		while (Main.currentSlot == 14) {
			camera.add(Main.viewX);
			GameDriver.sleep(20);
		}
		assertTrue("camera glides: " + camera, camera.size() > 5);
		GameDriver.waitForSlot(13, 1000);
		assertEquals(Main.getString(131), Main.midlet.describe()); // hint of scene 1's first marker
		// The first tap finishes the typed text and the next acts as More; the cap of 10 taps ends
		// the loop if the state never changes.
		for (int i = 0; i < 10 && Main.currentSlot == 13; i++) {
			GameDriver.tap(GameDriver.LEFT_SOFT); // finish typing, then More
		}
		// More goes back to the glide (14) first, then shows the next marker's text (13).
		GameDriver.waitForSlot(14, 1000);
		GameDriver.waitForSlot(13, 10000);
		assertEquals(Main.getString(134), Main.midlet.describe());
		GameDriver.tap(GameDriver.RIGHT_SOFT); // Skip
		GameDriver.waitForSlot(11, 1000);
		assertEquals("1", Main.playerName); // clapperboard: take 1
		GameDriver.waitForSlot(10, 10000);
		Main.fadeOut = true; // no-fail, as cheat *1114# does: whether the car keeps up with the camera is not this job
		GameDriver.waitForSlot(16, 10000);
	}
}
