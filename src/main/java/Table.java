import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Table
{
	public Deck deck;
	public boolean ready;
	public int streak;
	public int chips;
	public int debtCount;

	public IntHolder brave 	= new IntHolder (0);
	public IntHolder bluff 	= new IntHolder (0);
	public IntHolder luck		= new IntHolder (0);
	public IntHolder playerLuck 	= new IntHolder (0);
	public IntHolder smart		= new IntHolder (0);

	public int frame;
	public int imageIndex;

	protected Image[] images = new Image[2];
	protected Image  finalImage = null;

	public boolean firstFrame;

    private GameScreen owner = null;

	public Table (GameScreen owner) {
		this.owner				= owner;
		this.deck       		= new Deck ();
		this.streak     		= 0;
		this.chips      		= 0;
		this.debtCount			= 0;

		this.brave.value 		= 0;
		this.bluff.value 		= 0;
		this.luck.value 	   		= 0;
		this.playerLuck.value  		= 0;

        this.frame 		   		= 0;
        this.imageIndex     	= 0;

        // The renderer fills the brave, bluff, luck, smart and playerLuck holders. A luck of -1 is
        // turned into luck 0 with playerLuck 2.
        this.owner.renderer.getProfile (GameScreen.opponentIndex, this.brave, this.bluff,
                                            this.luck,
                                            this.smart, this.playerLuck);

		if (this.luck.value == -1) {
			this.luck.value = 0;
			this.playerLuck.value = 2;
		}

		this.ready=false;

		this.firstFrame = true;
	}

	public final void clearImages() {
		this.images[0] = null;
		this.images[1] = null;
		this.finalImage = null;
		System.gc();
	}

	/**
	 * Double buffering: each debt count below 4 renders into the slot not on screen, then flips
	 * imageIndex. Stage 4 frees both slots and renders one final image. Stages above 4 load
	 * nothing.
	 */
	final void loadImage ()  {
		if (this.debtCount == 4)
		{
			this.images [0] = null;
			this.images [1] = null;
			System.gc ();
			Thread.yield();
			this.finalImage = Renderer.renderImage (GameScreen.opponentIndex, this.debtCount);

		}
		else if (this.debtCount < 4)
		{
			// The old image is released and collection requested before rendering, to keep peak
			// memory low.
			this.images [(this.imageIndex + 1) % 2] = null;
			System.gc ();
			this.images [(this.imageIndex + 1) % 2] = Renderer.renderImage (GameScreen.opponentIndex, this.debtCount);

			// set first frame false
			if (firstFrame) {
				this.imageIndex = (this.imageIndex + 1) % 2;
				firstFrame = false;
			} else
				this.imageIndex = (this.imageIndex + 1) % 2;

		}
	}

	final int getBrave ()
	{
		return this.brave.value;
	}


	final int getBluff ()
	{
		return this.bluff.value;
	}

	final int getSmart ()
	{
		return this.smart.value;
	}

	final int getLuck ()
	{
		return this.luck.value;
	}

	final int getPlayerLuck ()
	{
		return this.playerLuck.value;
	}

	final void setStreak (int position)
	{
		// The streak stays within -3 to 3; other values are ignored.
		if (position > 3 || position < -3) return;
		this.streak = position;
	}

	/**
	 * Streak -3 to -1 maps to 0 to 2, and 0 to 3 maps to 2 to 5. For example, streak 1 gives
	 * entries 87 + 72 + 0..24, that is 159 to 183. The highest possible entry is 231.
	 */
	final String getStreakRemark () {
		int ind;
		if (this.streak < 0) {
			ind = 3 + this.streak;
		} else {
			ind = 2 + this.streak;
		}
		// picks the remark
		return StringTable.strings[87 + ind * 24 + randomIndex () % 25];
	}

	final boolean isReady ()
	{
		return this.owner.renderer.isFinished ();
	}

	/**
	 * Reseeded from the clock on every call, so calls within the same millisecond return the same
	 * value.
	 */
	private static int randomIndex () {
        return new Random (System.currentTimeMillis ()).nextInt () >>> 1;
	}

	/**
	 * Nothing is drawn until the first debt stage image exists. The final image goes at the top;
	 * earlier stages are drawn 22 pixels lower (88 >> 2).
	 */
	public final void paint (Graphics g) {
		if (!firstFrame) {
			if (this.debtCount >= 4 && this.finalImage != null) {
				g.setClip (0, 0, 176, 204);
				// draw table
				g.drawImage (finalImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else if (this.images[imageIndex] != null) {
				g.setClip (0, 0, 176, 204);
				// draw table
				g.drawImage (this.images [this.imageIndex], 0, 88 >> 2, Graphics.TOP | Graphics.LEFT);
			} else {
				// clear screen
				g.setClip (0, 0, 176, 204);
				// White fill when the shown buffer is still empty.
				g.setColor (0x00FFFFFF);
				g.fillRect (0, 0, 176, 204);
			}
		}
	}
}
