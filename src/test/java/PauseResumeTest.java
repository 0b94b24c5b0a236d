import static org.junit.Assert.*;

import org.junit.Test;

public class PauseResumeTest {
	/**
	 * Minimising and restoring the window, in the menu with sound on, while the cards are dealt
	 * and then at the player's turn.
	 */
	@Test
	public void pausingStopsTheGameAndItsSoundAndStartingGoesOn() throws Exception {
		Handset h = Handset.start();
		h.press(Handset.SOFT_RIGHT);
		h.awaitMenu();
		assertEquals(0, h.playing());
		h.pauseApp();
		assertEquals(-1, h.playing());
		h.startApp();
		assertEquals("the menu's track plays again", 0, h.playing());
		h.select(0);
		h.waitFor("the deal", 20000, () -> h.session() != null && h.phase() == 0 && h.i(h.session(), "innerStep") >= 9
				&& h.i(h.session(), "innerStep") <= 13);
		h.pauseApp();
		h.startApp();
		h.awaitTurn();
		for (int k = 0; k < 3; k++) {
			h.pauseApp();
			assertTrue(h.b(h.screen(), "paused"));
			assertEquals(-1, h.playing());
			h.startApp();
			assertFalse("resumed, try " + k, h.b(h.screen(), "paused"));
		}
		h.betTenAndAwaitCharge();
	}
}
