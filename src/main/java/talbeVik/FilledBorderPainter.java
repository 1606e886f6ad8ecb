/*
 * Fills an area of the requested width and height with the fill colour and draws a one-pixel
 * border round its edge in the border colour, with paint handing its arguments to drawBox.
 */
package talbeVik;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.Painter;

class FilledBorderPainter implements Painter
{
    //##################################################################################################
    private final TalbeVik app;
    //##################################################################################################
    private final Color fillColor;
    private final Color borderColor;
    //##################################################################################################
    FilledBorderPainter(TalbeVik owner, Color colour, Color border)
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
        // Using w-1 and h-1 keeps the right and bottom edges inside the area: with h=20 the
        // border's bottom row is y=19.
        g.drawRect(0, 0, w-1, h-1);
    }
    
    @Override
    public void paint(Graphics2D g, Object object, int width, int height)
    {
        // Any object that is not a JComponent fails here with a ClassCastException.
        drawBox(g, (JComponent)object, width, height);
    }
}
