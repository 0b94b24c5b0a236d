/*
 * Covers wrapping text, streak remarks, loans, the settling of pot and debts, random draws,
 * message formatting and the end of the game, each on freshly built objects so no case leans on
 * another.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs, run on the game's own classes in the MIDlet's class loader while the
 * game itself waits in its menu.
 */
public class GameRulesTest {
	static Handset h;

	@BeforeClass
	public static void startInTheMenu() throws Exception {
		h = Handset.start();
		h.press(Handset.SOFT_LEFT);
		h.awaitMenu();
	}

	static List<String> wrap(String text, int width) throws Exception {
		return Arrays.asList((String[]) h.call("GameScreen", "wrapText", text, width, h.get("GameScreen", "fontMain")));
	}

	static int width(String text) throws Exception {
		return (Integer) h.call(h.get("GameScreen", "fontMain"), "stringWidth", text);
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndTheLastSpaceAndKeepsPunctuation() throws Exception {
		assertEquals(Arrays.asList("WW", "WW"), wrap("WW\nWW", 176));
		// The width fits "WWW WWW W" but not the whole third word, so the break falls at the last
		// space and the space is dropped.
		assertEquals(Arrays.asList("WWW WWW", "WWW"), wrap("WWW WWW WWW", width("WWW WWW W")));
		// The full stop stays with "WWW" and the line breaks after it, though there is no space to
		// break at.
		assertEquals(Arrays.asList("WWW.", "W"), wrap("WWW.W", width("WWW") + 1));
	}

	Object table() throws Exception {
		return h.type("Table").getConstructor(h.type("GameScreen")).newInstance(h.screen());
	}

	@Test
	public void streakStaysWithinThreeAndPicksItsBandOfRemarks() throws Exception {
		Object t = table();
		String[] strings = (String[]) h.get("StringTable", "strings");
		for (int streak : new int[] {-3, 3}) {
			h.call(t, "setStreak", streak);
			int band = streak < 0 ? 0 : 5;
			// Remarks sit in StringTable in bands of 24 from index 87: streak -3 takes band 0,
			// strings 87 to 111, and streak 3 takes band 5, strings 207 to 231.
			List<String> remarks = Arrays.asList(strings).subList(87 + band * 24, 87 + band * 24 + 25);
			assertTrue(remarks.contains((String) h.call(t, "getStreakRemark")));
		}
		h.call(t, "setStreak", 4);
		h.call(t, "setStreak", -4);
		assertEquals(3, h.i(t, "streak"));
	}

	Object session() throws Exception {
		return h.type("GameSession").getConstructor(h.type("GameScreen")).newInstance(h.screen());
	}

	/** Runs settleScore frame after frame until it reaches a step. */
	void settle(Object s, int player, int opponent, int step) throws Exception {
		// One call stands for one frame; failing after 100 calls keeps a step that is never
		// reached from hanging the test.
		for (int n = 0; h.i(s, "settleStep") != step; n++) {
			assertTrue("step " + step + " not reached", n < 100);
			h.call(s, "settleScore", (short) player, (short) opponent);
		}
	}

	@Test
	public void aShortSideBorrows500() throws Exception {
		Object s = session();
		h.set(s, "playerChips", 30);
		// 30 chips can't pay 60, so 500 is lent: 30 + 500 - 60 = 470 with one loan; the opponent
		// likewise gets 5 + 500 - 10 = 495.
		h.call(s, "chargePlayer", 60);
		assertEquals(470, h.i(s, "playerChips"));
		assertEquals(1, h.i(s, "playerLoans"));
		assertEquals(60, h.i(s, "totalBet"));
		h.set(h.get(s, "table"), "chips", 5);
		h.call(s, "chargeOpponent", 10);
		assertEquals(495, h.i(h.get(s, "table"), "chips"));
		assertEquals(1, h.i(s, "opponentLoans"));
	}

	@Test
	public void theWinnersLoansAreRepaidFromThePot() throws Exception {
		Object s = session();
		h.set(s, "playerChips", 0);
		h.set(s, "playerLoans", 1);
		h.set(s, "totalBet", 620);
		// The winner of a 620 pot first repays the 500 loan, leaving 0 + 620 - 500 = 120, and a
		// repaid loan adds no debt.
		settle(s, 1, 0, 1);
		assertEquals(120, h.i(s, "playerChips"));
		assertEquals(0, h.i(s, "playerLoans"));
		assertEquals(0, h.i(s, "playerDebtCount"));
	}

	@Test
	public void aLosersLoanBecomesADebt() throws Exception {
		Object s = session();
		h.set(s, "playerLoans", 1);
		h.set(s, "totalBet", 100);
		// On a loss each open loan becomes a debt.
		settle(s, 0, 1, 3);
		assertEquals(1, h.i(s, "playerDebtCount"));
		assertEquals(0, h.i(s, "playerLoans"));

		s = session();
		h.set(s, "opponentLoans", 2);
		h.set(s, "totalBet", 100);
		settle(s, 1, 0, 3);
		assertEquals(2, h.i(h.get(s, "table"), "debtCount"));
	}

	@Test
	public void debtsArePaidOnlyAbove500() throws Exception {
		Object s = session();
		Object t = h.get(s, "table");
		h.set(t, "debtCount", 3);
		h.set(t, "chips", 1200);
		h.set(s, "playerDebtCount", 1);
		h.set(s, "playerChips", 500);
		// With neither side winning, 1200 pays two debts of 500 and stops at 200, while exactly
		// 500 pays nothing.
		settle(s, 0, 0, 5);
		assertEquals(200, h.i(t, "chips"));
		assertEquals(1, h.i(t, "debtCount"));
		assertEquals(500, h.i(s, "playerChips"));
		assertEquals(1, h.i(s, "playerDebtCount"));
	}

	@Test
	public void drawsInARowDiffer() throws Exception {
		java.util.Set<Object> draws = new java.util.HashSet<>();
		// All 20 draws below 2^30 must differ.
		for (int k = 0; k < 20; k++) draws.add(h.call("GameSession", "randomBelow", 1 << 30));
		assertEquals(20, draws.size());
	}

	@Test
	public void formatMessageFillsTheFirstPlaceholderOrGivesNothing() throws Exception {
		// Only the first %d is filled; a template without one gives the empty string.
		assertEquals("x25y%d", h.call("GameSession", "formatMessage", "x%dy%d", 25));
		assertEquals("", h.call("GameSession", "formatMessage", "no number", 25));
	}

	@Test
	public void theOpponentsFourthDebtWinsTheGameAndANewGameStartsClear() throws Exception {
		Object s = session();
		h.set(h.get(s, "table"), "debtCount", 3);
		h.set(s, "opponentLoans", 1);
		// The opponent's fourth debt sets the static finished flag and loads the final picture,
		// and building a new session clears the flag.
		settle(s, 1, 0, 11);
		assertTrue(h.b("GameSession", "finished"));
		assertEquals(4, h.i(h.get(s, "table"), "debtCount"));
		assertNotNull("the final picture", h.get(h.get(s, "table"), "finalImage"));
		session();
		assertFalse(h.b("GameSession", "finished"));
	}
}
