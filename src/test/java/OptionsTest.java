/*
 * Starts the game with sound declined, opens Options and checks the volume after each key, then
 * the sound toggle and the reset question, and finally reads the saved volume from the record
 * store. screen() snapshots the emulator display, so a volume step that was not redrawn fails the
 * test. Each step depends on the one before, so the order matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Options: volume steps with LEFT/RIGHT and is redrawn at once, sound on/off, reset asks first, Back saves. */
public class OptionsTest {
	@After
	public void tearDown() {
		GameDriver.stop();
	}

	private static int[] screen() {
		int[] rgb = new int[128 * 160];
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 128, 0, 0, 128, 160);
		return rgb;
	}

	@Test
	public void volumeSoundAndResetAreSetAndTheVolumeIsSaved() throws Exception {
		GameDriver.start();
		GameDriver.waitForSlot(37, 10000);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitForSlot(1, 20000);
		// Declining sound at the prompt starts with volume 0.
		GameDriver.tap(GameDriver.RIGHT_SOFT); // no sound: volume 0
		GameDriver.waitForSlot(26, 20000);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForSlot(2, 5000);
		assertEquals(0, Main.getVolume());
		int[] silent = screen();
		// Each RIGHT adds one: three taps from 0 give 3, one LEFT gives 2.
		for (int i = 0; i < 3; i++) {
			GameDriver.tap(GameDriver.RIGHT);
		}
		assertEquals(3, Main.getVolume());
		assertFalse("volume bar not redrawn", Arrays.equals(silent, screen()));
		GameDriver.tap(GameDriver.LEFT);
		assertEquals(2, Main.getVolume());
		GameDriver.tap(GameDriver.DOWN);
		assertEquals("Sound on/off", Main.getItemLabel(Main.getSelectedIndex()));
		GameDriver.tap(GameDriver.FIRE);
		assertEquals(0, Main.getVolume());
		// Turning sound back on gives 3, not the 2 set before.
		GameDriver.tap(GameDriver.FIRE);
		assertEquals(3, Main.getVolume());
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitForSlot(53, 5000);
		// RIGHT_SOFT on the reset question (53) is No and returns to Options.
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(2, 5000);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitForSlot(26, 10000);
		// Back has saved the store by now; the first byte of record 1 holds the volume.
		RecordStore store = RecordStore.openRecordStore("stuntman2gamedata", false);
		assertEquals(3, store.getRecord(1)[0]);
		store.closeRecordStore();
	}
}
