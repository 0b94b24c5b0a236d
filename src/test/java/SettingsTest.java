/*
 * Walks a started handset from the sound prompt into settings and checks that toggling the first
 * row turns sound and the menu track off and back on, while the second row flips fastCards.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void settingsToggleSoundAndFastCards() throws Exception {
		Handset h = Handset.start();
		h.press(Handset.SOFT_RIGHT);
		h.awaitMenu();
		h.select(3);
		h.waitFor("settings", 5000, () -> h.state() == 7 && h.sub() == 1);
		h.press(Handset.SELECT);
		assertEquals(0, h.soundLevel());
		assertEquals(-1, h.playing());
		h.press(Handset.SELECT);
		assertTrue(h.soundLevel() > 0);
		assertEquals("the menu's track starts again", 0, h.playing());
		// Moving down from the second row returns to row 0.
		h.press(Handset.DOWN);
		assertFalse(h.b("GameScreen", "fastCards"));
		h.press(Handset.SELECT);
		assertTrue(h.b("GameScreen", "fastCards"));
		h.press(Handset.DOWN);
		assertEquals("rows wrap", 0, h.i(h.screen(), "settingsRow"));
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();
	}
}
