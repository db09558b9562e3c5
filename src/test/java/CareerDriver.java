// Career walks shared by the progress tests: pick menu entries, play a scene to its end.
final class CareerDriver {
	/** Moves the list cursor down to item and selects it with FIRE; waits for state next. */
	static void choose(int item, int next) {
		// At most 8 DOWNs, so an item that is not listed ends the loop; the wait that follows then
		// fails.
		for (int i = 0; i < 8 && Main.getItem(Main.getSelectedIndex()) != item; i++) {
			GameDriver.tap(GameDriver.DOWN);
		}
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForSlot(next, 10000);
	}

	/** Main menu -> Play -> Continue (career) -> movie -> Scenes: the scene grid (63). */
	static void openGrid(int movie) {
		choose(21, 57);
		choose(34, 60);
		choose(37 + movie, 33);
		choose(33, 63);
	}

	/** Moves the scene grid cursor to scene stage. Reads the cursor under the frame's lock: the grid's
	 *  enter action (initLevelPreviews) walks selectedLevel over every scene while it draws the previews. */
	static void cursorTo(int stage) {
		// At most 9 RIGHTs, one per scene; if stage is never reached, the caller's next wait
		// fails.
		for (int i = 0; i < 9; i++) {
			synchronized (Main.lock) {
				if (Main.selectedLevel == stage) {
					return;
				}
			}
			GameDriver.tap(GameDriver.RIGHT);
		}
	}

	/** From the scene grid: plays scene stage; the take ends as a run reaching the finish with the given score.
	 *  Then OK, Continue, Continue, "Save this take?" (keep: Yes): back on the grid (63) or "Movie complete!" (65). */
	static void playScene(int stage, int score, boolean keep) {
		cursorTo(stage);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForSlot(14, 10000);
		// Skips the briefing.
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(10, 10000);
		// Score and completion are set together under the frame lock, so the game thread sees both
		// at once, as at a real finish.
		synchronized (Main.lock) {
			Main.addScore(score);
			Main.completeTake();
		}
		GameDriver.waitForSlot(32, 10000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(49, 5000);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(50, 5000);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(51, 5000);
		GameDriver.tap(keep ? GameDriver.LEFT_SOFT : GameDriver.RIGHT_SOFT);
		// Which of the two follows depends on whether this scene completed the movie.
		GameDriver.waitFor("grid or movie complete", 10000, () -> Main.currentSlot == 63 || Main.currentSlot == 65);
	}
}
