// Stand-in for the mobile ads SDK's mediation adapter class (com.google.ads.mediation.admob), which names the network extras of a request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
