import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite is a frame image with offset and bounding box
 *
 */
public final class Sprite
{

    static
    {
        short[] flipFlags = { 0, 16384, 8192, 24576 };
    }
    private Image image;
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short boxX;
    public short boxY;
    public short boxWidth;
    public short boxHeight;
    private short srcX;
    private short srcY;
    
    Sprite(Image image)
    {
        this.image = image;        
    }
    
    final void load(short[] src)
    {
        offsetX = src[0];
        offsetY = src[1];
        srcX = src[2];
        srcY = src[3];
        width = src[4];
        height = src[5];
        boxX = src[6];
        boxY = src[7];
        boxWidth = src[8];
        boxHeight = src[9];        
    }    
    
    public final void draw(Graphics g, int x, int y, int flags)
    {
        // a flipped frame is placed on the other side of its offset
        x += ((flags & 2) != 0) ? -((int)offsetX + width) : (int) offsetX;
        y += ((flags & 1) != 0) ? -((int)offsetY + height) : (int) offsetY;
        
        short w = width, h = height;

        if (w > 0 && h > 0) g.drawRegion(image, srcX, srcY, w, h, flags, x, y, 20);  // Graphics.LEFT | Graphics.TOP
    }
}
