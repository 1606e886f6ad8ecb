/*
 * Builds a 100-bin histogram of the part of the current image visible in the viewer and shows it
 * as a JFreeChart bar chart. doInBackground runs buildChart off the event thread. buildChart picks
 * the source image (the flat-mode canvas image or the view panel's source image) and maps zoom and
 * scroll position to an image rectangle. It then bins that rectangle's samples per channel or all
 * channels together, on a linear or log scale, and styles the chart. done then places the chart in
 * the histogram panel, docking it on first use. Progress climbs from 1 to 100, and cancellation is
 * checked between steps, ending the build with null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;

public class HistogramWorker extends SwingWorker {

    /**
     * Creates a histogram chart.
     *
     * @return a chart.
     */
    public JFreeChart buildChart() {

        // Progress starts at 1. Without frame data there is nothing to scale float samples
        // against, so no chart is built.
        setProgress(1);
        if (PreviewStretchWorker.frameData == null) {
            return null;
        }

        if (isCancelled()) {
            return null;
        }

        //width of the sampled region in pixels
        int sampleWidth;
        BufferedImage selectedRegion;
        // Flat viewing mode needs all three flags, and it samples the GL canvas image, which must
        // have its texture ready first.
        if (TalbeVik.flatMode && TalbeVik.flatsReady && TalbeVik.darksReady) {
            if (!ImageCanvas.textureReady) {
                return null;
            }

            // imgW and imgH are the last column and row indices, not sizes, and every clamp below
            // keeps the ranges within them.
            int imgW = ImageCanvas.imageWidth - 1;
            int imgH = ImageCanvas.imageHeight - 1;
            int viewW = WorkerPools.glViewer.getWidth();
            int viewH = WorkerPools.glViewer.getHeight();
            if (isCancelled()) {
                return null;
            }

            int minImgX, maxImgX, minImgY, maxImgY;
            double scaleRatioX, scaleRatioY;
            // Orientations 1 to 4 keep the axes. Orientations 5 to 8 show the image turned on its
            // side, so the scaled width pairs with the image height.
            if (WorkerPools.glViewer.displayOrientation <= 4) {
                // Image pixels per screen pixel: a 4000-pixel-wide image drawn 2000 pixels wide
                // gives 2.0.
                scaleRatioX = (imgW + 1.0) / ImageCanvas.scaledWidth;
                scaleRatioY = (imgH + 1.0) / ImageCanvas.scaledHeight;

                minImgX = 0;
                maxImgX = imgW;
                minImgY = 0;
                maxImgY = imgH;
            } else {
                scaleRatioX = (imgH + 1.0) / ImageCanvas.scaledWidth;
                scaleRatioY = (imgW + 1.0) / ImageCanvas.scaledHeight;

                minImgX = 0;
                maxImgX = imgH;
                minImgY = 0;
                maxImgY = imgW;
            }
            if (isCancelled()) {
                return null;
            }

            setProgress(1);
            if (isCancelled()) {
                return null;
            }

            if (isCancelled()) {
                return null;
            }
            // The scroll position narrows the range only when the zoomed image overflows the
            // viewer. With ratio 2.0, scroll value 300 and view width 800, the range is 600 to 600
            // + 1600 = 2200.
            if (ImageCanvas.scaledWidth > viewW) {
                minImgX = (int) (TalbeVik.horizontalScrollBar.getValue() * scaleRatioX);
                maxImgX = (int) (minImgX + viewW * scaleRatioX);
            }
            if (ImageCanvas.scaledHeight > viewH) {
                minImgY = (int) (TalbeVik.verticalScrollBar.getValue() * scaleRatioY);
                maxImgY = (int) (minImgY + viewH * scaleRatioY);
            }

            //adjust for orientation
            switch (WorkerPools.glViewer.displayOrientation) {
                // Maps the displayed range back to stored-image coordinates: mirrored axes are
                // reflected about the last index, and turned orientations also exchange the X and
                // Y ranges.
                case 1:
                    break;
                // Horizontal mirror. With imgW 3999, the range 600..2200 becomes 1799..3399.
                case 2: {
                    int minImgX_tmp = minImgX;
                    minImgX = imgW - maxImgX;
                    maxImgX = imgW - minImgX_tmp;
                    break;
                }

                case 3: {
                    int minImgX_tmp = minImgX;
                    minImgX = imgW - maxImgX;
                    maxImgX = imgW - minImgX_tmp;

                    int minImgY_tmp = minImgY;
                    minImgY = imgH - maxImgY;
                    maxImgY = imgH - minImgY_tmp;
                    break;
                }

                case 4: {
                    int minImgY_tmp = minImgY;
                    minImgY = imgH - maxImgY;
                    maxImgY = imgH - minImgY_tmp;
                    break;
                }

                // The two reflections cancel, so this case simply exchanges the X and Y ranges.
                case 5: {
                    int minImgX_tmp = minImgX;
                    int flippedMinX = imgH - maxImgX;
                    int flippedMaxX = imgH - minImgX_tmp;

                    minImgX = minImgY;
                    maxImgX = maxImgY;
                    minImgY = imgH - flippedMaxX;
                    maxImgY = imgH - flippedMinX;
                    break;
                }

                // The X range takes the old Y range, and the Y range is the old X range reflected
                // about imgH.
                case 6: {
                    int minImgX_tmp = minImgX;
                    int maxImgX_tmp = maxImgX;

                    minImgX = minImgY;
                    maxImgX = maxImgY;
                    minImgY = imgH - maxImgX_tmp;
                    maxImgY = imgH - minImgX_tmp;
                    break;
                }

                // Both ranges change axes and are reflected: the old Y range about imgW, the old X
                // range about imgH.
                case 7: {
                    int minImgY_tmp = minImgY;
                    int flippedMinY = imgW - maxImgY;
                    int flippedMaxY = imgW - minImgY_tmp;
                    int minImgX_tmp = minImgX;
                    int maxImgX_tmp = maxImgX;

                    minImgX = flippedMinY;
                    maxImgX = flippedMaxY;
                    minImgY = imgH - maxImgX_tmp;
                    maxImgY = imgH - minImgX_tmp;
                    break;
                }

                // The Y range takes the old X range, and the X range is the old Y range reflected
                // about imgW.
                case 8: {
                    int minImgY_tmp = minImgY;
                    int maxImgY_tmp = maxImgY;

                    minImgY = minImgX;
                    maxImgY = maxImgX;
                    minImgX = imgW - maxImgY_tmp;
                    maxImgX = imgW - minImgY_tmp;
                    break;
                }
            }

            if (isCancelled()) {
                return null;
            }
            // Reflections and scroll arithmetic can leave the range outside the image, so it is
            // clamped before getSubimage.
            if (minImgX < 0) {
                minImgX = 0;
            }
            if (minImgY < 0) {
                minImgY = 0;
            }

            if (maxImgX > imgW) {
                maxImgX = imgW;
            }
            if (maxImgY > imgH) {
                maxImgY = imgH;
            }

            if (isCancelled()) {
                return null;
            }
            setProgress(2);
            // sampleWidth is also the sample count read per row by getSamples below.
            sampleWidth = maxImgX - minImgX;
            selectedRegion = ImageCanvas.image.getSubimage(minImgX, minImgY, sampleWidth, maxImgY - minImgY);
        } else {
            // Non-flat mode samples the view panel's source image, with sizes rather than last
            // indices as the upper bounds.
            if (ImageViewPanel.sourceImage == null) {
                return null;
            }

            int imgW = ImageViewPanel.sourceImage.getWidth();
            int imgH = ImageViewPanel.sourceImage.getHeight();
            int viewW = TalbeVik.scrollPane.getViewport().getWidth();
            int viewH = TalbeVik.scrollPane.getViewport().getHeight();
            if (isCancelled()) {
                return null;
            }
            // The same zoom mapping as flat mode, using the panel's display size.
            double scaleRatioX = (double) imgW / ImageViewPanel.displayWidth;
            double scaleRatioY = (double) imgH / ImageViewPanel.displayHeight;
            if (isCancelled()) {
                return null;
            }

            setProgress(1);
            int minImgX = 0;
            int maxImgX = imgW;
            if (isCancelled()) {
                return null;
            }
            int minImgY = 0;
            int maxImgY = imgH;
            if (isCancelled()) {
                return null;
            }

            if (ImageViewPanel.displayWidth > viewW) {
                minImgX = (int) (TalbeVik.horizontalScrollBar.getValue() * scaleRatioX);
                maxImgX = (int) (minImgX + viewW * scaleRatioX);
            }
            if (ImageViewPanel.displayHeight > viewH) {
                minImgY = (int) (TalbeVik.verticalScrollBar.getValue() * scaleRatioY);
                maxImgY = (int) (minImgY + viewH * scaleRatioY);
            }

            if (isCancelled()) {
                return null;
            }
            // Only the upper ends are clamped here; the lower ends come from the scroll values
            // times the ratios.
            if (maxImgX > imgW) {
                maxImgX = imgW;
            }
            if (maxImgY > imgH) {
                maxImgY = imgH;
            }

            if (isCancelled()) {
                return null;
            }
            setProgress(2);
            sampleWidth = maxImgX - minImgX;
            selectedRegion = ImageViewPanel.sourceImage.getSubimage(minImgX, minImgY, maxImgX - minImgX, maxImgY - minImgY);
        }

        // cancel(true) makes the next isCancelled check return null.
        if (selectedRegion == null) {
            cancel(true);
        }

        if (isCancelled()) {
            return null;
        }
        // Bits per channel. For example, a 24-bit RGB model gives 24 / 3 = 8, and a 16-bit gray
        // model gives 16.
        int bitDepth = selectedRegion.getColorModel().getPixelSize()
                / selectedRegion.getColorModel().getNumComponents();

        double maxPixelValue = 0;
        float binValue = 0;

        // DataBuffer types 0 to 3 are the integer types (byte, ushort, short, int), and 4 and 5
        // are float and double.
        int dataType = selectedRegion.getRaster().getDataBuffer().getDataType();

        if (isCancelled()) {
            return null;
        }
        setProgress(3);

        //determine largest RGB value to populate X axis automatically
        //first set max value by bit depth
        if (dataType <= 3) {
            // For integer data the top of the range follows from the bit depth: 8 bits gives 255.
            maxPixelValue = Math.pow(2, bitDepth) - 1;

            //data is floating-point, so must determine data maxPixelValue
        } else {
            // Float data has no fixed range, so the maximum is taken from the whole frame's data,
            // not from the visible region.
            maxPixelValue = Statistics.maxPixelValue(PreviewStretchWorker.frameData);

        }
        if (isCancelled()) {
            return null;
        }
        setProgress(4);

        //set bin value        
        int binRef = 100;
        double peakValue = 0.0D;
        // The Y-axis peak ignores bins 0, 1 and 99, so extreme bins such as a clipped black or
        // white spike do not flatten the rest.
        int trimStart = 1;
        int trimEnd = binRef - 1;
        // Bin width. For 8-bit data it is 2.55, so a sample of 128 gives 128 / 2.55 ≈ 50.2, bin
        // 50, plotted at x 51.
        binValue = (float) maxPixelValue / binRef;

        DefaultTableXYDataset dataset = new DefaultTableXYDataset();

        XYSeries series;
        int[] binSum = null;
        Object dataBuffer = null;

        int rgbBands = selectedRegion.getRaster().getNumBands();

        if (isCancelled()) {
            return null;
        }

        int regionWidth = selectedRegion.getWidth();
        int regionHeight = selectedRegion.getHeight();
        // One row buffer is reused for every row and channel. getSamples fills it with float
        // values whatever the raster's data type.
        float[] pixelLine = new float[regionWidth];
        if (isCancelled()) {
            return null;
        }
        setProgress(5);

        // Color mode makes one series per band. Otherwise a single series counts every band's
        // samples together.
        if (WorkerPools.colorCheckBox.isSelected()) {
            for (int channel = 0; channel < rgbBands; channel++) {
                if (isCancelled()) {
                    return null;
                }

                //name the series after its channel
                String key;
                // Only 1-band and 3-band rasters get named keys, and the names later select series
                // colors.
                if (rgbBands == 1) {
                    key = "GRAY";
                } else {
                    if (rgbBands == 3 & channel == 0) {
                        key = "Red";
                    } else if (rgbBands == 3 & channel == 1) {
                        key = "Green";
                    } else if (rgbBands == 3 & channel == 2) {
                        key = "Blue";
                    } else {
                        key = Integer.toString(channel);
                    }
                }
                // No auto-sort and no duplicate X values. DefaultTableXYDataset rejects series
                // that allow duplicates.
                series = new XYSeries(key, false, false);

                int binBuffer = 0, bin = 0;
                // Each channel gets its own counts.
                binSum = new int[binRef];
                for (int row = 0; row < regionHeight; row++) {

                    //get pixel line data for higher bit depth data
                    selectedRegion.getRaster().getSamples(0, row, sampleWidth, 1, channel, pixelLine);
                    for (int col = 0; col < regionWidth; col++) {
                        if (isCancelled()) {
                            return null;
                        }

                        //gather higher-bit-depth bin data
                        binBuffer = (int) (pixelLine[col] / binValue);

                        // A sample exactly at the maximum can give index binRef, one past the end,
                        // so it is counted in the last bin.
                        if (binBuffer == binRef) {
                            binSum[binRef - 1]++;
                        } else {
                            binSum[binBuffer]++;
                        }
                    }
                }
                // Halfway mark for this channel. With 3 bands, channel 0 reports 0.5 × 1/3 × 90 +
                // 5 = 20.
                setProgress((int) (0.5 * (((double) channel + 1) / (double) rgbBands) * 90 + 5));
                
                
                // Bars sit at x 1 to 100. peakValue is not reset per channel, so the Y axis fits
                // the tallest trimmed bin of any channel.
                if (WorkerPools.logCheckBox.isSelected() == false) {
                    for (int l = 0; l < binRef; l++) {
                        if (isCancelled()) {
                            return null;
                        }

                        series.add(l + 1, binSum[l]);

                        //determine y axis range based on trimmed data series
                        if (l > trimStart && l < trimEnd && binSum[l] > peakValue) {
                            peakValue = binSum[l];
                        }
                    }

                } else if (WorkerPools.logCheckBox.isSelected()) {

                    for (int l = 0; l < binRef; l++) {
                        if (isCancelled()) {
                            return null;
                        }
                        // An empty bin gives Math.log(0), which is negative infinity in Java.
                        series.add(l + 1, Math.log(binSum[l]));

                        //determine y axis range based on trimmed data series
                        if (l > trimStart && l < trimEnd && Math.log(binSum[l]) > peakValue) {
                            peakValue = Math.log(binSum[l]);
                        }

                    }
                }
                // End of this channel. With 3 bands, channel 0 then reports 5 + 1/3 × 90 = 35, and
                // the last channel reports 95.
                dataset.addSeries(series);
                series = null;
                binSum = null;

                dataBuffer = null;
                setProgress((int) (5 + (((double) channel + 1) / (double) rgbBands) * 90));
            }

        } else if (WorkerPools.colorCheckBox.isSelected() == false) {
            // A single count array across all bands, so a 3-band region of N pixels adds 3N
            // samples.
            int binBuffer = 0, bin = 0;
            series = new XYSeries("AllChannels", false, false);
            binSum = new int[binRef];
            for (int channel = 0; channel < rgbBands; channel++) {
                if (isCancelled()) {
                    return null;
                }
                for (int row = 0; row < regionHeight; row++) {
                    //get pixel line data for higher-bit-depth data
                    selectedRegion.getRaster().getSamples(0, row, sampleWidth, 1, channel, pixelLine);

                    for (int col = 0; col < regionWidth; col++) {
                        if (isCancelled()) {
                            return null;
                        }
                        //gather higher-bit-depth bin data
                        binBuffer = (int) (pixelLine[col] / binValue);

                        if (binBuffer == binRef) {
                            binSum[binRef - 1]++;
                        } else {
                            binSum[binBuffer]++;
                        }
                    }
                }
                // Binning spans progress 5 to 50. With 3 bands, channel 0 reports 20.
                int progress1 = (int) (((double) channel + 1) / (double) rgbBands * 45 + 5);
                setProgress(progress1);
            }

            if (WorkerPools.logCheckBox.isSelected() == false) {
                for (int l = 0; l < binRef; l++) {
                    if (isCancelled()) {
                        return null;
                    }

                    series.add(l + 1, binSum[l]);

                    //determine y axis range based on trimmed data series
                    if (l > trimStart && l < trimEnd && binSum[l] > peakValue) {
                        peakValue = binSum[l];
                    }
                    // Building the series spans progress 50 to 94: bin 99 gives 99 / 100 × 45 + 50
                    // = 94.55, truncated to 94.
                    int progress = (int) (((float) l / binRef) * 45.0 + 50);
                    setProgress(progress);
                }
            } else if (WorkerPools.logCheckBox.isSelected()) {

                for (int l = 0; l < binRef; l++) {
                    if (isCancelled()) {
                        return null;
                    }

                    series.add(l + 1, Math.log(binSum[l]));

                    //determine y axis range based on trimmed data series
                    if (l > trimStart && l < trimEnd && Math.log(binSum[l]) > peakValue) {
                        peakValue = Math.log(binSum[l]);
                    }
                    int progress = (int) (((float) l / binRef) * 45.0 + 50);
                    setProgress(progress);
                }
            }
            dataset.addSeries(series);
            series = null;
            binSum = null;

        }
        pixelLine = null;

        if (isCancelled()) {
            return null;
        }
        setProgress(95);

        // create a bar plot...
        JFreeChart chart = null;

        // ChartFactory's theme is static, so the legacy theme also applies to any later chart the
        // factory builds.
        ChartTheme theme = StandardChartTheme.createLegacyTheme();

        ChartFactory.setChartTheme(theme);
        // No title or axis labels, a numeric rather than date X axis, and no legend, tooltips or
        // URLs.
        chart = ChartFactory.createXYBarChart(
                null,
                null,
                false,
                null,
                dataset,
                PlotOrientation.VERTICAL,
                false,
                false,
                false);

        dataBuffer = null;

        if (isCancelled()) {
            return null;
        }
        // Next the renderer, which createXYBarChart makes an XYBarRenderer, has its bar shadows
        // turned off.
        setProgress(96);

        // fetch a reference to the plot object
        XYPlot xyPlot = chart.getXYPlot();
        ((XYBarRenderer) xyPlot.getRenderer()).setShadowVisible(false);

        //set series colors by key
        int seriesCount = xyPlot.getSeriesCount();

        if (isCancelled()) {
            return null;
        }
        setProgress(97);

        // Colors go by series key. Numbered keys from rasters with other band counts keep the
        // renderer's default paint.
        for (int i = 0; i < seriesCount; i++) {
            if (isCancelled()) {
                return null;
            }

            String key = xyPlot.getDataset().getSeriesKey(i).toString();
            if (key.equals("GRAY")) {
                xyPlot.getRenderer().setSeriesPaint(i, new Color(200, 200, 200));
            } else if (key.equals("Red")) {
                // Red and green are partly transparent so overlapping channel bars stay visible
                // over each other.
                xyPlot.getRenderer().setSeriesPaint(i, new Color(255, 0, 0, 90));
            } else if (key.equals("Green")) {
                xyPlot.getRenderer().setSeriesPaint(i, new Color(0, 255, 0, 120));
            } else if (key.equals("Blue")) {
                xyPlot.getRenderer().setSeriesPaint(i, new Color(0, 0, 255, 255));
            } else if (key.equals("AllChannels")) {
                xyPlot.getRenderer().setSeriesPaint(i, new Color(200, 200, 200));
            }
        }

        if (isCancelled()) {
            return null;
        }
        setProgress(98);
        //set plot backgrounds and grid visibility
        xyPlot.setBackgroundPaint(new Color(125, 125, 125, 50));
        // The plot background is set to a translucent gray just above, with both sets of grid
        // lines shown.
        xyPlot.setDomainGridlinesVisible(true);
        xyPlot.setRangeGridlinesVisible(true);
        chart.setBackgroundPaint(Color.BLACK);

        if (isCancelled()) {
            return null;
        }
        setProgress(99);

        ValueAxis yAxis = xyPlot.getRangeAxis();
        // Bins taller than the trimmed peak, such as bin 0 or 99, are clipped at the top of the
        // plot.
        yAxis.setRange(0.0D, peakValue);
        yAxis.setVisible(true);
        yAxis.setAxisLinePaint(Color.WHITE);
        yAxis.setTickLabelsVisible(false);
        yAxis.setTickMarksVisible(true);

        ValueAxis xAxis = xyPlot.getDomainAxis();
        // Covers the bars at x 1 to 100, with tick labels hidden on both axes.
        xAxis.setRange(0.0D, binRef);
        xAxis.setVisible(true);
        xAxis.setAxisLinePaint(Color.WHITE);
        xAxis.setTickLabelsVisible(false);
        xAxis.setTickMarksVisible(true);

        selectedRegion = null;
        xAxis = null;
        yAxis = null;

        if (isCancelled()) {
            return null;
        }
        setProgress(100);

        // return the chart...
        return chart;
    }

    /**
     * Shows the finished chart in the histogram panel.
     */
    @Override
    public void done() {
        // A cancelled or failed build lands in the empty catch below, leaving the histogram panel
        // as it was.
        try {
            JFreeChart histogramChart = (JFreeChart) get();
            // While the chart is hidden, the result is dropped and no UI is touched.
            if (!WorkerPools.chartHidden) {

                //create chart panel and update UI
                ChartPanel chartPanel = new ChartPanel(histogramChart);
                JPopupMenu chartMenu = chartPanel.getPopupMenu();
                // Empties the chart's right-click menu, so it offers no entries.
                chartMenu.removeAll();
                chartMenu = null;

                // The histogram panel is rebuilt with the title in row 0 and the chart in row 1.
                chartPanel.setPreferredSize(new Dimension(276, 190));
                WorkerPools.histogramPanel.removeAll();
                GridBagLayout layout = new GridBagLayout();
                WorkerPools.histogramPanel.setLayout(layout);
                GridBagConstraints gbc = new GridBagConstraints();

                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.gridx = 0;
                gbc.gridy = 0;
                WorkerPools.histogramPanel.add(WorkerPools.histogramTitle, gbc);

                gbc = new GridBagConstraints();
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.gridx = 0;
                gbc.gridy = 1;
                WorkerPools.histogramPanel.add(chartPanel, gbc);

                layout = null;
                gbc = null;
                chartPanel = null;

                //dock the histogram panel if it is not docked yet
                if (!WorkerPools.histogramDocked) {
                    // On first use the side panel is cut down to the preview container alone, and
                    // the histogram panel moves into the histogram holder. Either way the pending
                    // flag is cleared.
                    WorkerPools.histogramDocked = true;
                    WorkerPools.histogramPending = false;
                    WorkerPools.sidePanel.removeAll();

                    GridBagConstraints gbc2 = new GridBagConstraints();
                    gbc2.gridx = 0;
                    gbc2.gridy = 0;
                    WorkerPools.sidePanel.add(WorkerPools.previewContainer, gbc2);
                    gbc2 = null;

                    TalbeVik.histogramHolder.removeAll();
                    TalbeVik.histogramHolder.add(WorkerPools.histogramPanel);
                } else {
                    WorkerPools.histogramPending = false;
                }
            }
        } catch (InterruptedException | ExecutionException | CancellationException e) {
        }
    }

    /**
     * Doing in background.
     *
     * @return the histogram chart.
     */
    @Override
    public Object doInBackground() {
        // Runs on a SwingWorker background thread, and its return value becomes the result that
        // done reads with get.
        return buildChart();
    }

}
