/*
 * Builds and shows a line chart of per-frame analysis results, each value scaled to its own column
 * maximum. The first row of WorkerPools.analysisRows tagged with TalbeVik.tags[0] and " STAR"
 * decides two things through its " REG" and " NORM" markers: which checkboxes the dialog offers,
 * and which shared arrays are read. Without REG the values come from WorkerPools.frameParams, with
 * REG from analysisData, and with NORM also from analysisArrays. After OK, every tagged row is
 * gathered and divided by the column maxima. The checked series are plotted against 1-based frame
 * position, and the chart is rendered to an image and passed to ImageLoaderTask.displayFrame.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

class AnalysisChartListener implements ActionListener
{
	final SortPopupMenu owner;

	AnalysisChartListener(SortPopupMenu owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// These are set from the first row that carries both the tag and " STAR". NORM counts only
		// inside a REG row, so normFound stays false whenever REG is absent.
		boolean starFound = false;
		boolean regFound = false;
		boolean normFound = false;
		JCheckBox starDensityBox;
		JCheckBox backgroundBox;
		JCheckBox dispersionBox;
		JCheckBox snrBox;
		JCheckBox noiseBox;
		JCheckBox qualityBox;
		JCheckBox starShapeBox;
		JCheckBox registratioBox;
		JComponent[] inputs = null;
		// Rows with the tag but no " STAR" do not stop the scan. The break stops it at the first
		// STAR row, so markers on later rows are never checked.
		for (int i = 0; i < WorkerPools.analysisRows.length; i++) {
			if (((String) WorkerPools.analysisRows[i][1]).contains(TalbeVik.tags[0])) {
				if (((String) WorkerPools.analysisRows[i][1]).contains(" STAR")) {
					starFound = true;
					if (((String) WorkerPools.analysisRows[i][1]).contains(" REG")) {
						regFound = true;
						if (((String) WorkerPools.analysisRows[i][1]).contains(" NORM")) {
							normFound = true;
						} else normFound = false;
					} else regFound = false;
					break;
				}
			}
		}
		JLabel plotText = new JLabel("Please select the parameters that you want to show in the graph:");
		JLabel emptyLabel = new JLabel("");
		starDensityBox = new JCheckBox("#stars, star density");
		backgroundBox = new JCheckBox("background luminosity");
		dispersionBox = new JCheckBox("dispersion");
		snrBox = new JCheckBox("Signal to Noise Ratio");
		noiseBox = new JCheckBox("noise");
		starShapeBox = new JCheckBox("star shape");
		qualityBox = new JCheckBox("quality");
		registratioBox = new JCheckBox("registration RMS");
		// Without a STAR row the dialog is never shown and nothing is charted.
		if (starFound == false)
			return;
		if (starFound == true) {
			if (regFound == false) {
				// Without REG only the values frameParams supplies can be chosen: star count, star
				// shape and quality.
				inputs = new JComponent[]{plotText, emptyLabel, starDensityBox, starShapeBox, qualityBox
				};
			} else if (normFound == false) {
				// REG adds registration RMS, which is parsed from a text field of analysisData.
				inputs = new JComponent[]{plotText, emptyLabel, starDensityBox, starShapeBox, qualityBox, registratioBox
				};
			} else {
				// NORM also offers the four sums read from analysisArrays.
				inputs = new JComponent[]{plotText, emptyLabel, starDensityBox, backgroundBox, dispersionBox, snrBox, noiseBox,
						starShapeBox, qualityBox, registratioBox
				};
			}
		}
		// The dialog is modal, so the checkbox states are read only after it closes. It returns 0
		// for OK; any other result, including Cancel or closing the window, skips the chart.
		int input = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, inputs, "Which analytical results should be shown?",
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.dialogIcon);
		if ((input == 0) && (starFound == true)) {
			int size = WorkerPools.analysisRows.length;
			int[][] starNumer = new int[size][2];            // flag, star count
			Object[][] lumient = new Object[size][2];        // flag, background luminosity
			Object[][] disper = new Object[size][2];        // flag, dispersion
			Object[][] snr = new Object[size][2];            // flag, signal to noise ratio
			Object[][] noise = new Object[size][2];        // flag, noise
			Object[][] starRatio = new Object[size][2];    // flag, star shape ratio
			Object[][] quality = new Object[size][2];        // flag, quality
			Object[][] regist = new Object[size][2];    // flag, registration RMS
			int realIndex = 0;
			// Maxima start at 0 and are raised only by included rows. A column that is never
			// filled, such as background without NORM, keeps a maximum of 0.
			double starMax = 0D, lumMax = 0D, dispMax = 0D, snrMax = 0D, noiseMax = 0D, starRatioMax = 0D;
			double qualityMax = 0D, registMax = 0D;
			for (int x = 0; x < size; x++) {
				starNumer[x][0] = 0;
				starNumer[x][1] = 0;
				// Flag slots hold an Integer that is read back by the (int) cast further down.
				// Value slots get 0D so they hold a Double, because the later (double) casts from
				// Object unbox a Double and would throw ClassCastException on an Integer.
				lumient[x][0] = 0;
				lumient[x][1] = 0D;
				disper[x][0] = 0;
				disper[x][1] = 0D;
				snr[x][0] = 0;
				snr[x][1] = 0D;
				noise[x][0] = 0;
				noise[x][1] = 0D;
				starRatio[x][0] = 0;
				starRatio[x][1] = 0D;
				quality[x][0] = 0;
				quality[x][1] = 0D;
				regist[x][0] = 0;
				regist[x][1] = 0D;
				// Only tagged rows are flagged and counted, and realIndex sizes the dense arrays
				// built after this loop.
				if (((String) WorkerPools.analysisRows[x][1]).contains(TalbeVik.tags[0])) {
					starNumer[x][0] = 1;
					lumient[x][0] = 1;
					disper[x][0] = 1;
					snr[x][0] = 1;
					noise[x][0] = 1;
					starRatio[x][0] = 1;
					quality[x][0] = 1;
					regist[x][0] = 1;
					realIndex++;
					if (regFound == false) {
						starNumer[x][1] = (int) WorkerPools.frameParams[x][0];
						quality[x][1] = (double) WorkerPools.frameParams[x][1];
						double[] tmp = (double[]) WorkerPools.frameParams[x][2];
						// Star shape is the pair's ratio scaled by 3 over their mean. For {6, 3}
						// the mean is 4.5 and the ratio 2, giving 2 × 3 / 4.5 ≈ 1.33; for {3, 3}
						// the result is exactly 1.
						double aver = (tmp[0] + tmp[1]) / 2D;
						double ratio = tmp[0] / tmp[1];
						starRatio[x][1] = ratio * (3D / aver);
						tmp = null;
					} else {
						// With REG, star count, shape pair and quality come from
						// analysisData[x][0] at indices 14, 13 and 12, and index 5 holds the
						// registration text.
						starNumer[x][1] = (int) WorkerPools.analysisData[x][0][14];
						double[] tmp = (double[]) WorkerPools.analysisData[x][0][13];
						double aver = (tmp[0] + tmp[1]) / 2D;
						double ratio = tmp[0] / tmp[1];
						starRatio[x][1] = ratio * (3D / aver);
						tmp = null;
						// The text "ref", and any text without " - ", give an RMS of 0. Otherwise
						// the part before the first " - " is parsed, with commas turned into dots,
						// so "0,42 - …" yields 0.42 instead of a NumberFormatException.
						String check = (String) WorkerPools.analysisData[x][0][5];
						if (check.equals("ref")) {
							regist[x][1] = 0D;
						} else if (check.contains(" - ")) {
							double rms = Double.parseDouble(check.split(" - ")[0].replaceAll(",", "."));
							regist[x][1] = rms;
						} else {
							regist[x][1] = 0D;
						}
						check = null;
						// With NORM, quality comes only from analysisArrays[1]. A missing entry
						// there leaves it 0 rather than falling back to index 12.
						if (normFound == false) {
							quality[x][1] = (double) WorkerPools.analysisData[x][0][12];
						} else {
							// analysisArrays[2] holds two double arrays per row, whose totals
							// become background and dispersion; when it is null both stay 0.
							// Adding 0D for zero entries makes these loops plain sums.
							Object[][] dataDouble = (Object[][]) WorkerPools.analysisArrays[2];
							if (dataDouble != null) {
								double[] lumDouble = (double[]) dataDouble[x][0];
								double[] dispDouble = (double[]) dataDouble[x][1];
								int p = lumDouble.length;
								double val1 = 0D;
								for (int y = 0; y < p; y++) {
									if (lumDouble[y] == 0D) {
										val1 = val1 + 0D;
									} else {
										val1 = val1 + lumDouble[y];
									}
								}
								p = dispDouble.length;
								lumient[x][1] = val1;
								val1 = 0D;
								for (int y = 0; y < p; y++) {
									if (dispDouble[y] == 0D) {
										val1 = val1 + 0D;
									} else {
										val1 = val1 + dispDouble[y];
									}
								}
								disper[x][1] = val1;
								lumDouble = null;
								dispDouble = null;
								dataDouble = null;
							}
							// analysisArrays[1] holds an Object[] per row: slot 0 is quality, and
							// slots 3 and 4 are arrays summed into SNR and noise.
							dataDouble = (Object[][]) WorkerPools.analysisArrays[1];
							if (dataDouble != null) {
								Object[] qualMat = (Object[]) dataDouble[x][0];
								if (qualMat != null) {
									quality[x][1] = (double) qualMat[0];
									double[] qualDouble = (double[]) qualMat[4];        // NOISE
									double val1 = 0D;
									for (double aaQualDouble : qualDouble) {
										val1 = val1 + aaQualDouble;
									}
									noise[x][1] = val1;
									qualDouble = null;
									qualDouble = (double[]) qualMat[3];                    // SNR
									val1 = 0D;
									for (double aaQualDouble : qualDouble) {
										val1 = val1 + aaQualDouble;
									}
									snr[x][1] = val1;
									qualDouble = null;
								}
								qualMat = null;
							}
							dataDouble = null;
						}
					}
					// Maxima are taken over included rows only, so the largest value in each
					// column normalizes to exactly 1.
					if (starNumer[x][1] > starMax) starMax = starNumer[x][1];
					if ((double) lumient[x][1] > lumMax) lumMax = (double) lumient[x][1];
					if ((double) disper[x][1] > dispMax) dispMax = (double) disper[x][1];
					if ((double) snr[x][1] > snrMax) snrMax = (double) snr[x][1];
					if ((double) noise[x][1] > noiseMax) noiseMax = (double) noise[x][1];
					if ((double) starRatio[x][1] > starRatioMax) starRatioMax = (double) starRatio[x][1];
					if ((double) quality[x][1] > qualityMax) qualityMax = (double) quality[x][1];
					if ((double) regist[x][1] > registMax) registMax = (double) regist[x][1];
				}
			}
			// normalize the selected data
			double[] star = new double[realIndex];
			double[] lum = new double[realIndex];
			double[] disp = new double[realIndex];
			double[] snr2 = new double[realIndex];
			double[] noise2 = new double[realIndex];
			double[] quali = new double[realIndex];
			double[] ratio = new double[realIndex];
			double[] reg = new double[realIndex];
			int realInd = 0;
			// min0 becomes the lowest visible y value: the smallest non-zero normalized value
			// among the checked series only. Zeros are skipped, so zero points such as a "ref"
			// frame's RMS lie below the axis. If every checked value is zero, min0 stays at
			// Double.MAX_VALUE until it is capped at 0.8.
			double min0 = Double.MAX_VALUE;
			for (int x = 0; x < size; x++) {
				// The quality flag stands for all eight flags, since they are always set together.
				// realInd packs the included rows densely from index 0.
				if ((int) quality[x][0] == 1) {
					// Each value is divided by its column maximum; for example, 120 stars with a
					// maximum of 400 plots at 0.3.
					star[realInd] = (double) starNumer[x][1] / starMax;
					lum[realInd] = (double) lumient[x][1] / lumMax;
					disp[realInd] = (double) disper[x][1] / dispMax;
					snr2[realInd] = (double) snr[x][1] / snrMax;
					noise2[realInd] = (double) noise[x][1] / noiseMax;
					ratio[realInd] = (double) starRatio[x][1] / starRatioMax;
					quali[realInd] = (double) quality[x][1] / qualityMax;
					reg[realInd] = (double) regist[x][1] / registMax;
					if ((starDensityBox.isSelected() == true) && (star[realInd] != 0D)) {
						if (star[realInd] < min0) min0 = star[realInd];
					}
					if ((backgroundBox.isSelected() == true) && (lum[realInd] != 0D)) {
						if (lum[realInd] < min0) min0 = lum[realInd];
					}
					if ((dispersionBox.isSelected() == true) && (disp[realInd] != 0D)) {
						if (disp[realInd] < min0) min0 = disp[realInd];
					}
					if ((snrBox.isSelected() == true) && (snr2[realInd] != 0D)) {
						if (snr2[realInd] < min0) min0 = snr2[realInd];
					}
					if ((noiseBox.isSelected() == true) && (noise2[realInd] != 0D)) {
						if (noise2[realInd] < min0) min0 = noise2[realInd];
					}
					if ((starShapeBox.isSelected() == true) && (ratio[realInd] != 0D)) {
						if (ratio[realInd] < min0) min0 = ratio[realInd];
					}
					if ((qualityBox.isSelected() == true) && (quali[realInd] != 0D)) {
						if (quali[realInd] < min0) min0 = quali[realInd];
					}
					if ((registratioBox.isSelected() == true) && (reg[realInd] != 0D)) {
						if (reg[realInd] < min0) min0 = reg[realInd];
					}
					realInd++;
				}
			}
			starNumer = null;
			starMax = 0D;
			lumient = null;
			lumMax = 0D;
			disper = null;
			dispMax = 0D;
			snr = null;
			snrMax = 0D;
			noise = null;
			noiseMax = 0D;
			starRatio = null;
			starRatioMax = 0D;
			quality = null;
			qualityMax = 0D;
			regist = null;
			registMax = 0D;
			// init XYSeriesCollection and XYSeries
			final XYSeriesCollection dataset0 = new XYSeriesCollection();
			XYSeries starData = new XYSeries("#stars, star density");
			XYSeries lumData = new XYSeries("background");
			XYSeries dispData = new XYSeries("dispersion");
			XYSeries snrData = new XYSeries("Signal to Noise Ratio");
			XYSeries noiseData = new XYSeries("noise");
			XYSeries ratioData = new XYSeries("star shape");
			XYSeries quaData = new XYSeries("quality");
			XYSeries regData = new XYSeries("registration RMS");
			// realInd now holds the number of included rows, and it is reused below for the x-axis
			// range.
			realInd = quali.length;
			for (int x = 0; x < realInd; x++) {
				// X values are 1-based positions among included rows, not analysisRows indices:
				// tagged rows 0, 2 and 5 plot at 1, 2 and 3.
				starData.add((x + 1), star[x]);
				lumData.add((x + 1), lum[x]);
				dispData.add((x + 1), disp[x]);
				snrData.add((x + 1), snr2[x]);
				noiseData.add((x + 1), noise2[x]);
				ratioData.add((x + 1), ratio[x]);
				quaData.add((x + 1), quali[x]);
				regData.add((x + 1), reg[x]);
			}
			star = null;
			lum = null;
			disp = null;
			snr2 = null;
			noise2 = null;
			ratio = null;
			quali = null;
			reg = null;
			// All eight series are filled, but only checked ones join the dataset. cou0 stays 0
			// when none is checked, and then no chart is shown.
			int cou0 = 0;
			if (starDensityBox.isSelected() == true) {
				dataset0.addSeries(starData);
				cou0 = 1;
			}
			if (backgroundBox.isSelected() == true) {
				dataset0.addSeries(lumData);
				cou0 = 1;
			}
			if (dispersionBox.isSelected() == true) {
				dataset0.addSeries(dispData);
				cou0 = 1;
			}
			if (snrBox.isSelected() == true) {
				dataset0.addSeries(snrData);
				cou0 = 1;
			}
			if (noiseBox.isSelected() == true) {
				dataset0.addSeries(noiseData);
				cou0 = 1;
			}
			if (starShapeBox.isSelected() == true) {
				dataset0.addSeries(ratioData);
				cou0 = 1;
			}
			if (qualityBox.isSelected() == true) {
				dataset0.addSeries(quaData);
				cou0 = 1;
			}
			if (registratioBox.isSelected() == true) {
				dataset0.addSeries(regData);
				cou0 = 1;
			}
			starData = null;
			lumData = null;
			dispData = null;
			snrData = null;
			noiseData = null;
			ratioData = null;
			quaData = null;
			regData = null;
			if (cou0 != 0) {
				// Capping the lower bound at 0.8 leaves at least 0.25 of range below the 1.05 top.
				// With a smallest value of 0.35 the axis runs from 0.35 to 1.05 in 0.05 steps.
				if (min0 > 0.8) min0 = 0.8;
				RenderingHints hi2 = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				hi2.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				hi2.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				hi2.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				hi2.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
				hi2.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
				// The three booleans ask for a legend but no tooltips or URLs.
				JFreeChart chart = ChartFactory.createXYLineChart("analytical results per light frame", "frame number",
						"normalized results", dataset0, PlotOrientation.VERTICAL, true, false, false);
				chart.getTitle().setPaint(new java.awt.Color(200, 200, 200));
				chart.getTitle().setFont(TalbeVik.titleFont);
				chart.setBackgroundPaint(new java.awt.Color(30, 30, 30));
				chart.getLegend().setItemFont(TalbeVik.labelFont);
				chart.getLegend().setBackgroundPaint(new java.awt.Color(50, 50, 50));
				chart.getLegend().setItemPaint(new java.awt.Color(200, 200, 200));
				chart.setRenderingHints(hi2);
				chart.setAntiAlias(true);
				XYPlot plot = chart.getXYPlot();
				plot.setBackgroundPaint(new java.awt.Color(50, 50, 50));
				plot.setDomainGridlinesVisible(true);
				plot.setRangeGridlinesVisible(true);
				NumberAxis numberAxis = (NumberAxis) plot.getRangeAxis();
				numberAxis.setRange(min0, 1.05D);
				numberAxis.setVisible(true);
				numberAxis.setAxisLinePaint(new java.awt.Color(200, 200, 200));
				numberAxis.setTickUnit(new NumberTickUnit(0.05D));
				numberAxis.setTickLabelsVisible(true);
				numberAxis.setTickLabelPaint(new java.awt.Color(200, 200, 200));
				numberAxis.setTickMarksVisible(true);
				numberAxis.setLabelPaint(new java.awt.Color(200, 200, 200));
				numberAxis.setLabelFont(TalbeVik.labelFont);
				numberAxis = null;
				numberAxis = (NumberAxis) plot.getDomainAxis();
				// The x range pads 0.2 on each side: five frames give 0.8 to 5.2, with one tick
				// per frame.
				numberAxis.setRange(0.8D, (double) realInd + 0.2D);
				numberAxis.setVisible(true);
				numberAxis.setAxisLinePaint(new java.awt.Color(200, 200, 200));
				numberAxis.setTickUnit(new NumberTickUnit(1D));
				numberAxis.setTickLabelsVisible(true);
				numberAxis.setTickLabelPaint(new java.awt.Color(200, 200, 200));
				numberAxis.setTickMarksVisible(true);
				numberAxis.setLabelPaint(new java.awt.Color(200, 200, 200));
				numberAxis.setLabelFont(TalbeVik.labelFont);
				numberAxis = null;
				ChartPanel chartPanel = new ChartPanel(chart);
				chartPanel.getPopupMenu().removeAll();
				// displayFrame receives a 47-slot array. Here slot 1 holds the image, slot 2 holds
				// 0, slot 16 a File named from a UTC timestamp plus "-analytical_results", and
				// slot 24 TalbeVik.tags[6].
				Object[] showImages = new Object[47];
				// The image is rendered at the main frame's size less 30 pixels in each direction.
				int panelHeight = TalbeVik.mainFrame.getHeight() - 30;
				int panelWidth = TalbeVik.mainFrame.getWidth() - 30;
				chartPanel.setPreferredSize(new Dimension(panelWidth, panelHeight));
				BufferedImage img = ChartImageRenderer.render(chartPanel);
				chartPanel = null;
				showImages[1] = img;
				showImages[2] = 0;
				// The shared formatter is switched to UTC before formatting and keeps that time
				// zone after this call.
				SortPopupMenu.fileNameDateFormat.setTimeZone(SortPopupMenu.utcTimeZone);
				Date now = new Date();
				String namer = SortPopupMenu.fileNameDateFormat.format(now);
				showImages[16] = (new File((namer + "-analytical_results")));
				showImages[24] = TalbeVik.tags[6];
				img = null;
				namer = null;
				now = null;
				WorkerPools.displayScale = 1D;
				PreviewStretchWorker.finished = false;
				ImageLoaderTask.displayFrame(showImages);
				showImages = null;
			}
		}
	}
}
