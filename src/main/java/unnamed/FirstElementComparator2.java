/*
 * Orders double[] rows by their first element through Double.compare; compare casts its raw Object
 * arguments to double[] before delegating.
 */
package unnamed;

import java.util.Comparator;

class FirstElementComparator2 implements Comparator
{
	final ShapeWorker2 host;

	FirstElementComparator2(ShapeWorker2 host)
	{
		this.host = host;
	}

	public int compareFirst(double[] a, double[] b)
	{
		return Double.compare(a[0], b[0]);
	}

	@Override
	public int compare(Object object1, Object object2)
	{
		return compareFirst((double[]) object1, (double[]) object2);
	}
}
