/*
 * Drives the MRAID state of ad content by turning each Java call into a call on the page's
 * mraidbridge JavaScript object and running it through executeJs. Every method returns false when
 * nothing was run, either because its input was empty or because the WebView is null. It returns
 * true once the script is handed to the WebView; script results only reach the log. The
 * constructor fixes the WebView and whether the ad is interstitial.
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.Locale;

class MraidBridge {
  private final WebView webView;
  private boolean viewable;
  private String state;
  private boolean interstitial;

  @TargetApi(Build.VERSION_CODES.KITKAT)
  @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
  boolean executeJs(String js) {
    if (webView == null) {
      AdZoneLogger.sharedLogger().error("MRAIDBRIDGE", AdZoneError.E_30604.toString() + " Failed to execute as webkit is empty.");
      return false;
    }
    AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "Executing " + js);

    webView.evaluateJavascript(js, new ValueCallback() {
      @Override
      public void onReceiveValue(Object o) {
        logResponse((String) o);
      }

      public void logResponse(String s) {
        AdZoneLogger.sharedLogger().info("MRAIDBRIDGE", "Java script Response: " + s);
      }
    });

    return true;
  }

  MraidBridge(WebView webView, boolean isInterstitial) {
    this.webView = webView;
    this.interstitial = isInterstitial;
  }

  /**
   * An empty or null state returns false and changes nothing. Otherwise the state is stored even
   * without a WebView and lowercased with Locale.ROOT, so "EXPANDED" becomes 'expanded' on any
   * device locale.
   */
  boolean setState(String state) {
    if (TextUtils.isEmpty(state)) {
      return false;
    }
    this.state = state;
    AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "Setting State to " + state);
    return executeJs("mraidbridge.setState('" + state.toLowerCase(Locale.ROOT) + "');");
  }

  boolean fireReadyEvent() {
    AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "Firing ready event");
    return executeJs("mraidbridge.notifyReadyEvent();");
  }

  /**
   * The flag is stored only when a WebView exists, but the script is attempted and logged either
   * way.
   */
  boolean setViewable(boolean visible) {
    if (webView != null) {
      this.viewable = visible;
    }
    AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "visibility is set to " + visible);
    return executeJs("mraidbridge.setIsViewable(" + visible + ");");
  }

  boolean notifyNativeCallComplete(String nativeCallName) {
    if (TextUtils.isEmpty(nativeCallName)) {
      return false;
    }
    AdZoneLogger.sharedLogger().debug("MRAIDBRIDGE", "Completed native processing " + nativeCallName);
    return executeJs("mraidbridge.nativeCallComplete(\"" + nativeCallName + "\");");
  }

  boolean setScreenSize(int width, int height) {
    return executeJs("mraidbridge.setScreenSize(" + width + "," + height + ");");
  }

  boolean setMaxSize(int width, int height) {
    return executeJs("mraidbridge.setMaxSize(" + width + "," + height + ");");
  }

  boolean notifySizeChange(int width, int height) {
    return executeJs("mraidbridge.notifySizeChangeEvent(" + width + "," + height + ");");
  }

  boolean notifyError(String errorMessage, String action) {
    // JSONObject.quote escapes each string into a double-quoted literal, so quotes or newlines in
    // the message cannot break the generated call.
    return executeJs("mraidbridge.notifyErrorEvent(" + JSONObject.quote(errorMessage) + ", " + JSONObject.quote(action) + ");");
  }

  boolean setPlacementType() {
    if (interstitial)
      return executeJs("mraidbridge.setPlacementType('interstitial');");
    else
      return executeJs("mraidbridge.setPlacementType('inline');");
  }

  /**
   * Runs four updates in order and stops at the first that returns false. For (10, 20, 320, 480)
   * it sets screen and max size to 320x480, then the position to 10,20 at that size, then fires
   * the size change event.
   */
  boolean updateViewport(int x, int y, int width, int height) {
    return setScreenSize(width, height) &&
        setMaxSize(width, height) &&
        setCurrentPosition(x, y, width, height) &&
        notifySizeChange(width, height);
  }

  boolean setCurrentPosition(int x, int y, int width, int height) {
    return executeJs("mraidbridge.setCurrentPosition(" + x + "," + y + "," + width + "," + height + ");");
  }

  boolean setDefaultPosition(int x, int y, int width, int height) {
    return executeJs("mraidbridge.setDefaultPosition(" + x + "," + y + "," + width + "," + height + ");");
  }

  boolean isInterstitial() {
    return interstitial;
  }
}
