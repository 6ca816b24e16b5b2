import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The BitmapFont class is used to draw text. The look of the font
 * comes from an image source. Each glyph is individually positioned
 * so that the font can support non-linear spacings. The font is read
 * from the .gtf.png image and the .gtf.be definitions.
 */
public final class BitmapFont
{
    Image image;
    private boolean loaded;
    int height;
    int baseline;
    int spacing;
    private int glyphCount;
    private int charCodes[];
    private int glyphIndex[]; // positive for a glyph offset, negative for special
    short offsetX[];
    short offsetY[];
    byte glyphWidth[];
    byte glyphHeight[];
    byte bearingX[];
    byte bearingY[];
    byte advance[];
    private byte gapCodes[];
    byte gapWidths[];
    
    /**
     * Construct BitmapFont
     * @param source the name of the gtf data to use as a source for the font
     */
    public BitmapFont(String source)
    {
        loaded = false;
        load(source);        
    }

    private void load(String source)
    {
        DataInputStream ds = null;
        try
        {
            image = Image.createImage("/" + source + ".gtf.png");
            ds = new DataInputStream(source.getClass().getResourceAsStream("/" + source + ".gtf.be"));
        
            ds.readUnsignedByte(); // skipped
            ds.readUnsignedByte(); // skipped
            ds.readUnsignedByte(); // skipped
            ds.readUnsignedByte(); // skipped
            baseline = ds.readUnsignedByte();
            height = ds.readUnsignedByte();
            spacing = ds.readByte();
            ds.readByte(); // skipped
        
            int numGlyphs = ds.readUnsignedShort();
            int numSpecials = ds.readUnsignedShort();
            int sortedCount = numGlyphs + numSpecials;
            glyphCount = sortedCount;
            charCodes = new int[sortedCount];
            glyphIndex = new int[sortedCount];
        
            offsetX = new short[numGlyphs];
            offsetY = new short[numGlyphs];
            glyphWidth = new byte[numGlyphs];
            glyphHeight = new byte[numGlyphs];
            bearingX = new byte[numGlyphs];
            bearingY = new byte[numGlyphs];
            advance = new byte[numGlyphs];

            gapCodes = new byte[numSpecials];
            gapWidths = new byte[numSpecials];
        
            char[] glyphCodes = ds.readUTF().toCharArray();
        
            for (int i = 0; i < numGlyphs; i++)
            {
                offsetX[i] = ds.readShort();
                offsetY[i] = ds.readShort();
                glyphWidth[i] = ds.readByte();
                glyphHeight[i] = ds.readByte();
                bearingX[i] = ds.readByte();
                bearingY[i] = ds.readByte();
                advance[i] = ds.readByte();
                ds.readByte(); // unused
            }
        
            char[] specialCodes = ds.readUTF().toCharArray();
            for (int i = 0; i < numSpecials; i++)
            {
                gapCodes[i] = ds.readByte();
                gapWidths[i] = ds.readByte();
            }
        
            // merge glyph and special codes into one sorted lookup table
            int glyphIdx = 0;
            int insPoint = 0;
            int riseIdx = 0;
            while (insPoint < sortedCount)
            {
                if (riseIdx == numSpecials ||
                    glyphIdx < numGlyphs && glyphCodes[glyphIdx] < specialCodes[riseIdx])
                {
                    glyphIndex[insPoint] = glyphIdx + 1;
                    charCodes[insPoint++] = glyphCodes[glyphIdx++];
                }
                else
                {
                    glyphIndex[insPoint] = -riseIdx - 1;
                    charCodes[insPoint++] = specialCodes[riseIdx++];
                }
            }        
        }
        catch (IOException ioe)
        {
        
        }    
        finally
        {
            try
            {
                if (ds != null) ds.close();
            }
            catch (IOException ioe) { }
        }
    }
    
    /**
     * Display text using draw options
     * @param options see Graphics class for anchor draw options
     */
    public final void drawText(Graphics graphics, char[] text, int offset, int length, int x, int y, int minX, int maxX, int minY, int maxY, int options)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        try
        {
            int yi = y;
            if ((options & Graphics.HCENTER) != 0)
            {
                x = x - measure(text, offset, length) / 2;
            }
            if ((options & Graphics.RIGHT) != 0)
            {
                x = x - measure(text, offset, length);
            }
            if ((options & Graphics.BOTTOM) != 0)
            {
                yi = yi - height;
            }
            if ((options & Graphics.VCENTER) != 0)
            {
                yi = yi - height / 2;
            }
        
            int lastIndex = offset + length;
            for (int i = offset; i < lastIndex; i++)
            {
                if (text[i] == 1) continue; // control code, no width
                if (text[i] == 2)
                {
                    x++;
                    continue; // control code, one pixel wide
                }
                int glyph = findGlyph(text[i]);
                if (glyph > 0)
                {
                    glyph--;
                    byte w = glyphWidth[glyph];
                    byte h = glyphHeight[glyph];
                    byte bx = bearingX[glyph];
                    byte by = bearingY[glyph];
                    byte adv = advance[glyph];
                
                    int ax = x + bx;
                    int ay = yi + by;
                    int axa = Math.max(ax, -1);
                    int aya = Math.max(ay, -1);
                    int awa = ax + w - axa;
                    int aha = ay + h - aya;
                    if (awa > 0 && aha > 0)
                    {
                        graphics.setClip(axa, aya, awa, aha);
                        graphics.drawImage(image, x + bx - offsetX[glyph], yi + by - offsetY[glyph], 0);
                    }
                    x += adv + spacing;
                }
                else if (glyph < 0)
                {
                    x += gapWidths[-1 - glyph];
                }
            }
         
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        catch (Exception e){ }
    }
    
    /**
     * Looks up a character code with a binary search and returns its
     * glyph index (positive for a glyph, negative for a special),
     * or 0 if the code is not found.
     */
    int findGlyph(char code)
    {
        int[] table = charCodes;      
        int upper  = glyphCount - 1;
        if (upper < 0) upper = table.length - 1;
        int lower = 0;
        int current = -1;
    
        while (lower <= upper)
        {
            int pos = (lower + upper) >> 1;
            int testGlyph = table[pos];
        
            if (code < testGlyph)
            {
                upper = pos - 1;
            }
            else if (code <= testGlyph)
            {
                current = pos;
                break;
            }
            else
            {
                lower = pos + 1;
            }
        }
        if (current >= 0)
        {
            return glyphIndex[current]; // found
        }
            return 0;                   // not found
    }
    
    /**
     * Determine the display width in pixels for a text range
     * using this BitmapFont definition without drawing. This
     * is useful so you can format text before displaying it.
     * @return width
     */
    public final int measure(char[] text, int offset, int length)
    {
        int width = 0;
        int lastIndex = offset + length;
        for (int i = offset; i < lastIndex; i++)
        {
            if (text[i] == 1) continue;    // control code, no width
            if (text[i] == 2)
            {
                width += 1;                // control code, one pixel wide
                continue;
            }
        
            int glyph = findGlyph(text[i]);
            if (glyph > 0)
            {
                width += advance[glyph - 1] + spacing;
            }
            else if (glyph < 0)  // special
            {
                width += gapWidths[-1 - glyph];
            }
        }
        return width;
    }
}
