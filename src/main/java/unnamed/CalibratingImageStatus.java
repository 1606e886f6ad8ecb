/*
 * Runnable that reports a fixed progress line about building the calibrated image: run stores it
 * in TaskPanel.sharedMessage and then appends it to TaskPanel.outputArea.
 */
package unnamed;

//simple class to commicate status
class CalibratingImageStatus implements Runnable
{
    final CalibrateBackgroundTask calibrator;
    
    CalibratingImageStatus(CalibrateBackgroundTask calibrate_)
    {
        calibrator = calibrate_;
    }
    
    @Override
    public void run()
    {
        TaskPanel.sharedMessage = "creating calibrated image using current area select boxes..." + System.lineSeparator();    
        TaskPanel.outputArea.append( TaskPanel.sharedMessage);
    }
}
