/*
 * Keeps an ordered, fixed-capacity array of MenuEntry cards, each with a suit and a rank. allocate
 * sets the capacity and restarts filling, and add then fills slots in order. fillStandardDeck
 * creates 52 cards with suits 0 to 3 and ranks 2 to 14. shuffle, sort and findCard reorder the
 * cards in place, and all three go through swap.
 */
import java.util.Random;

public final class Deck
{
	public MenuEntry [] cards   = null;
	public short count			= 0;
	public short nextIndex      = 0;

	public final void allocate (short num_cards)
	{

		cards = null;

		cards = new MenuEntry [num_cards];

		count = num_cards;

		nextIndex = 0;
	}

	public final MenuEntry getCard (short index)
	{
		return cards [index];
	}

	public final MenuEntry copyCard (short index)
	{
		return new MenuEntry (cards [index]);
	}

	/**
	 * Searches from start for the first card that matches; -1 for rank or suit matches any value.
	 * The match is swapped into start. If nothing matches, the copy returned is whatever card was
	 * already at start.
	 */
	public final MenuEntry findCard (short start, short rank, short suit)
	{
		int		match;
		short	i = 0;

		for (i = start; i < count; ++i)
		{
			match = (suit == -1)	? 1 : ((cards[i].suit == suit) ? 1 : 0);

			match &= (rank == -1)	? 1 : ((cards[i].rank == rank) ? 1 : 0);

			if (match == 1)
			{
				swap (i, start);
				break;
			}
		}

		return new MenuEntry (cards [start]);
	}

	/**
	 * Exchange sort that compares ranks only, so the order of cards with equal ranks is not
	 * defined.
	 */
	public final void sort (boolean ascending)
	{
		short i = 0, j = 0;

		for (i = 0; i < count - 1; ++i)
		{
			for (j = (short)(i + 1); j < count; ++j)
			{
				if (ascending)
				{
					if (cards [i].rank > cards [j].rank)
					{
						swap (i, j);
					}
				}
				else
				{
					if (cards [i].rank < cards [j].rank)
					{
						swap (i, j);
					}
				}
			}
		}
	}

	/**
	 * Leaves cards null, so getCard or add will throw until allocate runs again.
	 */
	public final void clear ()
	{
		cards = null;

		this.nextIndex = 0;

		this.count = 0;
	}


	public final void add (MenuEntry card)
	{
		// count is the capacity, so cards beyond it are silently dropped.
		if (this.nextIndex < this.count)
		{
			this.cards [this.nextIndex++] = card;
		}
	}

	public final void fillStandardDeck ()
	{
		MenuEntry	card;
		short		iSuit, iRank;

		this.allocate ((short)52);

		for (iSuit = 0; iSuit < 4; ++iSuit)
		{
			for (iRank = 2; iRank < 15; ++iRank)
			{
				card = new MenuEntry ();

				card.suit = iSuit;

				card.rank = iRank;

				this.add (card);
			}
		}
	}

	public final void shuffle ()
	{
		Random 	random;
		short 	rounds, index, newIndex;

		random = new Random (System.currentTimeMillis ());

		for (rounds = 0; rounds < 4; ++rounds)
		{
			for (index = 0; index < this.count; ++index)
			{
				// Generate a random value between 0 and count-1.

				newIndex = (short) Math.abs (random.nextInt () % this.count);

				if (newIndex != index)
				{
					swap (newIndex, index);
				}
			}
		}
	}

	private void swap (short index_a, short index_b)
	{
		MenuEntry temp;

		temp = this.cards [index_a];

		this.cards [index_a] = this.cards [index_b];

		this.cards [index_b] = temp;
	}

}
