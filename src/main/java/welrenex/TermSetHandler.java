/*
 * Stores a received set of ad configs in the client's settings as named types. It matches the type
 * of the termsCallback that UpdateConfigRunner takes.
 */
package welrenex;

import java.util.Set;

final class TermSetHandler implements Mapper<Void, Set<AdConfig4>> {

	private AdClientImpl adClient;

	TermSetHandler(AdClientImpl adClient) {
		this.adClient = adClient;
	}

	@Override
	public final Void apply(Set<AdConfig4> input) {
		adClient.settings.setNamedTypes(input);
		return null;
	}

}
