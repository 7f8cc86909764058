// Stand-in for the com.inmobi SDK's load status: a code and a message.
package com.inmobi.ads;

import android.os.Handler;
import android.os.Looper;

import com.inmobi.sdk.InMobiSdk;

public final class InMobiAdRequestStatus {

    private final StatusCode statusCode;
    private final String message;

    InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    /** How a load of the placement ends: with an ad, with no fill, or refused before the SDK was started. */
    static InMobiAdRequestStatus forLoad(long placementId) {
        if (InMobiSdk.getAccountId() == null) {
            return new InMobiAdRequestStatus(StatusCode.SDK_NOT_INITIALIZED, "the SDK was not started");
        }
        if (!InMobiSdk.FILLED_PLACEMENTS.contains(placementId)) {
            return new InMobiAdRequestStatus(StatusCode.NO_FILL, "no ad for placement " + placementId);
        }
        return new InMobiAdRequestStatus(StatusCode.NO_ERROR, "");
    }

    /** Runs the task on the main looper, where the SDK calls its listeners. */
    static void onMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public enum StatusCode {
        NO_ERROR, NO_FILL, SDK_NOT_INITIALIZED
    }
}
