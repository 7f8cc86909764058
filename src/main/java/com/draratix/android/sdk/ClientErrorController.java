/*
 * Every call both logs and records the error, with nothing filtered or deduplicated. The list is
 * copy-on-write, so it can be read while other threads add to it.
 */
package com.draratix.android.sdk;

import com.draratix.android.sdk.utility.DraraTixErrorType;
import com.draratix.android.sdk.utility.DraraTixLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the SDK's client errors: logs each and keeps it as "type severity message" in sentErrors.
 */
public class ClientErrorController {
    /**
     * Each entry joins the type's string form, the severity and the message with single spaces,
     * e.g. severity 2 and message timeout end in "2 timeout".
     */
    public final List<String> sentErrors = new CopyOnWriteArrayList<>();

    public void sendClientError(DraraTixErrorType type, String message, int severity) {
        DraraTixLog.e("Client error " + type + " (" + severity + "): " + message);
        sentErrors.add(type + " " + severity + " " + message);
    }
}
