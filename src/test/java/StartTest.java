import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	@Test
	public void reachesFirstState() {
		GameDriver.start();
		GameDriver.waitFor("first state", 10000, () -> Main.currentSlot != 0);
		assertNotEquals(0, Main.currentSlot);
	}
}
