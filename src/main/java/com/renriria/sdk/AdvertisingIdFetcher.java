/*
 * Looks up the device's advertising ID off the main thread and hands it to a callback.
 * doInBackground calls fetchId on a worker thread, because the Play services lookup blocks, and
 * onPostExecute passes the result to deliverId on the main thread.
 */
package com.renriria.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.ValueCallback;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Retrieves advertising ID asynchronously.
 */
class AdvertisingIdFetcher extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final ValueCallback<String> callback;

    AdvertisingIdFetcher(Context context, ValueCallback<String> callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchId(params);
    }

    @Override
    protected void onPostExecute(String advertisingID) {
        deliverId(advertisingID);
    }

    protected String fetchId(Void... params) {
        String advertisingID = null;
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                advertisingID = adInfo.getId();
            }
        } catch (Exception e) {
            // Any failure in the lookup ends here, so the callback receives null instead of an
            // exception.
            AdZoneLogger.sharedLogger().error("FetchIDFATask", "Failed to obtain Advertizing Id for " +
                    "device, " + e.getMessage());
        }
        return advertisingID;
    }

    protected void deliverId(String advertisingID) {
        // With a null callback the fetched ID is simply discarded.
        if (callback != null) {
            callback.onReceiveValue(advertisingID);
        }
    }

}
