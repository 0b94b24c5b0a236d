import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Table
{
	public Deck deck;
	public boolean ready;
	public int cursor;
	public int timer;
	public int stage;

	public IntHolder resultA 	= new IntHolder (0);
	public IntHolder resultB 	= new IntHolder (0);
	public IntHolder pot		= new IntHolder (0);
	public IntHolder payout 	= new IntHolder (0);
	public IntHolder credit		= new IntHolder (0);

	public int frame;
	public int imageIndex;

	protected Image[] images = new Image[2];
	protected Image  finalImage = null;

	public boolean firstFrame;

    private GameScreen owner = null;

	public Table (GameScreen owner) {
		this.owner				= owner;
		this.deck       		= new Deck ();
		this.cursor     		= 0;
		this.timer      		= 0;
		this.stage				= 0;

		this.resultA.value 		= 0;
		this.resultB.value 		= 0;
		this.pot.value 	   		= 0;
		this.payout.value  		= 0;

        this.frame 		   		= 0;
        this.imageIndex     	= 0;

        // The renderer fills the result, pot, credit and payout holders. A pot of -1 is turned
        // into pot 0 with payout 2.
        this.owner.renderer.computeResults (GameScreen.selectedIndex, this.resultA, this.resultB,
                                            this.pot,
                                            this.credit, this.payout);

		if (this.pot.value == -1) {
			this.pot.value = 0;
			this.payout.value = 2;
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
	 * Double buffering: each stage below 4 renders into the slot not on screen, then flips
	 * imageIndex. Stage 4 frees both slots and renders one final image. Stages above 4 load
	 * nothing.
	 */
	final void loadImage ()  {
		if (this.stage == 4)
		{
			this.images [0] = null;
			this.images [1] = null;
			System.gc ();
			Thread.yield();
			this.finalImage = Renderer.renderImage (GameScreen.selectedIndex, this.stage);

		}
		else if (this.stage < 4)
		{
			// The old image is released and collection requested before rendering, to keep peak
			// memory low.
			this.images [(this.imageIndex + 1) % 2] = null;
			System.gc ();
			this.images [(this.imageIndex + 1) % 2] = Renderer.renderImage (GameScreen.selectedIndex, this.stage);

			// set first frame false
			if (firstFrame) {
				this.imageIndex = (this.imageIndex + 1) % 2;
				firstFrame = false;
			} else
				this.imageIndex = (this.imageIndex + 1) % 2;

		}
	}

	final int getResultA ()
	{
		return this.resultA.value;
	}


	final int getResultB ()
	{
		return this.resultB.value;
	}

	final int getCredit ()
	{
		return this.credit.value;
	}

	final int getPot ()
	{
		return this.pot.value;
	}

	final int getPayout ()
	{
		return this.payout.value;
	}

	final void setCursor (int position)
	{
		// The cursor stays within -3 to 3; other values are ignored.
		if (position > 3 || position < -3) return;
		this.cursor = position;
	}

	/**
	 * Cursor -3 to -1 maps to 0 to 2, and 0 to 3 maps to 2 to 5. For example, cursor 1 gives
	 * entries 87 + 72 + 0..24, that is 159 to 183. The highest possible entry is 231.
	 */
	final String getCursorText () {
		int ind;
		if (this.cursor < 0) {
			ind = 3 + this.cursor;
		} else {
			ind = 2 + this.cursor;
		}
		// seleziono la stringa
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
        Random random;

        random = new Random (System.currentTimeMillis ());

        return random.nextInt () >>> 1;
	}

	/**
	 * Nothing is drawn until the first stage image exists. The final image goes at the top;
	 * earlier stages are drawn 22 pixels lower (88 >> 2).
	 */
	public final void paint (Graphics g) {
		if (!firstFrame) {
			if (this.stage >= 4 && this.finalImage != null) {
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
