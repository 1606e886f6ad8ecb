package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Re-runs the frame filter when a "sortFrames" control (the sort mode box or the reverse sort box)
 * changes, passing the reverse state.
 */
public class SortFramesActionListener implements ActionListener {

    final WorkerPools window;

    public SortFramesActionListener(WorkerPools window) {
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("sortFrames".equals(e.getActionCommand())) {
            boolean selected = TalbeVik.sortFramesBox.isSelected();

            FilterWorker sortWorker = new FilterWorker(window);
            sortWorker.addPropertyChangeListener(sortWorker);
            // The second argument is true here, unlike the slider listener which passes false.
            sortWorker.startFilter(false, true, null, selected, false);
        }
    }
}
