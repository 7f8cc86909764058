package welrenex;

import java.util.Comparator;

/**
 * Lower priority values sort first, e.g. 1 comes before 5.
 */
final class TerminationTypeOrderComparator implements Comparator {

	TerminationTypeOrderComparator(ClientSettings settings) { }
	
	@Override
	public final int compare(Object arg0, Object arg1) {
		AdConfig2 a1 = (AdConfig2) arg0;
		AdConfig2 a2 = (AdConfig2) arg1;
		
		return a1.getPriority() - a2.getPriority();
		
	}

	
}
