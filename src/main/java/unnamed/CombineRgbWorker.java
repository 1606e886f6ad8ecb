/*
 * A SwingWorker whose background step only shows a warning built around the given text area and
 * returns null. done reports any failure from that step under the label shown, and then drops its
 * reference to the text area.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

public class CombineRgbWorker extends SwingWorker {

    JTextArea textArea;

    // For the RGB merge.
    protected CombineRgbWorker(JTextArea textArea) {
        this.textArea = textArea;
    }

    protected Object[] combineChannels() {

        // showWarning is called from the worker thread, not from the event thread.
        new WarningDialog().showWarning(textArea);

        return null;

    }

    @Override
    public void done() {

        try {
            get();
        } catch (InterruptedException ignore) {
        } catch (ExecutionException e) {
            WorkerErrorDialog.showWorkerError(e, new String("CombineRGBTooManyChannelsWarning"));
        } catch (CancellationException e) {
        }

        textArea = null;

    }

    @Override
    protected Object doInBackground() {
        return combineChannels();
    }

} // End class CombineRgbWorker
