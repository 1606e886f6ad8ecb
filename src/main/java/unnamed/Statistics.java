/*
 * Static summary statistics over double, float and int arrays: means, medians, standard
 * deviations, semi-deviations, median absolute deviations and a biweight scale. Weighted
 * double[][] inputs put values in row 0 and weights in row 1, while float[][] inputs hold one
 * [value, weight] pair per row. Medians sort with Arrays.sort and weighted medians with the row
 * comparators, and with makeCopy false the caller's array is reordered. The MAD routines feed
 * deviations into median or weightedMedian, and maxPixelValue caches its result in the settings
 * array it reads.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.util.Arrays;

public class Statistics {

	/**
	 * Full ranges that maxPixelValue returns for integer pixel types: 255, 65535 and 4294967295.
	 */
	private static final double MAX_VALUE_8BIT = Math.pow(2,8) - 1.0;
	private static final double MAX_VALUE_16BIT  = Math.pow(2,16) - 1.0;
	private static final double MAX_VALUE_32BIT = Math.pow(2,32) - 1.0;
	/**
	 * Equals sqrt(pi/2), about 1.2533, because it is the reciprocal of sqrt(2/pi).
	 */
	private static final double SQRT_PI_OVER_2 = 1/Math.sqrt(2.0/Math.PI);
	private static final double MICRO_TOLERANCE = Math.pow(10,-6);
	/**
	 * 2^-23 is the float machine epsilon, the gap between 1.0f and the next float.
	 */
	private static final double FLOAT_EPSILON = Math.pow(2, -23);
	
	/**
	 * An empty array returns 0.0 instead of dividing by zero.
	 */
	public static double mean(double[] values) {
		int n = values.length;
		if (n==0) return  0.0;
		double inc = 0.0;
		for(int i=0;i<n;i++) {
			inc += values[i];
		}
		return inc/(double)n;
	}
	
	public static float mean(float[] values) {
		int n = values.length;
		if (n==0) return  0.0f;
		float inc = 0.0f;
		for(int i=0;i<n;i++) {
			inc += values[i];
		}
		return inc/(float)n;
	}
	
	/**
	 * Sums in a float and truncates toward zero on the int cast, so {1, 2} gives 1.5, returned as
	 * 1.
	 */
	public static int mean(int[] values) {
		int n = values.length;
		if (n==0) return  0;
		float inc = 0.0f;
		for(int i=0;i<n;i++) {
			inc += values[i];
		}
		return (int)(inc/(float)n);
	}
	
	/**
	 * Rows 0 and 1 must be the same length, and a total weight of zero or less returns 0.0.
	 * Example: values {1, 3} with weights {1, 3} give (1 + 9) / 4 = 2.5.
	 */
	public static double weightedMean(double[][] valuesAndWeights) {
		int n = valuesAndWeights[0].length;

		double sum = 0.0;
		for (int i=0; i<n;i++) {
			sum += valuesAndWeights[1][i];
		}

		if (sum > 0.0) {
			double mean = 0.0;
			for (int i=0; i<n;i++) {
				mean +=  valuesAndWeights[0][i] *valuesAndWeights[1][i]; 
			}
			mean = mean/sum;
			
			return mean;
		} else {
			return 0.0;
		}

	}
	
	/**
	 * With an empty row 0 the division is 0/0 and yields NaN.
	 */
	public static double averageWeight(double[][] valuesAndWeights) {
		int n = valuesAndWeights[0].length;

		double sum = 0.0;
		for (int i=0; i<n;i++) {
			sum += valuesAndWeights[1][i];
		}
		return sum/(double)n;
	}

	/**
	 * Unlike the double[][] overload, each row here is one [value, weight] pair, so n counts rows.
	 */
	public static float weightedMean(float[][] valuesAndWeights) {
		int n = valuesAndWeights.length;

		float sum = 0.0f;
		for (int i=0; i<n;i++) {
			sum += valuesAndWeights[i][1];
		}

		if (sum > 0.0f) {
			float mean = 0.0f;
			for (int i=0; i<n;i++) {
				mean +=  valuesAndWeights[i][0] *valuesAndWeights[i][1]; 
			}
			mean = mean/sum;
			return mean;
		} else {
			return 0.0f;
		}

	}

	public static float averageWeight(float[][] valuesAndWeights) {
		int n = valuesAndWeights.length;

		float sum = 0.0f;
		for (int i=0; i<n;i++) {
			sum += valuesAndWeights[i][1];
		}
		return sum/(float)n;
	}
	/**
	 * With makeCopy false the caller's array is sorted in place; otherwise the array returned by
	 * MatrixOperations.copyFloats is sorted. Arrays.sort puts NaN last, so NaN entries move the
	 * middle upward. An empty array returns 0.
	 */
	public static float median(float[]values , boolean makeCopy) {
		float[]  orderedValues;
		if (makeCopy) {
			orderedValues =  MatrixOperations.copyFloats(values);
			Arrays.sort(orderedValues);
		} else {
			Arrays.sort(values);
			orderedValues =  values;
		}
		// get the median
		float median = 0.0f;
		int n = orderedValues.length;
		if (n>=2) {
			// median
			if ( (n & 1) == 0 ) {
				// even
				int index = (n-1)/2;
				// For even n, (n-1)/2 is the lower middle index: n = 4 gives index 1, averaged
				// with index 2.
				median = (orderedValues[index] + orderedValues[index+1]) / 2.0f;

			} else {
				// odd
				median = orderedValues[(n-1)/2];
			}

		} else if (n==2) {

			median = (orderedValues[0] + orderedValues[1]) / 2;

		} else if (n==1) {
			median = orderedValues[0];

		} 
		
		
		orderedValues = null;
		return median;
	}
	
	
	/**
	 * The copy here comes from clone. The odd case picks index (n-1)/2, for example index 2 of 5.
	 */
	public static double median(double[]values , boolean makeCopy) {
		double[]  orderedValues;
		if (makeCopy) {
			orderedValues =  values.clone();
			Arrays.sort(orderedValues);
		} else {
			Arrays.sort(values);
			orderedValues =  values;
		}
		// get the median
		double median = 0.0f;
		int n = orderedValues.length;
		if (n>=2) {
			// median
			if ( (n & 1) == 0 ) {
				// even
				int index = (n-1)/2;
				median = (orderedValues[index] + orderedValues[index+1]) / 2.0;

			} else {
				// odd
				median = orderedValues[(n-1)/2];
			}

		} else if (n==2) {

			median = (orderedValues[0] + orderedValues[1]) / 2;

		} else if (n==1) {
			median = orderedValues[0];

		} 
		
		orderedValues = null;
		return median;
	}
	
	/**
	 * After MatrixOperations.transpose each row is read as a [value, weight] pair. The rows are
	 * sorted by value and the rounded weights are accumulated until they reach half the total.
	 */
	public static double weightedMedian(double[][]weightedValues ) {
		
		weightedValues = MatrixOperations.transpose(weightedValues);
		// sort weightedvalues by value in first dimension
		Arrays.sort(weightedValues, new DoubleRowComparator());
		// get total weight
		long totalWeight = 0;
		for (int i=0; i<weightedValues.length; i++) {
			// Weights are rounded before summing, so a weight below 0.5 adds nothing to the total.
			totalWeight += Math.round(weightedValues[i][1]);
		}
		
		if (totalWeight > 0) {
			double medianPixelValue = 0.0;
			long halfWeight = totalWeight/2;
			long w = 0;
			for (int i=0; i<weightedValues.length; i++) {
				w += Math.round(weightedValues[i][1]);
				// Landing exactly on half means the median lies between this value and the next
				// one that has weight. Example: values 1, 2, 3 with weights 1, 1, 2 give total 4
				// and half 2, reached at value 2, so the result is (2 + 3) / 2 = 2.5.
				if (w == halfWeight) {
					// we look at the next value for averaged median
					for (int k=i+1;k<weightedValues.length;k++) {
						// The raw weight is tested here, so an entry whose weight rounds to 0 but
						// is not 0.0 still counts as the partner.
						if (weightedValues[k][1] != 0.0) {
							// we can take the average of the two pixel values
							medianPixelValue = (weightedValues[i][0] + weightedValues[k][0]) / 2.0;
							weightedValues = null;
							return medianPixelValue;
						}
					} 
				} else if (w > halfWeight) {
					// Passing half picks this value alone: weights 1, 2, 1 give half 2, and the
					// cumulative 3 at value 2 returns 2.
					medianPixelValue = weightedValues[i][0];
					break;
				}
			}
			weightedValues = null;
			return medianPixelValue;
		}
		weightedValues = null;
		return 0.0;
	}

	/**
	 * With makeCopy the rows from MatrixOperations.copyFloats2D are sorted; otherwise the caller's
	 * outer array is reordered in place. Both branches then run the same half-weight search as the
	 * double overload.
	 */
	public static float weightedMedian(float[][]weightedValues, boolean makeCopy ) {
		if (makeCopy) {
			float[][]orderedWeightedValues =  MatrixOperations.copyFloats2D(weightedValues);
			Arrays.sort(orderedWeightedValues, new FloatRowComparator());
			// get total weight
			long totalWeight = 0;
			for (int i=0; i<orderedWeightedValues.length; i++) {
				totalWeight += Math.round(orderedWeightedValues[i][1]);
			}
			if (totalWeight > 0) {
				float medianPixelValue = 0.0f;
				long halfWeight = totalWeight/2;
				long w = 0;
				for (int i=0; i<orderedWeightedValues.length; i++) {
					w += Math.round(orderedWeightedValues[i][1]);
					if (w == halfWeight) {
						// we look at the next value for averaged median
						for (int k=i+1;k<orderedWeightedValues.length;k++) {
							if (orderedWeightedValues[k][1] != 0.0f) {
								// we can take the average of the two pixel values
								medianPixelValue = (orderedWeightedValues[i][0] + orderedWeightedValues[k][0]) / 2.0f;
								orderedWeightedValues = null;
								return medianPixelValue;
							}
						} 
					} else if (w > halfWeight) {
						medianPixelValue = orderedWeightedValues[i][0];
						break;
					}
				}
				orderedWeightedValues = null;
				return medianPixelValue;
			}
			orderedWeightedValues = null;
			return 0.0f;
		} else {
			// sort weightedvalues by value in first dimension
			Arrays.sort(weightedValues, new FloatRowOrderComparator());
			// get total weight
			long totalWeight = 0;
			for (int i=0; i<weightedValues.length; i++) {
				totalWeight += (long)Math.round(weightedValues[i][1]);
			}
			if (totalWeight > 0) {
				float medianPixelValue = 0.0f;
				long halfWeight = totalWeight/2;
				long w = 0;
				for (int i=0; i<weightedValues.length; i++) {
					w += Math.round(weightedValues[i][1]);
					if (w == halfWeight) {
						// we look at the next value for averaged median
						for (int k=i+1;k<weightedValues.length;k++) {
							if (weightedValues[k][1] != 0.0f) {
								// we can take the average of the two pixel values
								medianPixelValue = (weightedValues[i][0] + weightedValues[k][0]) / 2.0f;
								return medianPixelValue;
							}
						} 
					} else if (w > halfWeight) {
						medianPixelValue = weightedValues[i][0];
						break;
					}
				}
				return medianPixelValue;
			}
			return 0.0f;
		}

		
	}

	/**
	 * trueStdDev chooses the divisor: n for the population form, or n - 1 for the sample form.
	 * Arrays with fewer than two entries return 0.
	 */
	public static double stdDev(double[] values, boolean trueStdDev) {
		
		if (values.length > 1) {
			// The mean leaves out NaN entries, which are then skipped below as well.
			double sum = 0.0;
			int valid = 0;
			for (int i = 0; i<values.length; i++) {
				if (!Double.isNaN(values[i])) { sum += values[i]; valid++; }
			}
			double mean = valid>0 ? sum/(double)valid : 0.0;

			// Each NaN entry then lowers the divisor by one. Example: {1, NaN, 3} with trueStdDev
			// false has mean 2, divisor 3 - 1 - 1 = 1 and squared sum 2, so the result is sqrt(2).
			int n = trueStdDev ? values.length : values.length - 1; // if not true std dev subtract 1
			double dev = 0.0;
			for (int i = 0; i<values.length; i++) {

				double diff = values[i] - mean;
				
				if (!Double.isNaN(diff)) {
					dev += diff*diff;
				} else {
					n--;
				}
			}
			
			// If NaNs push the divisor to zero or below, the variance becomes 0 instead of being
			// divided.
			double variance = n>0 ? (dev/(double)n) : 0.0;
			return Math.sqrt(variance);
		} else {
			return 0.0f;
		}
	}

	public static float stdDev(float[] values, boolean trueStdDev) {
		if (values.length > 1) {
			float sum = 0.0f;
			int valid = 0;
			for (int i = 0; i<values.length; i++) {
				if (!Float.isNaN(values[i])) { sum += values[i]; valid++; }
			}
			float mean = valid>0 ? sum/(float)valid : 0.0f;

			int n = trueStdDev ? values.length : values.length - 1; // if not true std dev subtract 1
			float variance = 0.0f;
			for (int i = 0; i<values.length; i++) {

				float diff = values[i] - mean;
				
				if (!Float.isNaN(diff)) {
					variance += diff*diff;
				} else {
					n--;
				}
			}
			
			variance = n>0 ? (variance/(float)(n)) : 0.0f;
			return (float) Math.sqrt(variance);
		} else {
			return 0.0f;
		}
	}

	/**
	 * Measures spread around the given center instead of the mean. A NaN center makes every
	 * difference NaN, so the divisor drops to zero or below and the result is 0.
	 */
	public static double stdDevAroundCenter(double[] values, double center, boolean trueStdDev) {
		if (values.length > 1) {

			int n = trueStdDev ? values.length : values.length - 1; // if not true std dev subtract 1
			double variance = 0.0;
			for (int i = 0; i<values.length; i++) {

				double diff = values[i] - center;

				if (!Double.isNaN(diff)) {
					variance += diff*diff;
				} else {
					n--;
				}
			}
			
			variance = n>0 ? (variance/(double)(n)) : 0.0f;
			return Math.sqrt(variance);
		} else {
			return 0.0f;
		}
	}
	
	public static float stdDevAroundCenter(float[] values, float center, boolean trueStdDev) {
		if (values.length > 1) {

			int n = trueStdDev ? values.length : values.length - 1; // if not true std dev subtract 1
			float variance = 0.0f;
			for (int i = 0; i<values.length; i++) {

				float diff = values[i] - center;
				
				if (!Float.isNaN(diff)) {
					variance += diff*diff;
				} else {
					n--;
				}
			}
			
			variance = n>0 ? (variance/(float)(n)) : 0.0f;
			return (float) Math.sqrt(variance);
		} else {
			return 0.0f;
		}
	}
	
	/**
	 * The array index i serves as x, so each residual is values[i] - (slope * i + intercept).
	 * Values {1, 3, 5} with slope 2 and intercept 1 give 0.
	 */
	public static double stdDevOfLineFit(double[] values, double[] slopeIntercept, boolean trueStdDev) {
		// slope intercept: first element is slope, second is intercept
		if (values.length > 1) {

			int n = trueStdDev ? values.length : values.length - 1; // if not true std dev subtract 1
			double variance = 0.0;
			for (int i = 0; i<values.length; i++) {

				double diff = values[i] -  (slopeIntercept[0]*i + slopeIntercept[1]);

				if (!Double.isNaN(diff)) {
					variance += diff*diff;
				} else {
					n--;
				}
			}
			
			variance = n>0 ? (variance/(double)(n)) : 0.0f;
			return Math.sqrt(variance);
		} else {
			return 0.0f;
		}
	}
	
	/**
	 * Only values strictly below lowerBound count, and n counts them, not the array length.
	 * Example: {1, 2, 5} with bound 3 and trueStdDev false give squares 4 + 1 = 5 over n = 1, so
	 * the result is sqrt(5).
	 */
	public static double lowerSemiDeviation(double[] values, double lowerBound, boolean trueStdDev) {
		if (values.length > 1) {

			double variance = 0.0;
			int n = 0;
			for (int i = 0; i<values.length; i++) {
				if (values[i] < lowerBound) {
					double diff = values[i] - lowerBound;

					if (!Double.isNaN(diff)) {
						variance += diff*diff;
						n++;
					} 
				}
			}
			
			// With one value below the bound and trueStdDev false, n becomes 0 and the result is
			// 0.
			n = trueStdDev ? n : n - 1; // if not trueStdDev then subtract 1 from number of values
			variance = n>0 ? (variance/(double)(n)) : 0.0f;
			return Math.sqrt(variance);
		} else {
			return 0.0f;
		}
	}
	
	/**
	 * Mirrors lowerSemiDeviation, but counts only values strictly above upperBound.
	 */
	public static double upperSemiDeviation(double[] values, double upperBound, boolean trueStdDev) {
		if (values.length > 1) {

			double variance = 0.0;
			int n = 0;
			for (int i = 0; i<values.length; i++) {
				if (values[i] > upperBound) {
					double diff = values[i] - upperBound;

					if (!Double.isNaN(diff)) {
						variance += diff*diff;
						n++;
					} 
				}
			}
			
			n = trueStdDev ? n : n - 1; // if not true std dev subtract 1
			variance = n>0 ? (variance/(double)(n)) : 0.0f;
			return Math.sqrt(variance);
		} else {
			return 0.0f;
		}
	}
	
	/**
	 * n counts the nonzero weights in row 1, and weightSum adds them.
	 */
	public static double weightedStdDevAroundCenter(double[][] values, double center, boolean trueStdDev) {
		double weightSum = 0.0;
		int n = 0;
		for (int i=0; i<values[0].length; i++) {	
			
			if (values[1][i] != 0.0) {
				weightSum += values[1][i];
				n++;
			}
		}
		// The single | evaluates both sides. If trueStdDev is set or fewer than two entries have
		// weight, the weighted sum of squares is divided by weightSum alone.
		if (trueStdDev | n < 2) {
			if (n>0) {
				double variance = 0.0;
				for (int i=0; i<values[0].length; i++) {
					double diff = values[0][i] - center;
					variance += values[1][i] * diff* diff;
				}
				// The float cast keeps only float precision in the double result.
				variance = (float) Math.sqrt(variance / weightSum);
				return variance;
			} else {
				return 0.0f;
			}
		} else {
			double variance = 0.0;
			for (int i=0; i<values[0].length; i++) {
				double diff = values[0][i] - center;
				variance += values[1][i] * diff* diff;
			}
			// The sample correction scales the weight sum by (n-1)/n, so four entries of weight 1
			// give a divisor of 4 * 3/4 = 3.
			variance = (float) Math.sqrt(variance / (weightSum*((n-1.0)/n)));
			return variance;
		}
	}

	/**
	 * Reads one [value, weight] pair per row, with the same branching as the double overload.
	 */
	public static float weightedStdDevAroundCenter(float[][] values, float center, boolean trueStdDev) {
		float weightSum = 0.0f;
		int n = 0;
		for (int i=0; i<values.length; i++) {	
			
			if (values[i][1] != 0.0f) {
				weightSum += values[i][1];
				n++;
			}
		}
		if (trueStdDev | n < 2) {
			if (n>0) {
				float variance = 0.0f;
				for (int i=0; i<values.length; i++) {
					float diff = values[i][0] - center;
					variance += values[i][1] * diff* diff;
				}
				variance = (float) Math.sqrt(variance / weightSum);
				return variance;
			} else {
				return 0.0f;
			}
		} else {
			float variance = 0.0f;
			for (int i=0; i<values.length; i++) {
				float diff = values[i][0] - center;
				variance += values[i][1] * diff* diff;
			}
			variance = (float) Math.sqrt(variance / (weightSum*((n-1.0)/n)));
			return variance;
		}
	}
	
	/**
	 * Uses the same weighting and correction as weightedStdDevAroundCenter, but measures residuals
	 * from slope * i + intercept, where i is the column index.
	 */
	public static double weightedStdDevOfLineFit(double[][] values, double[] slopeIntercept, boolean trueStdDev) {
		// slope intercept: first element is slope, second is intercept
		double weightSum = 0.0;
		int n = 0;
		for (int i=0; i<values[0].length; i++) {	
			
			if (values[1][i] != 0.0) {
				weightSum += values[1][i];
				n++;
			}
		}
		if (trueStdDev | n < 2) {
			if (n>0) {
				double variance = 0.0;
				for (int i=0; i<values[0].length; i++) {
					double diff = values[0][i] -  (slopeIntercept[0]*i + slopeIntercept[1]);
					variance += values[1][i] * diff* diff;
				}
				variance = Math.sqrt(variance / weightSum);
				return variance;
			} else {
				return 0.0f;
			}
		} else {
			double variance = 0.0;
			for (int i=0; i<values[0].length; i++) {
				double diff = values[0][i] -  (slopeIntercept[0]*i + slopeIntercept[1]);
				variance += values[1][i] * diff* diff;
			}
			variance = (float) Math.sqrt(variance / (weightSum*((n-1.0)/n)));
			return variance;
		}
	}
	
	/**
	 * The factor 1.4826 scales the MAD to match the standard deviation of normally distributed
	 * data. Example: {1, 2, 3, 4, 100} around 3 give deviations {2, 1, 0, 1, 97}, median 1, result
	 * 1.4826.
	 */
	public static float scaledMedianAbsoluteDeviation(float[] values, float median, boolean makeCopy) {
		int n = values.length;
		if (n==0) return  0.0f;
		float[] absDeviations = new float[n];
		for (int i=0; i<n;i++) {
			absDeviations[i] = Math.abs(values[i]-median);
		}
		float mad = 1.4826f * Statistics.median(absDeviations, makeCopy);
		
		absDeviations = null;
		return mad;
	}
	
	/**
	 * Builds [deviation, weight] rows, so weightedMedian finds the median deviation under the
	 * original weights.
	 */
	public static float scaledWeightedMedianAbsoluteDeviation(float[][] valuesAndWeights, float weightedMedian, boolean makeCopy) {
		int n = valuesAndWeights.length;
		if (n==0) return  0.0f;
		float[][] absDeviations = new float[n][2]; // 2nd column holds corresponding weight
		for (int i=0; i<n;i++) {
			absDeviations[i][0] = Math.abs(valuesAndWeights[i][0]-weightedMedian);
			absDeviations[i][1] = valuesAndWeights[i][1];
		}
		float mad = 1.4826f * Statistics.weightedMedian(absDeviations, makeCopy);
		
		absDeviations = null;
		return mad;
	}
	
	/**
	 * The local deviation array is sorted in place no matter what makeCopy holds.
	 */
	public static double scaledMedianAbsoluteDeviation(double[] values, double median, boolean makeCopy) {
		int n = values.length;
		if (n==0) return  0.0f;
		double[] absDeviations = new double[n];
		for (int i=0; i<n;i++) {
			absDeviations[i] =  Math.abs(values[i]-median);
		}
		double mad = 1.4826 * Statistics.median(absDeviations, false);
		
		absDeviations = null;
		return mad;
	}
	
	/**
	 * biweightMidvariance uses this unscaled MAD as its scale.
	 */
	public static double medianAbsoluteDeviation(double[] values, double median) {
		int n = values.length;
		if (n==0) return  0.0f;
		double[] absDeviations = new double[n];
		for (int i=0; i<n;i++) {
			absDeviations[i] =  Math.abs(values[i]-median);
		}
		double mad = Statistics.median(absDeviations, false);
		
		absDeviations = null;
		return mad;
	}
	
	/**
	 * Entries for values at or above the median stay 0.0 in absNegDeviations when
	 * SigmaClipper.filterValid runs, and a null result returns 0.0.
	 */
	public static double lowerMedianAbsoluteDeviation(double[] values, double median) {
		int n = values.length;
		if (n==0) return  0.0;
		double[] absNegDeviations = new double[n];
		for (int i=0; i<n;i++) {
			if (values[i] < median) {
				absNegDeviations[i] =  Math.abs(values[i]-median);
			} 
		}
		double[] negDeviations = SigmaClipper.filterValid(absNegDeviations);
		double mad = (negDeviations != null) ? Statistics.median(negDeviations, false) : 0.0;
		absNegDeviations = null;
		negDeviations= null;
		return mad;
	}
	
	/**
	 * Selects values the same way as lowerMedianAbsoluteDeviation, then applies the 1.4826 scale.
	 */
	public static double scaledLowerMedianAbsoluteDeviation(double[] values, double median) {
		int n = values.length;
		if (n==0) return  0.0;
		double[] absNegDeviations = new double[n];
		for (int i=0; i<n;i++) {
			if (values[i] < median) {
				absNegDeviations[i] =  Math.abs(values[i]-median);
			} 
		}
		double[] negDeviations = SigmaClipper.filterValid(absNegDeviations);
		double mad = (negDeviations != null) ? 1.4826 * Statistics.median(negDeviations, false) : 0.0;
		absNegDeviations = null;
		negDeviations= null;
		return mad;
	}
	
	/**
	 * Starts at 0.0, so an empty or all-negative array returns 0.0; NaN entries never win the
	 * comparison.
	 */
	public static double max(double[] values) {
		double max = 0.0;
		for (int i = 0; i< values.length; i++ ) {
			if (values[i] > max)
				max = values[i];

		}
		return max;
	}
	
	/**
	 * Starts at Double.MAX_VALUE, which an empty array returns; NaN entries are never chosen.
	 */
	public static double min(double[] values) {
		double min = Double.MAX_VALUE;
		for (int i = 0; i< values.length; i++ ) {
			if (values[i] < min)
				min = values[i];

		}
		return min;
	}
	
	/**
	 * settings needs at least 24 slots: slot 23 caches the result, and slot 1 must hold the
	 * BufferedImage. Byte, short, ushort and int data return their full type range, while float
	 * and double buffers are scanned for their largest sample.
	 */
	public static double maxPixelValue(Object[] settings) {
		double range;
		
		if (settings[23] != null) {
			// The store at the end of this method autoboxes range into a Double, and this cast
			// unboxes it.
			return (Double) settings[23];
		}
		
		int pixelDataType =  ((BufferedImage)settings[1]).getRaster().getDataBuffer().getDataType();

		int nBands =  ((BufferedImage)settings[1]).getRaster().getNumBands();
		
		int width =  ((BufferedImage)settings[1]).getRaster().getSampleModel().getWidth();
		int height =  ((BufferedImage)settings[1]).getRaster().getSampleModel().getHeight();
		// determine maximum value
		if (pixelDataType == DataBuffer.TYPE_BYTE) {

			range = Statistics.MAX_VALUE_8BIT;

		} else if (pixelDataType == DataBuffer.TYPE_USHORT || pixelDataType == DataBuffer.TYPE_SHORT) {

			range = Statistics.MAX_VALUE_16BIT;

		}  else if (pixelDataType == DataBuffer.TYPE_INT) {

			range = Statistics.MAX_VALUE_32BIT;
		
		} else if(pixelDataType == DataBuffer.TYPE_FLOAT) {
			float[] pixels = ((DataBufferFloat)((BufferedImage)settings[1]).getRaster().getDataBuffer()).getData();
			int pixelCount = pixels.length;
			// Scanning starts from 0.0, so an image with only negative samples reports 0.
			range = 0.0;
			for ( int p= 0; p < pixelCount; p++) {
				if (pixels[p] > range) {
					range = (double) pixels[p];
				}
			}
			pixels = null;
		} else if(pixelDataType == DataBuffer.TYPE_DOUBLE) {
			range = 0.0;
			double[] pixels = ((DataBufferDouble)((BufferedImage)settings[1]).getRaster().getDataBuffer()).getData();
			int pixelCount = pixels.length;
			for ( int p= 0; p < pixelCount; p++) {
				if (pixels[p] > range) {
					range = pixels[p];
				}
			}
			pixels = null;
		
		} else {
			// Other data types are read sample by sample through the raster, across every band.
			range = 0.0;
			// find maximum per band
			for (int b = 0;b < nBands; b++) {
				for (int y = 0; y<height; y++) {
					for (int x =0;x <width; x++) {
						double value = ((BufferedImage)settings[1]).getRaster().getSampleDouble(x, y, b);
						if (value > range) {
							range = value;
						}
					}
				}
			}
		}
		
		// Once cached, later calls return this value without scanning while slot 23 stays
		// non-null.
		settings[23] = range;
		return range;
		
	}
	
	/**
	 * The margin is width/16 but at least 64 pixels, and it applies to both axes: width 512 gives
	 * 64 and width 2048 gives 128. Each 16x16 block inside the margins has its median taken, and
	 * the largest median is returned; if no block fits, the result is 0.
	 */
	public static double maxLocalStdDev(double[] sortedImageData, int imgWidth, int imgHeight) {
		double noise = 0.0;
		// minimum margin from the image edges
		int subIMGsize = 64;
		// size of the square blocks that are examined
		int smallIMGsize = 16;

		double[] sub_IMG_data = new double[smallIMGsize*smallIMGsize];

		// margin of 1/16 of the image width, at least 64 pixels
		int marginX = imgWidth/16;
		if (marginX < subIMGsize) marginX = subIMGsize;
		int marginY =  marginX;

		// step through 16x16 blocks inside the margins
		for (int y=marginX;y<imgHeight-marginY;y=y+smallIMGsize) {
			// offset for start row
			int imgPos = y*imgWidth;
			// A block is taken only if it ends at least one row above the last row; otherwise the
			// scan stops.
			if (y + smallIMGsize <=  imgHeight-1 )  {
				// we can take a 16x16 sub-sub-image
				for (int x= marginX; x<(imgWidth-marginX); x=x+smallIMGsize) {
					// The same check runs across the row, and the first block that does not fit
					// ends that row.
					if (x + smallIMGsize <= imgWidth-1 ) {
						// subIMGpos is the row-major index of the block's top-left pixel, and
						// block row k starts k * imgWidth further on. The median call sorts the
						// reused buffer, which the next block then overwrites.
						int subIMGpos = x + imgPos;

						for (int k = 0; k < smallIMGsize; k++) {
							// go across a row of 16
							System.arraycopy(sortedImageData,subIMGpos+k*imgWidth,sub_IMG_data,k*smallIMGsize, smallIMGsize);
						}
						// median of the block; the largest one is kept
						double STD = Statistics.median(sub_IMG_data, false);
						if (STD > noise) {
							noise = STD;
						}

					} else {
						break;
					}

				}
			} else {
				break;
			}
		}
		sub_IMG_data = null;
		return noise;


	}
	
	

	
	/**
	 * Each value gets ui = (x - median) / (9 * MAD), using the unscaled MAD, and only points with
	 * |ui| < 1 add to the sums. The result is the square root of n times the numerator over the
	 * squared denominator.
	 */
	public static  double biweightMidvariance(double[] values, double median) {
		double medianAbsDev = Statistics.medianAbsoluteDeviation(values, median);
		
		int n = values.length;
		
		// formula: (n * sum_ { |ui| < 1 } ( (xi - M)^2 (1 - ui^2)^4 )) / ( (sum_ { |ui| < 1 } (1 - ui^2) * (1- 5 ui^2) )^2)
		double numerator = 0.0;
		double denominator = 0.0;
		
		for (int i=0; i<n; i++) {
			double M = values[i] - median;
			double ui = (values[i] - median) / (9.0 * (medianAbsDev) );
			
			double ui2 = ui*ui;
			double oneMinusUi2 = (1.0 - ui2);
			double oneMinusFiveUi2 = (1.0 - (5.0 * ui2) );
			// Excluded points are multiplied by 0 rather than skipped. When the MAD is 0, ui is
			// infinite or NaN, and those products make the sums NaN.
			double p1 = (Math.abs(ui) <1.0 ) ? 1 : 0;
			numerator += p1 * M * M * oneMinusUi2 * oneMinusUi2 * oneMinusUi2 * oneMinusUi2;
			denominator += p1 *  oneMinusUi2 * oneMinusFiveUi2;
		}
		
		denominator = (denominator *denominator);
		return Math.sqrt(  (n*numerator) / denominator );
		
	
		
		
		
	}
}
