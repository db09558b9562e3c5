// A pausable millisecond clock (root: system time, child: its parent's time) and the shared random source.
import java.util.Random;

public final class RandomSource {
	private static final Random random = new Random();
	private final RandomSource parent;
	private boolean running = true;
	/**
	 * The source reading at the last tick or resume; time grows by the difference only while
	 * running.
	 */
	private int last;
	public int time;

	public RandomSource(RandomSource parent) {
		this.parent = parent;
		last = source();
	}

	private int source() {
		return parent == null ? (int) System.currentTimeMillis() : parent.time;
	}

	/**
	 * The int subtraction gives the right step even when the cast clock wraps: last 1000, now 1016
	 * adds 16.
	 */
	public void tick() {
		int now = source();
		if (running) {
			time += now - last;
		}
		last = now;
	}

	public void update() {
		tick();
	}

	public void start() {
		time = 0;
		resume();
	}

	public void stop() {
		pause();
	}

	public void pause() {
		// Ticking first counts the time up to the pause.
		tick();
		running = false;
	}

	public void resume() {
		// Re-reading last leaves out the paused span.
		last = source();
		running = true;
	}

	public void reset() {
		last = source();
	}

	public void clear() {
		time = 0;
	}

	public static int next() {
		return random.nextInt();
	}
}
