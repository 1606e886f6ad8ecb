/*
 * Computes one contiguous slice of an integrated result from a stack of frames held by an
 * ImageIntegrator, as a background SwingWorker task. For each position k in its slice, it gathers
 * one value per frame from owner.doublePixelStacks, plus the matching owner.weightStacks entry
 * when owner.hasFrameWeights is set. It may drop entries with SigmaClipper.filterValid or
 * filterValidRows, clips outliers with SigmaClipper, and reduces what remains to a mean or median
 * chosen by owner.integrationMode. Flags read from the owner select one of twelve branches, which
 * differ mainly in which extra per-position values they store: a rejected-sample count, an average
 * weight and a spread. The result is one flat array of equal blocks of chunkSize values, with the
 * value block first.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.SwingWorker;

/**
 * One worker covers one slice of positions and writes only its own output array; all owner fields
 * are read, never assigned.
 */
class ChunkWorker extends SwingWorker {

  /**
   * startIndex and endIndex bound the half-open range of stack positions this worker visits;
   * chunkSize also fixes the length of every output block.
   */
  private int startIndex, endIndex, chunkSize;

  /**
   * Supplies the frame stacks, the branch flags, the clipping parameters and the integration mode
   * that computeChunk reads.
   */
  final ImageIntegrator owner;

  /**
   * n is the chunk number and m the chunk size, so n = 3 and m = 1000 give positions 3000 to 3999.
   * Nothing clamps endIndex, so the caller must keep n*m + m within each stack row's length, or
   * the gather loops throw ArrayIndexOutOfBoundsException.
   */
  ChunkWorker(ImageIntegrator owner, int n, int m) {
    this.owner = owner;
    this.chunkSize = m;
    this.startIndex = n * this.chunkSize;
    this.endIndex = this.startIndex + this.chunkSize;
  }

  /**
   * Returns the per-position results laid out in blocks: position pos of block b is at out[b *
   * chunkSize + pos], with pos counting from 0 as k runs from startIndex. Block order is the
   * value, then the rejected count when owner.createRejectionMap is set, then the average weight
   * when weights and owner.createWeightMap are both set, then the spread when
   * owner.createNormalizationMap is set. Returns null only when the worker is cancelled.
   */
  protected double[] computeChunk() {
    double[] out;
    // Without owner.createRejectionMap no rejected-sample count is stored, so each layout in this
    // branch has one block fewer than its counterpart in the else branch.
    if (!owner.createRejectionMap) {
      // integration by column
      if (owner.hasFrameWeights) {
        // With weights present, owner.createWeightMap decides whether an average-weight block
        // follows the value block.
        if (!owner.createWeightMap) {
          // owner.createNormalizationMap decides whether a spread block is appended after the
          // others.
          if (!owner.createNormalizationMap) {
            // dual channel - no offset value - no spread output map
            double[][] data = new double[2][];
            // One reusable buffer: row 0 holds the frame values and row 1 their weights for the
            // current k. Both rows are overwritten in full for each k.
            double[][] samples = new double[2][owner.frameCount];
            double[][] clipped;
            // Only the integrated value is kept, so out holds a single block.
            out = new double[chunkSize];
            int pos = 0;
            for (int k = startIndex; k < endIndex; k++) {
              for (int i = 0; i < owner.frameCount; i++) {
                // Each frame contributes one sample per index k. dataX and dataY are indexed
                // [frame][position], and samples are gathered across all owner.frameCount frames.
                samples[0][i] = owner.doublePixelStacks[i][k];
                samples[1][i] = owner.weightStacks[i][k];
              }
              // Cancellation is polled around each clipping call and after each position, so a
              // cancel takes effect within one position's work.
              if (isCancelled()) return null;
              // This layout has no separate filtering step. owner.isDithering goes straight to
              // clipDoubleRows as its last argument, while most other layouts filter first and
              // pass false.
              clipped = SigmaClipper.clipDoubleRows(
                      owner.inputPath, samples, owner.columnIndex, owner.outlierKappa, false, owner.isDithering);
              if (isCancelled()) return null;
              // A null clipping result stores 0.0 for this position instead of failing the whole
              // chunk.
              if (clipped == null) {
                out[pos] = 0.0;
              } else {
                // The mode is matched by string equality against the first two entries of
                // TalbeVik.statisticNames. If it matches neither, out[pos] keeps Java's default
                // 0.0.
                if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                  out[pos] = Statistics.weightedMean(clipped);
                } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                  out[pos] = Statistics.weightedMedian(clipped);
                }
              }
              pos++;
              if (isCancelled()) return null;
            }
            samples = null;
            clipped = null;
          } else {
            // dual channel - no offset value - with spread output map
            double[][] data = new double[2][];
            double[][] samples = new double[2][owner.frameCount];
            double[][] clipped;
            // Two blocks: the value, then the spread starting at out[chunkSize].
            out = new double[2 * chunkSize];
            int pos = 0;
            for (int k = startIndex; k < endIndex; k++) {
              for (int i = 0; i < owner.frameCount; i++) {
                samples[0][i] = owner.doublePixelStacks[i][k];
                samples[1][i] = owner.weightStacks[i][k];
              }
              if (isCancelled()) return null;
              // double[][].clone() copies only the outer array, so without dithering the rows are
              // the samples rows themselves and are refilled on the next k. Everything derived
              // from them is used within this iteration. A null here means nothing is left to
              // integrate, so every block gets 0.0 and the loop advances pos itself before
              // continue.
              clipped = (owner.isDithering ? SigmaClipper.filterValidRows(samples) : samples.clone());
              if (clipped == null) {
                out[pos] = 0.0;
                out[chunkSize + pos] = 0.0;
                pos++;
                continue;
              }
              if (isCancelled()) return null;
              // Clipping runs on the filtered rows, and the last argument is false because any
              // filtering has already happened.
              clipped = SigmaClipper.clipDoubleRows(
                      owner.inputPath, clipped, owner.columnIndex, owner.outlierKappa, false, false);
              if (isCancelled()) return null;
              if (clipped == null) {
                out[pos] = 0.0;
                out[chunkSize + pos] = 0.0;
              } else {
                if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                  out[pos] = Statistics.weightedMean(clipped);
                } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                  out[pos] = Statistics.weightedMedian(clipped);
                }
                // The spread is measured around the weighted median even when the value block
                // holds the weighted mean.
                out[chunkSize + pos] = Statistics.weightedStdDevAroundCenter(clipped,
                        Statistics.weightedMedian(clipped), false);
              }
              pos++;
              clipped = null;
              if (isCancelled()) return null;
            }
            samples = null;
            clipped = null;
          }
        } else {
          if (!owner.createNormalizationMap) {
            // dual channel - with offset value - no spread output map
            double[][] data = new double[2][];
            double[][] samples = new double[2][owner.frameCount];
            double[][] clipped, filtered;
            // Two blocks: the value, then the average weight.
            out = new double[2 * chunkSize];
            int pos = 0;
            for (int k = startIndex; k < endIndex; k++) {
              for (int i = 0; i < owner.frameCount; i++) {
                samples[0][i] = owner.doublePixelStacks[i][k];
                samples[1][i] = owner.weightStacks[i][k];
              }
              if (isCancelled()) return null;
              // Filtering comes first so that the average weight below can be taken from the
              // filtered rows.
              filtered = (owner.isDithering ? SigmaClipper.filterValidRows(samples) : samples.clone());
              if (filtered == null) {
                out[pos] = 0.0;
                out[chunkSize + pos] = 0.0;
                pos++;
                continue;
              }
              // This call passes owner.isDithering as the last argument even though
              // filterValidRows may already have run, unlike the sibling layouts that pass false.
              clipped = SigmaClipper.clipDoubleRows(
                      owner.inputPath, filtered, owner.columnIndex, owner.outlierKappa, false, owner.isDithering);
              if (isCancelled()) return null;
              if (clipped == null) {
                out[pos] = 0.0;
                out[chunkSize + pos] = 0.0;
              } else {
                if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                  out[pos] = Statistics.weightedMean(clipped);
                } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                  out[pos] = Statistics.weightedMedian(clipped);
                }
                // The average weight comes from the filtered sample, before outlier clipping, so
                // clipped frames still count toward it.
                out[chunkSize + pos] = Statistics.averageWeight(filtered);
              }
              pos++;
              clipped = null;
              if (isCancelled()) return null;
            }
            samples = null;
            clipped = null;
          } else {
            // dual channel - with offset value - with spread output map
            double[][] data = new double[2][];
            double[][] samples = new double[2][owner.frameCount];
            double[][] clipped, filtered;
            // Three blocks: the value, the average weight and the spread, with the third block
            // starting at 2 * chunkSize.
            out = new double[3 * chunkSize];
            int pos = 0;
            for (int k = startIndex; k < endIndex; k++) {
              for (int i = 0; i < owner.frameCount; i++) {
                samples[0][i] = owner.doublePixelStacks[i][k];
                samples[1][i] = owner.weightStacks[i][k];
              }
              if (isCancelled()) return null;
              filtered = (owner.isDithering ? SigmaClipper.filterValidRows(samples) : samples.clone());
              if (filtered == null) {
                out[pos] = 0.0;
                out[chunkSize + pos] = 0.0;
                out[2 * chunkSize + pos] = 0.0;
                pos++;
                continue;
              }
              if (isCancelled()) return null;
              clipped = SigmaClipper.clipDoubleRows(
                      owner.inputPath, filtered, owner.columnIndex, owner.outlierKappa, false, false);
              if (isCancelled()) return null;
              if (clipped == null) {
                out[pos] = 0.0;
                out[chunkSize + pos] = 0.0;
                out[2 * chunkSize + pos] = 0.0;
              } else {
                if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                  out[pos] = Statistics.weightedMean(clipped);
                } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                  out[pos] = Statistics.weightedMedian(clipped);
                }
                // As in the two-block variant, the weight average uses filtered, while the spread
                // on the next line uses clipped.
                out[chunkSize + pos] = Statistics.averageWeight(filtered);
                out[2 * chunkSize + pos] = Statistics.weightedStdDevAroundCenter(clipped,
                        Statistics.weightedMedian(clipped), false);
              }
              pos++;
              clipped = null;
              if (isCancelled()) return null;
            }
            samples = null;
            clipped = null;
          }
        }
      } else {
        if (!owner.createNormalizationMap) {
          // single channel - no spread output map
          double[] samples = new double[owner.frameCount];
          double[] clipped;
          out = new double[chunkSize];
          int pos = 0;
          for (int k = startIndex; k < endIndex; k++) {
            for (int i = 0; i < owner.frameCount; i++) {
              samples[i] = owner.doublePixelStacks[i][k];
            }
            if (isCancelled()) return null;
            // As in the first weighted layout, no filterValid step comes before clipping;
            // owner.isDithering is handed to clipDoubleArray instead.
            clipped = SigmaClipper.clipDoubleArray(
                    owner.inputPath, samples, owner.columnIndex, owner.outlierKappa, false, owner.isDithering);
            if (isCancelled()) return null;
            if (clipped == null) {
              out[pos] = 0.0;
            } else {
              if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                out[pos] = Statistics.mean(clipped);
              } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                out[pos] = Statistics.median(clipped, false);
              }
            }
            pos++;
            if (isCancelled()) return null;
          }
          samples = null;
          clipped = null;
        } else {
          // single channel - with spread output map
          double[] samples = new double[owner.frameCount];
          double[] clipped;
          out = new double[2 * chunkSize];
          int pos = 0;
          for (int k = startIndex; k < endIndex; k++) {
            for (int i = 0; i < owner.frameCount; i++) {
              samples[i] = owner.doublePixelStacks[i][k];
            }
            if (isCancelled()) return null;
            // For a double[], clone copies the values themselves, unlike the shallow two-row clone
            // in the weighted layouts.
            clipped = (owner.isDithering ? SigmaClipper.filterValid(samples) : samples.clone());
            if (clipped == null) {
              out[pos] = 0.0;
              out[chunkSize + pos] = 0.0;
              pos++;
              continue;
            }
            // The filtered copy is clipped with false as the last argument, because any filtering
            // has already been applied.
            clipped = SigmaClipper.clipDoubleArray(
                    owner.inputPath, clipped, owner.columnIndex, owner.outlierKappa, false, false);
            if (isCancelled()) return null;
            if (clipped == null) {
              out[pos] = 0.0;
              out[chunkSize + pos] = 0.0;
            } else {
              if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                out[pos] = Statistics.mean(clipped);
              } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                out[pos] = Statistics.median(clipped, false);
              }
              // The spread here is stdDev of the clipped values, with no explicit center passed.
              out[chunkSize + pos] = Statistics.stdDev(clipped, false);
            }
            pos++;
            clipped = null;
            if (isCancelled()) return null;
          }
          samples = null;
          clipped = null;
        }
      }
    } else {
      // integration by row; the second output block holds the number of rejected samples
      if (owner.hasFrameWeights) {
        if (!owner.createWeightMap) {
          if (!owner.createNormalizationMap) {
            // dual channel - no offset value - no spread output map
            double[][] data = new double[2][];
            double[][] samples = new double[2][owner.frameCount];
            double[][] clipped, filtered;
            // Two blocks: the value, then the number of samples removed by clipping.
            out = new double[2 * chunkSize];
            int pos = 0;
            for (int k = startIndex; k < endIndex; k++) {
              for (int i = 0; i < owner.frameCount; i++) {
                samples[0][i] = owner.doublePixelStacks[i][k];
                samples[1][i] = owner.weightStacks[i][k];
              }
              if (isCancelled()) return null;
              filtered = (owner.isDithering ? SigmaClipper.filterValidRows(samples) : samples.clone());
              // A fully filtered-out position records 0 rejections. The count block reflects only
              // clipping, because filtering happens before the count is taken.
              if (filtered == null) {
                out[pos] = 0.0;
                out[chunkSize + pos] = 0.0;
                pos++;
                continue;
              }
              if (isCancelled()) return null;
              clipped = SigmaClipper.clipDoubleRows(
                      owner.inputPath, filtered, owner.columnIndex, owner.outlierKappa, false, false);
              if (isCancelled()) return null;
              if (clipped == null) {
                out[pos] = 0.0;
                // If clipping rejects everything, the whole filtered sample is counted as
                // rejected. The cast to short wraps counts above 32767, so this block only holds
                // true counts while owner.frameCount fits in a short.
                out[chunkSize + pos] = (short) filtered[0].length;
              } else {
                if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                  out[pos] = Statistics.weightedMean(clipped);
                } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                  out[pos] = Statistics.weightedMedian(clipped);
                }
                // The rejected count is the samples going into clipping minus those coming out,
                // measured on row 0. For example, 12 filtered frames with 9 surviving store 3.
                out[chunkSize + pos] = (short) (filtered[0].length - clipped[0].length);
              }
              clipped = null;
              filtered = null;
              pos++;
              if (isCancelled()) return null;
            }
            samples = null;
            clipped = null;
            filtered = null;
          } else {
            // dual channel - no offset value - with spread output map
            double[][] data = new double[2][];
            double[][] samples = new double[2][owner.frameCount];
            double[][] clipped, filtered;
            // Three blocks: the value, the rejected count and the spread.
            out = new double[3 * chunkSize];
            int pos = 0;
            for (int k = startIndex; k < endIndex; k++) {
              for (int i = 0; i < owner.frameCount; i++) {
                samples[0][i] = owner.doublePixelStacks[i][k];
                samples[1][i] = owner.weightStacks[i][k];
              }
              if (isCancelled()) return null;
              filtered = (owner.isDithering ? SigmaClipper.filterValidRows(samples) : samples.clone());
              if (filtered == null) {
                out[pos] = 0.0;
                out[chunkSize + pos] = 0.0;
                out[2 * chunkSize + pos] = 0.0;
                pos++;
                continue;
              }
              if (isCancelled()) return null;
              clipped = SigmaClipper.clipDoubleRows(
                      owner.inputPath, filtered, owner.columnIndex, owner.outlierKappa, false, false);
              if (isCancelled()) return null;
              if (clipped == null) {
                out[pos] = 0.0;
                // When clipping rejects everything, the count is the whole filtered size and the
                // spread block gets 0.0.
                out[chunkSize + pos] = (short) filtered[0].length;
                out[2 * chunkSize + pos] = 0.0;
              } else {
                if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                  out[pos] = Statistics.weightedMean(clipped);
                } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                  out[pos] = Statistics.weightedMedian(clipped);
                }
                // The same short cast applies here, so the count wraps once it exceeds 32767.
                out[chunkSize + pos] = (short) (filtered[0].length - clipped[0].length);
                out[2 * chunkSize + pos] = Statistics.weightedStdDevAroundCenter(clipped,
                        Statistics.weightedMedian(clipped), false);
              }
              filtered = null;
              clipped = null;
              pos++;
              if (isCancelled()) return null;
            }
            samples = null;
            clipped = null;
            filtered = null;
          }
        } else {
          if (!owner.createNormalizationMap) {
            // dual channel - with offset value - no spread output map
            double[][] data = new double[2][];
            double[][] samples = new double[2][owner.frameCount];
            double[][] clipped, filtered;
            // Three blocks: the value, the rejected count and the average weight.
            out = new double[3 * chunkSize];
            int pos = 0;
            for (int k = startIndex; k < endIndex; k++) {
              for (int i = 0; i < owner.frameCount; i++) {
                samples[0][i] = owner.doublePixelStacks[i][k];
                samples[1][i] = owner.weightStacks[i][k];
              }
              if (isCancelled()) return null;
              filtered = (owner.isDithering ? SigmaClipper.filterValidRows(samples) : samples.clone());
              if (filtered == null) {
                out[pos] = 0.0;
                out[chunkSize + pos] = 0.0;
                out[2 * chunkSize + pos] = 0.0;
                pos++;
                continue;
              }
              if (isCancelled()) return null;
              clipped = SigmaClipper.clipDoubleRows(
                      owner.inputPath, filtered, owner.columnIndex, owner.outlierKappa, false, false);
              if (isCancelled()) return null;
              if (clipped == null) {
                out[pos] = 0.0;
                out[chunkSize + pos] = (short) filtered[0].length;
                out[2 * chunkSize + pos] = 0.0;
              } else {
                if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                  out[pos] = Statistics.weightedMean(clipped);
                } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                  out[pos] = Statistics.weightedMedian(clipped);
                }
                out[chunkSize + pos] = (short) (filtered[0].length - clipped[0].length);
                // The average weight again uses filtered rather than clipped.
                out[2 * chunkSize + pos] = Statistics.averageWeight(filtered);
              }
              filtered = null;
              clipped = null;
              pos++;
              if (isCancelled()) return null;
            }
            samples = null;
            clipped = null;
            filtered = null;
          } else {
            // dual channel - with offset value - with spread output map
            double[][] data = new double[2][];
            double[][] samples = new double[2][owner.frameCount];
            double[][] clipped, filtered;
            // Four blocks, the widest layout: value, rejected count, average weight and spread.
            // With chunkSize 1000, for example, the spread for pos 5 is at out[3005].
            out = new double[4 * chunkSize];
            int pos = 0;
            for (int k = startIndex; k < endIndex; k++) {
              for (int i = 0; i < owner.frameCount; i++) {
                samples[0][i] = owner.doublePixelStacks[i][k];
                samples[1][i] = owner.weightStacks[i][k];
              }
              if (isCancelled()) return null;
              filtered = (owner.isDithering ? SigmaClipper.filterValidRows(samples) : samples.clone());
              if (filtered == null) {
                out[pos] = 0.0;
                out[chunkSize + pos] = 0.0;
                out[2 * chunkSize + pos] = 0.0;
                out[3 * chunkSize + pos] = 0.0;
                pos++;
                continue;
              }
              if (isCancelled()) return null;
              clipped = SigmaClipper.clipDoubleRows(
                      owner.inputPath, filtered, owner.columnIndex, owner.outlierKappa, false, false);
              if (isCancelled()) return null;
              if (clipped == null) {
                out[pos] = 0.0;
                // A fully rejected position still writes all four blocks, so the layout stays
                // aligned for later positions.
                out[chunkSize + pos] = (short) filtered[0].length;
                out[2 * chunkSize + pos] = 0.0;
                out[3 * chunkSize + pos] = 0.0;
              } else {
                if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                  out[pos] = Statistics.weightedMean(clipped);
                } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                  out[pos] = Statistics.weightedMedian(clipped);
                }
                out[chunkSize + pos] = (short) (filtered[0].length - clipped[0].length);
                out[2 * chunkSize + pos] = Statistics.averageWeight(filtered);
                out[3 * chunkSize + pos] = Statistics.weightedStdDevAroundCenter(clipped,
                        Statistics.weightedMedian(clipped), false);
              }
              filtered = null;
              clipped = null;
              pos++;
              if (isCancelled()) return null;
            }
            samples = null;
            clipped = null;
            filtered = null;
          }
        }
      } else {
        if (!owner.createNormalizationMap) {
          // single channel - no spread output map
          double[] samples = new double[owner.frameCount];
          double[] clipped, filtered;
          // Two blocks: the value and the rejected count, which is counted on filtered.length.
          out = new double[2 * chunkSize];
          int pos = 0;
          for (int k = startIndex; k < endIndex; k++) {
            for (int i = 0; i < owner.frameCount; i++) {
              samples[i] = owner.doublePixelStacks[i][k];
            }
            if (isCancelled()) return null;
            filtered = (owner.isDithering ? SigmaClipper.filterValid(samples) : samples.clone());
            if (filtered == null) {
              out[pos] = 0.0;
              out[chunkSize + pos] = 0.0;
              pos++;
              continue;
            }
            if (isCancelled()) return null;
            clipped = SigmaClipper.clipDoubleArray(
                    owner.inputPath, filtered, owner.columnIndex, owner.outlierKappa, false, false);
            if (isCancelled()) return null;
            if (clipped == null) {
              out[pos] = 0.0;
              // A fully rejected position counts filtered.length, with the same short cast as in
              // the weighted layouts.
              out[chunkSize + pos] = (short) filtered.length;
            } else {
              if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                out[pos] = Statistics.mean(clipped);
              } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                out[pos] = Statistics.median(clipped, false);
              }
              out[chunkSize + pos] = (short) (filtered.length - clipped.length);
            }
            filtered = null;
            clipped = null;
            pos++;
            if (isCancelled()) return null;
          }
          samples = null;
          clipped = null;
          filtered = null;
        } else {
          // single channel - with spread output map
          double[] samples = new double[owner.frameCount];
          double[] clipped, filtered;
          // Three blocks: the value, the rejected count and the spread.
          out = new double[3 * chunkSize];
          int pos = 0;
          for (int k = startIndex; k < endIndex; k++) {
            for (int i = 0; i < owner.frameCount; i++) {
              samples[i] = owner.doublePixelStacks[i][k];
            }
            if (isCancelled()) return null;
            filtered = (owner.isDithering ? SigmaClipper.filterValid(samples) : samples.clone());
            if (filtered == null) {
              out[pos] = 0.0;
              out[chunkSize + pos] = 0.0;
              out[2 * chunkSize + pos] = 0.0;
              pos++;
              continue;
            }
            if (isCancelled()) return null;
            clipped = SigmaClipper.clipDoubleArray(
                    owner.inputPath, filtered, owner.columnIndex, owner.outlierKappa, false, false);
            if (isCancelled()) return null;
            if (clipped == null) {
              out[pos] = 0.0;
              out[chunkSize + pos] = (short) filtered.length;
              out[2 * chunkSize + pos] = 0.0;
            } else {
              if (owner.integrationMode.equals(TalbeVik.statisticNames[0])) {
                out[pos] = Statistics.mean(clipped);
              } else if (owner.integrationMode.equals(TalbeVik.statisticNames[1])) {
                out[pos] = Statistics.median(clipped, false);
              }
              out[chunkSize + pos] = (short) (filtered.length - clipped.length);
              // Spread uses the clipped values, while the count on the previous line compares the
              // filtered and clipped lengths.
              out[2 * chunkSize + pos] = Statistics.stdDev(clipped, false);
            }
            filtered = null;
            clipped = null;
            pos++;
            if (isCancelled()) return null;
          }
          samples = null;
          clipped = null;
          filtered = null;
        }
      }
    }
    // Reached only without cancellation. Every branch assigns out, so it is never null here.
    return out;
  }

  @Override
  protected Object doInBackground() {
    return computeChunk();
  }
}
