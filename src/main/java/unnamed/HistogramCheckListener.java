package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This class sets the histogram bins when the histogram check box is pushed
 * and the histogram task is done
 *
 */
public class HistogramCheckListener implements ActionListener {

    final AppState panel;

    /**
     * Constructs a HistogramCheckListener object.
     */
    public HistogramCheckListener(AppState panel) {


        this.panel = panel;

    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Bins change only for the check box command and only once a histogram task exists and has
        // finished.
        if ("histogramCheckBoxPushed".equals(e.getActionCommand()) && (AppState.histogramTask != null) && (AppState.histogramTask.isDone())) {
            // With calibration, dark frames and flats all present, the fine histogram gets 10
            // bins; otherwise the coarse one gets 50.
            if (TalbeVik.hasCalibration && TalbeVik.hasDarkFrames && TalbeVik.hasFlats) {
                AppState.fineHistogram.setBins(10);

            } else {
                AppState.coarseHistogram.setBins(50);

            }
        }
    }
}
