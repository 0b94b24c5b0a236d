/*
 * Plays until the player's fourth unpaid loan ends the game, then checks the loss message and the
 * white screen, that the save is gone so the menu skips Continue, and that New game starts a new
 * session.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
	/** Bets 100 while the chips are open before the draw and folds after, until the fourth unpaid loan. */
	@Test
	public void fourthUnpaidLoanEndsTheGameAndANewGamePlays() throws Exception {
		Handset h = Handset.newGame();
		Object s = h.session();
		while (true) {
			h.waitFor("a turn or the end", 60000, () -> h.idle() || h.b(s, "gameOverScreen"));
			if (h.b(s, "gameOverScreen")) break;
			// Phase 5 is the draw, passed by its first button with no card marked; before it, with
			// the chips open, chip 3 bets; otherwise the player folds.
			if (h.phase() == 5) {
				h.choose(1, 0);
			} else if (h.phase() < 5 && h.i(s, "selectionMode") == 1) {
				h.bet(3);
			} else {
				h.fold();
			}
		}
		assertEquals(4, h.i(s, "playerDebtCount"));
		assertEquals("You lost the game.", h.get(s, "messageLines", 0));
		assertEquals("game-over screen", 0xFFFFFF, h.pixel(10, 135));
		h.waitFor("the end to settle", 60000, () -> h.i(s, "keyStep") == -7 && h.idle());
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();
		assertFalse(h.b("GameScreen", "hasSave"));
		assertEquals(0, h.menuIndex());
		h.press(Handset.RIGHT);
		assertEquals("Continue is skipped", 2, h.menuIndex());
		h.press(Handset.LEFT);
		h.press(Handset.SELECT);
		h.awaitTurn();
		assertNotSame(s, h.session());
		assertEquals("the board's chip row is drawn", 0xDCB428, h.pixel(10, 135));
	}
}
