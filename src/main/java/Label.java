/**
 * Plain mutable record of a text item's strings, screen position, alignment and display flags,
 * with no behaviour.
 */
public final class Label {

    public String text;
    public int posX = 0;
    public int posY = 0;
    public int align;
    public int colorIndex = 0;
    public int style = 0;
    public boolean bold = false;
    public boolean selected = false;
    public String caption;
}
