/**
 * One playing card: rank 2 to 14 (an ace is 14) and suit 0 to 3. faceDown marks a card that is
 * shown face down, as a card chosen for exchange is.
 */
public final class MenuEntry
{
	public short rank;
	public short suit;
	public boolean faceDown;

	public MenuEntry ()
	{
	}

	public MenuEntry (MenuEntry card)
	{
		this.rank = card.rank;
		this.suit = card.suit;
		this.faceDown = card.faceDown;
	}

	public final void flip ()
	{
		this.faceDown = !this.faceDown;
	}
}
