/*
 * Wraps a received config response in a ResultHolder and queues it on the config runner, which
 * applies it without fetching. It always returns null.
 */
package welrenex;

final class ConfigResponseHandler implements Mapper<Void, PostitialConfigResponse> {

	private AdClientImpl adClient;

	ConfigResponseHandler(AdClientImpl adClient) {
		this.adClient = adClient;
	}

	@Override
	public final Void apply(PostitialConfigResponse input) {
		adClient.configRunner.enqueue(new ResultHolder(input));
		return null;
	}
}
