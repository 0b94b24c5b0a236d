import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
	static Image	faceImageLow;
	static Image	faceImageHigh;
	static Image	backImage;

    public boolean visible = false;
	public boolean fast 	= false;
    public int face			= 0;
    public int slot 		= 0;
    private int frameX		= 0;
    private int frameY     	= 14;

    /**
     * Positions are fixed point with 8 fraction bits; 37376 >> 8 = 146 pixels.
     */
    public int screenXFixed = 0;
    public int screenYFixed = 37376;
	public int drawX = 0;
	public int drawY = 0;

	private GameScreen 		owner 		= null;

	int state    			= 0;
	int phase    			= 0;
	int subState    		= 0;
	/**
	 * speed is static and shared by every sprite.
	 */
	public static int speed = 0;
	int	tempFace			= 0;

	public Sprite (Image lowFaces, Image highFaces, Image back, GameScreen owner)
	{
		this.owner	= owner;
		faceImageLow  = lowFaces;
		faceImageHigh = highFaces;
		backImage	= back;
	}

    public final int getFrameX () {
        return this.frameX;
    }

    public final int getFrameY () {
        return this.frameY;
    }

	private void markDirty ()
	{
		GameScreen.needRepaint = true;
	}

    /**
     * When not animating, this hides the sprite and sets animating. When already animating, it
     * only clears it and leaves visibility unchanged.
     */
    final void dismiss ()
	{
		if (GameSession.animating == false)
		{
			GameSession.animating = true;
			this.visible = false;

			this.markDirty ();
		}
		else
		{
			GameSession.animating = false;
		}
    }

	final void setSlot (int index)
	{
		// Only slots 0 to 51 are accepted; other values are ignored.
		if(index > 51 || index < 0) return;
		this.slot = index;
	}

    /**
     * State machine advanced once per call. State 0 places the card at the start and shows it.
     * State 1 picks a direction, or when fast jumps straight to the target. States 2 and 3 step
     * toward the target until it is reached, then return to 0 and clear animating.
     */
    final void moveStep (boolean fast, boolean faceDown) {
        int dest_x, dest_y = 0;

        // Target x in fixed point; slot 2 gives (8 + 66) << 8, that is 74 pixels.
        dest_x = (8 + 33 * this.slot) << 8;

        dest_y = 37376;

        if (this.phase == 0) {
            this.phase++;
        }

        switch (this.state) {
            case 0:
                this.screenXFixed = 0;
                this.screenYFixed = 37376;

                if (faceDown == true) {
                    this.face = 1;		// Face down
                } else {
                    this.face = 0;		// Face up
                }

                this.fast=fast;
                this.visible=true;

                GameSession.animating = true;
                this.state++;
                break;

			case 1:
				if (fast == false)
				{
					boolean checkRange = (dest_x < 0) ? true : false;

					GameSession.animating = true;

					if (checkRange == true)
					{
						this.state++;
					} 
					else
					{
						this.state += 2; 				// Skip phase 2: the target lies to the right
					}

					this.screenXFixed = 0;

					this.screenYFixed = 37376;

					this.markDirty();
				}
				else
				{
					this.screenXFixed = dest_x;

					this.screenYFixed = dest_y;

					this.markDirty ();

					this.state = 0; GameSession.animating = false;
				}

				break;

			case 2:
				this.screenXFixed -= (55 * this.speed);

				this.screenYFixed += (38 * this.speed);

				if (this.screenXFixed < dest_x)
				{
					this.screenXFixed = dest_x;
				}

				if (this.screenYFixed > 37376)		// dest_y
				{
					this.screenYFixed = 37376;			// dest_y
				}

				this.markDirty ();

				if (this.screenXFixed == dest_x && this.screenYFixed == 37376)
				{
					this.state = 0; GameSession.animating = false;
				}

				break;

			case 3:
				this.screenXFixed += (55 * this.speed);

				this.screenYFixed += (38 * this.speed);

				if (this.screenXFixed > dest_x)
				{
					this.screenXFixed = dest_x;
				}

				if (this.screenYFixed > 37376)		// dest_y
				{
					this.screenYFixed = 37376;			// dest_y
				}

				this.markDirty ();

				if (this.screenXFixed == dest_x && this.screenYFixed == 37376)
				{
					this.state = 0; GameSession.animating = false;
				}

				break;

			default:
				break;
		}
	}

	/**
	 * Unless fast, a card drops to the bottom edge, flips face in state 1, and rises back in state 2.
	 * A fast card only flips. State 3 clears animating on the following call.
	 */
	final void turnStep (boolean fast)
	{
		int dest_x;

		dest_x = (8 + 33 * this.slot) << 8;

		switch (this.subState)
		{
			case 0:
				if (fast)
				{
					this.tempFace = 	(this.face + 1) % 2;

					if (this.tempFace == 0)
					{
						this.face 	= 	this.tempFace;
					}
					else
					{
						this.face = 1;
					}
					GameSession.animating = true;
					this.subState = 3;

					break;
				}
				else
				{
					GameSession.animating = true;

					this.screenYFixed = 37376;

					this.screenXFixed = dest_x;

					this.subState++;
				}

				// fall through to start the move at once

			case 1:
				this.screenYFixed += (this.speed * 58);

				this.markDirty ();

				// 52224 >> 8 = 204, the bottom of the 176x204 area.
				if (this.screenYFixed > 52224)
				{
					this.screenYFixed = 52224;

					this.tempFace = (this.face + 1) % 2;

					this.face = this.tempFace;

					this.subState++;
				}

				break;

			case 2:
				this.screenYFixed -= (this.speed * 58);

				this.markDirty ();

				if (this.screenYFixed < 37376)
				{
					this.screenYFixed = 37376;

					this.subState++;
				}

				break;

			case 3:

				this.subState = 0; GameSession.animating = false;

				break;
		}
	}

    final void setFrame (int _x, int _y) {
        this.frameX = _x;
        this.frameY = _y;
    }

	public final void paint (Graphics g)
	{
    	this.drawX = this.screenXFixed >> 8;
        this.drawY = this.screenYFixed >> 8;

		if (this.visible == true)
		{
			if (this.face != 0)
			{
				if (backImage != null)
				{
					g.drawImage (backImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
			}
			else
			{
				// frameX picks a 39-pixel row: values 0 and 1 come from the low-suit faces, values
				// from 2 up from the high-suit faces shifted by 2. frameY minus 2 picks a 29-pixel
				// column. For example, frameX 3 and frameY 4 shift the high-suit faces 58 left and 39
				// up.
				int w=frameX>1? frameX-2 :frameX ;
				int h=frameY-2;
				int x=h*29;
				int y=w*39;

                // The 27x37 window is inset 1 pixel so neighbouring cells do not bleed in.
                g.setClip (this.drawX + 1, this.drawY + 1, 27, 37);
				// Intersect with the play area so the sprite never draws outside 176x204.
				g.clipRect(0,0, 176, 204);

				if(frameX>1)g.drawImage(faceImageHigh, this.drawX-x, this.drawY-y, Graphics.TOP | Graphics.LEFT);
				else g.drawImage(faceImageLow, this.drawX-x, this.drawY-y, Graphics.TOP | Graphics.LEFT);
			}

			// Restore the full clip for whatever paints next.
			g.setClip (0, 0, 176, 204);
		}
	}

    final int getScreenX () {
        return (this.screenXFixed >> 8);
    }

    final int getScreenY () {
        return (this.screenYFixed >> 8);
    }
}
