// Stand-in for Play services' advertising id client: gives one id per process, made on first use.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static String id;

    /**
     * Returns at once on any thread, while the SDK's call blocks and refuses to run on the main
     * thread.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
