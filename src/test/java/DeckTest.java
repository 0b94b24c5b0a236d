/*
 * Checks Deck alone: 52 distinct cards that shuffling keeps, findCard swapping its match into a
 * given slot, sorting by rank both ways, and add stopping at the allocation.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DeckTest {
	static Set<Integer> cards(Deck d) {
		Set<Integer> set = new HashSet<>();
		// rank * 4 + suit is unique while suits run 0 to 3, so the set's size counts distinct
		// cards.
		for (int k = 0; k < d.count; k++) set.add(d.cards[k].rank * 4 + d.cards[k].suit);
		return set;
	}

	@Test
	public void aFullDeckHas52DistinctCardsAndShuffleKeepsThem() {
		Deck d = new Deck();
		d.fillStandardDeck();
		assertEquals(52, d.count);
		Set<Integer> all = cards(d);
		assertEquals(52, all.size());
		for (int k = 0; k < 52; k++) assertTrue(d.cards[k].rank >= 2 && d.cards[k].rank <= 14);
		d.shuffle();
		assertEquals(all, cards(d));
	}

	@Test
	public void findCardSwapsTheFirstMatchToStartWithMinusOneAsAny() {
		Deck d = new Deck();
		d.fillStandardDeck();
		MenuEntry ace = d.findCard((short) 0, (short) 14, (short) 2);
		assertEquals(14, ace.rank);
		assertEquals(2, ace.suit);
		assertEquals(14, d.cards[0].rank);
		assertEquals(2, d.cards[0].suit);
		// Rank 2 at slot 38 is the card swapped out of slot 0, not one shifted along.
		assertEquals("the card it displaced", 2, d.cards[38].rank);
		assertNotSame("a copy", d.cards[0], ace);
		// Rank -1 matches any rank, so the first card of suit 3 goes to slot 1.
		MenuEntry anyRank = d.findCard((short) 1, (short) -1, (short) 3);
		assertEquals(3, anyRank.suit);
		assertEquals(3, d.cards[1].suit);
		// With no rank 20 in the deck nothing moves, and slot 5's card is returned.
		MenuEntry none = d.findCard((short) 5, (short) 20, (short) -1);
		assertEquals(d.cards[5].rank, none.rank);
		assertEquals(52, cards(d).size());
	}

	@Test
	public void sortOrdersByRankBothWays() {
		Deck d = HandEvaluatorTest.hand(9, 0, 2, 1, 14, 2, 5, 3, 11, 0);
		d.sort(true);
		for (int k = 1; k < 5; k++) assertTrue(d.cards[k - 1].rank <= d.cards[k].rank);
		d.sort(false);
		for (int k = 1; k < 5; k++) assertTrue(d.cards[k - 1].rank >= d.cards[k].rank);
	}

	@Test
	public void addBeyondTheAllocatedCountIsDropped() {
		Deck d = new Deck();
		d.allocate((short) 2);
		for (int k = 0; k < 3; k++) d.add(new MenuEntry());
		assertEquals(2, d.count);
		assertEquals(2, d.nextIndex);
		d.clear();
		d.add(new MenuEntry());
		assertEquals(0, d.count);
	}
}
