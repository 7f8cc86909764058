/*
 * Wraps one interstitial ad request: the constructor builds an engine context and the request and
 * starts loading at once, isAdLoaded asks the engine about that request, and presentIfLoaded
 * registers it and launches InterstitialActivity with its registry id. The host activity is pushed
 * into nine static holders by onAttached or attach and cleared by onDetached or detach. The
 * presented flag ties these together: once set, onDetached keeps PresenterActivityHolder bound and
 * cancel no longer stops the request.
 */
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.postitial.AdEngine;
import com.welrenex.postitial.loader.LoadedAd;

import welrenex.ActivityBinder;
import welrenex.AdLoadResult;
import welrenex.ActivityKeeper;
import welrenex.ActivityReference;
import welrenex.ActivityRegistry;
import welrenex.ActivityTracker;
import welrenex.AdContext;
import welrenex.AdEventsMainThreadForwarder;
import welrenex.CurrentActivityHolder;
import welrenex.ForegroundActivityHolder;
import welrenex.HostActivityHolder;
import welrenex.InterstitialRequest;
import welrenex.LoadedAdRegistry;
import welrenex.OpaqueRefreshedAd;
import welrenex.PresenterActivityHolder;
import welrenex.SafeExecutorService;
import welrenex.SdkInitializer;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelreNexInterstitialAd
{

	private static final Logger logger = LoggerFactory.getLogger(WelreNexInterstitialAd.class);
	/**
	 * Built per instance from the application context and its own executor of ten threads; every
	 * AdEngine call in this class passes it.
	 */
	private final AdContext engineContext;
	private final Context appContext;
	
	/**
	 * Created once in the constructor; isAdLoaded, presentIfLoaded and cancel all act on this same
	 * request.
	 */
	private final InterstitialRequest adRequest;
	
	private Activity activity;
	
	private final String adUnitId;
	
	/**
	 * Package-visible; holds the raw listener, while the request receives it wrapped in
	 * AdEventsMainThreadForwarder.
	 */
	final AdEventsListener listener;
	
	/**
	 * Set by the first successful presentIfLoaded and never reset, so after that cancel does
	 * nothing and onDetached leaves PresenterActivityHolder set.
	 */
	private boolean presented;

	public WelreNexInterstitialAd(final Context context, final String adUnitId)
	{
		// Supplies a listener whose callbacks all do nothing, for callers that don't need events.
		this(context, adUnitId, new AdEventsListener()
		{
			
			@Override
			public void videoStarted()
			{
				
			}
			
			@Override
			public void videoCompleted(boolean finishedVideo)
			{
				
			}
			
			@Override
			public void adLoaded()
			{
				
			}
			
			@Override
			public void adImpression()
			{
				
			}
			
			@Override
			public void adFailedToLoad()
			{
				
			}
			
			@Override
			public void adDismissed()
			{
				
			}
		});
	}
	
	public WelreNexInterstitialAd(Context context, String adUnitId, AdEventsListener listener)
	{
		this(context,adUnitId,listener,(Activity)null);
	}
	
	public WelreNexInterstitialAd(Context context, String adUnitId, AdEventsListener listener, HashMap<String, String> targetingParams)
	{
		this(context,adUnitId,listener,null,targetingParams);
	}
	
	public WelreNexInterstitialAd(Context context, String adUnitId, AdEventsListener listener, Activity activity)
	{
		this(context,adUnitId,listener,activity,new HashMap<String, String>());
	}
	
	/**
	 * All other constructors end here, defaulting activity to null and targetingParams to an empty
	 * map.
	 */
	public WelreNexInterstitialAd(Context context, String adUnitId, AdEventsListener listener, Activity activity, HashMap<String, String> targetingParams)
	{
		this.listener=listener;
		this.engineContext = new AdContext(context.getApplicationContext(),new SafeExecutorService(Executors.newFixedThreadPool(10)));
		this.appContext=context.getApplicationContext();
		this.adUnitId = adUnitId;
		
		Log.d("SEAN", "interstitial constructor 1");
		// The SDK is initialized before the request is built, and the activity is bound before
		// loadAd is called.
		SdkInitializer.ensureInitialized();
		
		adRequest = new InterstitialRequest(engineContext,context,adUnitId,new AdEventsMainThreadForwarder(listener), targetingParams);

		onAttached(activity);
		
		// Loading begins as soon as the object exists; there is no separate load call.
		AdEngine.getInstance(engineContext).loadAd(adRequest);
		
		Log.d("SEAN", "interstitial constructor 2");

	}
	
	public boolean isAdLoaded()
	{
		return AdEngine.getInstance(engineContext).isAdLoaded(adRequest);
	}
	
	/**
	 * Does nothing if the ad is not loaded yet. Otherwise it registers the request under an int id
	 * and passes only that id, not the request, to InterstitialActivity in the LOADED_AD extra.
	 */
	public void presentIfLoaded()
	{
		SdkInitializer.ensureInitialized();
		
		if(isAdLoaded())
		{
			presented=true;
			
			int adId = LoadedAdRegistry.register(adRequest);
			
			AdLoadResult ad = adRequest.getAdLoader().getLoadedAd();

			// True only when the loaded result is a LoadedAd whose refreshed ad is an
			// OpaqueRefreshedAd; any other result counts as not refreshed.
			boolean refreshed = ad instanceof LoadedAd ? ((LoadedAd)ad).getRefreshedAd() instanceof OpaqueRefreshedAd : false;
			
			Intent i = new Intent(appContext, InterstitialActivity.class);
			i.putExtra("LOADED_AD", adId);
			// Required because the activity is started from the application context rather than
			// from an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// A non-refreshed ad's activity is kept out of recents and off the back stack; a
			// refreshed one gets neither flag.
			if(!refreshed)
			{
				i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			
			appContext.startActivity(i);
		}
	}
	
	/**
	 * Static form of onAttached: binds the activity into the same nine holders but touches no
	 * instance. A null activity is ignored. Each setter has its own try so one throwing holder
	 * doesn't stop the rest; failures are only logged.
	 */
	public static void attach(Activity activity) {
		if(activity != null)
		{
			logger.debug("attaching");
			
			try
			{
				PresenterActivityHolder.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			try
			{
				ActivityTracker.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			try
			{
				ActivityRegistry.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try
			{
				CurrentActivityHolder.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try
			{
				HostActivityHolder.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			
			try
			{
				ForegroundActivityHolder.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try
			{
				ActivityReference.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try
			{
				ActivityBinder.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try
			{
				ActivityKeeper.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
		}
	}
	
	/**
	 * Binds the activity into the nine holders, each guarded as in attach, then stores it in this
	 * instance. Null is ignored, so this cannot clear a binding; onDetached does that.
	 */
	public void onAttached(Activity activity)
	{
		if(activity != null)
		{
			logger.debug("attaching");

			try 
			{
				PresenterActivityHolder.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try 
			{
				ActivityTracker.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try 
			{
				ActivityRegistry.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try 
			{
				CurrentActivityHolder.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try 
			{
				HostActivityHolder.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			
			try 
			{
				ForegroundActivityHolder.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try 
			{
				ActivityReference.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try 
			{
				ActivityKeeper.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			try 
			{
				ActivityBinder.setActivity(activity);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
			
			this.activity=activity;
		}
	}
	
	/**
	 * Clears all nine holders unconditionally, including PresenterActivityHolder, even while an ad
	 * is being shown.
	 */
	public static void detach()
	{
		logger.debug("onDetached");


		try 
		{
			PresenterActivityHolder.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}

		
		try 
		{
			ActivityTracker.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}
		
		try 
		{
			ActivityRegistry.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}
		try 
		{
			CurrentActivityHolder.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}
		try 
		{
			HostActivityHolder.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}

		try 
		{
			ForegroundActivityHolder.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}

		try 
		{
			ActivityReference.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}

		
		try 
		{
			ActivityKeeper.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}
		
		try 
		{
			ActivityBinder.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}
		
	}
	
	/**
	 * Clears the holders and the stored activity, then calls cancel. Before presentation it also
	 * unbinds PresenterActivityHolder and cancels the request; after presentation both are left
	 * alone.
	 */
	public void onDetached()
	{
		logger.debug("onDetached");

		// the presenting activity holder stays bound while the ad is shown
		if(!presented)
		{
			try 
			{
				PresenterActivityHolder.setActivity(null);
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}

		}
		
		
		
		try 
		{
			ActivityTracker.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}
		
		try 
		{
			ActivityRegistry.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}
		try 
		{
			CurrentActivityHolder.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}
		try 
		{
			HostActivityHolder.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}

		try 
		{
			ForegroundActivityHolder.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}

		try 
		{
			ActivityReference.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}

		
		try 
		{
			ActivityKeeper.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}
		
		try 
		{
			ActivityBinder.setActivity(null);
		}
		catch(Throwable t)
		{
			logger.error("ERROR");
		}
		
		activity=null;
		
		cancel();
	}
	
	/**
	 * Cancels the request in the engine only if it was never presented; engine errors are logged
	 * and swallowed.
	 */
	public void cancel()
	{
		if(!presented)
		{

			Log.d("SEAN", "cancel running");

			
			try
			{
				if(adRequest != null)
				{
					AdEngine.getInstance(engineContext).cancel(adRequest);
				}
			}
			catch(Throwable t)
			{
				logger.error("ERROR");
			}
		}
	}

	
}
