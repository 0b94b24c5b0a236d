/**
 * Scores a hand. It first sorts the hand by descending rank. It then tests, in order, for five
 * consecutive ranks, four equal ranks, three equal ranks, one suit throughout, and pairs. It
 * returns a code from 0 to 8: 8 means consecutive ranks and one suit, 6 means three equal ranks
 * plus a pair, 2 means two pairs, and so on. Tie-break ranks go into winning_combinations, with
 * their number in the holder. These are the top rank, the rank of the set, the pair ranks in
 * ascending order, or all five ranks in ascending order when nothing else matched. That last case
 * needs an array of at least five entries.
 */
public final class HandEvaluator
{
	public static short evaluate (Deck hand, short[] winning_combinations, IntHolder num_winning_combinations)
	{
		MenuEntry	card;
		ShortHolder value = new ShortHolder ((short)0);
		IntHolder	paircount;
		short[] 	pairs;
		short 		combination = 0, i = 0;

		num_winning_combinations.value = 0;

		hand.sort (false);

		/* Straight or straight flush: all 5 cards in sequence
	 and, for the flush, also of the same suit */

		if (isStraight (hand, value) == true)
		{
			combination = 4;

			if (isFlush (hand, value) == true)
			{
				combination = 8;
			}

			winning_combinations [num_winning_combinations.value++] = value.value;

			return combination;
		} 
        else if (hasFourOfAKind (hand, value) == true)
		{
			winning_combinations [num_winning_combinations.value++] = value.value;

			return 7;
		} 
        else if (hasThreeOfAKind (hand, value) == true)
		{
			pairs = new short [2];

			paircount = new IntHolder (0);

			winning_combinations [num_winning_combinations.value++] = value.value;

			combination = 3;

			if (findPairs (hand, pairs, paircount) == true)
			{
				combination = 6;

				winning_combinations [num_winning_combinations.value++] = pairs [0];
			}

			return combination;
		} 
        else if (isFlush (hand, value) == true)
		{
			winning_combinations [num_winning_combinations.value++] = value.value;

			return 5;
		} 
        else
		{
			pairs = new short [2];

			paircount = new IntHolder (0);

			if (findPairs (hand, pairs, paircount) == true)
			{
				combination = 1;
				if (paircount.value == 2)
				{
					combination = 2;
				}
				for (i = 0; i < paircount.value; ++i)
				{
					winning_combinations [num_winning_combinations.value++] = pairs [i];
				}
				return combination;
			} 
            else
			{
				for (i = 0; i < 5; ++i)
				{
					card = hand.copyCard (i);

					winning_combinations [num_winning_combinations.value++] = card.rank;
				}

				sortRanks (winning_combinations, num_winning_combinations);

				return 0;
			}
		}
	}

	public static void sortRanks (short[] ranks, IntHolder count)
	{
		short i = 0, j = 0, temp;

		for (i = 0; i < count.value - 1; ++i)
		{
			for (j = (short)(i + 1); j < count.value; ++j)
			{
				if (ranks [i] > ranks [j])
				{
					temp = ranks [i];

					ranks [i] = ranks [j];

					ranks [j] = temp;
				}
			}
		}
	}

	private static boolean isFlush (Deck hand, ShortHolder value)
	{
		boolean		result = true;
		short		i = 0, suit, rank;
		MenuEntry	card;

		card = hand.getCard ((short)0);

		suit = card.suit;

		rank = card.rank;

		for (i = 1; i < hand.count; ++i)
		{
			card = hand.getCard (i);
			if (suit != card.suit)
			{
				result = false;
			}
		}

		value.value = rank;

		return result;
	}

	private static boolean isStraight (Deck hand, ShortHolder value)
	{
		boolean		result = true;
		short		i = 0, rank;
		MenuEntry	card;

		card = hand.getCard ((short)0);

		rank = card.rank;

		value.value = rank;

		rank--;
		for (i = 1; i < hand.count; ++i)
		{
			card = hand.getCard (i);
			if (card.rank != rank)
			{
				result = false;
			}
			rank--;
		}

		return result;
	}

	private static boolean hasFourOfAKind (Deck hand, ShortHolder value)
	{
		boolean		result	= false;
		short		rank	= 0, highest = 0, i = 0;
		MenuEntry	card;

		for (rank = 0; rank < 15; ++rank)
		{
			int count = 0;
			for (i = 0; i < hand.count; ++i)
			{
				card = hand.getCard (i);

				if (card.rank == rank)
				{
					count++;
				}
			}

			if (4 == count)
			{
				result = true;

				highest = rank;
			}
		}
		value.value = highest;

		return result;
	}

	private static boolean hasThreeOfAKind (Deck hand, ShortHolder value)
	{
		boolean		result	= false;
		short		rank	= 0, highest = 0, i = 0;
		MenuEntry	card;

		for (rank = 0; rank < 15; ++rank)
		{
			int count = 0;
			for (i = 0; i < hand.count; ++i)
			{
				card = hand.getCard (i);
				if (card.rank == rank)
				{
					count++;
				}
			}
			if (3 == count)
			{
				result = true;
				highest = rank;
			}
		}
		value.value = highest;

		return result;
	}

	private static boolean findPairs (Deck hand, short[] pairs, IntHolder count)
	{
		boolean		result	= false;
		short		rank	= 0, i = 0;
		MenuEntry	card;

		count.value = 0;

		for (rank = 0; rank < 15; ++rank)
		{
			int cardCount = 0;
			for (i = 0; i < hand.count; ++i)
			{
				card = hand.getCard (i);
				if (card.rank == rank)
				{
					cardCount++;
				}
			}
			if (2 == cardCount)
			{
				result = true;
				pairs [count.value++] = rank;
			}
		}
		return result;
	}

}
