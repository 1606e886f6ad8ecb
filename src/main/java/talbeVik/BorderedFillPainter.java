/*
 * Paints a rectangle of the given size by filling it with one colour and then outlining it with a
 * one-pixel line in a second colour; paint, the Swing Painter entry point, passes straight through
 * to drawBox.
 */
package talbeVik;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;

class BorderedFillPainter implements Painter
{
    //##################################################################################################
    private final TalbeVik app;
    //##################################################################################################
    private final Color fillColor;
    private final Color borderColor;
    //##################################################################################################
    BorderedFillPainter(TalbeVik owner, Color colour, Color border)
    {
        app = owner;
        fillColor = colour;
        borderColor = border;
    }
    
    public void drawBox(java.awt.Graphics2D g, JComponent c, int w, int h)
    {
        g.setColor(fillColor);
        g.fillRect(0, 0, w, h);
        g.setColor(borderColor);
        g.setStroke(new BasicStroke(1f));
        // The outline stops at w-1 and h-1 because drawRect covers one pixel more than its size;
        // for w=10 the border spans x 0 to 9, staying inside the area.
        g.drawRect(0, 0, w-1, h-1);
    }
    
    @Override
    public void paint(Graphics2D g, Object object, int width, int height)
    {
        drawBox(g, (JComponent)object, width, height);
    }
}
