/**
 * One playing card: rank 2 to 14 (an ace is 14) and suit 0 to 3. needsFill marks a card that is
 * face down or chosen for exchange.
 */
public final class MenuEntry
{
	public short rank;
	public short suit;
	public boolean needsFill;

	public MenuEntry ()
	{
	}

	public MenuEntry (MenuEntry card)
	{
		this.rank = card.rank;
		this.suit = card.suit;
		this.needsFill = card.needsFill;
	}

	public final void flip ()
	{
		this.needsFill = !this.needsFill;
	}
}
