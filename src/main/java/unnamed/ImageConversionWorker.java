/*
 * Runs a format conversion on the shared image Object[] by choosing a specialised worker from the
 * requested mode and the data type of the image in slot 1. Each chosen worker is submitted to
 * AppState.workerExecutor, then polled every 100 ms while its progress is forwarded and this
 * worker's cancellation is passed on to it; its returned array then replaces `images`.
 * Combinations with no worker show a warning dialog and leave the array unchanged. scaleImageData
 * is also called by FloatImageToUShortWorker to rescale the numeric arrays that sit beside the
 * image after the pixel values change.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/*
 * Functional conversion of input images in various formats -- Astrophoto images only.
 */
public class ImageConversionWorker extends SwingWorker {
    /**
     * The shared image array; after a successful conversion this holds the array returned by the
     * child worker, and it is what convert() returns.
     */
    private Object[] images;
    /**
     * Passed, narrowed to float, only to the mode 4 normalising workers.
     */
    private double normalizer;
    /**
     * Selects the target format: 0, 1, 3 and 4 have branches in convert(); any other value only
     * shows the unsupported-conversion dialog.
     */
    private int mode;
    /**
     * Forwarded to the byte and int-to-ushort workers; the other workers ignore it.
     */
    private boolean signed;

    public ImageConversionWorker(Object[] inputImages, int mode, double normalizer, boolean signed) {
        images = inputImages;
        this.mode = mode;
        this.normalizer = normalizer;
        this.signed = signed;
    }

    /**
     * Divides, in place, every element of the double[], float[] or int[] arrays found at the
     * listed slots by scale; null slots and slots holding a String or any other type are left
     * alone. For example, with scale 2.0 a double 7.0 becomes 3.5 while an int 7 truncates to 3. A
     * scale of zero makes floating entries infinite or NaN and casts int results to
     * Integer.MAX_VALUE, MIN_VALUE or zero.
     */
    protected static void scaleImageData(Object[] images, double scale) {
        //image data arrays to be scaled up or down

        int[] arrayIndices = {5, 6, 7, 8, 9, 28, 30, 38, 39, 40, 41};

        // At most one of the class checks below matches a slot, since each branch keeps the same
        // array object, so no array is scaled twice.
        for (int i = 0; i < arrayIndices.length; i++) {
            if (images[arrayIndices[i]] != null) {
                if (images[arrayIndices[i]].getClass() == double[].class) {
                    double[] arr = (double[]) images[arrayIndices[i]];
                    for (int j = 0; j < arr.length; j++) {
                        arr[j] = arr[j] / scale;
                    }
                    // Elements were already changed in place, so this write-back stores the same
                    // array reference again.
                    images[arrayIndices[i]] = arr;
                    arr = null;
                }
                if (images[arrayIndices[i]].getClass() == float[].class) {
                    float[] arr = (float[]) images[arrayIndices[i]];
                    for (int j = 0; j < arr.length; j++) {
                        arr[j] = arr[j] / (float) scale;
                    }
                    images[arrayIndices[i]] = arr;
                    arr = null;
                }
                if (images[arrayIndices[i]].getClass() == int[].class) {
                    int[] arr = (int[]) images[arrayIndices[i]];
                    for (int j = 0; j < arr.length; j++) {
                        // The int is divided as a double and then truncated toward zero, so a
                        // scale below 1 enlarges values and can exceed the int range, where the
                        // cast saturates.
                        arr[j] = (int) (arr[j] / scale);
                    }
                    images[arrayIndices[i]] = arr;
                    arr = null;
                }
                if (images[arrayIndices[i]].getClass() == String.class) {
                    //do nothing
                }
            }
        }
    }

    /**
     * Each branch follows the same pattern: submit a child worker, poll it until done, then take
     * its array. On a failed get() the old array is kept, this worker is cancelled, and the final
     * isCancelled check returns null instead of the array.
     */
    protected Object[] convert() {
        //check for input coherency, then start an apporpriate conversion thread

        if (isCancelled()) return null;
        setProgress(1);

        // Slot 1 must hold a BufferedImage; the data type of its buffer, together with the mode,
        // picks the branch.
        int currentDataType = ((BufferedImage) images[1]).getRaster().getDataBuffer().getDataType();

        // Byte input needs no work; int, double and short input only get the warning dialog.
        if (mode == 0) {   //convert to unsigned byte
            if (currentDataType == DataBuffer.TYPE_BYTE) {
                //do nothing
            } else if (currentDataType == DataBuffer.TYPE_USHORT) {
                // Unsigned-short input is narrowed to bytes by ShortToByteImageWorker, which
                // returns the array without a cast, unlike the other child workers.
                ShortToByteImageWorker ct1 = new ShortToByteImageWorker(images, signed);

                AppState.workerExecutor.submit(ct1);
                //check thread advancement
                while (!ct1.isDone()) {
                    try {
                        Thread.sleep(100);
                    } //sleep for 0.1 second to ease loop and UI load
                    catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        ct1.cancel(true);
                        ct1 = null;
                        return null;
                    } else setProgress((int) (5 + (0.9 * ct1.getProgress())));
                }

                //retrieve the input array from the worker and re-assign it
                try {
                    // A failure here leaves `images` as it was, shows the error dialog and cancels
                    // this worker.
                    images = ct1.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e1) {
                    WorkerErrorDialog.showWorkerError(e1, new String("ShortToByteImageObjectConvertorWorker"));
                    cancel(true);
                } catch (CancellationException e2) {
                    cancel(true);
                }
                ct1 = null;
            } else if (currentDataType == DataBuffer.TYPE_FLOAT) {
                // Float input goes to FloatsToByteConvertWorker with the signed flag.
                FloatsToByteConvertWorker ct1 = new FloatsToByteConvertWorker(images, signed);

                AppState.workerExecutor.submit(ct1);
                //check thread advancement
                while (!ct1.isDone()) {
                    try {
                        Thread.sleep(100);
                    } //sleep for 0.1 second to ease loop and UI load
                    catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        ct1.cancel(true);
                        ct1 = null;
                        return null;
                    } else setProgress((int) (5 + (0.9 * ct1.getProgress())));
                }

                //retrieve the input array from the worker and re-assign it
                try {
                    images = (Object[]) ct1.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e1) {
                    WorkerErrorDialog.showWorkerError(e1, new String("FloatsToByteImageObjectConverterWorker"));
                    cancel(true);
                } catch (CancellationException e2) {
                    cancel(true);
                }
                ct1 = null;
            } else if (currentDataType == DataBuffer.TYPE_INT | currentDataType == DataBuffer.TYPE_DOUBLE | currentDataType == DataBuffer.TYPE_SHORT) {
                // The warning text is built in a read-only dark text area and shown modally over
                // the main frame; images are then returned unconverted, since no cancel happens on
                // this path.
                JTextArea textArea = new JTextArea();
                textArea.setEditable(false);
                textArea.setFont(TalbeVik.textFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204, 255, 255));
                textArea.append(System.lineSeparator());
                textArea.append("This data type conversion is not yet supported");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                textArea.append("please contact support at");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                textArea.append("support@vendor.example");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                JOptionPane.showMessageDialog(TalbeVik.mainFrame, textArea, "Data type conversion not yet supported", JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
                textArea = null;

            }
        } else if (mode == 1) {   //convert to unsigned short
            // Byte and short input get the warning dialog, ushort input is left as is, and int,
            // float and double input each have a child worker.
            if (currentDataType == DataBuffer.TYPE_BYTE) {
                JTextArea textArea = new JTextArea();
                textArea.setEditable(false);
                textArea.setFont(TalbeVik.textFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204, 255, 255));
                textArea.append(System.lineSeparator());
                textArea.append("This data type conversion is not yet supported");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                textArea.append("please contact support at");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                textArea.append("support@vendor.example");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                JOptionPane.showMessageDialog(TalbeVik.mainFrame, textArea, "Data type conversion not yet supported", JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
                textArea = null;

            } else if (currentDataType == DataBuffer.TYPE_USHORT) {
                //do nothing
            } else if (currentDataType == DataBuffer.TYPE_INT) {
                // Integer input is handed to ImageConvertWorker with the signed flag.
                ImageConvertWorker ct1 = new ImageConvertWorker(images, signed);
                AppState.workerExecutor.submit(ct1);
                //check thread advancement
                while (!ct1.isDone()) {
                    try {
                        Thread.sleep(100);
                    } //sleep for 0.1 second to ease loop and UI load
                    catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        ct1.cancel(true);
                        ct1 = null;
                        return null;
                    } else setProgress((int) (5 + (0.9 * ct1.getProgress())));
                }

                //retrieve the input array from the worker and re-assign it
                try {
                    images = (Object[]) ct1.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e1) {
                    WorkerErrorDialog.showWorkerError(e1, new String("IntegerToUShortImageObjectConvertorWorker"));
                    cancel(true);
                } catch (CancellationException e2) {
                    cancel(true);
                }
                ct1 = null;
            } else if (currentDataType == DataBuffer.TYPE_FLOAT) {
                // Float input uses FloatImageToUShortWorker, which rescales so the image maximum
                // maps to the unsigned-short maximum and also rescales the numeric arrays beside
                // the image.
                FloatImageToUShortWorker ct1 = new FloatImageToUShortWorker(images);
                AppState.workerExecutor.submit(ct1);
                //check thread advancement
                while (!ct1.isDone()) {
                    try {
                        Thread.sleep(100);
                    } //sleep for 0.1 second to ease loop and UI load
                    catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        ct1.cancel(true);
                        ct1 = null;
                        return null;
                    } else setProgress((int) (5 + (0.9 * ct1.getProgress())));
                }

                //retrieve the input array from the worker and re-assign it
                try {
                    images = (Object[]) ct1.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e1) {
                    WorkerErrorDialog.showWorkerError(e1, new String("FloatsToUShortImageObjectConvertorWorker"));
                    cancel(true);
                } catch (CancellationException e2) {
                    cancel(true);
                }
                ct1 = null;
            } else if (currentDataType == DataBuffer.TYPE_DOUBLE) {
                // Double input is routed to the same FloatImageToUShortWorker as float input,
                // which reads samples through getSampleFloat; only the error-dialog label differs.
                FloatImageToUShortWorker ct1 = new FloatImageToUShortWorker(images);
                AppState.workerExecutor.submit(ct1);
                //check thread advancement
                while (!ct1.isDone()) {
                    try {
                        Thread.sleep(100);
                    } //sleep for 0.1 second to ease loop and UI load
                    catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        ct1.cancel(true);
                        ct1 = null;
                        return null;
                    } else setProgress((int) (5 + (0.9 * ct1.getProgress())));
                }

                //retrieve the input array from the worker and re-assign it
                try {
                    images = (Object[]) ct1.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e1) {
                    WorkerErrorDialog.showWorkerError(e1, new String("DoubleToShortImageObjectConvertorWorker"));
                    cancel(true);
                } catch (CancellationException e2) {
                    cancel(true);
                }
                ct1 = null;
            } else if (currentDataType == DataBuffer.TYPE_SHORT) {
                JTextArea textArea = new JTextArea();
                textArea.setEditable(false);
                textArea.setFont(TalbeVik.textFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204, 255, 255));
                textArea.append(System.lineSeparator());
                textArea.append("This data type conversion is not yet supported");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                textArea.append("please contact support at");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                textArea.append("support@vendor.example");
                textArea.append(System.lineSeparator() + System.lineSeparator());
                JOptionPane.showMessageDialog(TalbeVik.mainFrame, textArea, "Data type conversion not yet supported", JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
                textArea = null;

            }
        } else if (mode == 3) {  //convert to signed ints (32-bit)
            if (currentDataType == DataBuffer.TYPE_FLOAT) {
                // FloatsToIntegersConvertWorker takes no signed flag or normaliser.
                FloatsToIntegersConvertWorker ct1 = new FloatsToIntegersConvertWorker(images);
                AppState.workerExecutor.submit(ct1);
                //check thread advancement
                while (!ct1.isDone()) {
                    try {
                        Thread.sleep(100);
                    } //sleep for 0.1 second to ease loop and UI load
                    catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        ct1.cancel(true);
                        ct1 = null;
                        return null;
                    } else setProgress((int) (5 + (0.9 * ct1.getProgress())));
                }

                //retrieve the input array from the worker and re-assign it
                try {
                    images = (Object[]) ct1.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e1) {
                    WorkerErrorDialog.showWorkerError(e1, new String("FloatsToIntegersObjectConvertorWorker"));
                    cancel(true);
                } catch (CancellationException e2) {
                    cancel(true);
                }
                ct1 = null;
            }
        } else if (mode == 4) {  //convert to float
            // In mode 4 every handled input type is passed the normaliser; byte input goes to the
            // same FloatsToNormalizedFloatsWorker as float input.
            if (currentDataType == DataBuffer.TYPE_BYTE) {
                FloatsToNormalizedFloatsWorker ct1 = new FloatsToNormalizedFloatsWorker(images, (float) normalizer);
                AppState.workerExecutor.submit(ct1);
                //check thread advancement
                while (!ct1.isDone()) {
                    try {
                        Thread.sleep(100);
                    } //sleep for 0.1 second to ease loop and UI load
                    catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        ct1.cancel(true);
                        ct1 = null;
                        return null;
                    } else setProgress((int) (5 + (0.9 * ct1.getProgress())));
                }

                //retrieve the input array from the worker and re-assign it
                try {
                    images = (Object[]) ct1.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e1) {
                    WorkerErrorDialog.showWorkerError(e1, new String("BytesToNormalizedFloatsImageObjectConverterWorker"));
                    cancel(true);
                } catch (CancellationException e2) {
                    cancel(true);
                }
                ct1 = null;
            } else if (currentDataType == DataBuffer.TYPE_USHORT | currentDataType == DataBuffer.TYPE_SHORT) {
                // Signed and unsigned shorts share one worker, matched by the `|` test on the data
                // type.
                ShortsToNormalizedFloatsImageWorker ct1 = new ShortsToNormalizedFloatsImageWorker(images, (float) normalizer);
                AppState.workerExecutor.submit(ct1);
                //check thread advancement
                while (!ct1.isDone()) {
                    try {
                        Thread.sleep(100);
                    } //sleep for 0.1 second to ease loop and UI load
                    catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        ct1.cancel(true);
                        ct1 = null;
                        return null;
                    } else setProgress((int) (5 + (0.9 * ct1.getProgress())));
                }

                //retrieve the input array from the worker and re-assign it
                try {
                    images = ct1.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e1) {
                    WorkerErrorDialog.showWorkerError(e1, new String("ShortsToNormalizedFloatsImageObjectConvertorWorker"));
                    cancel(true);
                } catch (CancellationException e2) {
                    cancel(true);
                }

                ct1 = null;
            } else if (currentDataType == DataBuffer.TYPE_INT) {
                // Integer input goes to IntegersToNormalizedFloatsWorker.
                IntegersToNormalizedFloatsWorker ct1 = new IntegersToNormalizedFloatsWorker(images, (float) normalizer);
                AppState.workerExecutor.submit(ct1);
                //check thread advancement
                while (!ct1.isDone()) {
                    try {
                        Thread.sleep(100);
                    } //sleep for 0.1 second to ease loop and UI load
                    catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        ct1.cancel(true);
                        ct1 = null;
                        return null;
                    } else setProgress((int) (5 + (0.9 * ct1.getProgress())));
                }

                //retrieve the input array from the worker and re-assign it
                try {
                    images = (Object[]) ct1.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e1) {
                    WorkerErrorDialog.showWorkerError(e1, new String("IntegersToNormalizedFloatsImageObjectConvertorWorker"));
                    cancel(true);
                } catch (CancellationException e2) {
                    cancel(true);
                }

                ct1 = null;
            } else if (currentDataType == DataBuffer.TYPE_FLOAT) {
                FloatsToNormalizedFloatsWorker ct1 = new FloatsToNormalizedFloatsWorker(images, (float) normalizer);
                AppState.workerExecutor.submit(ct1);
                //check thread advancement
                while (!ct1.isDone()) {
                    try {
                        Thread.sleep(100);
                    } //sleep for 0.1 second to ease loop and UI load
                    catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        ct1.cancel(true);
                        ct1 = null;
                        return null;
                    } else setProgress((int) (5 + (0.9 * ct1.getProgress())));
                }

                //retrieve the input array from the worker and re-assign it
                try {
                    images = (Object[]) ct1.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e1) {
                    WorkerErrorDialog.showWorkerError(e1, new String("FloatsToNormalizedFloatsImageObjectConvertorWorker"));
                    cancel(true);
                } catch (CancellationException e2) {
                    cancel(true);
                }
                ct1 = null;
            } else if (currentDataType == DataBuffer.TYPE_DOUBLE) {
                // Double input uses its own normalising worker, whose result is assigned without a
                // cast.
                DoublesToNormalizedFloatsWorker ct1 = new DoublesToNormalizedFloatsWorker(images, (float) normalizer);
                AppState.workerExecutor.submit(ct1);
                //check thread advancement
                while (!ct1.isDone()) {
                    try {
                        Thread.sleep(100);
                    } //sleep for 0.1 second to ease loop and UI load
                    catch (InterruptedException e) {
                    }
                    if (isCancelled()) {
                        ct1.cancel(true);
                        ct1 = null;
                        return null;
                    } else setProgress((int) (5 + (0.9 * ct1.getProgress())));
                }

                //retrieve the input array from the worker and re-assign it
                try {
                    images = ct1.get();
                } catch (InterruptedException e) {
                    cancel(true);
                } catch (ExecutionException e1) {
                    WorkerErrorDialog.showWorkerError(e1, new String("DoublesToNormalizedFloatsImageObjectConvertorWorker"));
                    cancel(true);
                } catch (CancellationException e2) {
                    cancel(true);
                }
                ct1 = null;
            }
            // Mode 4 makes an extra cancellation check before the common one below; both return
            // null when a child failed or this worker was cancelled.
            if (isCancelled()) return null;
        } else {
            // Any mode value other than 0, 1, 3 or 4 ends here with the warning dialog and returns
            // the array untouched.
            JTextArea textArea = new JTextArea();
            textArea.setEditable(false);
            textArea.setFont(TalbeVik.textFont);
            textArea.setBackground(Color.DARK_GRAY);
            textArea.setForeground(new Color(204, 255, 255));
            textArea.append(System.lineSeparator());
            textArea.append("This data type conversion is not yet supported");
            textArea.append(System.lineSeparator() + System.lineSeparator());
            textArea.append("please contact support at");
            textArea.append(System.lineSeparator() + System.lineSeparator());
            textArea.append("support@vendor.example");
            textArea.append(System.lineSeparator() + System.lineSeparator());
            JOptionPane.showMessageDialog(TalbeVik.mainFrame, textArea, "Data type conversion not yet supported", JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
            textArea = null;

        }

        // A cancellation raised by a failed child, or by the user, turns the whole conversion's
        // result into null.
        if (isCancelled()) return null;

        setProgress(100);
        return images;
    }

    @Override
    public void done() {
        try {
            // get() surfaces any exception thrown by convert() in the error dialog; the local
            // reference is then released.
            Object check = get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e1) {
            WorkerErrorDialog.showWorkerError(e1, new String("ImageObjectConverterWorker"));
        } catch (CancellationException e2) {
        }
        images = null;
    }

    @Override
    protected Object doInBackground() {
        return convert();
    }

}
