package com.renriria.sdk;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

class FractionalHandler {
  private AdRequest adRequest;
  /**
   * Static, so it is shared by all handlers; it is null until a version message arrives, and each
   * later message replaces it.
   */
  private static String sdkVersion;

  FractionalHandler(@NonNull AdRequest adRequest) {
    this.adRequest = adRequest;
  }

  /**
   * Returns false and registers nothing if either argument is null; otherwise every callback below
   * acts on the same handler and the same ad request.
   */
  static boolean register(MessageHandler messageHandler, AdRequest adRequest) {
    if (messageHandler == null) {
      AdZoneLogger.sharedLogger().info("Fractional", "Failed to register Fractional handler, empty message handler.");
      return false;
    } else if (adRequest == null) {
      AdZoneLogger.sharedLogger().info("Fractional", "Failed to register Fractional handler, empty ad request.");
      return false;
    } else {
      final FractionalHandler handler = new FractionalHandler(adRequest);
      Map<String, PairCallback> callbacks = new HashMap<>();
      callbacks.put("version", new PairCallback<WebView, Uri>() {
        @Override
        public void accept(WebView webView, Uri action) {
          handler.handleVersion(action);
        }
      });
      callbacks.put("failLoad", new PairCallback<WebView, Uri>() {
          @Override
          public void accept(WebView webView, Uri action) {
              handler.handleFailLoad(action);
          }
      });
      callbacks.put("nobid", new PairCallback<WebView, Uri>() {
        @Override
        public void accept(WebView webView, Uri action) {
            handler.handleNoBid(action);
        }
      });
      callbacks.put("*", new PairCallback<WebView, Uri>() {
        @Override
        public void accept(WebView webView, Uri action) {
            handler.handleUnknownMessage(action);
        }
      });
      callbacks.put("shouldRewardUser", new PairCallback<WebView, Uri>() {
        @Override
        public void accept(WebView webView, Uri action) {
            handler.handleShouldRewardUser(action);
        }
      });
      messageHandler.registerHandlers("fm", callbacks);
      messageHandler.addPageLoadListener(new PairCallback<WebView, Uri>() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void accept(WebView webView, Uri action) {
          handler.startRewardTimer(webView, action);
        }
      });
      return true;
    }
  }

  static String getSdkVersion() {
    return FractionalHandler.sdkVersion;
  }

  private static void parseVersion(@NonNull Uri action) {
    // getQueryParameter yields null when versionString is absent, which clears any version stored
    // earlier.
    FractionalHandler.sdkVersion = action.getQueryParameter("versionString");
  }

  private void handleVersion(Uri action) {
    parseVersion(action);
  }

  /**
   * failLoad and nobid both fail the request with E_30401; only the log text tells them apart.
   */
  private void handleFailLoad(Uri action) {
    AdZoneLogger.sharedLogger().warning("Fractional", "Fail load " + action.toString());
    adRequest.failWithError(AdZoneError.E_30401);
  }

  private void handleNoBid(Uri action) {
    AdZoneLogger.sharedLogger().warning("Fractional", "Ad request failed " + action.toString());
    adRequest.failWithError(AdZoneError.E_30401);
  }

  private void handleUnknownMessage(Uri action) {
    AdZoneLogger.sharedLogger().warning("Fractional", "Unknown Message: " + action.toString());
  }

  private void handleShouldRewardUser(Uri action) {
    AdZoneLogger.sharedLogger().debug("Fractional", "shouldRewardUser " + action.toString());
    // The cast relies on REWARDED requests being RewardedAdRequest instances; other ad types
    // ignore this message.
    if (adRequest.getAdType() == AdRequest.AdType.REWARDED) {
      ((RewardedAdRequest) adRequest).onRewardNotified();
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.KITKAT)
  private boolean startRewardTimer(WebView webView, Uri action) {
    if (webView == null || (action != null && action.toString().equals(webView.getResources().getString(R.string.clearURLPath)))) {
      return false;
    }


    if (adRequest.getAdType() == AdRequest.AdType.REWARDED && adRequest.getAdRequestState() != AdRequest.AdZoneAdRequestState.PRELOAD) {
      //Initiate reward timer.
      webView.evaluateJavascript("(function () {\n  var rewardAfter = 30; // seconds;\n  console.log(\"Starting Rewarded timer.\");\n  setTimeout(function () {\n    var iframe = document.createElement(\"iframe\");\n    iframe.src = \"fm://shouldRewardUser\";\n    iframe.style.display = \"none\";\n    document.body.appendChild(iframe);\n    console.log(\"done\");\n  }, 1000 * rewardAfter);\n})();", new ValueCallback() {
        @Override
        public void onReceiveValue(Object o) {
          logValue((String) o);
        }

        public void logValue(String s) {
          AdZoneLogger.sharedLogger().debug("Fractional", "Initiated rewarded video timer , value = " + s);
        }
      });
    }
    return true;
  }
}
