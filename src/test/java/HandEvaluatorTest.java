/*
 * Checks what evaluate returns for hands built card by card: the category from 0 to 8 and, in
 * ranks and count, the ranks that decide between hands of that category.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HandEvaluatorTest {
	/** Five cards given as rank, suit pairs. */
	static Deck hand(int... rs) {
		Deck d = new Deck();
		d.allocate((short) 5);
		for (int k = 0; k < rs.length; k += 2) {
			MenuEntry c = new MenuEntry();
			c.rank = (short) rs[k];
			c.suit = (short) rs[k + 1];
			d.add(c);
		}
		return d;
	}

	short[] ranks = new short[5];
	IntHolder count = new IntHolder(0);

	int category(Deck d) {
		return HandEvaluator.evaluate(d, ranks, count);
	}

	@Test
	public void eachCategory() {
		// From 8 down: straight flush, four of a kind, full house, flush, straight, three of a
		// kind, two pairs, one pair and high card.
		assertEquals(8, category(hand(9, 1, 10, 1, 11, 1, 12, 1, 13, 1)));
		assertEquals(7, category(hand(4, 0, 4, 1, 4, 2, 4, 3, 9, 0)));
		assertEquals(6, category(hand(3, 0, 3, 1, 3, 2, 8, 0, 8, 1)));
		assertEquals(5, category(hand(2, 2, 5, 2, 7, 2, 11, 2, 13, 2)));
		assertEquals(4, category(hand(6, 0, 7, 1, 8, 2, 9, 3, 10, 0)));
		assertEquals(3, category(hand(12, 0, 12, 1, 12, 2, 2, 0, 9, 1)));
		assertEquals(2, category(hand(5, 0, 5, 1, 9, 2, 9, 3, 13, 0)));
		assertEquals(1, category(hand(5, 0, 5, 1, 9, 2, 10, 3, 13, 0)));
		assertEquals(0, category(hand(2, 0, 5, 1, 9, 2, 10, 3, 13, 0)));
	}

	@Test
	public void anAceIsOnlyHigh() {
		// A-2-3-4-5 counts as a high card, while 10 to ace is a straight topped by 14.
		assertEquals(0, category(hand(14, 0, 2, 1, 3, 2, 4, 3, 5, 0)));
		assertEquals(4, category(hand(14, 0, 10, 1, 11, 2, 12, 3, 13, 0)));
		assertEquals(14, ranks[0]);
	}

	@Test
	public void decidingRanks() {
		// Two pairs give count 2 with the pair ranks lowest first; a full house gives 3 then 8; a
		// high card gives all five ranks rising.
		category(hand(9, 2, 5, 0, 13, 0, 9, 3, 5, 1));
		assertEquals(2, count.value);
		assertArrayEquals(new short[] {5, 9}, new short[] {ranks[0], ranks[1]});
		category(hand(8, 0, 3, 0, 3, 1, 8, 1, 3, 2));
		assertArrayEquals(new short[] {3, 8}, new short[] {ranks[0], ranks[1]});
		category(hand(10, 3, 2, 0, 13, 0, 5, 1, 9, 2));
		assertEquals(5, count.value);
		assertArrayEquals(new short[] {2, 5, 9, 10, 13}, ranks);
	}
}
