/*
 * Plays through the real key handling: a round to its showdown with the pot paid to the winner,
 * the call key answering the opponent's opening, and a player short of the ante borrowing 500.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoundTest {
	/**
	 * Plays rounds (betting 10 once in each betting round, then calling) until one reaches the
	 * showdown; the opponent may fold a round before that.
	 */
	@Test
	public void aRoundIsAntedDealtBetExchangedAndShownDown() throws Exception {
		Handset h = Handset.newGame();
		Object s = h.session();
		Object hand = h.get(s, "playerHand");
		int[] m = h.stakes();
		// At the start the two stakes and the pot add up to 1000, and both antes of 10 are already
		// in the pot.
		assertEquals(1000, m[0] + m[1] + m[2]);
		assertTrue("both ante 10", m[1] >= 20);
		assertEquals(5, h.i(hand, "count"));
		assertEquals(5, h.i(h.get(h.table(), "deck"), "count"));
		assertEquals("dealt face up", false, h.b(h.call(hand, "getCard", (short) 0), "faceDown"));
		for (int round = 0; ; round++) {
			assertTrue("no showdown in 8 rounds", round < 8);
			boolean opener = h.b(s, "dealerTurn");
			Object cards = h.get(hand, "cards");
			boolean exchanged = false;
			int betPhase = -1;
			// A new cards array in the player's hand marks a new deal, which ends this round's
			// loop.
			while (h.get(hand, "cards") == cards) {
				h.waitFor("a turn or the showdown", 60000,
						() -> h.idle() || h.phase() == 11 && h.i(s, "revealStep") == 7);
				int phase = h.phase();
				if (phase == 11) {
					assertTrue(exchanged);
					assertTrue(h.get(s, "messageLines", 0).startsWith("Opponent has: "));
					int[] before = h.stakes();
					h.waitFor("the pot paid", 10000, () -> h.i(s, "settleStep") > 0);
					int[] after = h.stakes();
					// scoreA above scoreB means the player won: the winner's stake grows by the
					// whole pot while the loser's stays as it was.
					boolean playerWins = h.i(s, "scoreA") > h.i(s, "scoreB");
					assertEquals(before[0] + (playerWins ? before[1] : 0), after[0]);
					assertEquals(before[2] + (playerWins ? 0 : before[1]), after[2]);
					h.waitFor("the next round", 60000, () -> h.get(hand, "cards") != cards && h.phase() == 1);
					assertEquals("the other side opens", !opener, h.b(s, "dealerTurn"));
					return;
				}
				if (h.get(hand, "cards") != cards) break;
				if (phase == 5) {
					String old = h.cards(hand);
					h.choose(0, 0);
					h.waitFor("card 0 marked", 5000, () -> h.idle()
							&& h.b(h.call(hand, "getCard", (short) 0), "faceDown"));
					h.choose(1, 0);
					h.waitFor("the draw", 20000, () -> h.phase() > 5);
					String now = h.cards(hand);
					// Only card 0 was marked face down, so its rank/suit must change while the
					// rest of the hand string stays the same.
					assertNotEquals(old.split(" ")[0], now.split(" ")[0]);
					assertEquals(old.substring(old.indexOf(' ')), now.substring(now.indexOf(' ')));
					exchanged = true;
				} else if (phase / 5 != betPhase && h.i(s, "selectionMode") == 1) {
					betPhase = phase / 5;
					h.betTenAndAwaitCharge();
				} else {
					h.call();
				}
			}
		}
	}

	/** The call key calls the opponent's opening: the bet faced is charged and the draw opens. */
	@Test
	public void theCallKeyCalls() throws Exception {
		Handset h = Handset.newGame();
		Object s = h.session();
		int player = h.stakes()[0], faced = h.i(s, "currentBet");
		h.press(Handset.CALL);
		h.waitFor("the call", 10000, () -> h.phase() == 5 && h.stakes()[0] == player - faced);
	}

	/** A player short of the ante borrows 500 and pays the next bet in full. */
	@Test
	public void aPlayerShortOfTheAnteBorrowsAndPaysTheNextBet() throws Exception {
		Handset h = Handset.newGame();
		Object s = h.session();
		h.set(s, "playerChips", 5);
		h.fold();
		h.waitFor("the ante on a loan", 60000, () -> h.i(s, "playerLoans") == 1);
		h.awaitTurn();
		// Folding with 5 chips leaves too little for the next ante of 10: 5 + 500 - 10 = 495.
		assertEquals(495, h.stakes()[0]);
		h.betTenAndAwaitCharge();
	}
}
