/*
 * Builds and runs a Swing side panel for selective colour adjustment, keeping one row of settings
 * for each of the eight entries in the channel combo in parallel arrays indexed 0 to 7. The
 * constructor reads the sky background, its reference and a threshold from the shared values
 * array. It then creates every slider, label and range combo and places the index-0 row in a
 * GridBagLayout, queuing align and refresh tasks on the event thread. The four buttons all route
 * through actionPerformed, which tears down any earlier worker and preview before starting a new
 * SelectiveColorWorker, or closes and clears the panel on cancel. showPanel and hidePanel swap
 * this panel into and out of the shared TalbeVik tool container, and they must run in that order
 * because one saves the split-pane divider position and the other restores it.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Serves as the ActionListener for its own four buttons, while sliders and combos get separate
 * listener objects that each receive this panel. Fields declared without private are therefore
 * reachable from those listener and task classes in the same package.
 */
public class ColorBalancePanel extends JPanel implements ActionListener {

	/**
	 * Six padded range captions; their position in the ranges array built in the constructor fixes
	 * the indices 0 to 5 that each row combo reports. The leading spaces line the text up inside
	 * the combo, so trimming them changes the look of every row.
	 */
	static final String rangeZeroToBackground 	= new String("")
			                               		    .concat("                 0 -  background  ");
	static final String rangeBackgroundTo70 	= new String("")
			                               		    .concat("        background -  70% of range");
	static final String rangeBackgroundTo80 	= new String("")
			                               			.concat("        background -  80% of range");
	static final String rangeBackgroundTo90 	= new String("")
			                               			.concat("        background -  90% of range");	
	static final String rangeEightyToFull 	    = new String("")
			                               			.concat("      80% of range - 100% of range");
	static final String rangeFull 	            = new String("")
			                               		    .concat("       0% of range - 100% of range");

	/**
	 * Shared settings array passed in by the caller and handed unchanged to every
	 * SelectiveColorWorker; the constructor reads slots 6, 9 and 36, and clearFields drops the
	 * reference on cancel.
	 */
	Object[] values;
	
	private JButton applyButton;
	private JButton cancelButton;
	private JButton calculateButton;
	private JButton createButton;
	private JTextArea instructionsArea;
    private JLabel topSpacerLabel;	
    private JLabel applySpacerLabel;
    private JLabel cancelSpacerLabel;
    private JLabel channelSpacerLabel;
    private JLabel rangeSpacerLabel;
    JLabel satLabelSpacer;
    JLabel lumLabelSpacer;
    JLabel lowLabelSpacer;
    JLabel highLabelSpacer;
	JLabel bottomSpacerLabel;
    
    
    JLabel skyBackgroundLabel;
    /**
     * Both are taken from values[6] and values[9] when slot 6 is set, and both stay 0 otherwise.
     */
    double skyBackgroundValue;
    double skyBackgroundRef;
    /**
     * Read from values[36] under the same condition as the sky background, so it is 0 whenever
     * values[6] is null.
     */
    double thresholdValue;
    
	JLabel channelInfoLabel;
	JLabel rangeInfoLabel;
	JLabel satInfoLabel;
	JLabel lumInfoLabel;
    /**
     * Eight entries, so its selected index doubles as the row index into every per-channel array
     * below.
     */
    JComboBox channelCombo;
    private SelectionListener channelComboListener;
	/**
	 * Each slider array is paired with a double array holding the current numeric value and a
	 * value label showing it. All are sized 8 so that index j always refers to the same channel
	 * row.
	 */
	JSlider[] redCyanSliders;
	double[] redCyanValues;
	private JLabel[] redCyanLabels;
	JLabel[] redCyanValueLabels;
	JSlider[] greenMagentaSliders;
	double[] greenMagentaValues;
	private JLabel[] greenMagentaLabels;
	JLabel[] greenMagentaValueLabels;
	JSlider[] blueYellowSliders;
	double[] blueYellowValues;
	private JLabel[] blueYellowLabels;
	JLabel[] blueYellowValueLabels;
	JSlider[] satSliders;
	double[] satValues;
	private JLabel[] satLabels;
	JLabel[] satValueLabels;
	JSlider[] lumSliders;
	double[] lumValues;
	private JLabel[] lumLabels;
	JLabel[] lumValueLabels;
	JSlider[] lowSliders;
	double[] lowValues;
	private JLabel[] lowLabels;
	JLabel[] lowValueLabels;
	JSlider[] highSliders;
	double[] highValues;
	private JLabel[] highLabels;
	JLabel[] highValueLabels;
	/**
	 * One range combo per channel row; each starts on entry 2 and carries its own
	 * PresetComboListener.
	 */
	JComboBox[] rangeCombos;
	

	
	int pendingIndex;
	/**
	 * Set to 0 in the constructor to match the combo's first entry, before any selection listener
	 * is attached.
	 */
	int selectedChannel;
	/**
	 * Public flag that is reset to false at the end of the constructor and set to true only on the
	 * cancel command.
	 */
	public boolean cancelled = false;

	/**
	 * Holds at most one running worker; every command cancels and replaces it, so two workers from
	 * this panel are never left referenced at once.
	 */
	private SelectiveColorWorker calculationTask;
    /**
     * Result dialog closed and dropped by every command before new work starts; this class never
     * assigns a non-null value to it.
     */
    ProgressDialog previewResult;

	/**
	 * Written by showPanel and read back by hidePanel; if hidePanel runs first, the divider is
	 * moved to 0.
	 */
	private int dividerLocation;	
	
	@Override
	public void actionPerformed(ActionEvent e) {

	     // Copies both TalbeVik controls into their static values before any command is handled,
	     // including cancel, so a worker started below sees the settings as they were at click
	     // time.
	     TalbeVik.primarySettingValue = TalbeVik.primarySettingControl.getValue();
	     TalbeVik.secondarySettingValue = TalbeVik.secondarySettingControl.getValue();
		
		// The literals must match the setActionCommand strings in the constructor exactly. Each
		// block tests independently, and a command that matches none of them still performs the
		// two copies above.
		if ("create".equals(e.getActionCommand())) {
			WorkerPools.stopWorkers();
			if (previewResult != null){
				previewResult.closeDialog();
				previewResult = null;				
			}
			// A worker that has not finished is cancelled before the reference is dropped; a
			// finished one is just dropped, so the new worker never overlaps an old one started
			// here.
			if(calculationTask != null) {
	            if(!calculationTask.isDone()) {
	                calculationTask.cancel(true);
	            }
	            calculationTask = null;
	        }
			// The create command passes the flag pair (false, true), apply passes (true, false)
			// and calculate passes (false, false); the three blocks differ only in this pair.
			calculationTask = new SelectiveColorWorker(this, values, false, true);
        	calculationTask.execute();
		}    
		if ("apply".equals(e.getActionCommand())) {
			WorkerPools.stopWorkers();
			if (previewResult != null){
				previewResult.closeDialog();
				previewResult = null;				
			}
			if(calculationTask != null) {
	            if(!calculationTask.isDone()) {
	                calculationTask.cancel(true);
	            }
	            calculationTask = null;
	        }
			// Same teardown as create, then the worker is started with the flag pair (true,
			// false).
			calculationTask = new SelectiveColorWorker(this, values, true, false);
        	calculationTask.execute();
		}      
		if ("calculate".equals(e.getActionCommand())) {
			WorkerPools.stopWorkers();
			if (previewResult != null){
				previewResult.closeDialog();
				previewResult = null;				
			}
			if(calculationTask != null) {
	            if(!calculationTask.isDone()) {
	                calculationTask.cancel(true);
	            }
	            calculationTask = null;
	        }
			// Same teardown again, with both flags false.
			calculationTask = new SelectiveColorWorker(this, values, false, false);
        	calculationTask.execute();
		}  		
		// Cancel performs the same teardown but starts no worker; it closes and resets the panel
		// instead.
		if ("cancel".equals(e.getActionCommand())){
	        WorkerPools.stopWorkers();
	        if (previewResult != null){
				previewResult.closeDialog();
				previewResult = null;				
			}
	        if(calculationTask != null) {
	            if(!calculationTask.isDone()) {
	                calculationTask.cancel(true);
	            }
	            calculationTask = null;
	        }        	
	        // invokeLater queues the close task and the reset task behind the current event, so
	        // both run after clearFields below has already nulled the widget fields. Neither task
	        // can rely on those fields still being set.
	        SwingUtilities.invokeLater(new ClosePanelTask(this));  
	        // The flag is set before the reset task is queued, so that task already sees true when
	        // it runs.
	        cancelled = true;
	        SwingUtilities.invokeLater(new PanelResetTask(this));
	        // Runs synchronously while the two queued tasks wait, and the order matters: it
	        // removes the channel listener and nulls every widget reference in this panel.
	        clearFields();
	    }

	}
    	

	/**
	 * The caller must pass an array with at least 7 slots. When values[6] is set, slots 9 and 36
	 * must also hold Double objects, or the casts below fail.
	 */
	public ColorBalancePanel(Object[] values) {
		super();
	
        this.values = values;

		//sky background level
        if (this.values[6] != null) {
            skyBackgroundValue = ((Double) this.values[6]).doubleValue();
            skyBackgroundRef = ((Double) this.values[9]).doubleValue();
            skyBackgroundLabel = new JLabel(" sky background at: " + TalbeVik.levelFormat.format(skyBackgroundValue));
            thresholdValue = ((Double) this.values[36]).doubleValue();
        } else {
        	// With no sky background given, all three levels fall back to 0 and the label shows
        	// the formatted zero.
        	skyBackgroundValue = 0d;
        	skyBackgroundRef = 0d;
        	thresholdValue = 0d;
        	skyBackgroundLabel = new JLabel(" sky background at: " + TalbeVik.levelFormat.format(0));
        }

		skyBackgroundLabel.setFont(TalbeVik.mainFont);
		skyBackgroundLabel.setForeground(new Color(102, 255, 255));		
		
		topSpacerLabel = new JLabel("     ");
	 	topSpacerLabel.setFont(TalbeVik.mainFont);
		topSpacerLabel.setForeground(new Color(204,255,255));
	 	
	 	
		instructionsArea = new JTextArea();
	 	instructionsArea.setMargin(new Insets(5,5,5,5));
	 	instructionsArea.setEditable(false);
	 	instructionsArea.setFont(TalbeVik.mainFont);
	 	instructionsArea.setBackground(Color.DARK_GRAY);
	 	instructionsArea.setForeground(new Color(102, 255, 255));
	 	
	 	// Each instruction line ends with the platform line separator, so the text area shows the
	 	// lines one under another whatever the operating system.
	 	instructionsArea.append("    " + System.lineSeparator());
	 	instructionsArea.append("        please select a color and    " + System.lineSeparator());
	 	instructionsArea.append("        adjust using the sliders     "+ System.lineSeparator());
	 	instructionsArea.append("   "+ System.lineSeparator());
	 	instructionsArea.append("       click on calculate to show    "+ System.lineSeparator());
	 	instructionsArea.append("          the  current result        "+ System.lineSeparator());
	 	instructionsArea.append("   "+ System.lineSeparator());
	 	instructionsArea.append("      click on apply to apply the    "+ System.lineSeparator());
	 	instructionsArea.append("     current settings and continue   "+ System.lineSeparator());
	 	instructionsArea.append("   "+ System.lineSeparator());
	 	instructionsArea.append("      click on create to save the    "+ System.lineSeparator());
	 	instructionsArea.append("            current result           "+ System.lineSeparator());
	 	instructionsArea.append("   "+ System.lineSeparator());
	 	instructionsArea.append("        click on cancel to stop      "+ System.lineSeparator());

	 	
	 	applySpacerLabel = new JLabel("     ");
	 	applySpacerLabel.setFont(TalbeVik.mainFont);
	 	
	 	cancelSpacerLabel = new JLabel("     ");
	 	cancelSpacerLabel.setFont(TalbeVik.mainFont);
	 	
		// Every button uses this panel as its listener and sets an action command equal to its
		// caption, which is how actionPerformed tells the four buttons apart.
		applyButton = new JButton("apply");
        applyButton.setActionCommand("apply");
        applyButton.addActionListener(this);
        applyButton.setFont(TalbeVik.mainFont);
		applyButton.setForeground(new Color(75, 100, 75));
		
		cancelButton = new JButton("cancel");
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        cancelButton.setFont(TalbeVik.mainFont);
		cancelButton.setForeground(new Color(100, 66, 33));
		
		calculateButton = new JButton("calculate");
        calculateButton.setActionCommand("calculate");
        calculateButton.addActionListener(this);
        calculateButton.setFont(TalbeVik.mainFont);
		calculateButton.setForeground(Color.BLUE);
		
		createButton = new JButton("create");
        createButton.setActionCommand("create");
        createButton.addActionListener(this);
        createButton.setFont(TalbeVik.mainFont);
		createButton.setForeground(new Color(25, 100, 25));
		
		channelSpacerLabel = new JLabel("     ");
		channelSpacerLabel.setFont(TalbeVik.mainFont);
		
		rangeSpacerLabel = new JLabel("     ");
		rangeSpacerLabel.setFont(TalbeVik.mainFont);
		
		satLabelSpacer = new JLabel("     ");
		satLabelSpacer.setFont(TalbeVik.mainFont);
		
		lumLabelSpacer = new JLabel("     ");
		lumLabelSpacer.setFont(TalbeVik.mainFont);		
		
		lowLabelSpacer = new JLabel("     ");
		lowLabelSpacer.setFont(TalbeVik.mainFont);		
		
		highLabelSpacer = new JLabel("     ");
		highLabelSpacer.setFont(TalbeVik.mainFont);	
		
		bottomSpacerLabel = new JLabel("     ");
		bottomSpacerLabel.setFont(TalbeVik.mainFont);	
			
		channelInfoLabel = new JLabel("     ");
	    channelInfoLabel.setFont(TalbeVik.mainFont);

		rangeInfoLabel = new JLabel("     ");
		rangeInfoLabel.setFont(TalbeVik.mainFont);

		satInfoLabel = new JLabel("     ");
		satInfoLabel.setFont(TalbeVik.mainFont);
		
		lumInfoLabel = new JLabel("     ");
		lumInfoLabel.setFont(TalbeVik.mainFont);

		// The list order fixes the channel index: RED 0, YELLOW 1, GREEN 2, CYAN 3, BLUE 4,
		// MAGENTA 5, GRAY 6 and ALL 7. This matches the size 8 of every per-channel array below.
		String[] channels = new String[]{"                   RED        ", "                  YELLOW      ", "                  GREEN       " ,
				"                   CYAN       ", "                   BLUE       ", "                 MAGENTA      ", "            GRAY (BLACK-WHITE)", "                   ALL        " };
		channelCombo = new JComboBox(channels);
	    channelCombo.setFont(TalbeVik.mainFont);
        channelCombo.setSelectedIndex(0);
        // Read here so selectedChannel starts as 0. The selection listener is attached only at the
        // end of the constructor, so setting index 0 fires nothing.
        selectedChannel = channelCombo.getSelectedIndex();
        
		// Each array below is sized 8, one slot per channel list entry; changing the channel count
		// means changing every one of these sizes together with the loop bound.
		redCyanSliders = new JSlider[8];
		greenMagentaSliders = new JSlider[8];
		blueYellowSliders = new JSlider[8];

		redCyanValues = new double[8];
		greenMagentaValues = new double[8];
		blueYellowValues = new double[8];
		
		redCyanLabels = new JLabel[8];
		greenMagentaLabels = new JLabel[8];
		blueYellowLabels = new JLabel[8];

		redCyanValueLabels = new JLabel[8];
		greenMagentaValueLabels = new JLabel[8];
		blueYellowValueLabels = new JLabel[8];
			
		satSliders = new JSlider[8];
		lumSliders = new JSlider[8];
		
		satValues = new double[8];
		lumValues = new double[8];
		
		satLabels = new JLabel[8];
		lumLabels = new JLabel[8];
		
		satValueLabels = new JLabel[8];
		lumValueLabels = new JLabel[8];
	
		lowSliders = new JSlider[8];
		highSliders = new JSlider[8];

		lowValues = new double[8];
		highValues = new double[8];
		
		lowLabels = new JLabel[8];
		highLabels = new JLabel[8];

		lowValueLabels = new JLabel[8];
		highValueLabels = new JLabel[8];
		
		rangeCombos = new JComboBox[8];
		
		// Entry 2 here is rangeBackgroundTo80, which is the entry every row combo ends up
		// selecting in the loop below.
		String[] ranges = new String[]{rangeZeroToBackground, rangeBackgroundTo70, rangeBackgroundTo80, rangeBackgroundTo90, rangeEightyToFull, rangeFull };
				
		// Builds the full widget set for each of the eight channel rows, so all rows start from
		// identical neutral settings before any listener changes them.
		for (int j = 0; j < 8; j++) {
			
			 
	        redCyanLabels[j] = new JLabel("R<->CY"); 
	        redCyanLabels[j].setFont(TalbeVik.mainFont);
			redCyanLabels[j].setForeground(new Color(204,255,255));
			
			redCyanValueLabels[j] = new JLabel(TalbeVik.balanceFormat.format(0) + " "); 
			redCyanValueLabels[j].setFont(TalbeVik.mainFont);
			redCyanValueLabels[j].setForeground(new Color(255, 255, 255));
			
		    // The balance sliders run from -100 to 100 and start centred at 0, matching the stored
		    // 0.0 value and the formatted 0 in the label.
		    redCyanSliders[j] = new JSlider(-100, 100, 0);
		    redCyanSliders[j].setFont(TalbeVik.mainFont);
		    // A new listener instance is made for each slider, and each one holds this panel.
		    redCyanSliders[j].addChangeListener(new ChannelOneSliderListener(this));
		    redCyanValues[j] = 0.0;
		    
			greenMagentaLabels[j] = new JLabel("G<->MA"); 
	        greenMagentaLabels[j].setFont(TalbeVik.mainFont);
			greenMagentaLabels[j].setForeground(new Color(204,255,255));
			
			greenMagentaValueLabels[j] = new JLabel(TalbeVik.balanceFormat.format(0) + " "); 
			greenMagentaValueLabels[j].setFont(TalbeVik.mainFont);
			greenMagentaValueLabels[j].setForeground(new Color(255, 255, 255));
			
		    greenMagentaSliders[j] = new JSlider(-100, 100, 0);
		    greenMagentaSliders[j].setFont(TalbeVik.mainFont);
		    greenMagentaSliders[j].addChangeListener(new ChannelTwoSliderListener(this));
		    greenMagentaValues[j] = 0.0;

			blueYellowLabels[j] = new JLabel("B<->YE"); 
	        blueYellowLabels[j].setFont(TalbeVik.mainFont);
			blueYellowLabels[j].setForeground(new Color(204,255,255));
			
			blueYellowValueLabels[j] = new JLabel(TalbeVik.balanceFormat.format(0) + " "); 
			blueYellowValueLabels[j].setFont(TalbeVik.mainFont);
			blueYellowValueLabels[j].setForeground(new Color(255, 255, 255));
			
		    blueYellowSliders[j] = new JSlider(-100, 100, 0);
		    blueYellowSliders[j].setFont(TalbeVik.mainFont);
		    blueYellowSliders[j].addChangeListener(new ChannelThreeSliderListener(this));
		    blueYellowValues[j] = 0.0;

		    satLabels[j] = new JLabel(" SAT % "); 
	        satLabels[j].setFont(TalbeVik.mainFont);
			satLabels[j].setForeground(new Color(204,255,255));
				
			satValueLabels[j] = new JLabel( TalbeVik.percentFormat.format(0) + " "); 
			satValueLabels[j].setFont(TalbeVik.mainFont);
			satValueLabels[j].setForeground(new Color(255, 255, 255));
				
		    // The saturation and luminance sliders use a wider range, -1000 to 1000, and start at
		    // 0 with percent-formatted zero labels.
		    satSliders[j] = new JSlider(-1000, 1000, 0);
		    satSliders[j].setFont(TalbeVik.mainFont);
		    satSliders[j].addChangeListener(new HueShiftSliderListener(this));
		    satValues[j] = 0.0;
		   
		    lumLabels[j] = new JLabel(" LUM % "); 
	        lumLabels[j].setFont(TalbeVik.mainFont);
			lumLabels[j].setForeground(new Color(204,255,255));
				
			lumValueLabels[j] = new JLabel( TalbeVik.percentFormat.format(0) + " "); 
			lumValueLabels[j].setFont(TalbeVik.mainFont);
			lumValueLabels[j].setForeground(new Color(255, 255, 255));
				
		    lumSliders[j] = new JSlider(-1000, 1000, 0);
		    lumSliders[j].setFont(TalbeVik.mainFont);
		    lumSliders[j].addChangeListener(new LumSliderListener(this));
		    lumValues[j] = 0.0;
		    
            lowLabels[j] = new JLabel(" LOW "); 
	        lowLabels[j].setFont(TalbeVik.mainFont);
			lowLabels[j].setForeground(new Color(204,255,255));
			
			lowValueLabels[j] = new JLabel(TalbeVik.levelFormat.format(0) + " "); 
			lowValueLabels[j].setFont(TalbeVik.mainFont);
			lowValueLabels[j].setForeground(new Color(255, 255, 255));
			
		    // The low slider starts at its minimum of 0, paired with a stored 0 and a label
		    // showing levelFormat of 0.
		    lowSliders[j] = new JSlider(0, 10000, 0);
		    lowSliders[j].setFont(TalbeVik.mainFont);
		    lowSliders[j].addChangeListener(new LightnessSliderListener(this));
		    lowValues[j] = 0;

            highLabels[j] = new JLabel(" HIGH "); 
	        highLabels[j].setFont(TalbeVik.mainFont);
			highLabels[j].setForeground(new Color(204,255,255));
			
			
			highValueLabels[j] = new JLabel(TalbeVik.levelFormat.format(1) + " "); 
			highValueLabels[j].setFont(TalbeVik.mainFont);
			highValueLabels[j].setForeground(new Color(255, 255, 255));
			
		    // The high slider starts at its maximum of 10000, paired with a stored value of 1 and
		    // a label showing levelFormat of 1. Its starting state is therefore the opposite end
		    // from the low slider's.
		    highSliders[j] = new JSlider(0, 10000, 10000);
		    highSliders[j].setFont(TalbeVik.mainFont);
		    highSliders[j].addChangeListener(new HighSliderListener(this));
		    highValues[j] = 1;

		    // Every row gets its own combo built from the same six captions, so each channel keeps
		    // an independent range choice.
		    rangeCombos[j] = new JComboBox(ranges);
		    rangeCombos[j].setFont(TalbeVik.mainFont);
		    rangeCombos[j].setForeground(new Color(204,255,255));
            // Index 0 is set before the listener is attached so that the switch to index 2 below
            // is a real change that reaches PresetComboListener. If the listener were added first,
            // this call would fire it as well.
            rangeCombos[j].setSelectedIndex(0);
            rangeCombos[j].addActionListener(new PresetComboListener(this));
            rangeCombos[j].setSelectedIndex(2);
            // Queued once per loop pass, so eight RefreshRowsTask runs wait on the event queue. All
            // of them run after the constructor has finished building every widget.
            SwingUtilities.invokeLater(new RefreshRowsTask(this));
		    		    		
		}
		
		// There are four columns: in each slider row the slider spans columns 0 and 1, the caption
		// sits in column 2 and the value in column 3. Every other component spans all four
		// columns.
		GridBagLayout panelLayout = new GridBagLayout();
		panelLayout.columnWidths = new int[]{70, 90, 50, 50};
		panelLayout.columnWeights = new double[]{1d, 1d, 1d, 1d};
		// There are 29 row heights for rows 0 to 28, one per gridy used below, with 180 reserved
		// for the instruction text in row 1. The thin rows of 2 and 3 are the spacer rows.
		panelLayout.rowHeights = new int[]{3, 180, 3, 32, 3, 32, 32, 32, 3, 32, 3, 24, 3, 32, 3, 20, 2, 20, 2, 20, 2, 20, 2, 20, 2, 20, 2, 20, 2};
		panelLayout.rowWeights = new double[]{1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d, 1d};
		this.setLayout(panelLayout);
		this.setBackground(Color.BLACK);

		GridBagConstraints gridBagConstraints = null;

		 // Each constraint is built fresh for each component, so no setting such as fill leaks
		 // from one add to the next.
		 gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 0;
		    gridBagConstraints.gridwidth = 4;		    
		    gridBagConstraints.fill = GridBagConstraints.BOTH;
	        this.add(topSpacerLabel, gridBagConstraints);
	        
		 gridBagConstraints = null;
		 gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 1;
		    gridBagConstraints.gridwidth = 4;		    
		    gridBagConstraints.fill = GridBagConstraints.BOTH;
	        this.add(instructionsArea, gridBagConstraints);		 

	     gridBagConstraints = null;
		 gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 2;
		    gridBagConstraints.gridwidth = 4;		    
		    gridBagConstraints.fill = GridBagConstraints.BOTH;
	        this.add(applySpacerLabel, gridBagConstraints);
	        		 
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 3;
		    gridBagConstraints.gridwidth = 4;		    
		    gridBagConstraints.fill = GridBagConstraints.BOTH;
	        this.add(cancelButton, gridBagConstraints);
	        
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 4;
		    gridBagConstraints.gridwidth = 4;		    
		    gridBagConstraints.fill = GridBagConstraints.BOTH;
	        this.add(cancelSpacerLabel, gridBagConstraints);		    
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 5;
		    gridBagConstraints.gridwidth = 4;		    
		    gridBagConstraints.fill = GridBagConstraints.BOTH;
	        this.add(calculateButton, gridBagConstraints);
	        

		 gridBagConstraints = null;		    
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 6;
		    gridBagConstraints.gridwidth = 4;		    
		    gridBagConstraints.fill = GridBagConstraints.BOTH;
	        this.add(applyButton, gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 7;
		    gridBagConstraints.gridwidth = 4;		    
		    gridBagConstraints.fill = GridBagConstraints.BOTH;
	        this.add(createButton, gridBagConstraints);		    
		   
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 8;
		    // No fill is set here, unlike the buttons, so this label keeps its preferred size and
		    // is centred in its cell. The same holds for the other spacer and info labels.
		    gridBagConstraints.gridwidth = 4;		    
	        this.add(channelSpacerLabel, gridBagConstraints);		   
		    
	        gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 9;
		    gridBagConstraints.gridwidth = 4;		    
		    gridBagConstraints.fill = GridBagConstraints.BOTH;
	        this.add(channelCombo, gridBagConstraints);
	          
	        gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 10;
		    gridBagConstraints.gridwidth = 4;		    
	        this.add(rangeSpacerLabel, gridBagConstraints);
	        
	        
	        gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 11;
		    gridBagConstraints.gridwidth = 4;		    
	        // Row 11 shows the sky background text built at the start of the constructor.
	        this.add(skyBackgroundLabel, gridBagConstraints);


       gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 12;
		    gridBagConstraints.gridwidth = 4;		    
	        this.add(channelInfoLabel, gridBagConstraints);

	        gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 13;
		    gridBagConstraints.gridwidth = 4;		    
		    gridBagConstraints.fill = GridBagConstraints.BOTH;
	        // Only the index-0 widgets of each per-channel array are placed in the layout by this
	        // constructor.
	        this.add(rangeCombos[0], gridBagConstraints);

	        
	        gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 14;
		    gridBagConstraints.gridwidth = 4;		    
	        this.add(rangeInfoLabel, gridBagConstraints);

		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 15;
		    gridBagConstraints.gridwidth = 2;		    
	        // The rows from 15 down alternate between a slider row and a thin label row: low,
	        // high, red-cyan, green-magenta, blue-yellow, saturation and then luminance.
	        this.add(lowSliders[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 2;
		    gridBagConstraints.gridy = 15;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(lowLabels[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 3;
		    gridBagConstraints.gridy = 15;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(lowValueLabels[0], gridBagConstraints);		    
	        
            gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 16;
		    gridBagConstraints.gridwidth = 4;		    
	        this.add(satInfoLabel, gridBagConstraints);       

		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 17;
		    gridBagConstraints.gridwidth = 2;		    
	        this.add(highSliders[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 2;
		    gridBagConstraints.gridy = 17;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(highLabels[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 3;
		    gridBagConstraints.gridy = 17;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(highValueLabels[0], gridBagConstraints);		    
	        
            gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 18;
		    gridBagConstraints.gridwidth = 4;		    
	        this.add(lumInfoLabel, gridBagConstraints);		    

		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 19;
		    gridBagConstraints.gridwidth = 2;		    
	        this.add(redCyanSliders[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 2;
		    gridBagConstraints.gridy = 19;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(redCyanLabels[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 3;
		    gridBagConstraints.gridy = 19;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(redCyanValueLabels[0], gridBagConstraints);		    
	        
            gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 20;
		    gridBagConstraints.gridwidth = 4;		    
	        this.add(satLabelSpacer, gridBagConstraints);

	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 21;
		    gridBagConstraints.gridwidth = 2;		    
	        this.add(greenMagentaSliders[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 2;
		    gridBagConstraints.gridy = 21;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(greenMagentaLabels[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 3;
		    gridBagConstraints.gridy = 21;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(greenMagentaValueLabels[0], gridBagConstraints);
	        
	        
	        
            gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 22;
		    gridBagConstraints.gridwidth = 4;		    
	        this.add(lumLabelSpacer, gridBagConstraints);
	        
            gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 23;
		    gridBagConstraints.gridwidth = 2;		    
	        this.add(blueYellowSliders[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 2;
		    gridBagConstraints.gridy = 23;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(blueYellowLabels[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 3;
		    gridBagConstraints.gridy = 23;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(blueYellowValueLabels[0], gridBagConstraints);
	        
            gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 24;
		    gridBagConstraints.gridwidth = 4;		    
	        this.add(lowLabelSpacer, gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 25;
		    gridBagConstraints.gridwidth = 2;		    
	        this.add(satSliders[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 2;
		    gridBagConstraints.gridy = 25;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(satLabels[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 3;
		    gridBagConstraints.gridy = 25;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(satValueLabels[0], gridBagConstraints);
	        
            gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 26;
		    gridBagConstraints.gridwidth = 4;		    
	        this.add(highLabelSpacer, gridBagConstraints);

		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 27;
		    gridBagConstraints.gridwidth = 2;		    
	        this.add(lumSliders[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 2;
		    gridBagConstraints.gridy = 27;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(lumLabels[0], gridBagConstraints);
	        
		    gridBagConstraints = null;
		    gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 3;
		    gridBagConstraints.gridy = 27;
		    gridBagConstraints.gridwidth = 1;		    
	        this.add(lumValueLabels[0], gridBagConstraints);
	        	        
            gridBagConstraints = null;
	        gridBagConstraints = new GridBagConstraints();
		    gridBagConstraints.gridx = 0;
		    gridBagConstraints.gridy = 28;
		    gridBagConstraints.gridwidth = 4;		    
	        this.add(bottomSpacerLabel, gridBagConstraints);
	        
	        // Reset here as well as in the field initializer, so the flag reads false once
	        // construction ends.
	        cancelled = false;
			// Queued after the eight RefreshRowsTask runs from the loop, so on the event queue it
			// runs after all of them.
			SwingUtilities.invokeLater(new PanelAlignTask(this));
			// Attached last, after every per-channel array is filled, so the listener cannot fire
			// while those arrays are only partly built.
			channelComboListener = new SelectionListener(this);
			channelCombo.addActionListener(channelComboListener);		
	}
	
	/**
	 * Replaces the default tool panel in the shared container with the scroll pane that now shows
	 * this panel. It then takes the right panel out of the main split pane.
	 */
	final void showPanel() {
		 this.setOpaque(true);
	 	 TalbeVik.toolScrollPane.setViewportView(this);
         TalbeVik.toolScrollPane.setVisible(true);
         
         TalbeVik.toolContainer.remove(TalbeVik.defaultToolPanel);         
         TalbeVik.toolContainer.add(TalbeVik.toolScrollPane);
         TalbeVik.toolContainer.updateUI();
         TalbeVik.defaultToolPanel.setVisible(false);
         // The divider position is saved before the right panel is removed, because removing it
         // can change the position that hidePanel later restores.
         dividerLocation = TalbeVik.mainSplitPane.getDividerLocation();
         TalbeVik.mainSplitPane.remove(TalbeVik.rightPanel);
	 }
	
	/**
	 * Reverses showPanel in the opposite order. It restores the default tool panel, detaches this
	 * panel from the scroll pane, and puts the right panel back.
	 */
	final void hidePanel() {

		 TalbeVik.defaultToolPanel.setVisible(true);
		 TalbeVik.toolContainer.remove(TalbeVik.toolScrollPane);  
		 TalbeVik.toolContainer.add(TalbeVik.defaultToolPanel);
         TalbeVik.toolContainer.updateUI();
         TalbeVik.toolScrollPane.setVisible(false);
         TalbeVik.toolScrollPane.remove(this);
         // The right component is put back before the divider is set, so the saved position is
         // applied to the restored two-sided layout.
         TalbeVik.mainSplitPane.setRightComponent(TalbeVik.rightPanel);
         TalbeVik.mainSplitPane.setDividerLocation(dividerLocation);
	}
		
	/**
	 * Drops the references this panel holds to its widgets and arrays, and is called on cancel. A
	 * second call would dereference the already-null channelCombo, so it must run at most once per
	 * panel.
	 */
	private void clearFields() {
		
		this.values = null;

        this.applyButton = null;
        this.cancelButton = null;
        this.calculateButton = null;
        this.createButton = null;
        this.instructionsArea = null;

        this.topSpacerLabel = null;	
        this.applySpacerLabel = null;
        this.cancelSpacerLabel = null;
        this.channelSpacerLabel = null;
        this.rangeSpacerLabel = null;
        this.satLabelSpacer = null;
        this.lumLabelSpacer = null;
        this.lowLabelSpacer = null;
        this.highLabelSpacer = null;
        this.bottomSpacerLabel = null;


	    this.channelInfoLabel = null;
		this.rangeInfoLabel = null;
		this.satInfoLabel = null;
		this.lumInfoLabel = null;
		this.skyBackgroundLabel = null;

        // The listener has to be removed while channelCombo is still set; nulling the field first
        // would make this call throw.
        this.channelCombo.removeActionListener(channelComboListener);
        this.channelComboListener = null;
        this.channelCombo = null;
        // The range combos are dropped without detaching their PresetComboListener instances.
        this.rangeCombos = null; 
        
        
        // Clears each slot before the arrays themselves are dropped, so any other object still
        // holding one of these arrays also sees the slots emptied.
        for (int j = 0; j < 8; j++) {
            this.redCyanSliders[j] = null;
            this.redCyanLabels[j] = null;
            this.redCyanValueLabels[j] = null;
            this.greenMagentaSliders[j] = null;
            this.blueYellowSliders[j] = null;
            this.greenMagentaLabels[j] = null;
            this.blueYellowLabels[j] = null;
            this.greenMagentaValueLabels[j] = null;
            this.blueYellowValueLabels[j] = null;

            
            this.satSliders[j] = null;
            this.satLabels[j] = null;
            this.satValueLabels[j] = null;
            this.lumSliders[j] = null;
            this.lumLabels[j] = null;
            this.lumValueLabels[j] = null;
            
            this.lowSliders[j] = null;
            this.lowLabels[j] = null;
            this.lowValueLabels[j] = null;
            
            this.highSliders[j] = null;
            this.highLabels[j] = null;
            this.highValueLabels[j] = null;
            
        	
		}
        
        // Of the double value arrays, only the three balance arrays are dropped here.
        this.redCyanSliders = null;
        this.redCyanValues = null;
        this.redCyanLabels = null;
        this.redCyanValueLabels = null;
        this.greenMagentaSliders = null;
        this.greenMagentaValues = null;
        this.greenMagentaLabels = null;
        this.greenMagentaValueLabels = null;
        this.blueYellowSliders = null;
        this.blueYellowValues = null;
        this.blueYellowLabels = null;
        this.blueYellowValueLabels = null;
        
        this.satSliders = null;
        this.satLabels = null;
        this.satValueLabels = null;
        this.lumSliders = null;;
        this.lumLabels = null;
        this.lumValueLabels = null;
        
        this.lowSliders = null;
        this.lowLabels = null;
        this.lowValueLabels = null;
        
        this.highSliders = null;
        this.highLabels = null;
        this.highValueLabels = null;
        
	}
	
    // limits value to the range 0 .. threshold
    static double clamp(double value, double threshold) {
    	
    	// The upper bound is applied first and the lower bound second. For example, value 1.3 with
    	// threshold 1.0 gives 1.0, and value -0.2 gives 0.
    	if (value > threshold) {
			   value = threshold;
		   }
		   
		   // Because the lower bound is checked last, it wins when the threshold is negative:
		   // value 5 with threshold -1 becomes -1 and then 0.
		   if (value < 0) {
			   value = 0;
		   }
		   
		   // A NaN input fails both comparisons and is returned as NaN.
		   return value;
    }
    	
	
}
