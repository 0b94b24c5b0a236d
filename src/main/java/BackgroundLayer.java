/*
 * Holds a background picture and where to draw it. The constructor loads at most one image into
 * slot 0, and paint draws that slot. The picture is centred horizontally on x with its top edge at
 * y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundLayer {

    public BackgroundLayer(int offset, int length, int pack, int x, int y, int operation, int kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        // paint reads slot 0, so operation must be at least 2. Only operations 2 and 3 load
        // an image.
        images = new Image[operation - 1];

        if (operation == 2) {
            images[0] = GameScreen.loadImageFromData (offset, length, pack);
        } else if (operation == 3) {
            images[0] = GameScreen.loadImageFromData (offset, length, pack);
        }
    } public Image[] images = null;
    public int x = 0;
    public int y = 0;
    public int kind = 0;
    public boolean visible = true;

    public final void paint (Graphics g) {
        // Resets the clip to the full 176 by 204 area, so a smaller clip left by an earlier
        // painter does not cut off the background.
        g.setClip (0, 0, 176, 204);
        if (this.images[0] != null) {
            // With HCENTER, x is the image's horizontal centre rather than its left edge.
            g.drawImage (this.images[0], this.x, this.y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
