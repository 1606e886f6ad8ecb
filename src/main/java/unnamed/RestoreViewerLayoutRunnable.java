/*
 * Ends crop mode on the event thread. It detaches the crop mouse listener from the active viewer
 * and turns the drawn corners cropX1..cropY2 into pixel bounds cropLeft, cropRight, cropTop and
 * cropBottom. It also records the reference image size and reattaches the frame-selection
 * listener. It then swaps the crop hint panel back for the composition label and combobox, which
 * reverses SwitchToCropLayoutRunnable. StackCompositionWorker queues it whenever cropPending is
 * set.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

class RestoreViewerLayoutRunnable implements Runnable {

    final StackCompositionWorker composer;

    RestoreViewerLayoutRunnable(StackCompositionWorker composer) {
        this.composer = composer;
    }

    @Override
    public void run() {

        // Remove mouselisteners from image viewer.
        if (TalbeVik.openGlAvailable && TalbeVik.viewerEnabledFlag && TalbeVik.viewerEnabled) {

            WorkerPools.glViewer.removeMouseListener(WorkerPools.cropMouseListener);
            WorkerPools.glViewer.removeMouseMotionListener(WorkerPools.cropMouseListener);

            // Calculate actual crop ROI coordinates in pixels.
            if (WorkerPools.glViewer.displayOrientation != 1) {
                // When displayOrientation is not 1, both corners go through the orientation
                // transform built from the image size; when it is 1, the corners are copied
                // unchanged.
                AffineTransform affxForm = ImageCanvas.createOrientationTransform(ImageCanvas.orientation, ImageCanvas.imageWidth, ImageCanvas.imageHeight, true);
                // getMatrix fills m as {m00, m10, m01, m11, m02, m12}, so a point maps to x' =
                // m[0]x + m[2]y + m[4] and y' = m[1]x + m[3]y + m[5]; with m = {-1,0,0,1,100,0},
                // x1=10 and x2=40 become 90 and 60.
                double[] m = new double[6];
                affxForm.getMatrix(m);
                double txC1, tyC1, txC2, tyC2, tmp;
                txC1 = m[0] * WorkerPools.cropX1 + m[2] * WorkerPools.cropY1 + m[4];
                tyC1 = m[1] * WorkerPools.cropX1 + m[3] * WorkerPools.cropY1 + m[5];
                txC2 = m[0] * WorkerPools.cropX2 + m[2] * WorkerPools.cropY2 + m[4];
                tyC2 = m[1] * WorkerPools.cropX2 + m[3] * WorkerPools.cropY2 + m[5];
                // A transform can reverse the corner order, so each axis is swapped to keep left
                // <= right and top <= bottom; in the example, 90 and 60 give left 60 and right 90.
                if (txC2 < txC1) {
                    tmp = txC1;
                    txC1 = txC2;
                    txC2 = tmp;
                }
                if (tyC2 < tyC1) {
                    tmp = tyC1;
                    tyC1 = tyC2;
                    tyC2 = tmp;
                }

                // Math.round on a double returns a long, hence the int cast; halves round up, e.g.
                // 59.5 gives 60.
                WorkerPools.cropLeft = (int) Math.round(txC1);
                WorkerPools.cropRight = (int) Math.round(txC2);
                WorkerPools.cropTop = (int) Math.round(tyC1);
                WorkerPools.cropBottom = (int) Math.round(tyC2);
            } else {

                WorkerPools.cropLeft = WorkerPools.cropX1;
                WorkerPools.cropRight = WorkerPools.cropX2;
                WorkerPools.cropTop = WorkerPools.cropY1;
                WorkerPools.cropBottom = WorkerPools.cropY2;
            }

        } else {

            // Remove mouselisteners from image viewer.
            WorkerPools.imagePanel.removeMouseListener(WorkerPools.cropMouseListener);
            WorkerPools.imagePanel.removeMouseMotionListener(WorkerPools.cropMouseListener);

            // Calculate actual crop ROI coordinates in pixels.
            if (WorkerPools.imagePanel.frameIndex != 1) {

                // The image panel uses the same corner mapping and ordering, with its own
                // transform inputs.
                AffineTransform affxForm = ImageViewPanel.orientationTransform(ImageViewPanel.stepCount, ImageViewPanel.refX, ImageViewPanel.refY, true);
                double[] m = new double[6];
                affxForm.getMatrix(m);
                double txC1, tyC1, txC2, tyC2, tmp;
                txC1 = m[0] * WorkerPools.cropX1 + m[2] * WorkerPools.cropY1 + m[4];
                tyC1 = m[1] * WorkerPools.cropX1 + m[3] * WorkerPools.cropY1 + m[5];
                txC2 = m[0] * WorkerPools.cropX2 + m[2] * WorkerPools.cropY2 + m[4];
                tyC2 = m[1] * WorkerPools.cropX2 + m[3] * WorkerPools.cropY2 + m[5];
                if (txC2 < txC1) {
                    tmp = txC1;
                    txC1 = txC2;
                    txC2 = tmp;
                }
                if (tyC2 < tyC1) {
                    tmp = tyC1;
                    tyC1 = tyC2;
                    tyC2 = tmp;
                }

                WorkerPools.cropLeft = (int) Math.round(txC1);
                WorkerPools.cropRight = (int) Math.round(txC2);
                WorkerPools.cropTop = (int) Math.round(tyC1);
                WorkerPools.cropBottom = (int) Math.round(tyC2);
            } else {

                WorkerPools.cropLeft = WorkerPools.cropX1;
                WorkerPools.cropRight = WorkerPools.cropX2;
                WorkerPools.cropTop = WorkerPools.cropY1;
                WorkerPools.cropBottom = WorkerPools.cropY2;

            }
        }

        // frameData[1] is cast to BufferedImage, and its size becomes the reference width and
        // height.
        WorkerPools.refWidth = ((BufferedImage) PreviewStretchWorker.frameData[1]).getWidth();
        WorkerPools.refHeight = ((BufferedImage) PreviewStretchWorker.frameData[1]).getHeight();

        // Undoes the removal made when crop mode began, so table selection changes are handled
        // again.
        WorkerPools.frameSelectionModel.addListSelectionListener(WorkerPools.frameSelectionListener);
        TalbeVik.viewModeComboBox.setSelectedIndex(4);

        // Replace the crop hint panel by the composition label and combobox.

        TalbeVik.layoutPanel.remove(TalbeVik.cropHintPanel);

        // The hint panel filled row 10 from column 1 over seven columns; the label takes columns 1
        // to 3 and the combobox takes 4 to 7, which cover the same span.
        GridBagConstraints gbc_compositionLabel = new GridBagConstraints();
        gbc_compositionLabel.anchor = GridBagConstraints.WEST;
        gbc_compositionLabel.gridwidth = 3;
        gbc_compositionLabel.insets = new Insets(0, 0, 5, 5);
        gbc_compositionLabel.gridx = 1;
        gbc_compositionLabel.gridy = 10;
        TalbeVik.layoutPanel.add(TalbeVik.compositionLabel, gbc_compositionLabel);

        GridBagConstraints gbc_compositionComboBox = new GridBagConstraints();
        gbc_compositionComboBox.fill = GridBagConstraints.BOTH;
        gbc_compositionComboBox.gridwidth = 4;
        gbc_compositionComboBox.insets = new Insets(0, 0, 5, 5);
        gbc_compositionComboBox.gridx = 4;
        gbc_compositionComboBox.gridy = 10;
        TalbeVik.layoutPanel.add(TalbeVik.compositionComboBox, gbc_compositionComboBox);

        // Layout, revalidate and repaint make the swapped components appear at once.
        TalbeVik.layoutPanel.doLayout();
        TalbeVik.layoutPanel.revalidate();
        TalbeVik.layoutPanel.repaint();

    }

} // End class RestoreViewerLayoutRunnable
