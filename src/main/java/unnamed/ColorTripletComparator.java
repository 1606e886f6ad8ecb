package unnamed;

import java.util.Comparator;

/**
 * Orders RGB triplets lexicographically, so that a TreeSet can drop exact duplicates.
 */
class ColorTripletComparator implements Comparator
{
	final StarColorCalibrationTask task;

	ColorTripletComparator(StarColorCalibrationTask task)
	{
		this.task = task;
	}

	public int compareTriplets(double[] xx, double[] yy)
	{
		//compare the first components
		int res = Double.compare(xx[0], yy[0]);

		if(res != 0)
		{
			return res;
		}

		//first components equal, continue with the second components
		res = Double.compare(xx[1], yy[1]);

		if(res != 0) 
		{
			return res;
		}

		//second components equal, the third components decide
		res = Double.compare(xx[2], yy[2]);
		
		// A result of 0 only when all three components compare equal; Double.compare treats NaN as
		// equal to NaN and -0.0 as less than 0.0.
		return res;
	}

	@Override
	public int compare(Object x, Object y)
	{
		return compareTriplets((double[]) x, (double[]) y);
	}
}
