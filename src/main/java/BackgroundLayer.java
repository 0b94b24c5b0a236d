import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BackgroundLayer {

    public BackgroundLayer(int MIDEn, int MIDSz, int Type, int Layer_Xcoord, int Layer_Ycoord, int LayerOperation, int _Src) {
        x = Layer_Xcoord;
        y = Layer_Ycoord;
        kind = _Src;
        // paint reads slot 0, so LayerOperation must be at least 2. Only operations 2 and 3 load
        // an image.
        images = new Image[LayerOperation - 1];

        if (LayerOperation == 2) {
            images[0] = GameScreen.loadImageFromData (MIDEn, MIDSz, Type);
        } else if (LayerOperation == 3) {
            images[0] = GameScreen.loadImageFromData (MIDEn, MIDSz, Type);
        }
    } public Image[] images = null;
    public int x = 0;
    public int y = 0;
    public int kind = 0;
    public boolean visible = true;

    public final void paint (Graphics g) {
        g.setClip (0, 0, 176, 204);
        if (this.images[0] != null) {
            // HCENTER makes x the horizontal centre of the image, not its left edge.
            g.drawImage (this.images[0], this.x, this.y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
