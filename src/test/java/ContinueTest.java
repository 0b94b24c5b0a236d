/*
 * Leaves a running game for the menu and continues it, expecting the very same session back with
 * its stakes, hand and phase as they were.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void leavingForTheMenuAndContinuingKeepsTheGame() throws Exception {
		Handset h = Handset.newGame();
		Object s = h.session();
		int[] stakes = h.stakes();
		String cards = h.cards(h.get(s, "playerHand"));
		int phase = h.phase();
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();
		assertTrue(h.b("GameScreen", "hasSave"));
		assertEquals("the menu opens on Continue", 1, h.menuIndex());
		h.press(Handset.SELECT);
		h.waitFor("the game", 20000, () -> h.state() == 10 && h.sub() == 2);
		assertSame(s, h.session());
		assertArrayEquals(stakes, h.stakes());
		assertEquals(cards, h.cards(h.get(s, "playerHand")));
		assertEquals(phase, h.phase());
		h.awaitTurn();
		h.bet(0);
		// A bet of chip 0 after continuing must lower the player's stake, so play goes on from
		// where it stopped.
		h.waitFor("the bet charged", 5000, () -> h.stakes()[0] < stakes[0]);
	}
}
