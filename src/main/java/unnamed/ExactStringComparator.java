/*
 * Gives an equality-only comparison of strings: compare casts both arguments to String and passes
 * them to compareStrings, whose result depends on equals alone.
 */
package unnamed;

import java.util.Comparator;

/**
 * Comparator that returns 0 for equal strings and 1 otherwise.	
 */	
class ExactStringComparator implements Comparator {
	
	final FrameOpenListener owner;
	
	ExactStringComparator(FrameOpenListener owner) {
		this.owner = owner;
	}
	
	public int compareStrings(String o1, String o2) {
	   		
	   if (o1.equals(o2)) {
	        return 0;
	   }
	   else {
	        return 1;
	   }
	    
	}
 
	@Override
	public int compare(Object arg0, Object arg1) {
		  // A non-String argument fails this cast with ClassCastException, and a null first
		  // argument fails at equals.
		  return compareStrings((String) arg0, (String) arg1);
	}
}
