import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One line of black text. Style 0 uses GameScreen.fontLarge and style 2 GameScreen.fontSmall.
 */
public final class TextPanel
{
	private String text = null;
	private int style = 0;

	public TextPanel ()
	{
	}

	public TextPanel (String text, int style)
	{
		setText (text, style);
	}

	public final void setText (String text, int style)
	{
		this.text = text;
		this.style = style;
	}

	private static Font fontFor (int style)
	{
		return (style == 0) ? GameScreen.fontLarge : GameScreen.fontSmall;
	}

	public final int getWidth ()
	{
		return (this.text == null) ? 0 : fontFor (this.style).stringWidth (this.text);
	}

	public static int measureHeight (int style)
	{
		return fontFor (style).getHeight ();
	}

	public static int lineHeight (int style)
	{
		return fontFor (style).getHeight ();
	}

	/**
	 * The full 176x204 clip is set first, since callers may leave a smaller one behind.
	 */
	public final void draw (Graphics g, int x, int y, int anchor)
	{
		g.setClip (0, 0, 176, 204);
		if (this.text == null) return;
		g.setFont (fontFor (this.style));
		g.setColor (0);
		g.drawString (this.text, x, y, anchor);
	}

	/**
	 * Frame 3 is an up arrow and frame 4 a down arrow, 9 px wide and 5 px high, placed by the
	 * anchor like an image.
	 */
	public static void drawFrame (Graphics g, int frame, int x, int y, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0) x -= 4;
		else if ((anchor & Graphics.RIGHT) != 0) x -= 9;
		if ((anchor & Graphics.VCENTER) != 0) y -= 2;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= 5;
		g.setColor (0);
		if (frame == 3) {
			g.fillTriangle (x + 4, y, x, y + 4, x + 8, y + 4);
		} else if (frame == 4) {
			g.fillTriangle (x, y, x + 8, y, x + 4, y + 4);
		}
	}
}
