/*
 * Builds a panel for choosing rotation angle and direction, resize factor, flips and resampling
 * algorithm. It blocks the constructing thread until Ok or cancel is pressed. The constructor lays
 * out the controls, queues RefreshRunnable on the event thread, then polls the volatile done flag;
 * actionPerformed, running on the event thread, records the choices and sets done. After the loop
 * it queues ResetRunnable and drops its control references, so callers read the outcome through
 * the getters once construction returns. "show" previews the current settings with a
 * RotatedImageLoader, and showPanel and hidePanel swap this panel and the image viewer in the main
 * window.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

class RotateResizePanel extends JPanel implements ActionListener {

  private JTextArea helpText;

  private JSlider angleSlider;

  /**
   * Read by DirectionToggleListener to rebuild the angle label; starts at 0, the low end of the
   * angle slider's 0 to 180 range.
   */
  int angle;

  JLabel angleLabel;

  JToggleButton directionToggle;

  /**
   * Either "clockwise" or "counter clockwise", as set by the constructor and
   * DirectionToggleListener, and handed to RotatedImageLoader on show.
   */
  String direction;

  private JComboBox<String> algorithmCombo;

  private JCheckBox nuosCheck;

  /**
   * Assigned only when Ok or show is pressed, so it stays null if the panel is cancelled first.
   */
  private String algorithm;

  private boolean nuos;

  private JCheckBox flipXCheck;

  private JCheckBox flipYCheck;

  private boolean flipX;

  private boolean flipY;

  private JSlider resizeSlider;

  float resizeFactor;

  JLabel resizeLabel;

  private JButton okButton;

  private JButton cancelButton;

  private JButton showButton;

  /**
   * Volatile because the event thread writes it while the constructing thread polls it.
   */
  private volatile boolean done;

  /**
   * True only after Ok; cancel and interruption both leave it false.
   */
  private boolean accepted;

  private File frameFile;

  private Object[] frames;

  final BatchRotateAction owner;

  /**
   * Must not run on the Swing event thread: it sleeps until a button handler sets done, and those
   * handlers run on that thread.
   */
  RotateResizePanel (
      BatchRotateAction parent,
      File f,
      Object[] ff) {

    super ();

    owner = parent;
    frameFile = f;
    frames = ff;
    helpText = new JTextArea ();
    helpText.setMargin (new Insets (5, 5, 5, 5));
    helpText.setEditable (false);
    helpText.setFont (TalbeVik.defaultFont);
    helpText.setBackground (Color.DARK_GRAY);
    helpText.setForeground (new Color (102, 255, 255));
    helpText.append ("    " + System.lineSeparator ());
    helpText.append ("   please provide the rotation angle,   " + System.lineSeparator ());
    helpText.append ("   " + System.lineSeparator ());
    helpText.append ("          the resize factor,           " + System.lineSeparator ());
    helpText.append ("   " + System.lineSeparator ());
    helpText.append ("           possible flips               " + System.lineSeparator ());
    helpText.append ("   " + System.lineSeparator ());
    helpText.append ("     and the resampling algorithm:      " + System.lineSeparator ());
    helpText.append ("   " + System.lineSeparator ());

    angle = 0;
    direction = "clockwise";
    angleLabel = new JLabel ("   angle: " + angle + " " + direction);
    angleLabel.setFont (TalbeVik.defaultFont);
    angleLabel.setForeground (new Color (102, 255, 255));
    // Starts selected to match the initial "clockwise" direction; the item listener only reacts to
    // later changes.
    directionToggle = new JToggleButton ("clockwise");
    directionToggle.setSelected (true);
    directionToggle.setFont (TalbeVik.defaultFont);
    directionToggle.addItemListener (new DirectionToggleListener (this, parent));
    angleSlider = new JSlider (JSlider.HORIZONTAL, 0, 180, 0);
    angleSlider.setFont (TalbeVik.defaultFont);
    angleSlider.addChangeListener (new AngleSliderListener (this, parent));
    // 100 / 100f gives a starting factor of 1.0, while the resize slider starts at 100 within its
    // 1 to 400 range.
    resizeFactor = 100 / 100f;
    resizeLabel = new JLabel (
        "   resize factor: " + TalbeVik.decimalFormat.format (resizeFactor) + "   ");
    resizeLabel.setFont (TalbeVik.defaultFont);
    resizeLabel.setForeground (new Color (102, 255, 255));
    resizeSlider = new JSlider (JSlider.HORIZONTAL, 1, 400, 100);
    resizeSlider.setFont (TalbeVik.defaultFont);
    resizeSlider.addChangeListener (new ResizeSliderListener (this, parent));
    algorithmCombo = new JComboBox<> (TalbeVik.resamplingAlgorithms);
    algorithmCombo.setFont (TalbeVik.defaultFont);
    // Index 5 is the default algorithm, so resamplingAlgorithms needs at least six entries or
    // JComboBox throws IllegalArgumentException.
    algorithmCombo.setSelectedIndex (5);
    nuosCheck = new JCheckBox ("NUOS");
    nuosCheck.setFont (TalbeVik.defaultFont);
    nuosCheck.setForeground (new Color (102, 255, 255));
    nuosCheck.setSelected (true);

    showButton = new JButton ("show");
    showButton.setActionCommand ("show");
    showButton.addActionListener (this);
    showButton.setFont (TalbeVik.defaultFont);

    cancelButton = new JButton ("cancel");
    cancelButton.setActionCommand ("cancel");
    cancelButton.addActionListener (this);
    cancelButton.setFont (TalbeVik.defaultFont);

    okButton = new JButton ("Ok");
    okButton.setActionCommand ("Ok");
    okButton.addActionListener (this);
    okButton.setFont (TalbeVik.defaultFont);

    flipXCheck = new JCheckBox ("flip X");
    flipXCheck.setFont (TalbeVik.defaultFont);
    flipXCheck.setForeground (new Color (102, 255, 255));
    flipYCheck = new JCheckBox ("flip Y");
    flipYCheck.setFont (TalbeVik.defaultFont);
    flipYCheck.setForeground (new Color (102, 255, 255));

    // Rows 0 to 5 span both columns, row 6 holds the two flip boxes, row 7 the algorithm and NUOS,
    // and rows 8 to 10 the show, cancel and Ok buttons.
    setLayout (new GridBagLayout ());
    setBackground (Color.BLACK);
    GridBagConstraints c = new GridBagConstraints ();

    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.BOTH;
    add (helpText, c);
    c = null;

    GridBagConstraints c0 = new GridBagConstraints ();
    c0.gridx = 0;
    c0.gridy = 1;
    c0.gridwidth = 2;
    c0.fill = GridBagConstraints.BOTH;
    add (directionToggle, c0);
    c0 = null;

    GridBagConstraints c1 = new GridBagConstraints ();
    c1.gridx = 0;
    c1.gridy = 2;
    c1.gridwidth = 2;
    c1.fill = GridBagConstraints.BOTH;
    add (angleSlider, c1);
    c1 = null;

    GridBagConstraints c2 = new GridBagConstraints ();
    c2.gridx = 0;
    c2.gridy = 3;
    c2.gridwidth = 2;
    c2.fill = GridBagConstraints.BOTH;
    add (angleLabel, c2);
    c2 = null;

    GridBagConstraints c3 = new GridBagConstraints ();
    c3.gridx = 0;
    c3.gridy = 4;
    c3.gridwidth = 2;
    c3.fill = GridBagConstraints.BOTH;
    add (resizeSlider, c3);
    c3 = null;

    GridBagConstraints c4 = new GridBagConstraints ();
    c4.gridx = 0;
    c4.gridy = 5;
    c4.gridwidth = 2;
    c4.fill = GridBagConstraints.BOTH;
    add (resizeLabel, c4);
    c4 = null;

    GridBagConstraints c11 = new GridBagConstraints ();
    c11.gridx = 0;
    c11.gridy = 6;
    c11.gridwidth = 1;
    c11.anchor = GridBagConstraints.CENTER;
    add (flipXCheck, c11);
    c11 = null;

    GridBagConstraints c12 = new GridBagConstraints ();
    c12.gridx = 1;
    c12.gridy = 6;
    c12.gridwidth = 1;
    add (flipYCheck, c12);
    c12 = null;

    GridBagConstraints c5 = new GridBagConstraints ();
    c5.gridx = 0;
    c5.gridy = 7;
    c5.gridwidth = 1;
    c5.fill = GridBagConstraints.BOTH;
    add (algorithmCombo, c5);
    c5 = null;

    GridBagConstraints c6 = new GridBagConstraints ();
    c6.gridx = 1;
    c6.gridy = 7;
    c6.gridwidth = 1;
    c6.fill = GridBagConstraints.BOTH;
    add (nuosCheck, c6);
    c6 = null;

    GridBagConstraints c7 = new GridBagConstraints ();
    c7.gridx = 0;
    c7.gridy = 8;
    c7.gridwidth = 2;
    c7.fill = GridBagConstraints.BOTH;
    add (showButton, c7);
    c7 = null;

    GridBagConstraints c8 = new GridBagConstraints ();
    c8.gridx = 0;
    c8.gridy = 9;
    c8.gridwidth = 2;
    c8.fill = GridBagConstraints.BOTH;
    add (cancelButton, c8);
    c8 = null;

    GridBagConstraints c9 = new GridBagConstraints ();
    c9.gridx = 0;
    c9.gridy = 10;
    c9.gridwidth = 2;
    c9.fill = GridBagConstraints.BOTH;
    add (okButton, c9);
    c9 = null;

    // Reset before the panel is shown; the display work is queued on the event thread so this
    // thread can wait below.
    done = false;
    accepted = false;
    SwingUtilities.invokeLater (new RefreshRunnable (this, parent));

    // block until Ok or cancel is pressed
    while (!done) {

      // Polls every 100 ms, and an interruption counts as cancel, ending the wait with accepted
      // false.
      try {
        Thread.sleep (100);

      }
      catch (InterruptedException e3) {

        accepted = false;
        done = true;

      }
    }

    // Only the controls and inputs are released; the fields behind the getters keep their final
    // values.
    SwingUtilities.invokeLater (new ResetRunnable (this, parent));

    helpText = null;
    okButton = null;
    cancelButton = null;
    flipXCheck = null;
    flipYCheck = null;
    nuosCheck = null;
    angleSlider = null;
    angleLabel = null;
    directionToggle = null;
    algorithmCombo = null;
    resizeSlider = null;
    resizeLabel = null;
    showButton = null;
    frameFile = null;
    frames = null;
  }

  final boolean isAccepted () {

    return accepted;
  }

  final int getAngle () {

    return angle;
  }

  final String getDirection () {

    return direction;
  }

  final float getResizeFactor () {

    return resizeFactor;
  }

  final String getAlgorithm () {

    return algorithm;
  }

  final boolean isNuos () {

    return nuos;
  }

  final boolean isFlipX () {

    return flipX;
  }

  final boolean isFlipY () {

    return flipY;
  }

  @Override
  public void actionPerformed (ActionEvent e) {

    if ("Ok".equals (e.getActionCommand ())) {

      // NUOS is appended to every algorithm name except the first two entries of
      // resamplingAlgorithms, so a third entry "X" with NUOS checked becomes "X-NUOS"; nuos always
      // records the checkbox.
      String baseAlg = algorithmCombo.getItemAt (algorithmCombo.getSelectedIndex ());
      String nuosSuffix = "";
      if (nuosCheck.isSelected ()) {
        nuosSuffix = "-NUOS";
        nuos = true;
      }
      else {
        nuos = false;
      }
      if (baseAlg.equals (TalbeVik.resamplingAlgorithms[0]) | baseAlg.equals (
          TalbeVik.resamplingAlgorithms[1])) {
        algorithm = baseAlg;
      }
      else {
        algorithm = baseAlg + nuosSuffix;
      }
      if (flipXCheck.isSelected ()) {
        flipX = true;
      }
      else {
        flipX = false;
      }
      if (flipYCheck.isSelected ()) {
        flipY = true;
      }
      else {
        flipY = false;
      }
      // The choices are written before done, so the volatile write to done makes them visible to
      // the waiting constructor thread.
      accepted = true;
      done = true;
    }

    if ("cancel".equals (e.getActionCommand ())) {

      // Cancel changes only the flags; algorithm and the flips keep whatever an earlier show set.
      accepted = false;
      done = true;
    }

    if ("show".equals (e.getActionCommand ())) {

      // Same choice logic as Ok, but the wait does not end; the current values only feed the
      // preview.
      String baseAlg = algorithmCombo.getItemAt (algorithmCombo.getSelectedIndex ());
      String nuosSuffix = "";
      if (nuosCheck.isSelected ()) {
        nuosSuffix = "-NUOS";
        nuos = true;
      }
      else {
        nuos = false;
      }
      if (baseAlg.equals (TalbeVik.resamplingAlgorithms[0]) | baseAlg.equals (
          TalbeVik.resamplingAlgorithms[1])) {
        algorithm = baseAlg;
      }
      else {
        algorithm = baseAlg + nuosSuffix;
      }
      if (flipXCheck.isSelected ()) {
        flipX = true;
      }
      else {
        flipX = false;
      }
      if (flipYCheck.isSelected ()) {
        flipY = true;
      }
      else {
        flipY = false;
      }
      // Each press starts a fresh loader with the settings as they are at that moment.
      new RotatedImageLoader (
          owner,
          frameFile,
          frames,
          true,
          angle,
          direction,
          resizeFactor,
          algorithm,
          flipX,
          flipY).execute ();
    }
  }

  /**
   * Puts the options scroll pane in place of the image viewer and saves the divider location
   * before removing the right-hand panel, so hidePanel can restore it.
   */
  final void showPanel () {

    this.setOpaque (true);
    TalbeVik.optionsScrollPane.setViewportView (this);
    TalbeVik.optionsScrollPane.setVisible (true);
    TalbeVik.viewerContainer.remove (TalbeVik.imageViewerPanel);
    TalbeVik.viewerContainer.add (TalbeVik.optionsScrollPane);
    TalbeVik.viewerContainer.updateUI ();
    TalbeVik.imageViewerPanel.setVisible (false);
    owner.savedDividerLocation = TalbeVik.mainSplitPane.getDividerLocation ();
    TalbeVik.mainSplitPane.remove (TalbeVik.rightSidePanel);
    AppState.viewerRefreshNeeded = true;
    // The OpenGL viewer is refreshed only when OpenGL is available and both enable flags are set;
    // otherwise the plain image panel is refreshed.
    if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag
        && TalbeVik.viewerEnabled) {
      AppState.glViewer.refresh ();
    }
    else {
      AppState.imagePanel.refresh ();
    }
  }

  /**
   * Reverses showPanel, adding the right-hand panel back before restoring the saved divider
   * location.
   */
  final void hidePanel () {

    TalbeVik.imageViewerPanel.setVisible (true);
    TalbeVik.viewerContainer.remove (TalbeVik.optionsScrollPane);
    TalbeVik.viewerContainer.add (TalbeVik.imageViewerPanel);
    TalbeVik.viewerContainer.updateUI ();
    TalbeVik.optionsScrollPane.setVisible (false);
    TalbeVik.optionsScrollPane.remove (this);
    TalbeVik.mainSplitPane.setRightComponent (TalbeVik.rightSidePanel);
    TalbeVik.mainSplitPane.setDividerLocation (owner.savedDividerLocation);
    AppState.viewerRefreshNeeded = true;
    if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag
        && TalbeVik.viewerEnabled) {
      AppState.glViewer.refresh ();
    }
    else {
      AppState.imagePanel.refresh ();
    }
  }
}
