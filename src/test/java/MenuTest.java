/*
 * On a fresh start with no save, right and left wrap through menu entries 0 to 5 both ways,
 * skipping Continue at 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	@Test
	public void menuWrapsBothWaysAndSkipsContinueWithoutASave() throws Exception {
		Handset h = Handset.start();
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();
		for (int entry : new int[] {2, 3, 4, 5, 0}) {
			h.press(Handset.RIGHT);
			assertEquals(entry, h.menuIndex());
		}
		for (int entry : new int[] {5, 4, 3, 2, 0}) {
			h.press(Handset.LEFT);
			assertEquals(entry, h.menuIndex());
		}
	}
}
