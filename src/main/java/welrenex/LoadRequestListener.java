package welrenex;

/**
 * Callback signalling a request; onRequest takes and returns nothing.
 */
public interface LoadRequestListener {
	
	public void onRequest();

}
