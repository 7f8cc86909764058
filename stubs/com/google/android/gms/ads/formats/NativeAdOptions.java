// Stand-in for the mobile ads SDK's native ad options (com.google.android.gms.ads.formats).
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {

    public static final int ORIENTATION_PORTRAIT = 1;

    private NativeAdOptions() {
    }

    public static final class Builder {

        /**
         * The orientation is ignored, while the SDK's builder keeps it for the loader.
         */
        public Builder setImageOrientation(int orientation) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
