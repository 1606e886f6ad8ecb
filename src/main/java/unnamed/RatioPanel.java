/*
 * Builds a Swing tool panel that sets per-channel ratios for up to six loaded image files, each
 * with a named header and sliders for scale, background level and red, green, blue and luminance
 * shares. Add and remove change the shared selectedData list through a background loader or a
 * removal dialog, then queue a refresh, and refreshPanel rebuilds the rows from the list, reusing
 * sliders. Calculate and create run an ImageColorConverter on that list, cancelling any earlier
 * one; cancel stops it, queues a shutdown and drops the panel's references. showPanel and
 * hidePanel swap it into and out of the main window.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

/**
 * The panel is the ActionListener of its own five buttons, and actionPerformed tells them apart by
 * action command. The constructor sets each command string to the same text as the button label,
 * so changing one side alone stops that button from being recognised.
 */
public class RatioPanel extends JPanel implements ActionListener 
{

    /**
     * The five buttons are switched together by disableButtons and enableButtons and dropped by
     * releaseResources.
     */
    private JButton createButton;
    private JButton cancelButton;
    private JButton calculateButton;
    private JButton addButton;
    private JButton removeButton;

    /**
     * Help text placed in row 0 of sliderPanel across all three columns; refreshPanel never
     * removes it, so it stays above the channel rows.
     */
    private JTextArea helpText;
    
    /**
     * Holds the five buttons in a grid of two columns and three rows at the top of this panel.
     */
    private JPanel buttonPanel;
    
    /**
     * GridBagLayout panel with columns 120, 40 and 40 pixels wide, shown as the scroll pane's
     * view; refreshPanel removes and re-adds the channel rows here on every refresh.
     */
    private JPanel sliderPanel;
    /**
     * Scrolls sliderPanel vertically only; the constructor turns horizontal scrolling off.
     */
    private JScrollPane scrollPane;
    
    /**
     * Set by the remove command and cleared at the end of every refreshPanel; while it is set,
     * refreshPanel first reads the removal dialog's answer and shifts slider values before
     * rebuilding.
     */
    private boolean removalPending;
    
    // PANEL COMPONENTS
    //  CHANNEL 0
    private JLabel header0;
    
    /**
     * Slot 0 scale slider position, 0 to 10000 starting at 1000; its label shows the value divided
     * by 1000, so a position of 2500 reads as a factor of 2.5.
     */
    int scaleValue0;;
    /**
     * Reads 'x', the factor formatted by TalbeVik.numberFormat, and a trailing space.
     */
    JLabel scaleLabel0;
    
    /**
     * Slot 0 background slider position, 800 to 1200 starting at 1000; it is divided by 1000 for
     * its label, so the label spans 0.8 to 1.2.
     */
    int bgValue0;
    JLabel bgLabel0;
    
    /**
     * Slot 0 colour positions, each 0 to 100; when the slot is built, the one matching the
     * channel's filter name starts at 100 and the others at 0.
     */
    int redValue0;
    int greenValue0;
    int blueValue0;
    /**
     * Start equal to the matching colour value when the slot is built and feed the labels that
     * read 'T', the value and '%'.
     */
    int redPercentValue0;
    int greenPercentValue0;
    int bluePercentValue0;
    /**
     * Value labels read 'R', 'G' or 'B' followed by the slider position, for example 'R 100 ' for
     * a red-filter channel.
     */
    JLabel redLabel0;
    JLabel greenLabel0;
    JLabel blueLabel0;
    JLabel redPercentLabel0;
    JLabel greenPercentLabel0;
    JLabel bluePercentLabel0;
    
    /**
     * Luminance position and its percent copy for slot 0; both of its labels begin with 'L', while
     * the colour rows' percent labels use 'T'.
     */
    int lumValue0;
    int lumPercentValue0;
    JLabel lumLabel0;
    JLabel lumPercentLabel0;

    // CHANNEL 1
    private JLabel header1;
    
    /**
     * Slot 1 mirrors slot 0 field for field; its controls sit seven grid rows lower, with the
     * header in row 14 and sliders in rows 15 to 20.
     */
    int scaleValue1;;
    JLabel scaleLabel1;
    
    int bgValue1;
    JLabel bgLabel1;
    
    int redValue1;
    int greenValue1;
    int blueValue1;
    int redPercentValue1;
    int greenPercentValue1;
    int bluePercentValue1;
    JLabel redLabel1;
    JLabel greenLabel1;
    JLabel blueLabel1;
    JLabel redPercentLabel1;
    JLabel greenPercentLabel1;
    JLabel bluePercentLabel1;
    
    int lumValue1;
    int lumPercentValue1;
    JLabel lumLabel1;
    JLabel lumPercentLabel1;

    // CHANNEL 2
    private JLabel header2;
    
    /**
     * Slot 2 fields: header in row 21, sliders in rows 22 to 27.
     */
    int scaleValue2;;
    JLabel scaleLabel2;
    
    int bgValue2;
    JLabel bgLabel2;
    
    int redValue2;
    int greenValue2;
    int blueValue2;
    int redPercentValue2;
    int greenPercentValue2;
    int bluePercentValue2;
    JLabel redLabel2;
    JLabel greenLabel2;
    JLabel blueLabel2;
    JLabel redPercentLabel2;
    JLabel greenPercentLabel2;
    JLabel bluePercentLabel2;
    
    int lumValue2;
    int lumPercentValue2;
    JLabel lumLabel2;
    JLabel lumPercentLabel2;
    
    // CHANNEL 3
    int scaleValue3;
    /**
     * Slot 3 fields: header in row 28, sliders in rows 29 to 34.
     */
    private JLabel header3;
    JLabel scaleLabel3;
    
    int bgValue3;
    JLabel bgLabel3;
    
    int redValue3;
    int greenValue3;
    int blueValue3;
    int redPercentValue3;
    int greenPercentValue3;
    int bluePercentValue3;
    JLabel redLabel3;
    JLabel greenLabel3;
    JLabel blueLabel3;
    JLabel redPercentLabel3;
    JLabel greenPercentLabel3;
    JLabel bluePercentLabel3;
    
    int lumValue3;
    int lumPercentValue3;
    JLabel lumLabel3;
    JLabel lumPercentLabel3;

    // CHANNEL 4
    private JLabel header4;
   
    /**
     * Slot 4 fields: header in row 35, sliders in rows 36 to 41.
     */
    int scaleValue4;;
    JLabel scaleLabel4;
    
    int bgValue4;
    JLabel bgLabel4;
    
    int redValue4;
    int greenValue4;
    int blueValue4;
    int redPercentValue4;
    int greenPercentValue4;
    int bluePercentValue4;
    JLabel redLabel4;
    JLabel greenLabel4;
    JLabel blueLabel4;
    JLabel redPercentLabel4;
    JLabel greenPercentLabel4;
    JLabel bluePercentLabel4;
    
    int lumValue4;
    int lumPercentValue4;
    JLabel lumLabel4;
    JLabel lumPercentLabel4;

    // CHANNEL 5
    private JLabel header5;
    
    /**
     * Slot 5 is the last slot with controls: header in row 42, sliders in rows 43 to 48.
     */
    int scaleValue5;;
    JLabel scaleLabel5;
    
    int bgValue5;
    JLabel bgLabel5;
    
    int redValue5;
    int greenValue5;
    int blueValue5;
    int redPercentValue5;
    int greenPercentValue5;
    int bluePercentValue5;
    JLabel redLabel5;
    JLabel greenLabel5;
    JLabel blueLabel5;
    JLabel redPercentLabel5;
    JLabel greenPercentLabel5;
    JLabel bluePercentLabel5;
    
    int lumValue5;
    int lumPercentValue5;
    JLabel lumLabel5;
    JLabel lumPercentLabel5;

    /**
     * Set true by cancel and when no working directory gets chosen on add; the constructor resets
     * it to false.
     */
    public boolean cancelled = false;
    
    // SLIDER COMPONENTS
    private JSlider[] scaleSliders = new JSlider[6];
    /**
     * Six slots per slider kind, indexed like selectedData; a null red slider at an index tells
     * refreshPanel to build that slot's scale, background and red controls afresh.
     */
    private JSlider[] bgSliders = new JSlider[6];
    /**
     * Colour and luminance sliders all share the single sliderListener, while each slot's scale
     * and background sliders get a listener class of their own.
     */
    JSlider[] redSliders = new JSlider[6];
    JSlider[] greenSliders = new JSlider[6];
    JSlider[] blueSliders = new JSlider[6];
    JSlider[] lumSliders = new JSlider[6];
    
    /**
     * 120 pixels wide, the same width as sliderPanel's column 0, so a slider fills its column.
     */
    public static final Dimension SLIDER_SIZE = new Dimension(120, 20);
    /**
     * 12 pixels above and 6 below each channel header, separating one slot's block from the one
     * before it.
     */
    private static final Insets HEADER_INSETS = new Insets(12, 0, 6, 0);
    

    /**
     * Removal dialog for the current remove command; created in actionPerformed, then read,
     * released and nulled in refreshPanel.
     */
    private ChannelRemovePanel removalTracker;

    /**
     * The one ImageColorConverter this panel keeps; create and calculate cancel it with
     * interruption if it is still running before replacing it, and cancel drops it.
     */
    private ImageColorConverter worker;

    /**
     * Raw list of Object[] entries, one per loaded channel: refreshPanel reads index 1 as the
     * header's base name and index 3 as the channel name matched against
     * FilterNamePanel.filterNames. The add command's loader fills it, converters receive it, and a
     * confirmed removal replaces it with the dialog's list.
     */
    ArrayList selectedData = new ArrayList();
    
    /**
     * Channel count taken when remove is pressed, before the dialog can act; refreshPanel uses it
     * as the old count for the shift loop and to clear slot dataCount - 1.
     */
    private int dataCount;
    
    /**
     * Main split pane divider position saved by showPanel and restored by hidePanel; 0 until
     * showPanel has run.
     */
    private int dividerLocation;
    
    /**
     * Created in the constructor and attached to every colour and luminance slider as refreshPanel
     * builds it; releaseResources nulls it.
     */
    private MixerSliderListener sliderListener;

    /**
     * Turns off all five buttons together, so no command can be started while they are off;
     * enableButtons turns them back on.
     */
    protected void disableButtons()
    {
        createButton.setEnabled(false);
        cancelButton.setEnabled(false);
        calculateButton.setEnabled(false);
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
    }

    
    /**
     * Turns all five buttons back on, whatever state each was in before.
     */
    protected void enableButtons()
    {
        createButton.setEnabled(true);
        cancelButton.setEnabled(true);
        calculateButton.setEnabled(true);
        addButton.setEnabled(true);
        removeButton.setEnabled(true);
    }

    

    /**
     * Handles all five buttons. The command checks are separate ifs, but the command strings are
     * distinct, so at most one branch runs per event; because the literal calls equals, a null
     * command matches none and only the slider copy below happens.
     */
    @Override
    public void actionPerformed(ActionEvent e) 
    {

        // The two main-window slider positions are copied into TalbeVik's static fields on every
        // press, before any branch runs, so they hold the positions as of this click.
        TalbeVik.firstSliderValue = TalbeVik.firstSlider.getValue();
        TalbeVik.secondSliderValue = TalbeVik.secondSlider.getValue();
        
        if ("create".equals(e.getActionCommand())) 
        {
            // A converter still running is cancelled with interruption and the field cleared
            // before a new one is made, so this panel refers to at most one converter at a time.
            if (worker != null)
            {
                if ( !worker.isDone() )
                    worker.cancel(true);
                
                worker = null;
            }    
            
            // The true flag is the only difference from calculate; the help text ties create to
            // saving the current result and calculate to showing it.
            worker = new ImageColorConverter(RatioPanel.this, selectedData, true);
            // execute starts the converter on a worker thread and returns at once, so the button
            // handler does not wait for the result.
            worker.execute();
        }    
        
        // Cancel stops any running converter, resets WorkerPools, queues ShutdownRunnable and then
        // drops the panel's references, in that order.
        if ("cancel".equals(e.getActionCommand())) 
        {
            // Set first, before anything is torn down.
            cancelled = true;
            
            if (worker != null) 
            {
                if ( !worker.isDone() )
                    worker.cancel(true);
                
                worker = null;
            }    
            
            // Only this path calls WorkerPools.reset; the failed working-directory path in the add
            // branch shuts the panel down without it.
            WorkerPools.reset();
            
            // Queued, not run: it executes after this handler returns, by which time
            // releaseResources below has already nulled the panel's fields.
            SwingUtilities.invokeLater(new ShutdownRunnable(RatioPanel.this));
            
            // Runs synchronously right now; afterwards the buttons, slider arrays and selectedData
            // are null for this instance.
            releaseResources();
        }    
 
        
        // Calculate replaces the converter exactly as create does, cancelling a running one first,
        // but passes false as the flag.
        if ("calculate".equals(e.getActionCommand())) 
        {
            if (worker != null) 
            {
                if ( !worker.isDone() )
                    worker.cancel(true);
                
                worker = null;
            }
            
            worker = new ImageColorConverter(RatioPanel.this, selectedData, false);
            worker.execute();
        }    
            
        
        // BUTTON ACTION
        //  add data 
        if ("add".equals(e.getActionCommand())) 
        {
            
            // Files are only loaded once a working directory is set; otherwise the user is told
            // why and the main window's directory button is clicked on their behalf.
            if (!WorkerPools.workingDirSet)
            {
                // The message goes into a read-only text area so it can carry the application's
                // font and dark colours instead of the option pane's defaults.
                JTextArea textArea = new JTextArea();
                textArea.setEditable(false);
                textArea.setFont(TalbeVik.defaultFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204,255,255));
                textArea.append(System.lineSeparator());
                textArea.append("Please choose a working directory");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                textArea.append("APP will save temporary files and results in this directory");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                // The dialog is modal, so the directory step below starts only after the user
                // closes this message.
                JOptionPane.showMessageDialog(TalbeVik.mainFrame, textArea,
                        "Choose a working directory", JOptionPane.PLAIN_MESSAGE, TalbeVik.appIcon);

                // doClick does nothing on a disabled button, so the button is enabled only around
                // this call; its action listeners run inside doClick before it returns.
                TalbeVik.workingDirectoryButton.setEnabled(true);
                TalbeVik.workingDirectoryButton.doClick();
                TalbeVik.workingDirectoryButton.setEnabled(false);
                
                
                // Checked again right after doClick returns. If the directory is still unset, the
                // panel shuts down as in cancel but without cancelling a converter or resetting
                // WorkerPools, and the handler returns before any file dialog opens.
                if (!WorkerPools.workingDirSet)
                {        
                    cancelled = true;
                    SwingUtilities.invokeLater(new ShutdownRunnable(RatioPanel.this));
                    releaseResources();
                    return;
                }    

            }
                    
            // A new chooser on each add, opened in the last directory from which files were
            // accepted.
            final JFileChooser fileChooser = new JFileChooser();
            // lastDirectory changes only when a selection is approved, so a cancelled dialog keeps
            // the old start directory for next time.
            fileChooser.setCurrentDirectory(WorkerPools.lastDirectory);
            
            fileChooser.setDialogTitle("Please choose the data to add to the combination");
            // With the all-files filter removed, only the six filter classes added below are
            // offered in the chooser.
            fileChooser.setAcceptAllFileFilterUsed(false);
            
            FileFilter filter = new FitsFileFilter();
            fileChooser.addChoosableFileFilter(filter);

            filter = new FitFileFilter();
            fileChooser.addChoosableFileFilter(filter);

            filter = new XisfFileFilter();
            fileChooser.addChoosableFileFilter(filter);

            filter = new TiffFileFilter();
            fileChooser.addChoosableFileFilter(filter);
            filter = new RawFileFilter();
            fileChooser.addChoosableFileFilter(filter);
            filter = new Cr2FileFilter();
            fileChooser.addChoosableFileFilter(filter);

            fileChooser.setPreferredSize(WorkerPools.fileChooserSize());

            // Loop temporary for copying the selection; set back to null once the loader has
            // started.
            File rgbFile = null;

            // Several files can be picked at once, and all of them go to one loader.
            fileChooser.setMultiSelectionEnabled(true);

           
            // showOpenDialog is modal and returns APPROVE_OPTION only when the user confirms a
            // selection; any other result takes the else branch.
            int returnValue = fileChooser.showOpenDialog(TalbeVik.mainFrame);
            if (returnValue == JFileChooser.APPROVE_OPTION) 
            {
                // Remembered for the next add before the files are read out.
                WorkerPools.lastDirectory = fileChooser.getCurrentDirectory(); 
                File[] selectedFiles = fileChooser.getSelectedFiles();
                
                // The selected array is copied in its original order into a raw ArrayList, the
                // list type CombineRgbImageLoader is built with.
                ArrayList fileList = new ArrayList();
                for (int i = 0; i < selectedFiles.length; i++) 
                {
                    rgbFile = selectedFiles[i];
                    fileList.add(rgbFile);
                }    

                // Loading runs in the background and fills selectedData; the panel is refreshed
                // once that loader is done.
                CombineRgbImageLoader c = new CombineRgbImageLoader(fileList, selectedData);
                // The listener runs for every property change of the loader, including progress
                // and state changes, but refreshes only once isDone is true; SwingWorker sends
                // these events on the event dispatch thread.
                c.addPropertyChangeListener(evt -> { if (c.isDone()) refreshLater(); });
                // Returns at once; loading runs on a worker thread and this handler ends without
                // waiting for it.
                c.execute();
                
                rgbFile = null;
            }
            else 
            {
                // When the chooser is cancelled or fails, the panel is still refreshed, here
                // through RefreshPanelRunnable rather than the RefreshPanelRunnable2 that
                // refreshLater queues.
                SwingUtilities.invokeLater(new RefreshPanelRunnable(RatioPanel.this));
                return;
            }
        }    
           
        
        // BUTTON ACTION
        //  remove rgb-data
        if ("remove".equals(e.getActionCommand())) 
        {
            // The channel count is recorded before the dialog can change the list, because
            // refreshPanel needs the old count to shift the slider values and clear the last
            // slot.
            removalPending = true;
            // A new dialog object for every remove command; refreshPanel reads its answer, then
            // releases and drops it.
            removalTracker = new ChannelRemovePanel();
            dataCount = selectedData.size();
            // The dialog is given the current list object itself, not a copy made here.
            removalTracker.buildDialog(selectedData);
            // The panel is refreshed once the removal dialog has been answered.
            if (dataCount > 0)
            {
                // The wait on WorkerPools.removalPool runs on a new plain thread so the event
                // dispatch thread is not held while it blocks; once a permit is acquired,
                // refreshLater hands the rebuild back to that thread. With no channels loaded no
                // waiter is started and no refresh is queued.
                new Thread(() -> { WorkerPools.removalPool.acquireUninterruptibly(); refreshLater(); }).start();
            }
            
        }    
    }    
    
    
    /**
     * Can be called from background threads, such as the removal waiter, because it only queues a
     * RefreshPanelRunnable2 with invokeLater and touches no components itself.
     */
    public void refreshLater()
    {
         SwingUtilities.invokeLater(new RefreshPanelRunnable2(RatioPanel.this));
    }
    
    
    /**
     * Rebuilds the slider area from selectedData in three steps: apply a pending removal by
     * shifting slider values down, remove every slot's components from sliderPanel, then add
     * header and slider rows for entries 0 to 5 starting at grid row 7 + 7 × slot. Sliders and
     * value labels stay in their arrays and fields between refreshes and are only created when a
     * slot's slider is null, so user settings survive; headers are recreated each time. It changes
     * Swing components, so it belongs on the event dispatch thread.
     */
    final void refreshPanel() 
    {
        
        // resultOk becomes true only for a confirmed removal and also gates clearing the old last
        // slot further down; n stays -1 unless a removal is confirmed.
        boolean resultOk = false;
        int n = -1;
        if (removalPending)
        {
            // if the removal panel returns ok
            resultOk = removalTracker.isConfirmed();
            if ( resultOk )
            {
                // set the selected data
                selectedData = removalTracker.getChannels();
                // Index of the removed entry in the old list; slider values are shifted down
                // starting here.
                n = removalTracker.getRemovedIndex();
                
                // and set the values of all 
                //  channel sliders according to the removed entry
                //  starting from the removed entry <n>
                for (int i = n; i < dataCount  - 1; i++)
                {
                    // Values are copied between the existing sliders instead of moving slider
                    // objects, so each slot keeps the scale and background listener built for it.
                    // Example: with dataCount 4 and n 1, slot 1 takes slot 2's values, slot 2
                    // takes slot 3's, and slot 3 is cleared after teardown. Removing the last
                    // entry, n 3, runs no iterations. Each setValue that changes a value notifies
                    // that slider's listeners; this loop itself does not touch the int value
                    // fields or labels.
                    scaleSliders[i].setValue(scaleSliders[i + 1].getValue());
                    bgSliders[i].setValue(bgSliders[i + 1].getValue());
                    redSliders[i].setValue(redSliders[i + 1].getValue());
                    greenSliders[i].setValue(greenSliders[i + 1].getValue());
                    blueSliders[i].setValue(blueSliders[i + 1].getValue());
                    lumSliders[i].setValue(lumSliders[i + 1].getValue());
                }
            }
            
            
            // release the temporary components
            removalTracker.releaseComponents();
            // Released whether or not the removal was confirmed, so each dialog object serves one
            // remove command only.
            removalTracker = null;
        }
        
        
        // remove the components
        if (header0 != null)
        {
            // A non-null header marks a slot whose components are on the panel. The header is
            // dropped and rebuilt, while the sliders and labels leave the panel but stay
            // referenced so their values survive into the rebuild.
            sliderPanel.remove(header0);
            header0 = null;
            
            // Removing a component that is not a child of the container does nothing, so the order
            // of these removals within a slot does not matter.
            sliderPanel.remove(scaleSliders[0]);
            sliderPanel.remove(scaleLabel0);
            
            sliderPanel.remove(bgSliders[0]);
            sliderPanel.remove(bgLabel0);
   
            
            sliderPanel.remove(redSliders[0]);
            sliderPanel.remove(redLabel0);
            sliderPanel.remove(redPercentLabel0);
            
            sliderPanel.remove(greenSliders[0]);
            sliderPanel.remove(greenLabel0);
            sliderPanel.remove(greenPercentLabel0);
            
            sliderPanel.remove(blueSliders[0]);
            sliderPanel.remove(blueLabel0);
            sliderPanel.remove(bluePercentLabel0);
            
            sliderPanel.remove(lumSliders[0]);
            sliderPanel.remove(lumLabel0);
            sliderPanel.remove(lumPercentLabel0);
            
        }    
        
        // Each slot is checked against its own header, so teardown does not depend on slot 0
        // having been built.
        if (header1 != null)
        {
            sliderPanel.remove(header1);
            header1 = null;
            
            sliderPanel.remove(scaleSliders[1]);
            sliderPanel.remove(scaleLabel1);
            
            sliderPanel.remove(bgSliders[1]);
            sliderPanel.remove(bgLabel1);
  
            
            sliderPanel.remove(redSliders[1]);
            sliderPanel.remove(redPercentLabel1);
            sliderPanel.remove(redLabel1);
            
            sliderPanel.remove(greenSliders[1]);
            sliderPanel.remove(greenLabel1);
            sliderPanel.remove(greenPercentLabel1);
            
            sliderPanel.remove(blueSliders[1]);
            sliderPanel.remove(blueLabel1);
            sliderPanel.remove(bluePercentLabel1);
            
            sliderPanel.remove(lumSliders[1]);
            sliderPanel.remove(lumLabel1);
            sliderPanel.remove(lumPercentLabel1);
        }
        
        // Slot 2 is torn down like the others; its sliders keep their values for the rebuild
        // below.
        if (header2 != null)
        {
            sliderPanel.remove(header2);
            header2 = null;
            
            sliderPanel.remove(scaleSliders[2]);
            sliderPanel.remove(scaleLabel2);
            
            sliderPanel.remove(bgSliders[2]);
            sliderPanel.remove(bgLabel2);
  
            
            sliderPanel.remove(redSliders[2]);
            sliderPanel.remove(redLabel2);
            sliderPanel.remove(redPercentLabel2);
            
            sliderPanel.remove(greenSliders[2]);
            sliderPanel.remove(greenLabel2);
            sliderPanel.remove(greenPercentLabel2);
            
            sliderPanel.remove(blueSliders[2]);
            sliderPanel.remove(blueLabel2);
            sliderPanel.remove(bluePercentLabel2);
            
            sliderPanel.remove(lumSliders[2]);
            sliderPanel.remove(lumLabel2);
            sliderPanel.remove(lumPercentLabel2);
        }
        
        // Slot 3 teardown; its value labels stay in their fields and are put back unchanged if the
        // slot is rebuilt.
        if (header3 != null)
        {
            sliderPanel.remove(header3);
            header3 = null;
            
            sliderPanel.remove(scaleSliders[3]);
            sliderPanel.remove(scaleLabel3);
            
            sliderPanel.remove(bgSliders[3]);
            sliderPanel.remove(bgLabel3);
  
            
            sliderPanel.remove(redSliders[3]);
            sliderPanel.remove(redLabel3);
            sliderPanel.remove(redPercentLabel3);
            
            sliderPanel.remove(greenSliders[3]);
            sliderPanel.remove(greenLabel3);
            sliderPanel.remove(greenPercentLabel3);
            
            sliderPanel.remove(blueSliders[3]);
            sliderPanel.remove(blueLabel3);
            sliderPanel.remove(bluePercentLabel3);
            
            sliderPanel.remove(lumSliders[3]);
            sliderPanel.remove(lumLabel3);
            sliderPanel.remove(lumPercentLabel3);
        }
        

        // Slot 4 teardown, the same steps as slot 0.
        if (header4 != null)
        {
            sliderPanel.remove(header4);
            header4 = null;
            
            sliderPanel.remove(scaleSliders[4]);
            sliderPanel.remove(scaleLabel4);
            
            sliderPanel.remove(bgSliders[4]);
            sliderPanel.remove(bgLabel4);
 
            
            sliderPanel.remove(redSliders[4]);
            sliderPanel.remove(redLabel4);
            sliderPanel.remove(redPercentLabel4);
            
            sliderPanel.remove(greenSliders[4]);
            sliderPanel.remove(greenLabel4);
            sliderPanel.remove(greenPercentLabel4);
            
            sliderPanel.remove(blueSliders[4]);
            sliderPanel.remove(blueLabel4);
            sliderPanel.remove(bluePercentLabel4);
            
            sliderPanel.remove(lumSliders[4]);
            sliderPanel.remove(lumLabel4);
            sliderPanel.remove(lumPercentLabel4);
        }
        

        // Slot 5 teardown, the last slot that can hold controls.
        if (header5 != null)
        {
            sliderPanel.remove(header5);
            header5 = null;
            
            sliderPanel.remove(scaleSliders[5]);
            sliderPanel.remove(scaleLabel5);
            
            sliderPanel.remove(bgSliders[5]);
            sliderPanel.remove(bgLabel5);
 
            
            sliderPanel.remove(redSliders[5]);
            sliderPanel.remove(redLabel5);
            sliderPanel.remove(redPercentLabel5);
            
            sliderPanel.remove(greenSliders[5]);
            sliderPanel.remove(greenLabel5);
            sliderPanel.remove(greenPercentLabel5);
            
            sliderPanel.remove(blueSliders[5]);
            sliderPanel.remove(blueLabel5);
            sliderPanel.remove(bluePercentLabel5);
            
            sliderPanel.remove(lumSliders[5]);
            sliderPanel.remove(lumLabel5);
            sliderPanel.remove(lumPercentLabel5);
        }
        
        
        // set the references of channel sliders to null
        //  if a rgb channel has been removed
        if (resultOk)
        {
            // After a confirmed removal the list is one entry shorter, so the old last slot's
            // sliders are cleared; their values were already moved down by the shift loop.
            // Example: dataCount 3 clears index 2. Only slider references are dropped, the slot's
            // labels stay in their fields, and because its red slider is now null the next build
            // of that slot creates fresh controls and labels.
            scaleSliders[dataCount - 1] = null;
            bgSliders[dataCount - 1] = null;
            redSliders[dataCount - 1] = null;
            greenSliders[dataCount - 1] = null;
            blueSliders[dataCount - 1] = null;
            lumSliders[dataCount - 1] = null;
        }
        
        // An empty list leaves the slider panel with only the help text.
        if (selectedData.size() != 0)
        {    
            // Only indexes 0 to 5 have a branch below, so entries past the sixth get no controls,
            // though each is still cast to Object[].
            for (int i = 0; i < selectedData.size(); i++)
            {    
                // Each entry must be an Object[]; any other element type throws ClassCastException
                // here.
                Object[] sd = (Object[]) selectedData.get(i);
                
                // Index 1 gives the header text and index 3 decides which colour slider starts at
                // 100; both must be Strings or the casts throw.
                String baseName = (String) sd[1];
                String channelName = (String) sd[3];
                
                  
                // Slot 0 block: header in row 7, controls in rows 8 to 13.
                if (i == 0)
                {    
                    // Padded with three spaces on each side; recreated on every refresh, so it
                    // shows the base name of whichever entry now sits at this index.
                    header0 = new JLabel("   " + baseName + "   ");
                    header0.setFont(TalbeVik.defaultFont);
                    header0.setForeground(new Color(102,255,255));  

                    // Rows 1 to 6 hold no components and GridBagLayout gives empty rows no height,
                    // so this header follows straight after the help text, with HEADER_INSETS
                    // providing the gap.
                    GridBagConstraints cg = new GridBagConstraints();
                    cg.gridx = 0;
                    cg.gridy = 7;     
                    cg.gridwidth = 3;   
                    cg.insets = HEADER_INSETS;
                    sliderPanel.add(header0, cg);
                    cg = null;
             
                    // The red slider doubles as the marker for the slot's scale, background and
                    // red controls: all three are created together only when it is null, otherwise
                    // the existing sliders and labels are put back with their current values. A
                    // channel-name default therefore applies only when a slot is first built.
                    if (redSliders[0] == null)
                    {    
                        // Scale runs 0 to 10000 and starts at 1000, a factor of 1.
                        scaleSliders[0] = new JSlider(0, 10000, 1000);
                        scaleSliders[0].setPreferredSize(SLIDER_SIZE);
                        scaleSliders[0].setFont(TalbeVik.defaultFont);
                        // Slot 0's scale slider gets XScaleSliderListener4; the listener class
                        // differs per slot, which is why a removal copies values between sliders
                        // instead of moving them.
                        scaleSliders[0].addChangeListener(new XScaleSliderListener4(RatioPanel.this));
                        scaleValue0 = scaleSliders[0].getValue();
                        // Example: 1000 / 1000d gives 1.0, formatted by TalbeVik.numberFormat
                        // after 'x'.
                        scaleLabel0 = new JLabel("x " + TalbeVik.numberFormat.format(scaleValue0/1000d) + " ");
                        scaleLabel0.setFont(TalbeVik.defaultFont);
                        scaleLabel0.setForeground(new Color(255,255,255));

                        // Background runs 800 to 1200 from 1000, so the factor shown ranges from
                        // 0.8 to 1.2.
                        bgSliders[0] = new JSlider(800, 1200, 1000);
                        bgSliders[0].setPreferredSize(SLIDER_SIZE);
                        bgSliders[0].setFont(TalbeVik.defaultFont);
                        // Slot 0's background slider gets BgSliderListener5.
                        bgSliders[0].addChangeListener(new BgSliderListener5(RatioPanel.this));
                        bgValue0 = bgSliders[0].getValue();
                        bgLabel0 = new JLabel("bg " + TalbeVik.numberFormat.format(bgValue0/1000d) + " ");
                        bgLabel0.setFont(TalbeVik.defaultFont);
                        bgLabel0.setForeground(new Color(255,255,255));

                        // Colour sliders start at 0 and are raised to 100 only when the channel
                        // name matches; a null channel name would throw NullPointerException in
                        // the equals call.
                        redSliders[0] = new JSlider(0, 100, 0);
                        // filterNames[1] is the name that selects the red slider.
                        if (channelName.equals(FilterNamePanel.filterNames[1]))
                             redSliders[0].setValue(100);
                        redSliders[0].setPreferredSize(SLIDER_SIZE);
                        redSliders[0].setFont(TalbeVik.defaultFont);
                        redValue0 = redSliders[0].getValue();
                        redLabel0 = new JLabel("R " + redValue0 + " ");
                        redLabel0.setFont(TalbeVik.defaultFont);
                        redLabel0.setForeground(new Color(255,255,255));
                        // Attached after the initial value is set, so the setValue(100) above
                        // notifies no listener.
                        redSliders[0].addChangeListener(sliderListener);

                        // The percent value starts as a copy of the slider value, so a red-filter
                        // channel shows 'T 100 % '.
                        redPercentValue0 = redValue0;
                        redPercentLabel0 = new JLabel("T " + redPercentValue0 + " % ");
                        redPercentLabel0.setFont(TalbeVik.defaultFont);
                        redPercentLabel0.setForeground(new Color(255,255,255));
                    }
                     

                    // Row 8: scale slider in column 0 and its label in column 1.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 8;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleSliders[0], cg);
                    cg = null;

                    cg = new GridBagConstraints();  
                    cg.gridx = 1;
                    cg.gridy = 8;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleLabel0, cg);
                    cg = null;

                    // Row 9: background slider and its label.
                    cg = new GridBagConstraints();  
                    cg.gridx = 0;
                    cg.gridy = 9;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgSliders[0], cg);
                    cg = null;

                    cg = new GridBagConstraints();
                    cg.gridx = 1;
                    cg.gridy = 9;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgLabel0, cg);
                    cg = null;



                    // Row 10: red slider, value label and, in column 2, the percent label.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 10;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redSliders[0], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 10;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redLabel0, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 10;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redPercentLabel0, cg);
                    cg = null;
                    
                    
                    
                    
                    // Green has its own null check, but red and green are created in the same pass
                    // and cleared together, so both are null or both present.
                    if (greenSliders[0] == null)
                    {    
                        greenSliders[0] = new JSlider(0, 100, 0);
                        // filterNames[2] is the name that selects green.
                        if (channelName.equals(FilterNamePanel.filterNames[2]))
                             greenSliders[0].setValue(100);
                        greenSliders[0].setPreferredSize(SLIDER_SIZE);
                        greenSliders[0].setFont(TalbeVik.defaultFont);
                        greenValue0 = greenSliders[0].getValue();
                        greenLabel0 = new JLabel("G " + greenValue0 + " ");
                        greenLabel0.setFont(TalbeVik.defaultFont);
                        greenLabel0.setForeground(new Color(255,255,255));
                        greenSliders[0].addChangeListener(sliderListener);

                        greenPercentValue0 = greenValue0;
                        greenPercentLabel0 = new JLabel("T " + greenPercentValue0 + " % ");
                        greenPercentLabel0.setFont(TalbeVik.defaultFont);
                        greenPercentLabel0.setForeground(new Color(255,255,255));
                    }
                     

                    // Row 11: green slider and its two labels.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 11;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenSliders[0], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 11;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenLabel0, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 11;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenPercentLabel0, cg);
                    cg = null;
                    
                    
                    // Blue follows the same pattern, built only on a slot's first pass.
                    if (blueSliders[0] == null)
                    {    
                        blueSliders[0] = new JSlider(0, 100, 0);
                        // filterNames[3] decides whether blue starts at 100.
                        if (channelName.equals(FilterNamePanel.filterNames[3]))
                             blueSliders[0].setValue(100);
                        blueSliders[0].setPreferredSize(SLIDER_SIZE);
                        blueSliders[0].setFont(TalbeVik.defaultFont);
                        blueValue0 = blueSliders[0].getValue();
                        blueLabel0= new JLabel("B " + blueValue0 + " ");
                        blueLabel0.setFont(TalbeVik.defaultFont);
                        blueLabel0.setForeground(new Color(255,255,255));
                        blueSliders[0].addChangeListener(sliderListener);

                        bluePercentValue0 = blueValue0;
                        bluePercentLabel0 = new JLabel("T " + bluePercentValue0 + " % ");
                        bluePercentLabel0.setFont(TalbeVik.defaultFont);
                        bluePercentLabel0.setForeground(new Color(255,255,255));
                    }
                     

                    // Row 12: blue slider and labels.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 12;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueSliders[0], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 12;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueLabel0, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 12;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bluePercentLabel0, cg);
                    cg = null;



                    // Luminance slider, built only on the slot's first pass.
                    if (lumSliders[0] == null)
                    {    
                        lumSliders[0] = new JSlider(0, 100, 0);
                        // filterNames[4] decides whether luminance starts at 100.
                        if (channelName.equals(FilterNamePanel.filterNames[4]))
                             lumSliders[0].setValue(100);
                        lumSliders[0].setPreferredSize(SLIDER_SIZE);
                        lumSliders[0].setFont(TalbeVik.defaultFont);
                        lumValue0 = lumSliders[0].getValue();
                        lumLabel0 = new JLabel("L " + lumValue0 + " ");
                        lumLabel0.setFont(TalbeVik.defaultFont);
                        lumLabel0.setForeground(new Color(255,255,255));
                        lumSliders[0].addChangeListener(sliderListener);
                        
                        lumPercentValue0 = lumValue0;
                        // The luminance percent label begins with 'L', not 'T'.
                        lumPercentLabel0 = new JLabel("L " + lumPercentValue0 + " % ");
                        lumPercentLabel0.setFont(TalbeVik.defaultFont);
                        lumPercentLabel0.setForeground(new Color(255,255,255));
                    }
                     

                    // Row 13, the last row of slot 0.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 13;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumSliders[0], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 13;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumLabel0, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 13;    
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumPercentLabel0, cg);
                    cg = null;
                    
                    
                }    
                
                 
                // Slot 1 block: header in row 14, controls in rows 15 to 20, built like slot 0 but
                // with its own listener classes.
                if (i == 1)
                {    
                    header1 = new JLabel("   " + baseName + "   ");
                    header1.setFont(TalbeVik.defaultFont);
                    header1.setForeground(new Color(102,255,255));  

                    // Header row 14 = 7 + 7 × 1, seven rows below slot 0's header.
                    GridBagConstraints cg = new GridBagConstraints();
                    cg.gridx = 0;
                    cg.gridy = 14;     
                    cg.gridwidth = 3;   
                    cg.insets = HEADER_INSETS;
                    sliderPanel.add(header1, cg);
                    cg = null;
                    
                    // Slot 1's scale, background and red controls are created only when its red
                    // slider is null; otherwise they are reused with their current values.
                    if (redSliders[1] == null)
                    {    
                        scaleSliders[1] = new JSlider(0, 10000, 1000);
                        scaleSliders[1].setPreferredSize(SLIDER_SIZE);
                        scaleSliders[1].setFont(TalbeVik.defaultFont);
                        // Slot 1's scale listener is XScaleSliderListener5.
                        scaleSliders[1].addChangeListener(new XScaleSliderListener5(RatioPanel.this));
                        scaleValue1 = scaleSliders[1].getValue();
                        scaleLabel1 = new JLabel("x " + TalbeVik.numberFormat.format(scaleValue1/1000d) + " ");
                        scaleLabel1.setFont(TalbeVik.defaultFont);
                        scaleLabel1.setForeground(new Color(255,255,255));

                        bgSliders[1] = new JSlider(800, 1200, 1000);
                        bgSliders[1].setPreferredSize(SLIDER_SIZE);
                        bgSliders[1].setFont(TalbeVik.defaultFont);
                        // Slot 1's background listener is BgSliderListener6.
                        bgSliders[1].addChangeListener(new BgSliderListener6(RatioPanel.this));
                        bgValue1 = bgSliders[1].getValue();
                        bgLabel1 = new JLabel("bg " + TalbeVik.numberFormat.format(bgValue1/1000d) + " ");
                        bgLabel1.setFont(TalbeVik.defaultFont);
                        bgLabel1.setForeground(new Color(255,255,255));

 
                        redSliders[1] = new JSlider(0, 100, 0);
                        // Red starts at 100 when slot 1's channel name equals filterNames[1].
                        if (channelName.equals(FilterNamePanel.filterNames[1]))
                             redSliders[1].setValue(100);
                        redSliders[1].setPreferredSize(SLIDER_SIZE);
                        redSliders[1].setFont(TalbeVik.defaultFont);
                        redValue1 = redSliders[1].getValue();
                        redLabel1 = new JLabel("R " + redValue1 + " ");
                        redLabel1.setFont(TalbeVik.defaultFont);
                        redLabel1.setForeground(new Color(255,255,255));
                        redSliders[1].addChangeListener(sliderListener);
       
                        redPercentValue1 = redValue1;
                        redPercentLabel1 = new JLabel("T " + redPercentValue1 + " % ");
                        redPercentLabel1.setFont(TalbeVik.defaultFont);
                        redPercentLabel1.setForeground(new Color(255,255,255));
                    }
                     

                    // Rows 15 and 16 hold slot 1's scale and background controls.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 15;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleSliders[1], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 15;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleLabel1, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 16;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgSliders[1], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 16;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgLabel1, cg);
                    cg = null;


                    
                    // Row 17: slot 1 red.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 17;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redSliders[1], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 17;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redLabel1, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 17;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redPercentLabel1, cg);
                    cg = null;
                    
                    
                    
                    
                    // Green for slot 1, created on the first pass only.
                    if (greenSliders[1] == null)
                    {    
                        greenSliders[1] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[2]))
                             greenSliders[1].setValue(100);
                        greenSliders[1].setPreferredSize(SLIDER_SIZE);
                        greenSliders[1].setFont(TalbeVik.defaultFont);
                        greenValue1 = greenSliders[1].getValue();
                        greenLabel1 = new JLabel("G " + greenValue1 + " ");
                        greenLabel1.setFont(TalbeVik.defaultFont);
                        greenLabel1.setForeground(new Color(255,255,255));
                        greenSliders[1].addChangeListener(sliderListener);

                        greenPercentValue1 = greenValue1;
                        greenPercentLabel1 = new JLabel("T " + greenPercentValue1 + " % ");
                        greenPercentLabel1.setFont(TalbeVik.defaultFont);
                        greenPercentLabel1.setForeground(new Color(255,255,255));
                    }
                     

                    // Row 18: slot 1 green.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 18;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenSliders[1], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 18;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenLabel1, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 18;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenPercentLabel1, cg);
                    cg = null;
                    
                    
                    
                    // Blue for slot 1, defaulted from filterNames[3].
                    if (blueSliders[1] == null)
                    {    
                        blueSliders[1] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[3]))
                             blueSliders[1].setValue(100);
                        blueSliders[1].setPreferredSize(SLIDER_SIZE);
                        blueSliders[1].setFont(TalbeVik.defaultFont);
                        blueValue1 = blueSliders[1].getValue();
                        blueLabel1 = new JLabel("B " + blueValue1 + " ");
                        blueLabel1.setFont(TalbeVik.defaultFont);
                        blueLabel1.setForeground(new Color(255,255,255));
                        blueSliders[1].addChangeListener(sliderListener);

                        bluePercentValue1 = blueValue1;
                        bluePercentLabel1 = new JLabel("T " + bluePercentValue1 + " % ");
                        bluePercentLabel1.setFont(TalbeVik.defaultFont);
                        bluePercentLabel1.setForeground(new Color(255,255,255));
                    }
                     

                    // Row 19: slot 1 blue.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 19;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueSliders[1], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 19;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueLabel1, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 19;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bluePercentLabel1, cg);
                    cg = null;
                    
                    
                    // Luminance for slot 1, defaulted from filterNames[4].
                    if (lumSliders[1] == null)
                    {    
                        lumSliders[1] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[4]))
                             lumSliders[1].setValue(100);
                        lumSliders[1].setPreferredSize(SLIDER_SIZE);
                        lumSliders[1].setFont(TalbeVik.defaultFont);
                        lumValue1 = lumSliders[1].getValue();
                        lumLabel1 = new JLabel("L " + lumValue1 + " ");
                        lumLabel1.setFont(TalbeVik.defaultFont);
                        lumLabel1.setForeground(new Color(255,255,255));
                        lumSliders[1].addChangeListener(sliderListener);
                
                        lumPercentValue1 = lumValue1;
                        lumPercentLabel1 = new JLabel("L " + lumPercentValue1 + " % ");
                        lumPercentLabel1.setFont(TalbeVik.defaultFont);
                        lumPercentLabel1.setForeground(new Color(255,255,255));
                    }
                     

                    // Row 20 ends slot 1.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 20;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumSliders[1], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 20;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumLabel1, cg);
                    cg = null;
                    
                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 20;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumPercentLabel1, cg);
                    cg = null;
                    
                    
                }   
                
                
                // Slot 2 block: header in row 21, controls in rows 22 to 27.
                if (i == 2)
                {    
                    header2 = new JLabel("   " + baseName + "   ");
                    header2.setFont(TalbeVik.defaultFont);
                    header2.setForeground(new Color(102,255,255));  

                    // Header row 21 = 7 + 7 × 2.
                    GridBagConstraints cg = new GridBagConstraints();
                    cg.gridx = 0;
                    cg.gridy = 21;     
                    cg.gridwidth = 3;   
                    cg.insets = HEADER_INSETS;
                    sliderPanel.add(header2, cg);
                    cg = null;


                    // Guard for slot 2's first-pass scale, background and red controls.
                    if (redSliders[2] == null)
                    {        
                        scaleSliders[2] = new JSlider(0, 10000, 1000);
                        scaleSliders[2].setPreferredSize(SLIDER_SIZE);
                        scaleSliders[2].setFont(TalbeVik.defaultFont);
                        // Slot 2's scale listener is XScaleSliderListener6.
                        scaleSliders[2].addChangeListener(new XScaleSliderListener6(RatioPanel.this));
                        scaleValue2 = scaleSliders[2].getValue();
                        scaleLabel2 = new JLabel("x " + TalbeVik.numberFormat.format(scaleValue2/1000d) + " ");
                        scaleLabel2.setFont(TalbeVik.defaultFont);
                        scaleLabel2.setForeground(new Color(255,255,255));

                        bgSliders[2] = new JSlider(800, 1200, 1000);
                        bgSliders[2].setPreferredSize(SLIDER_SIZE);
                        bgSliders[2].setFont(TalbeVik.defaultFont);
                        // Slot 2's background listener is BgLevelSliderListener.
                        bgSliders[2].addChangeListener(new BgLevelSliderListener(RatioPanel.this));
                        bgValue2 = bgSliders[2].getValue();;
                        bgLabel2 = new JLabel("bg " + TalbeVik.numberFormat.format(bgValue2/1000d) + " ");
                        bgLabel2.setFont(TalbeVik.defaultFont);
                        bgLabel2.setForeground(new Color(255,255,255));

                        // Slot 2 red, defaulted from the channel name at entry index 3.
                        redSliders[2] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[1]))
                             redSliders[2].setValue(100);
                        redSliders[2].setPreferredSize(SLIDER_SIZE);
                        redSliders[2].setFont(TalbeVik.defaultFont);
                        redValue2 = redSliders[2].getValue();
                        redLabel2 = new JLabel("R " + redValue2 + " ");
                        redLabel2.setFont(TalbeVik.defaultFont);
                        redLabel2.setForeground(new Color(255,255,255));
                        redSliders[2].addChangeListener(sliderListener);

                        redPercentValue2 = redValue2;
                        redPercentLabel2 = new JLabel("T " + redPercentValue2 + " % ");
                        redPercentLabel2.setFont(TalbeVik.defaultFont);
                        redPercentLabel2.setForeground(new Color(255,255,255));
                    }
                     

                    // Rows 22 and 23 hold slot 2's scale and background controls.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 22;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleSliders[2], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 22;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleLabel2, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 23;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgSliders[2], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 23;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgLabel2, cg);
                    cg = null;
                    
                    // Row 24: slot 2 red.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 24;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redSliders[2], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 24;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redLabel2, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 24;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redPercentLabel2, cg);
                    cg = null;
                    
                    
                    
                    // Green for slot 2, created on the first pass only.
                    if (greenSliders[2] == null)
                    {    
                        greenSliders[2] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[2]))
                             greenSliders[2].setValue(100);
                        greenSliders[2].setPreferredSize(SLIDER_SIZE);
                        greenSliders[2].setFont(TalbeVik.defaultFont);
                        greenValue2 = greenSliders[2].getValue();
                        greenLabel2 = new JLabel("G " + greenValue2 + " ");
                        greenLabel2.setFont(TalbeVik.defaultFont);
                        greenLabel2.setForeground(new Color(255,255,255));
                        greenSliders[2].addChangeListener(sliderListener);
                
                        greenPercentValue2 = greenValue2;
                        greenPercentLabel2 = new JLabel("T " + greenPercentValue2 + " % ");
                        greenPercentLabel2.setFont(TalbeVik.defaultFont);
                        greenPercentLabel2.setForeground(new Color(255,255,255));
                    }
                     

                    // Row 25: slot 2 green.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 25;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenSliders[2], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 25;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenLabel2, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 25;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenPercentLabel2, cg);
                    cg = null;
                    
                    
                    
                    // Blue for slot 2.
                    if (blueSliders[2] == null)
                    {    
                        blueSliders[2] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[3]))
                             blueSliders[2].setValue(100);
                        blueSliders[2].setPreferredSize(SLIDER_SIZE);
                        blueSliders[2].setFont(TalbeVik.defaultFont);
                        blueValue2 = blueSliders[2].getValue();
                        blueLabel2 = new JLabel("B " + blueValue2 + " ");
                        blueLabel2.setFont(TalbeVik.defaultFont);
                        blueLabel2.setForeground(new Color(255,255,255));
                        blueSliders[2].addChangeListener(sliderListener);

                        bluePercentValue2 = blueValue2;
                        bluePercentLabel2 = new JLabel("T " + bluePercentValue2 + " % ");
                        bluePercentLabel2.setFont(TalbeVik.defaultFont);
                        bluePercentLabel2.setForeground(new Color(255,255,255));
                    }
                     

                    // Row 26: slot 2 blue.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 26;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueSliders[2], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 26;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueLabel2, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 26;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bluePercentLabel2, cg);
                    cg = null;

                    
                    
                    // Luminance for slot 2.
                    if (lumSliders[2] == null)
                    {    
                        lumSliders[2] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[4]))
                             lumSliders[2].setValue(100);
                        lumSliders[2].setPreferredSize(SLIDER_SIZE);
                        lumSliders[2].setFont(TalbeVik.defaultFont);
                        lumValue2 = lumSliders[2].getValue();
                        lumLabel2 = new JLabel("L " + lumValue2 + " ");
                        lumLabel2.setFont(TalbeVik.defaultFont);
                        lumLabel2.setForeground(new Color(255,255,255));
                        lumSliders[2].addChangeListener(sliderListener);

                        lumPercentValue2 = lumValue2;
                        lumPercentLabel2 = new JLabel("L " + lumPercentValue2 + " % ");
                        lumPercentLabel2.setFont(TalbeVik.defaultFont);
                        lumPercentLabel2.setForeground(new Color(255,255,255));
                    }    
                     

                    // Row 27 ends slot 2.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 27;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumSliders[2], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 27;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumLabel2, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy =27 ;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumPercentLabel2, cg);
                    cg = null;

                }    
                
                
                // Slot 3 block: header in row 28, controls in rows 29 to 34.
                if (i == 3)
                {    
                    header3 = new JLabel("   " + baseName + "   ");
                    header3.setFont(TalbeVik.defaultFont);
                    header3.setForeground(new Color(102,255,255));  

                    // Header row 28 = 7 + 7 × 3.
                    GridBagConstraints cg = new GridBagConstraints();
                    cg.gridx = 0;
                    cg.gridy = 28;     
                    cg.gridwidth = 3;   
                    cg.insets = HEADER_INSETS;
                    sliderPanel.add(header3, cg);
                    cg = null;

                    // Guard for slot 3's first-pass scale, background and red controls.
                    if (redSliders[3] == null)
                    {
                        scaleSliders[3] = new JSlider(0, 10000, 1000);
                        scaleSliders[3].setPreferredSize(SLIDER_SIZE);
                        scaleSliders[3].setFont(TalbeVik.defaultFont);
                        // Slot 3's scale listener is XScaleSliderListener.
                        scaleSliders[3].addChangeListener(new XScaleSliderListener(RatioPanel.this));
                        scaleValue3 = scaleSliders[3].getValue();
                        scaleLabel3 = new JLabel("x " + TalbeVik.numberFormat.format(scaleValue3/1000d) + " ");
                        scaleLabel3.setFont(TalbeVik.defaultFont);
                        scaleLabel3.setForeground(new Color(255,255,255));

                        bgSliders[3] = new JSlider(800, 1200, 1000);
                        bgSliders[3].setPreferredSize(SLIDER_SIZE);
                        bgSliders[3].setFont(TalbeVik.defaultFont);
                        // Slot 3's background listener is BgSliderListener2.
                        bgSliders[3].addChangeListener(new BgSliderListener2(RatioPanel.this));
                        bgValue3 = bgSliders[3].getValue();
                        bgLabel3 = new JLabel("bg " + TalbeVik.numberFormat.format(bgValue3/1000d) + " ");
                        bgLabel3.setFont(TalbeVik.defaultFont);
                        bgLabel3.setForeground(new Color(255,255,255));

                        // Slot 3 red, at 100 only for a red filter name.
                        redSliders[3] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[1]))
                             redSliders[3].setValue(100);
                        redSliders[3].setPreferredSize(SLIDER_SIZE);
                        redSliders[3].setFont(TalbeVik.defaultFont);
                        redValue3 = redSliders[3].getValue();
                        redLabel3 = new JLabel("R " + redValue3 + " ");
                        redLabel3.setFont(TalbeVik.defaultFont);
                        redLabel3.setForeground(new Color(255,255,255));
                        redSliders[3].addChangeListener(sliderListener);

                        redPercentValue3 = redValue3;
                        redPercentLabel3 = new JLabel("T " + redPercentValue3 + " % ");
                        redPercentLabel3.setFont(TalbeVik.defaultFont);
                        redPercentLabel3.setForeground(new Color(255,255,255));
                    }    
                     

                    // Rows 29 and 30 hold slot 3's scale and background controls.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 29;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleSliders[3], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 29;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleLabel3, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 30;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgSliders[3], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 30;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgLabel3, cg);
                    cg = null;


                    // Row 31: slot 3 red.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 31;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redSliders[3], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 31;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redLabel3, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 31;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redPercentLabel3, cg);
                    cg = null;

                    
                    
                    
                    // Green for slot 3, created on the first pass only.
                    if (greenSliders[3] == null)
                    {    
                        greenSliders[3] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[2]))
                             greenSliders[3].setValue(100);
                        greenSliders[3].setPreferredSize(SLIDER_SIZE);
                        greenSliders[3].setFont(TalbeVik.defaultFont);
                        greenValue3 = greenSliders[3].getValue();
                        greenLabel3 = new JLabel("G " + greenValue3 + " ");
                        greenLabel3.setFont(TalbeVik.defaultFont);
                        greenLabel3.setForeground(new Color(255,255,255));
                        greenSliders[3].addChangeListener(sliderListener);
                
                        greenPercentValue3 = greenValue3;
                        greenPercentLabel3 = new JLabel("T " + greenPercentValue3 + " % ");
                        greenPercentLabel3.setFont(TalbeVik.defaultFont);
                        greenPercentLabel3.setForeground(new Color(255,255,255));
                    }    
                     

                    // Row 32: slot 3 green.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 32;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenSliders[3], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 32;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenLabel3, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 32;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenPercentLabel3, cg);
                    cg = null;

                    
                    
                    // Blue for slot 3.
                    if (blueSliders[3] == null)
                    {    
                        blueSliders[3] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[3]))
                             blueSliders[3].setValue(100);
                        blueSliders[3].setPreferredSize(SLIDER_SIZE);
                        blueSliders[3].setFont(TalbeVik.defaultFont);
                        blueValue3 = blueSliders[3].getValue();
                        blueLabel3 = new JLabel("B " + blueValue3 + " ");
                        blueLabel3.setFont(TalbeVik.defaultFont);
                        blueLabel3.setForeground(new Color(255,255,255));
                        blueSliders[3].addChangeListener(sliderListener);
                
                        bluePercentValue3 = blueValue3;
                        bluePercentLabel3 = new JLabel("T " + bluePercentValue3 + " % ");
                        bluePercentLabel3.setFont(TalbeVik.defaultFont);
                        bluePercentLabel3.setForeground(new Color(255,255,255));
                    }    
                     

                    // Row 33: slot 3 blue.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 33;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueSliders[3], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 33;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueLabel3, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 33;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bluePercentLabel3, cg);
                    cg = null;

                    
                    
                    
                    // Luminance for slot 3.
                    if (lumSliders[3] == null)
                    {    
                        lumSliders[3] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[4]))
                             lumSliders[3].setValue(100);
                        lumSliders[3].setPreferredSize(SLIDER_SIZE);
                        lumSliders[3].setFont(TalbeVik.defaultFont);
                        lumValue3 = lumSliders[3].getValue();
                        lumLabel3 = new JLabel("L " + lumValue3 + " ");
                        lumLabel3.setFont(TalbeVik.defaultFont);
                        lumLabel3.setForeground(new Color(255,255,255));
                        lumSliders[3].addChangeListener(sliderListener);
                
                        lumPercentValue3 = lumValue3;
                        lumPercentLabel3 = new JLabel("L " + lumPercentValue3 + " % ");
                        lumPercentLabel3.setFont(TalbeVik.defaultFont);
                        lumPercentLabel3.setForeground(new Color(255,255,255));
                    }    
                     

                    // Row 34 ends slot 3.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 34;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumSliders[3], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 34;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumLabel3, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 34;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumPercentLabel3, cg);
                    cg = null;
                    
                    
                }    
                
                
                 
                // Slot 4 block: header in row 35, controls in rows 36 to 41.
                if (i == 4)
                {    
                    header4 = new JLabel("   " + baseName + "   ");
                    header4.setFont(TalbeVik.defaultFont);
                    header4.setForeground(new Color(102,255,255));  

                    // Header row 35 = 7 + 7 × 4.
                    GridBagConstraints cg = new GridBagConstraints();
                    cg.gridx = 0;
                    cg.gridy = 35;     
                    cg.gridwidth = 3;   
                    cg.insets = HEADER_INSETS;
                    sliderPanel.add(header4, cg);
                    cg = null;

                    // Guard for slot 4's first-pass scale, background and red controls.
                    if (redSliders[4] == null)
                    {        
                        scaleSliders[4] = new JSlider(0, 10000, 1000);
                        scaleSliders[4].setPreferredSize(SLIDER_SIZE);
                        scaleSliders[4].setFont(TalbeVik.defaultFont);
                        // Slot 4's scale listener is XScaleSliderListener2.
                        scaleSliders[4].addChangeListener(new XScaleSliderListener2(RatioPanel.this));
                        scaleValue4 = scaleSliders[4].getValue();
                        scaleLabel4 = new JLabel("x " + TalbeVik.numberFormat.format(scaleValue4/1000d) + " ");
                        scaleLabel4.setFont(TalbeVik.defaultFont);
                        scaleLabel4.setForeground(new Color(255,255,255));

                        bgSliders[4] = new JSlider(800, 1200, 1000);
                        bgSliders[4].setPreferredSize(SLIDER_SIZE);
                        bgSliders[4] .setFont(TalbeVik.defaultFont);
                        // Slot 4's background listener is BgSliderListener3.
                        bgSliders[4].addChangeListener(new BgSliderListener3(RatioPanel.this));
                        bgValue4 = bgSliders[4].getValue();
                        bgLabel4 = new JLabel("bg " + TalbeVik.numberFormat.format(bgValue4/1000d) + " ");
                        bgLabel4 .setFont(TalbeVik.defaultFont);
                        bgLabel4 .setForeground(new Color(255,255,255));


                        // Slot 4 red, at 100 only for a red filter name.
                        redSliders[4] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[1]))
                             redSliders[4].setValue(100);
                        redSliders[4].setPreferredSize(SLIDER_SIZE);
                        redSliders[4].setFont(TalbeVik.defaultFont);
                        redValue4 = redSliders[4].getValue();
                        redLabel4 = new JLabel("R " + redValue4 + " ");
                        redLabel4.setFont(TalbeVik.defaultFont);
                        redLabel4.setForeground(new Color(255,255,255));
                        redSliders[4].addChangeListener(sliderListener);

                        redPercentValue4 = redValue4;
                        redPercentLabel4 = new JLabel("T " + redPercentValue4 + " % ");
                        redPercentLabel4.setFont(TalbeVik.defaultFont);
                        redPercentLabel4.setForeground(new Color(255,255,255));
                    }    
                     

                    // Rows 36 and 37 hold slot 4's scale and background controls.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 36;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleSliders[4], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 36;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleLabel4, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 37;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgSliders[4], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 37;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgLabel4, cg);
                    cg = null;



                    // Row 38: slot 4 red.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 38;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redSliders[4], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 38;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redLabel4, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 38;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redPercentLabel4, cg);
                    cg = null;
                    
                    
                    // Green for slot 4, created on the first pass only.
                    if (greenSliders[4] == null)
                    {    
                        greenSliders[4] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[2]))
                             greenSliders[4].setValue(100);
                        greenSliders[4].setPreferredSize(SLIDER_SIZE);
                        greenSliders[4].setFont(TalbeVik.defaultFont);
                        greenValue4 = greenSliders[4].getValue();
                        greenLabel4 = new JLabel("G " + greenValue4 + " ");
                        greenLabel4.setFont(TalbeVik.defaultFont);
                        greenLabel4.setForeground(new Color(255,255,255));
                        greenSliders[4].addChangeListener(sliderListener);
                
                        greenPercentValue4 = greenValue4;
                        greenPercentLabel4 = new JLabel("T " + greenPercentValue4 + " % ");
                        greenPercentLabel4.setFont(TalbeVik.defaultFont);
                        greenPercentLabel4.setForeground(new Color(255,255,255));
                    }    
                     

                    // Row 39: slot 4 green.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 39;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenSliders[4], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 39;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenLabel4, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 39;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenPercentLabel4, cg);
                    cg = null;
                    
                    
                    
                    // Blue for slot 4.
                    if (blueSliders[4] == null)
                    {    
                        blueSliders[4] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[3]))
                             blueSliders[4].setValue(100);
                        blueSliders[4].setPreferredSize(SLIDER_SIZE);
                        blueSliders[4].setFont(TalbeVik.defaultFont);
                        blueValue4 = blueSliders[4].getValue();
                        blueLabel4 = new JLabel("B " + blueValue4 + " ");
                        blueLabel4.setFont(TalbeVik.defaultFont);
                        blueLabel4.setForeground(new Color(255,255,255));
                        blueSliders[4].addChangeListener(sliderListener);
                
                        bluePercentValue4 = blueValue4;
                        bluePercentLabel4 = new JLabel("T " + bluePercentValue4 + " % ");
                        bluePercentLabel4.setFont(TalbeVik.defaultFont);
                        bluePercentLabel4.setForeground(new Color(255,255,255));
                    }    
                     

                    // Row 40: slot 4 blue.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 40;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueSliders[4], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 40;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueLabel4, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 40;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bluePercentLabel4, cg);
                    cg = null;

                    
                    
                    // Luminance for slot 4.
                    if (lumSliders[4] == null)
                    {    
                        lumSliders[4] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[4]))
                             lumSliders[4].setValue(100);
                        lumSliders[4].setPreferredSize(SLIDER_SIZE);
                        lumSliders[4].setFont(TalbeVik.defaultFont);
                        lumValue4 = lumSliders[4].getValue();
                        lumLabel4 = new JLabel("L " + lumValue4 + " ");
                        lumLabel4.setFont(TalbeVik.defaultFont);
                        lumLabel4.setForeground(new Color(255,255,255));
                        lumSliders[4].addChangeListener(sliderListener);
                
                        lumPercentValue4 = lumValue4;
                        lumPercentLabel4 = new JLabel("L " + lumPercentValue4 + " % ");
                        lumPercentLabel4.setFont(TalbeVik.defaultFont);
                        lumPercentLabel4.setForeground(new Color(255,255,255));
                    }    
                     

                    // Row 41 ends slot 4.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 41;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumSliders[4], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 41;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumLabel4, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 41;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumPercentLabel4, cg);
                    cg = null;
                    
                    
                }    
                
                
                // Slot 5 block, the last one: header in row 42, controls in rows 43 to 48.
                if (i == 5)
                {    
                    header5 = new JLabel("   " + baseName + "   ");
                    header5.setFont(TalbeVik.defaultFont);
                    header5.setForeground(new Color(102,255,255));  

                    // Header row 42 = 7 + 7 × 5.
                    GridBagConstraints cg = new GridBagConstraints();
                    cg.gridx = 0;
                    cg.gridy = 42;     
                    cg.gridwidth = 3;   
                    cg.insets = HEADER_INSETS;
                    sliderPanel.add(header5, cg);
                    cg = null;

                    // Guard for slot 5's first-pass scale, background and red controls.
                    if (redSliders[5] == null)
                    {    
                        scaleSliders[5] = new JSlider(0, 10000, 1000);
                        scaleSliders[5].setPreferredSize(SLIDER_SIZE);
                        scaleSliders[5].setFont(TalbeVik.defaultFont);
                        // Slot 5's scale listener is XScaleSliderListener3.
                        scaleSliders[5].addChangeListener(new XScaleSliderListener3(RatioPanel.this));
                        scaleValue5 = scaleSliders[5].getValue();
                        scaleLabel5 = new JLabel("x " + TalbeVik.numberFormat.format(scaleValue5/1000d) + " ");
                        scaleLabel5.setFont(TalbeVik.defaultFont);
                        scaleLabel5.setForeground(new Color(255,255,255));

                        bgSliders[5] = new JSlider(800, 1200, 1000);
                        bgSliders[5].setPreferredSize(SLIDER_SIZE);
                        bgSliders[5].setFont(TalbeVik.defaultFont);
                        // Slot 5's background listener is BgSliderListener4.
                        bgSliders[5].addChangeListener(new BgSliderListener4(RatioPanel.this));
                        bgValue5 = bgSliders[5].getValue();
                        bgLabel5 = new JLabel("bg " + TalbeVik.numberFormat.format(bgValue5/1000d) + " ");
                        bgLabel5 .setFont(TalbeVik.defaultFont);
                        bgLabel5 .setForeground(new Color(255,255,255));


                        // Slot 5 red, at 100 only for a red filter name.
                        redSliders[5] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[1]))
                             redSliders[5].setValue(100);
                        redSliders[5].setPreferredSize(SLIDER_SIZE);
                        redSliders[5].setFont(TalbeVik.defaultFont);
                        redValue5 = redSliders[5].getValue();
                        redLabel5 = new JLabel("R " + redValue5 + " ");
                        redLabel5.setFont(TalbeVik.defaultFont);
                        redLabel5.setForeground(new Color(255,255,255));
                        redSliders[5].addChangeListener(sliderListener);

                        redPercentValue5 = redValue5;
                        redPercentLabel5 = new JLabel("T " + redPercentValue5 + " % ");
                        redPercentLabel5.setFont(TalbeVik.defaultFont);
                        redPercentLabel5.setForeground(new Color(255,255,255));
                    }    
                     

                    // Rows 43 and 44 hold slot 5's scale and background controls.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 43;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleSliders[5], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 43;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(scaleLabel5, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 44;    
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgSliders[5], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 44;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bgLabel5, cg);
                    cg = null;

                    

                    // Row 45: slot 5 red.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 45;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redSliders[5], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 45;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redLabel5, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 45;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(redPercentLabel5, cg);
                    cg = null;
                    
                    
                    // Green for slot 5, created on the first pass only.
                    if (greenSliders[5] == null)
                    {    
                        greenSliders[5] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[2]))
                             greenSliders[5].setValue(100);
                        greenSliders[5].setPreferredSize(SLIDER_SIZE);
                        greenSliders[5].setFont(TalbeVik.defaultFont);
                        greenValue5 = greenSliders[5].getValue();
                        greenLabel5 = new JLabel("G " + greenValue5 + " ");
                        greenLabel5.setFont(TalbeVik.defaultFont);
                        greenLabel5.setForeground(new Color(255,255,255));
                        greenSliders[5].addChangeListener(sliderListener);
                
                        greenPercentValue5 = greenValue5;
                        greenPercentLabel5 = new JLabel("T " + greenPercentValue5 + " % ");
                        greenPercentLabel5.setFont(TalbeVik.defaultFont);
                        greenPercentLabel5.setForeground(new Color(255,255,255));
                    }    
                     

                    // Row 46: slot 5 green.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 46;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenSliders[5], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 46;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenLabel5, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 46;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(greenPercentLabel5, cg);
                    cg = null;
                    
                    
                    
                    // Blue for slot 5.
                    if (blueSliders[5] == null)
                    {    
                        blueSliders[5] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[3]))
                             blueSliders[5].setValue(100);
                        blueSliders[5].setPreferredSize(SLIDER_SIZE);
                        blueSliders[5].setFont(TalbeVik.defaultFont);
                        blueValue5 = blueSliders[5].getValue();
                        blueLabel5 = new JLabel("B " + blueValue5 + " ");
                        blueLabel5.setFont(TalbeVik.defaultFont);
                        blueLabel5.setForeground(new Color(255,255,255));
                        blueSliders[5].addChangeListener(sliderListener);
                
                        bluePercentValue5 = blueValue5;
                        bluePercentLabel5 = new JLabel("T " + bluePercentValue5 + " % ");
                        bluePercentLabel5.setFont(TalbeVik.defaultFont);
                        bluePercentLabel5.setForeground(new Color(255,255,255));
                    }    
                     

                    // Row 47: slot 5 blue.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 47;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueSliders[5], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 47;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(blueLabel5, cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 47;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(bluePercentLabel5, cg);
                    cg = null;

                    // Luminance for slot 5.
                    if (lumSliders[5] == null)
                    {    
                        lumSliders[5] = new JSlider(0, 100, 0);
                        if (channelName.equals(FilterNamePanel.filterNames[4]))
                             lumSliders[5].setValue(100);
                        lumSliders[5].setPreferredSize(SLIDER_SIZE);
                        lumSliders[5].setFont(TalbeVik.defaultFont);
                        lumValue5 = lumSliders[5].getValue();
                        lumLabel5 = new JLabel("L " + lumValue5 + " ");
                        lumLabel5.setFont(TalbeVik.defaultFont);
                        lumLabel5.setForeground(new Color(255,255,255));
                        lumSliders[5].addChangeListener(sliderListener);
                
                        lumPercentValue5 = lumValue5;
                        lumPercentLabel5 = new JLabel("L " + lumPercentValue5 + " % ");
                        lumPercentLabel5.setFont(TalbeVik.defaultFont);
                        lumPercentLabel5.setForeground(new Color(255,255,255));
                    }    
                     

                    // Row 48, the last grid row any slot uses.
                    cg = new GridBagConstraints();   
                    cg.gridx = 0;
                    cg.gridy = 48;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumSliders[5], cg);
                    cg = null;

                    cg = new GridBagConstraints();   
                    cg.gridx = 1;
                    cg.gridy = 48;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumLabel5, cg);
                    cg = null;
                    
                    cg = new GridBagConstraints();   
                    cg.gridx = 2;
                    cg.gridy = 48;     
                    cg.gridwidth = 1;   
                    sliderPanel.add(lumPercentLabel5, cg);
                    cg = null;
                    
                }    
            }     
        }     
               
            
        // nudge the first red slider away from its value and back again
        if (redSliders[0] != null)
        {    
            // The shared mixer listener receives two change events while the value ends where it
            // began. Example: 80 goes to 55 and back to 80; 30 goes to 55 and back to 30.
            // Splitting at 50 keeps both steps inside 0 to 100, so neither setValue is clamped and
            // the value is restored exactly. Nothing happens when slot 0 has no red slider, as
            // before any data is loaded.
            if (redSliders[0].getValue() > 50)
            {    
                redSliders[0].setValue(redSliders[0].getValue() - 25);
                redSliders[0].setValue(redSliders[0].getValue() + 25);
            }    
            else
            {    
                redSliders[0].setValue(redSliders[0].getValue() + 25);
                redSliders[0].setValue(redSliders[0].getValue() - 25);
            }    
        }    

        // Cleared on every refresh, so a later refresh does not apply this removal again.
        removalPending = false;
        
        // revalidate lays the panel out again after components were removed and added; repaint
        // then redraws it.
        revalidate();
        repaint();
    }
    
    
    /**
     * Builds the button bar above a scrollable slider panel. Channel rows are added later by
     * refreshPanel, and the help text stays in row 0.
     */
    public RatioPanel() 
    {
        

        // Buttons first, then the slider panel with its help text, then both go into this panel's
        // BorderLayout; the colour-slider listener is made before any refresh can need it.
        buttonPanel = new JPanel();
        
           
        // Each button's action command equals its label, and actionPerformed matches on these
        // strings.
        createButton = new JButton("create");
        createButton.setActionCommand("create");
        createButton.addActionListener(this);
        createButton.setFont(TalbeVik.defaultFont);
        createButton.setBackground(Color.DARK_GRAY);
        createButton.setForeground(new Color(204,255,255));
        
        
        cancelButton = new JButton("cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.setFont(TalbeVik.defaultFont);
        cancelButton.setBackground(Color.DARK_GRAY);
        cancelButton.setForeground(new Color(204,255,255));
        
        calculateButton = new JButton("calculate");
        calculateButton.setActionCommand("calculate");
        calculateButton.addActionListener(this);
        calculateButton.setFont(TalbeVik.defaultFont);
        calculateButton.setBackground(Color.DARK_GRAY);
        calculateButton.setForeground(new Color(204,255,255));
        
        addButton = new JButton("add");
        addButton.setActionCommand("add");
        addButton.addActionListener(this);
        addButton.setFont(TalbeVik.defaultFont);
        addButton.setBackground(Color.DARK_GRAY);
        addButton.setForeground(new Color(204,255,255));
        
        removeButton = new JButton("remove");
        removeButton.setActionCommand("remove");
        removeButton.addActionListener(this);
        removeButton.setFont(TalbeVik.defaultFont);
        removeButton.setBackground(Color.DARK_GRAY);
        removeButton.setForeground(new Color(204,255,255));
        
        // Button bar: two 100-pixel columns and three 20-pixel rows, with remove and add on top,
        // calculate across the middle, and cancel and create at the bottom.
        GridBagLayout layout = new GridBagLayout();
        layout.columnWidths = new int[] {100, 100};
        layout.rowHeights = new int[] {20, 20, 20};
        buttonPanel.setLayout(layout);
        buttonPanel.setBackground(Color.BLACK);
        
        // fill BOTH stretches each button to its cell; the 12-pixel top inset on row 0 and bottom
        // inset on row 2 pad the bar.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;        
        c.gridwidth = 1;           
        c.fill = GridBagConstraints.BOTH;      
        c.insets = new Insets(12,2,2,2);
        buttonPanel.add(addButton, c);
        c = null;
        
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;        
        c.gridwidth = 1;      
        c.fill = GridBagConstraints.BOTH;      
        c.insets = new Insets(12,2,2,2);
        buttonPanel.add(removeButton, c);
        c = null;

        // gridwidth 2 makes calculate as wide as both columns.
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;        
        c.gridwidth = 2;        
        c.fill = GridBagConstraints.BOTH;      
        c.insets = new Insets(2,2,2,2);
        buttonPanel.add(calculateButton, c);
        c = null;
        
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;        
        c.gridwidth = 1;        
        c.fill = GridBagConstraints.BOTH;      
        c.insets = new Insets(2,2,12,2);
        buttonPanel.add(cancelButton, c);
        c = null;
        
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 2;        
        c.gridwidth = 1;        
        c.fill = GridBagConstraints.BOTH;      
        c.insets = new Insets(2,2,12,2);
        buttonPanel.add(createButton, c);
        c = null;
        
        // Content wider than the view cannot be scrolled sideways; the vertical bar shows only
        // when the slots outgrow the height.
        scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
	// Each scroll unit moves 16 pixels.
	scrollPane.getVerticalScrollBar().setUnitIncrement(16);       

        sliderPanel = new JPanel();
       
        // Read-only, so the instructions cannot be edited, with a margin of 5 on every side.
        helpText = new JTextArea();
        helpText.setMargin(new Insets(5, 5, 5, 5));
        helpText.setEditable(false);
        helpText.setFont(TalbeVik.defaultFont);
        helpText.setBackground(Color.DARK_GRAY);
        helpText.setForeground(new Color(204,255,255));
        
               
        helpText.append("   " + System.lineSeparator());
        helpText.append(" add data and select the ratios " + System.lineSeparator());
        helpText.append("          per channel           " + System.lineSeparator());
        helpText.append("  " + System.lineSeparator());
        helpText.append("   click on calculate to show   " + System.lineSeparator());
        helpText.append("      the current result        " + System.lineSeparator());
        helpText.append("  " + System.lineSeparator());
        helpText.append("    click on create to save     " + System.lineSeparator());
        helpText.append("      the current result        " + System.lineSeparator());
        
              
        // Column 0 is 120 wide to fit SLIDER_SIZE; columns 1 and 2 hold the value and percent
        // labels.
        layout = new GridBagLayout();
        layout.columnWidths = new int[] {120, 40,  40};
        sliderPanel.setLayout(layout);
        sliderPanel .setBackground(Color.BLACK);
        
        // Help text spans all three columns in row 0, above the channel rows that start at row 7.
        c = new GridBagConstraints();  
        c.gridx = 0;
        c.gridy = 0;     
        c.gridwidth = 3;   
        sliderPanel.add(helpText, c);
        
        c = null;
        
        // show the slider panel inside the scroll pane
        scrollPane.setViewportView(sliderPanel);

        
        // BorderLayout keeps the button bar fixed at the top while the scroll pane takes the rest
        // of the space.
        setLayout(new BorderLayout());
        add(buttonPanel, BorderLayout.PAGE_START);
        add(scrollPane, BorderLayout.CENTER);
        setBorder(new LineBorder((Color.LIGHT_GRAY)));
        
        // Made here, before any refresh, because every colour and luminance slider built by
        // refreshPanel is given this one listener.
        sliderListener = new MixerSliderListener(this);
        
        
        // A newly built panel starts as not cancelled.
        cancelled = false;
        
        // Showing is queued rather than done now, so the panel reaches the window only after this
        // constructor has returned.
        SwingUtilities.invokeLater(new ShowPanelRunnable(RatioPanel.this));
        

    }  
    

    /**
     * Drops this panel's references to its listener, buttons, headers, most labels, slider arrays
     * and data list; it removes no components from any container. Afterwards the slider arrays and
     * selectedData are null, so refreshPanel and the add and remove commands must not run on this
     * instance again.
     */
    private void releaseResources()
    {
        
        // Dropped first; the sliders still hold their own references to it.
        sliderListener = null;
        
        createButton = null;
        cancelButton = null;
        calculateButton = null;
        addButton = null;
        removeButton = null;

        helpText = null;     
   
        header0 = null;
        header1 = null;
        header2 = null;
        header3 = null;
        header4 = null;
        header5 = null;
        
        blueLabel0 = null;
        greenLabel0 = null;
        redLabel0 = null;
        
        blueLabel1 = null;
        greenLabel1 = null;
        redLabel1 = null;
        
        blueLabel2 = null;
        greenLabel2 = null;
        redLabel2 = null;
        
        blueLabel3 = null;
        greenLabel3 = null;
        redLabel3 = null;
        
        blueLabel4 = null;
        greenLabel4 = null;
        redLabel4 = null;
        
        blueLabel5 = null;
        greenLabel5 = null;
        redLabel5 = null;
        
        scaleLabel5 = null;
        scaleLabel4 = null;
        scaleLabel3 = null;
        scaleLabel2 = null;
        scaleLabel1 = null;
        scaleLabel0 = null;
        
        bgLabel5 = null;
        bgLabel4 = null;
        bgLabel3 = null;
        bgLabel2 = null;
        bgLabel1 = null;
        bgLabel0 = null;
        
        lumPercentLabel0 = null;
        lumLabel0 = null;
        
        lumPercentLabel1 = null;
        lumLabel1 = null;
        
        lumPercentLabel2 = null;
        lumLabel2 = null;
        
        lumPercentLabel3 = null;
        lumLabel3 = null;
        
        lumPercentLabel4 = null;
        lumLabel4 = null;
        
        lumPercentLabel5 = null;
        lumLabel5 = null;

             
        // Each slider array is emptied slot by slot and then the field itself is nulled.
        this.scaleSliders[0] = this.scaleSliders[1] = this.scaleSliders[2] = this.scaleSliders[3] = this.scaleSliders[4] = this.scaleSliders[5] = null;
        this.scaleSliders = null;
        
        this.bgSliders[0] = this.bgSliders[1] = this.bgSliders[2] = this.bgSliders[3] = this.bgSliders[4] = this.bgSliders[5] = null;
        this.bgSliders = null;
        
        
        this.redSliders[0] = this.redSliders[1] = this.redSliders[2] = this.redSliders[3] = this.redSliders[4] = this.redSliders[5] = null;
        this.redSliders = null;
        
        this.greenSliders[0] = this.greenSliders[1] = this.greenSliders[2] = this.greenSliders[3] = this.greenSliders[4] = this.greenSliders[5] = null;
        this.greenSliders = null;
        
        this.blueSliders[0] = this.blueSliders[1] = this.blueSliders[2] = this.blueSliders[3] = this.blueSliders[4] = this.blueSliders[5] = null;
        this.blueSliders = null;
        
        this.lumSliders[0] = this.lumSliders[1] = this.lumSliders[2] = this.lumSliders[3] = this.lumSliders[4] = this.lumSliders[5] = null;
        this.lumSliders = null;
        
        // clear empties the list object this field points to, so any other holder of the same
        // object also sees it empty, before the field is dropped.
        selectedData.clear();
        selectedData = null;

    }    
    
    /**
     * Swaps the default tool panel out of TalbeVik.toolContainer for toolHolderPanel holding this
     * panel, then takes the right-hand component out of the main split pane after saving the
     * divider position.
     */
    final void showPanel()
    {
        setOpaque(true);
        // This panel goes into the holder's centre before the holder replaces the default panel in
        // the container.
        TalbeVik.toolHolderPanel.add(RatioPanel.this, BorderLayout.CENTER);
        TalbeVik.toolHolderPanel.setVisible(true);
        TalbeVik.toolContainer.remove(TalbeVik.defaultToolPanel);
        TalbeVik.toolContainer.add(TalbeVik.toolHolderPanel);
        // updateUI makes the container pick up the swapped child at once.
        TalbeVik.toolContainer.updateUI();
        TalbeVik.defaultToolPanel.setVisible(false);
        
        // Read before the right component is removed; hidePanel restores it only after putting
        // that component back.
        RatioPanel.this.dividerLocation = TalbeVik.mainSplitPane.getDividerLocation();
        TalbeVik.mainSplitPane.remove(TalbeVik.splitRightComponent);
    }
    
    
    /**
     * Undoes showPanel: the default panel returns to the container, this panel leaves the holder,
     * and the right component and divider position are restored. dividerLocation is 0 unless
     * showPanel ran first.
     */
    final void hidePanel()
    {
        TalbeVik.defaultToolPanel.setVisible(true);
        TalbeVik.toolContainer.remove(TalbeVik.toolHolderPanel);
        TalbeVik.toolContainer.add(TalbeVik.defaultToolPanel);
        TalbeVik.toolContainer.updateUI();
        TalbeVik.toolHolderPanel.setVisible(false);
        TalbeVik.toolHolderPanel.remove(RatioPanel.this);
        
        TalbeVik.mainSplitPane.setRightComponent(TalbeVik.splitRightComponent);
        // Set after the right component is back, so the divider returns to where it was when
        // showPanel ran.
        TalbeVik.mainSplitPane.setDividerLocation(dividerLocation);
    }

    
    /**
     * Linear scan for the largest value. It needs at least one element, since an empty array
     * throws ArrayIndexOutOfBoundsException at a[0]. Example: {2.5, 7.0, 3.0} starts at 2.5, takes
     * 7.0 at index 1, keeps it past 3.0 and returns 7.0.
     */
    static double maxOf(double a[]) 
    {
        int length = a.length;
        double maxValue = a[0];

        for (int i = 1; i < length; i++)
        {
            // Strict greater-than keeps the first of equal maxima and skips NaN entries after
            // index 0, since any comparison with NaN is false; a NaN at a[0] is returned
            // unchanged.
            if (a[i] > maxValue) 
            {
                maxValue = a[i];
            }
        }
        return maxValue;
    }    
}
