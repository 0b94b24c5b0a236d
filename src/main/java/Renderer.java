import javax.microedition.lcdui.Image;

/**
 * The opponents: each one's playing profile, its pictures and its progress, kept in memory.
 */
public final class Renderer
{
	/**
	 * One row per opponent: brave (-1, 0 or 1), bluff (0 or 1), luck (-1 gives the player luck
	 * 2), smart (0 to 10) and player luck.
	 */
	private static final int [][] profiles = {
		{0, 1, 0, 5, 0}
	};

	private static boolean rendering = false;

	/**
	 * Per opponent: max debt, dealer turn, start chips, start credit, debt count, player debt count
	 * and streak.
	 */
	private final int [][] progress = new int [profiles.length][7];

	public final void getProfile (int opponent, IntHolder brave, IntHolder bluff, IntHolder luck,
	                                  IntHolder smart, IntHolder playerLuck)
	{
		brave.value 		= profiles [opponent][0];
		bluff.value 		= profiles [opponent][1];
		luck.value 			= profiles [opponent][2];
		smart.value 		= profiles [opponent][3];
		playerLuck.value 	= profiles [opponent][4];
	}

	/**
	 * The opponent's picture for a debt stage: stages 0 to 3 sit above the cards, stage 4 fills
	 * the screen. Rendering is synchronous, so isFinished is false only while this runs.
	 */
	public static Image renderImage (int opponent, int stage)
	{
		rendering = true;
		Image image = GameScreen.loadImage ("o" + opponent + "_" + stage + ".png");
		rendering = false;
		return image;
	}

	public final boolean isFinished ()
	{
		return !rendering;
	}

	public final int getMaxDebt (int opponent)
	{
		return progress [opponent][0];
	}

	public final void setMaxDebt (int opponent, int value)
	{
		progress [opponent][0] = value;
	}

	public final void setDealerTurn (int opponent, int value)
	{
		progress [opponent][1] = value;
	}

	public final void setStartChips (int opponent, int value)
	{
		progress [opponent][2] = value;
	}

	public final void setStartCredit (int opponent, int value)
	{
		progress [opponent][3] = value;
	}

	public final void setDebtCount (int opponent, int value)
	{
		progress [opponent][4] = value;
	}

	public final void setPlayerDebtCount (int opponent, int value)
	{
		progress [opponent][5] = value;
	}

	public final void setStreak (int opponent, int value)
	{
		progress [opponent][6] = value;
	}
}
