// Stand-in for the video ad SDK of com.yume.android.sdk: after init it prefetches an ad when its domain id has one (FILLED_DOMAINS), and shows it as a player view in the given layout (noted in SHOWN); the app hears each step on the main looper; nothing goes over the network.
package com.yume.android.sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class YuMeSDKInterfaceImpl {

    /** The domain ids that have an ad; the others get an empty cache. */
    public static final Set<String> FILLED_DOMAINS = ConcurrentHashMap.newKeySet();
    /** The domain ids whose ad was shown, in order. */
    public static final List<String> SHOWN = Collections.synchronizedList(new ArrayList<String>());

    private YuMeAdParams params;
    private YuMeAppInterface app;
    private volatile boolean adReady;

    /** Starts the SDK; false without a domain id. */
    public boolean YuMeSDK_Init(YuMeAdParams params, YuMeAppInterface app) throws YuMeException {
        if (params == null || app == null) {
            throw new YuMeException();
        }
        if (params.domainId == null || params.domainId.isEmpty()) {
            return false;
        }
        this.params = params;
        this.app = app;
        event(YuMeAdEvent.INIT_SUCCESS, null);
        return true;
    }

    /** Prefetches an ad for the domain. */
    public void YuMeSDK_InitAd() throws YuMeException {
        started();
        adReady = FILLED_DOMAINS.contains(params.domainId);
        if (adReady) {
            event(YuMeAdEvent.AD_READY_TO_PLAY, null);
        } else {
            event(YuMeAdEvent.AD_NOT_READY, YuMeAdStatus.EMPTY_AD_IN_CACHE);
        }
    }

    public boolean YuMeSDK_IsAdAvailable() throws YuMeException {
        started();
        return adReady;
    }

    /** Plays the prefetched ad in a player view added to the layout, to its end. */
    public void YuMeSDK_ShowAd(FrameLayout layout) {
        if (app == null || !adReady) {
            return;
        }
        adReady = false;
        View player = new View(layout.getContext());
        player.setContentDescription("ad of " + params.domainId);
        layout.addView(player, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        SHOWN.add(params.domainId);
        event(YuMeAdEvent.AD_PLAYING, null);
        event(YuMeAdEvent.AD_COMPLETED, null);
    }

    public void YuMeSDK_StopAd() throws YuMeException {
        started();
        event(YuMeAdEvent.AD_STOPPED, null);
    }

    private void started() throws YuMeException {
        if (app == null) {
            throw new YuMeException();
        }
    }

    private void event(final YuMeAdEvent event, final YuMeAdStatus status) {
        final YuMeAdBlockType blockType = params.eAdBlockType;
        final YuMeAppInterface app = this.app;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.YuMeApp_EventListener(blockType, event, status);
            }
        });
    }
}
