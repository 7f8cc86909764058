/*
 * Called when a load attempt ends, from tasks run on the loader's executor.
 */
package welrenex;

public interface AttemptCallback {
	
	public void onComplete();

}
