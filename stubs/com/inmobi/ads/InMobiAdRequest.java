// Stand-in for the com.inmobi SDK's ad request: a placement id and a slot size.
package com.inmobi.ads;

public final class InMobiAdRequest {

    final long placementId;
    final int width;
    final int height;

    private InMobiAdRequest(Builder builder) {
        placementId = builder.placementId;
        width = builder.width;
        height = builder.height;
    }

    public static final class Builder {

        private final long placementId;
        private int width;
        private int height;

        public Builder(long placementId) {
            this.placementId = placementId;
        }

        public Builder setSlotSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public InMobiAdRequest build() {
            return new InMobiAdRequest(this);
        }
    }
}
