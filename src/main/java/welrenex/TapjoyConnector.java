/*
 * Connects the Tapjoy SDK for one placement and reports playback and rewards to a
 * TapjoyAdListener. connect posts Tapjoy.connect onto the main looper; on success it stores the
 * activity, requests the placement and installs placement and video listeners. Unless forceFailure
 * is set, it requests content when the SDK reports connected. A polling thread reads the
 * connector's state through isContentReady and isConnectFailed while SDK callbacks on the main
 * thread write it. The shared rewarded flag limits rewarded completion reports to one, and
 * dismissal schedules an unrewarded report one second later if no reward has arrived.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapjoyConnector {
	
	private final static Logger logger = LoggerFactory.getLogger(TapjoyConnector.class);

	private final boolean loggingEnabled;
	private final boolean forceFailure;
	private final boolean rewardable;
	private final String placementName;
	private final String sdkKey;
    private final Map<String, String> params;
	private final Context context;
	/**
	 * Volatile because it is written in the main-thread connect callback and read by
	 * isContentReady on the loader's polling thread.
	 */
	private volatile TJPlacement placement;
	private final long createdAt;
	
	/**
	 * Limits each connector to one connection attempt; later connect calls are ignored even with a
	 * different activity.
	 */
	private boolean connectRequested;
	/**
	 * A no-op default, so callbacks have a listener to call before setListener is used.
	 */
	private TapjoyAdController.TapjoyAdListener listener = new TapjoyAdController.TapjoyAdListener(){
		@Override
		public void onAdCompleted(boolean finished) {
		}

		@Override
		public void onAdStarted() {
		}

		@Override
		public void onAdDismissed() {
		}
	};
	
	private final SafeHandler handler = new SafeHandler(Looper.getMainLooper());

	public TapjoyConnector(Context context, String sdkKey, String placementName, boolean rewardable, 
			Map<String, String> params, boolean forceFailure, boolean loggingEnabled){
		this.loggingEnabled = loggingEnabled;
		this.forceFailure = forceFailure;
		this.rewardable = rewardable;
		this.placementName = placementName;
		this.sdkKey = sdkKey;
		this.params = params;
		this.context = context;
		createdAt = System.currentTimeMillis();
	}
	
	/**
	 * Does nothing for a null activity. The flag is set before posting, so a second call on the
	 * same thread cannot post a second connect.
	 */
	public void connect(final Activity activity) {

		final Handler myHandler = new SafeHandler(Looper.getMainLooper());
		
		if (activity != null && !connectRequested) {
			connectRequested = true;
			myHandler.post(new Runnable() {
				@Override
				public void run() {
					
					Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
					connectFlags.put("TJC_OPTION_ENABLE_LOGGING", loggingEnabled);

					Tapjoy.connect(context, sdkKey, connectFlags
				        	, new TJConnectListener() {
						@Override
						public void onConnectSuccess() {
							// Uses the activity from the first accepted connect call.
							Tapjoy.setActivity(activity);
						
							
							// Forced failure marks the connector failed without requesting a
							// placement, so the loader's next poll returns an empty unit.
							if (forceFailure) {
								connectFailed = true;
							} else {
								TJPlacementListener placementListener = new TJPlacementListener() {
									@Override
									public void onRequestSuccess( TJPlacement placement ) {
									}
									
									@Override
									public void onRequestFailure(TJPlacement placement,
											TJError error) {
										// A failed request sets the failure flag, which ends the
										// loader's polling loop.
										connectFailed = true;
									}
									
									@Override
									public void onContentReady(TJPlacement placement) {
									}
									
									@Override
									public void onContentShow(TJPlacement placement) {
										if (rewardable && listener != null) {
											listener.onAdStarted();
										}
									}
									
									@Override
									public void onContentDismiss(TJPlacement placement) {
										// Both balance outcomes do the same thing: report
										// dismissal, then one second later report an unrewarded
										// completion if no reward has arrived. Example: a reward
										// arriving 400 ms after dismissal sets rewarded first, so
										// no unrewarded report follows.
										Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
											
											@Override
											public void onGetCurrencyBalanceResponseFailure(String error) {
												if (listener != null) {
													listener.onAdDismissed();
													{
														// Reports an unrewarded completion if no reward arrived shortly after dismissal.
														final TapjoyAdController.TapjoyAdListener listener = TapjoyConnector.this.listener;
														myHandler.postDelayed(new Runnable() {
															@Override
															public void run() {
																if (rewardable && !rewarded) {
																	listener.onAdCompleted(true);
																}
															}
														}, 1000);
													}
												}
											}
											
											@Override
											public void onGetCurrencyBalanceResponse(String currencyName,
													int balance) {
												if (listener != null) {
													listener.onAdDismissed();
													{
														// Captured at dismissal, so a setListener call
														// during the one-second delay does not redirect this
														// report.
														final TapjoyAdController.TapjoyAdListener listener = TapjoyConnector.this.listener;
														myHandler.postDelayed(new Runnable() {
															@Override
															public void run() {
																if (rewardable && !rewarded) {
																	listener.onAdCompleted(true);
																}
															}
														}, 1000);
													}
												}
											}
										});
									}
									
									@Override
									public void onPurchaseRequest(TJPlacement placement,
											TJActionRequest request, String productId) {
									}
									
									@Override
									public void onRewardRequest(TJPlacement placement,
											TJActionRequest request, String itemId, int quantity) {
									}
								};
								
								// From here isContentReady depends on the placement's own state
								// instead of returning false.
								placement = Tapjoy.getPlacement(placementName, placementListener);
								
								placement.setVideoListener(new TJPlacementVideoListener() {
									@Override
									public void onVideoStart(TJPlacement placement) {
									}
									
									@Override
									public void onVideoError(TJPlacement placement, String errorMsg) {
										// Reports an unrewarded completion at once without setting
										// rewarded, so a later reward can still report a rewarded
										// completion.
										if (rewardable) {
											if (TapjoyConnector.this.listener != null) {
												TapjoyConnector.this.listener.onAdCompleted(true);
											}
										}
									}
									
									@Override
									public void onVideoComplete(TJPlacement placement) {

										// The balance response is ignored; the rewarded report
										// below does not wait for it.
										Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
											
											@Override
											public void onGetCurrencyBalanceResponseFailure(String error) {
												
											}
											
											@Override
											public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
												
											}
										});
										
										// Setting rewarded here and in the earned-currency
										// listener means only the first of the two reward paths
										// notifies the listener.
										if (rewardable && !rewarded) {
											rewarded = true;
											if (listener != null) {
												listener.onAdCompleted(false);
											}
										}
									}
								});
								
								// If the SDK does not report connected at this point, the
								// placement is created but no content is requested here.
								if (Tapjoy.isConnected()) {
		    						placement.requestContent();
								}
							}
						}
						
						@Override
						public void onConnectFailure() {
							connectFailed = true;
						}
					});
				}
			});
		}
	}
	
	public boolean isContentReady() {
		// Ready when the placement exists and the SDK reports its content either ready or
		// available.
		return placement != null && (placement.isContentReady() || placement.isContentAvailable());
	}
	
	public boolean isConnectFailed() {
		return connectFailed;
	}
	
	public void setListener(TapjoyAdController.TapjoyAdListener listener) {
		this.listener = listener;
	}
	
	private boolean connectFailed;
	/**
	 * Never reset, so it holds for the lifetime of this connector; TapjoyAdLoader builds a new
	 * connector for each load.
	 */
	boolean rewarded;
	
	/**
	 * Expects placement to be set, which holds whenever isContentReady has returned true. Example:
	 * if content never becomes ready, checks run about every 500 ms and the passed activity is
	 * finished once more than 5000 ms have elapsed.
	 */
	public void showContent(final Activity activity) {
		final StopWatch stopWatch = new StopWatch();
    	stopWatch.start();
    	// Retries until the content is ready, giving up after five seconds.
        handler.post(new Runnable() {
	        @Override 
	        public void run() {
	        	if (stopWatch.getElapsedTime() > 5000) {
            		activity.finish();
            	} else if (placement.isContentReady()) {
		            // Registered just before showing, so the reward listener belongs to this
		            // connector at show time.
		            Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
		            	@Override
		            	public void onEarnedCurrency(String currencyName, int amount) {
		                    if (rewardable && !rewarded) {
		                        rewarded = true;
	                            if (listener != null) {
	                                listener.onAdCompleted(false);
	                            }
		                    }
		                }            
		            });
		            
		            placement.showContent();
		        } else {
		        	handler.postDelayed(this, 500);
		        }
	        }
        });
	}
}
