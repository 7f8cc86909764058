package welrenex;

/**
 * An AdResponse that carries a loaded ad with its view, properties and event listener.
 */
public interface AdInstance extends AdResponse {
	
	//returns the view that represents the ad 
	public AdSource adView();
	
	//returns properties that are loaded when the ad is loaded 
	public CallbackHolder getLoadedParams();
	
	//returns the ad's property states 
	public ObservableConfig getPropertyStates();
	
	public boolean expires();
	
	public AdEventCallback getListener();

}
