package welrenex;

/**
 * Told when a load gives up; onGiveUp takes and returns nothing.
 */
public interface LoadRequestListener {
	
	public void onGiveUp();

}
