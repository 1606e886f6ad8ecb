/*
 * Builds JFreeChart scatter charts wrapped in ChartPanels with a dark theme: gray text, a black
 * chart background, a dark gray plot, white crosshairs and one fixed shape and color per series
 * index. createFourSeriesChart plots four point series and sizes both axes from the first series
 * alone, while createTwoSeriesChart plots two series against fixed limits of -2 to 3. Both then
 * pad each axis by a tenth of its span and start it just below zero unless the data or the limit
 * goes lower. The returned panels have an emptied context menu.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.util.ShapeUtilities;

public class ScatterChartPanel extends JPanel {
    /**
     * Holds the title of the most recently built chart.
     */
    private String chartTitle;

    /**
     * Each series is read pairwise by index, so every y array must be at least as long as its x
     * array, whose length sets the point count.
     */
    public ChartPanel createFourSeriesChart(String title, String series1Title, double[] xPoints1, double[] yPoints1,
            String series2Title, double[] xPoints2, double[] yPoints2, String series3Title, double[] xPoints3,
            double[] yPoints3, String series4Title, double[] xPoints4, double[] yPoints4, String xAxisTitle,
            String yAxisTitle, boolean visibleLegend) {
        chartTitle = title;
        // Series are added in order, so their dataset index matches the renderer styles set below.
        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeries series = new XYSeries(series1Title);
        // Starting at opposite infinities lets the first point of series one set both extremes.
        double xMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY;
        double yMin = Double.POSITIVE_INFINITY;
        double yMax = Double.NEGATIVE_INFINITY;
        // only the first series determines the axis ranges
        int totalPoints = xPoints1.length;
        // e.g. points (1,2) and (4,12) leave xMin 1, xMax 4, yMin 2 and yMax 12, giving spans of 3
        // and 10.
        for (int i = 0; i < totalPoints; i++) {
            series.add(xPoints1[i], yPoints1[i]);
            if (xPoints1[i] < xMin) {
                xMin = xPoints1[i];
            }
            if (xPoints1[i] > xMax) {
                xMax = xPoints1[i];
            }
            if (yPoints1[i] < yMin) {
                yMin = yPoints1[i];
            }
            if (yPoints1[i] > yMax) {
                yMax = yPoints1[i];
            }
        }
        dataset.addSeries(series);
        double xRange = xMax - xMin;
        double yRange = yMax - yMin;
        // Series two to four are plotted but do not widen the axes, so their points can fall
        // outside the visible range.
        XYSeries series2 = new XYSeries(series2Title);
        int totalPoints2 = xPoints2.length;
        for (int i = 0; i < totalPoints2; i++) {
            series2.add(xPoints2[i], yPoints2[i]);
        }
        dataset.addSeries(series2);
        XYSeries series3 = new XYSeries(series3Title);
        int totalPoints3 = xPoints3.length;
        for (int i = 0; i < totalPoints3; i++) {
            series3.add(xPoints3[i], yPoints3[i]);
        }
        dataset.addSeries(series3);
        XYSeries series4 = new XYSeries(series4Title);
        int totalPoints4 = xPoints4.length;
        for (int i = 0; i < totalPoints4; i++) {
            series4.add(xPoints4[i], yPoints4[i]);
        }
        dataset.addSeries(series4);
        // The hints favour quality over speed: antialiased shapes and text, bicubic interpolation,
        // quality color rendering and dithering.
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        // The legend flag is true so that getLegend() below has a legend to show or hide; tooltips
        // and URLs are off.
        JFreeChart chart = ChartFactory.createScatterPlot(title, xAxisTitle, yAxisTitle, dataset,
                PlotOrientation.VERTICAL, true, false, false);
        chart.getTitle().setPaint(new Color(200, 200, 200));
        chart.getTitle().setFont(TalbeVik.titleFont);
        chart.setBackgroundPaint(Color.BLACK); // chart area background color
        if (visibleLegend) {
            chart.getLegend().setVisible(true);
            chart.getLegend().setItemFont(TalbeVik.labelFont);
            chart.getLegend().setBackgroundPaint(new Color(50, 50, 50)); // legend back color
            chart.getLegend().setItemPaint(new Color(200, 200, 200)); // legend color
        } else {
            chart.getLegend().setVisible(false);
        }
        chart.setRenderingHints(hints);
        chart.setAntiAlias(true);
        // The plot carries the background, gridlines, crosshairs, renderer and axes configured
        // below.
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(new Color(50, 50, 50)); // plot area background color
        plot.setDomainGridlinesVisible(true); // vertical gridlines
        plot.setRangeGridlinesVisible(true); // horizontal gridlines
        // Both crosshairs are drawn in white with a default BasicStroke of width 1.
        plot.setDomainCrosshairVisible(true);
        plot.setDomainCrosshairPaint(Color.WHITE);
        plot.setDomainCrosshairStroke(new BasicStroke());
        plot.setRangeCrosshairVisible(true);
        plot.setRangeCrosshairPaint(Color.WHITE);
        plot.setRangeCrosshairStroke(new BasicStroke());
        // Styles are keyed by series index in dataset order: 0 is a blue upright cross, 1 an
        // orange diagonal cross, 2 a green diamond, 3 a light gray diamond.
        XYItemRenderer renderer = plot.getRenderer();
        renderer.setSeriesShape(0, ShapeUtilities.createRegularCross(2.0F, 1.0F));
        renderer.setSeriesPaint(0, new Color(100, 175, 255));
        renderer.setSeriesShape(1, ShapeUtilities.createDiagonalCross(2.0F, 1.0F));
        renderer.setSeriesPaint(1, new Color(255, 175, 100));
        renderer.setSeriesShape(2, ShapeUtilities.createDiamond(2.0F));
        renderer.setSeriesPaint(2, new Color(100, 200, 100));
        renderer.setSeriesShape(3, ShapeUtilities.createDiamond(2.0F));
        renderer.setSeriesPaint(3, new Color(200, 200, 200));
        // The casts hold because createScatterPlot builds NumberAxis instances for both axes.
        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
        yAxis.setVisible(true);
        yAxis.setAxisLinePaint(new Color(200, 200, 200));
        yAxis.setTickLabelsVisible(true);
        yAxis.setTickLabelPaint(new Color(200, 200, 200));
        yAxis.setTickMarksVisible(true);
        yAxis.setLabelPaint(new Color(200, 200, 200));
        yAxis.setLabelFont(TalbeVik.labelFont);
        // pad by 10% of the data range; the axis starts just below zero unless the data goes lower
        double yMargin = 0.1 * yRange;
        // With yMin 2 and yMax 12 the margin is 1, and 2 is above -1, so the axis runs from -1 to
        // 13; with yMin -5 and yMax 5 the margin is also 1, but -5 is not above -1, so it runs
        // from -6 to 6.
        if (yMin > -yMargin) {
            yAxis.setRange(-yMargin, yMax + yMargin);
        } else {
            yAxis.setRange(yMin - yMargin, yMax + yMargin);
        }
        NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
        xAxis.setVisible(true);
        xAxis.setAxisLinePaint(new Color(200, 200, 200));
        xAxis.setTickLabelsVisible(true);
        xAxis.setTickLabelPaint(new Color(200, 200, 200));
        xAxis.setTickMarksVisible(true);
        xAxis.setLabelPaint(new Color(200, 200, 200));
        xAxis.setLabelFont(TalbeVik.labelFont);
        double xMargin = 0.1 * xRange;
        // Same rule for x: x from 1 to 4 gives a margin of 0.3 and a range of -0.3 to 4.3.
        if (xMin > -xMargin) {
            xAxis.setRange(-xMargin, xMax + xMargin);
        } else {
            xAxis.setRange(xMin - xMargin, xMax + xMargin);
        }
        ChartPanel chartPanel = new ChartPanel(chart);
        // Removes the built-in ChartPanel context menu entries, such as save, print and zoom.
        chartPanel.getPopupMenu().removeAll();
        return chartPanel;
    }

    /**
     * Plots two point series, each read pairwise by index with the x array's length setting the
     * count, on axes whose limits do not depend on the data.
     */
    public ChartPanel createTwoSeriesChart(String title, String xPointsTitle, String yPointsTitle, String seriesTitle,
            double[] xPoints, double[] yPoints, String series2Title, double[] xPoints2, double[] yPoints2,
            String xAxisTitle, String yAxisTitle, boolean visibleLegend) {
        chartTitle = title;
        XYSeriesCollection dataset = new XYSeriesCollection();
        // fixed axis limits
        double xMin = -2.0;
        double xMax = 3.0;
        double yMin = -2.0;
        double yMax = 3.0;
        // Both spans are 5, so each margin below comes to 0.5.
        double xRange = xMax - xMin;
        double yRange = yMax - yMin;
        // Points beyond the padded limits are still added but lie off the visible axes.
        XYSeries series = new XYSeries(seriesTitle);
        int totalPoints = xPoints.length;
        for (int i = 0; i < totalPoints; i++) {
            series.add(xPoints[i], yPoints[i]);
        }
        dataset.addSeries(series);
        XYSeries series2 = new XYSeries(series2Title);
        int totalPoints2 = xPoints2.length;
        for (int i = 0; i < totalPoints2; i++) {
            series2.add(xPoints2[i], yPoints2[i]);
        }
        dataset.addSeries(series2);
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        hints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
        // As in createFourSeriesChart, the legend is created so that it can be shown or hidden
        // below.
        JFreeChart chart = ChartFactory.createScatterPlot(title, xAxisTitle, yAxisTitle, dataset,
                PlotOrientation.VERTICAL, true, false, false);
        chart.getTitle().setPaint(new Color(200, 200, 200));
        chart.getTitle().setFont(TalbeVik.titleFont);
        chart.setBackgroundPaint(Color.BLACK); // chart area background color
        if (visibleLegend) {
            chart.getLegend().setVisible(true);
            chart.getLegend().setItemFont(TalbeVik.labelFont);
            chart.getLegend().setBackgroundPaint(new Color(50, 50, 50)); // legend back color
            chart.getLegend().setItemPaint(new Color(200, 200, 200)); // legend color
        } else {
            chart.getLegend().setVisible(false);
        }
        chart.setRenderingHints(hints);
        chart.setAntiAlias(true);
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(new Color(50, 50, 50)); // plot area background color
        plot.setDomainGridlinesVisible(true); // vertical gridlines
        plot.setRangeGridlinesVisible(true); // horizontal gridlines
        plot.setDomainCrosshairVisible(true);
        plot.setDomainCrosshairPaint(Color.WHITE);
        plot.setDomainCrosshairStroke(new BasicStroke());
        plot.setRangeCrosshairVisible(true);
        plot.setRangeCrosshairPaint(Color.WHITE);
        plot.setRangeCrosshairStroke(new BasicStroke());
        // Styles for indices 2 and 3 are set as in the four-series chart; only indices 0 and 1
        // hold data here.
        XYItemRenderer renderer = plot.getRenderer();
        renderer.setSeriesShape(0, ShapeUtilities.createRegularCross(2.0F, 1.0F));
        renderer.setSeriesPaint(0, new Color(100, 175, 255));
        renderer.setSeriesShape(1, ShapeUtilities.createDiagonalCross(2.0F, 1.0F));
        renderer.setSeriesPaint(1, new Color(255, 175, 100));
        renderer.setSeriesShape(2, ShapeUtilities.createDiamond(2.0F));
        renderer.setSeriesPaint(2, new Color(100, 200, 100));
        renderer.setSeriesShape(3, ShapeUtilities.createDiamond(2.0F));
        renderer.setSeriesPaint(3, new Color(200, 200, 200));
        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
        yAxis.setVisible(true);
        yAxis.setAxisLinePaint(new Color(200, 200, 200));
        yAxis.setTickLabelsVisible(true);
        yAxis.setTickLabelPaint(new Color(200, 200, 200));
        yAxis.setTickMarksVisible(true);
        yAxis.setLabelPaint(new Color(200, 200, 200));
        yAxis.setLabelFont(TalbeVik.labelFont);
        // The fixed yMin of -2 is not above -0.5, so the y axis always spans -2.5 to 3.5.
        double yMargin = 0.1 * yRange;
        if (yMin > -yMargin) {
            yAxis.setRange(-yMargin, yMax + yMargin);
        } else {
            yAxis.setRange(yMin - yMargin, yMax + yMargin);
        }
        NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
        xAxis.setVisible(true);
        xAxis.setAxisLinePaint(new Color(200, 200, 200));
        xAxis.setTickLabelsVisible(true);
        xAxis.setTickLabelPaint(new Color(200, 200, 200));
        xAxis.setTickMarksVisible(true);
        xAxis.setLabelPaint(new Color(200, 200, 200));
        xAxis.setLabelFont(TalbeVik.labelFont);
        // Likewise the x axis always spans -2.5 to 3.5.
        double xMargin = 0.1 * xRange;
        if (xMin > -xMargin) {
            xAxis.setRange(-xMargin, xMax + xMargin);
        } else {
            xAxis.setRange(xMin - xMargin, xMax + xMargin);
        }
        ChartPanel chartPanel = new ChartPanel(chart);
        chartPanel.getPopupMenu().removeAll();
        return chartPanel;
    }
}
