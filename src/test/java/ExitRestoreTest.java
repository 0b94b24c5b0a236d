/*
 * Exits from the menu after a bet so the game saves and the MIDlet closes, then starts a new
 * emulator and expects Continue to restore stakes, phase, both hands, the opener and fast card
 * moves.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitRestoreTest {
	@Test
	public void exitSavesAndANewStartContinuesTheGame() throws Exception {
		Handset h = Handset.newGame();
		h.bet(1);
		h.awaitTurn();
		Object s = h.session();
		int[] stakes = h.stakes();
		int phase = h.phase();
		String cards = h.cards(h.get(s, "playerHand"));
		String opponent = h.cards(h.get(h.table(), "deck"));
		boolean opener = h.b(s, "dealerTurn");
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();
		h.quit();

		// A new class loader starts the game's statics empty, so these values must come back from
		// the saved record.
		Handset g = Handset.start();
		g.press(Handset.SOFT_LEFT);
		g.awaitMenu();
		assertTrue(g.b("GameScreen", "hasSave"));
		assertTrue("fast card moves are kept", g.b("GameScreen", "fastCards"));
		assertEquals("Continue", 1, g.menuIndex());
		g.press(Handset.SELECT);
		g.awaitTurn();
		Object r = g.session();
		assertArrayEquals(stakes, g.stakes());
		assertEquals(phase, g.phase());
		assertEquals(cards, g.cards(g.get(r, "playerHand")));
		assertEquals(opponent, g.cards(g.get(g.table(), "deck")));
		assertEquals(opener, g.b(r, "dealerTurn"));
	}
}
