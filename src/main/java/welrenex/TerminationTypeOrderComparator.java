package welrenex;

import java.util.Comparator;

/**
 * Orders AdConfig4 values by ascending priority using subtraction: priorities 2 and 5 give -3, so
 * the first sorts earlier.
 */
final class TerminationTypeOrderComparator implements Comparator {

	TerminationTypeOrderComparator(ClientSettings settings) { }
	
	@Override
	public final int compare(Object first, Object second) {
		AdConfig4 a1 = (AdConfig4) first;
		AdConfig4 a2 = (AdConfig4) second;
		
		return a1.getPriority() - a2.getPriority();
		
	}

	
}
