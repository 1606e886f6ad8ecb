/*
 * Runnable that reports a fixed progress line about sending the calibrated image, storing it in
 * TaskPanel.sharedMessage and appending it to TaskPanel.outputArea.
 */
package unnamed;

class SendingImageStatus implements Runnable
{
    final CalibrateBackgroundTask calibrator;
    
    SendingImageStatus(CalibrateBackgroundTask calibrate_)
    {
        calibrator = calibrate_;
    }
    
    @Override
    public void run()
    {
        TaskPanel.sharedMessage = "sending calibrated image to image viewer..." + System.lineSeparator();  
        TaskPanel.outputArea.append(TaskPanel.sharedMessage);
    }
}
