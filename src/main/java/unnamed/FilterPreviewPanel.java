/*
 * Swing panel that serves as the content of a separate preview window. showPreview starts a
 * PreviewFilterHelpWorker with this panel, and ShowPreviewTask calls buildWindow through that
 * worker's helpWindow field. buildWindow creates, sizes and shows a new frame around the panel. A
 * "close" action command queues DisposeTask on the event thread, which disposes the frame and sets
 * the frame field to null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class FilterPreviewPanel extends JPanel implements ActionListener
{
    JFrame frame;
    JScrollPane scrollPane;
    JTextPane textPane;
    JButton closeButton;
    ProgressDialog filterInstructions;
    
    public void showPreview()
    {
        new PreviewFilterHelpWorker(this).execute();
    }
    
    final void buildWindow()
    {
        Dimension minSize;
        int defaultWidth;
        int defaultHeight;
        Dimension preferredSize;
        JComponent newContentPane;
        
        frame = new JFrame("Preview filter instructions");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setIconImage(TalbeVik.iconImage);
        // Width is fixed at 1280 and height never goes below 600.
        minSize = new Dimension(1280, 600);
        defaultWidth = 1280;
        // Height follows the main window, with 600 as the floor. For example, a main window 900
        // high gives 1280×900, and one 450 high gives 1280×600.
        defaultHeight = TalbeVik.mainWindow.getHeight();
        
        if(defaultHeight > 600)
        {
            preferredSize = new Dimension(defaultWidth, defaultHeight);
        }
        else
        {
            preferredSize = new Dimension(defaultWidth, 600);
        }
        
        frame.setMinimumSize(minSize);
        frame.setPreferredSize(preferredSize);
        // The panel itself becomes the content pane, so whatever the panel holds is what the
        // window shows.
        newContentPane = this;
        newContentPane.setOpaque(true);
        frame.setContentPane(newContentPane);
        frame.pack();
        frame.setLocationRelativeTo(TalbeVik.mainWindow);
        frame.setVisible(true);
        frame.toFront();
        frame.requestFocus();
        frame.repaint();
    }
    
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        // Calling equals on the constant means a null action command simply matches nothing.
        if("close".equals(e.getActionCommand()))
        {
            SwingUtilities.invokeLater(new DisposeTask(this));
        }
    }
}
