/*
 * Starts a handset twice and checks that the right soft key at the sound prompt gives sound and
 * music, while the left one leaves both off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void soundPromptLeadsToTheMenuWithSoundOnOrOff() throws Exception {
		Handset h = Handset.start();
		h.press(Handset.SOFT_RIGHT);
		h.awaitMenu();
		assertTrue(h.soundLevel() > 0);
		assertEquals("the menu's track plays", 0, h.playing());
		assertNotNull("the menu stands over the intro picture", h.get("GameScreen", "introImage"));
		assertEquals(0, h.menuIndex());
		// Ends the first handset before a fresh start.
		h.quit();

		h = Handset.start();
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();
		assertEquals(0, h.soundLevel());
		assertEquals(-1, h.playing());
	}
}
