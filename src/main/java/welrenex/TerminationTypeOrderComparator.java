package welrenex;

import java.util.Comparator;

/**
 * Lower priority values sort first, e.g. 1 comes before 5.
 */
final class TerminationTypeOrderComparator implements Comparator {

	TerminationTypeOrderComparator(ClientSettings settings) { }
	
	@Override
	public final int compare(Object arg0, Object arg1) {
		AdConfig4 a1 = (AdConfig4) arg0;
		AdConfig4 a2 = (AdConfig4) arg1;
		
		return a1.getPriority() - a2.getPriority();
		
	}

	
}
