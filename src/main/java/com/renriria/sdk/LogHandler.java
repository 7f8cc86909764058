/*
 * Forwards log messages from web content to AdZoneLogger. register maps the actions log, warn,
 * debug and error under the "log" key to handlers that read the message query parameter and log it
 * at the matching level. The "*" entry logs the whole URI as unknown.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

class LogHandler {

  /**
   * Returns false only when messageHandler is null; each call creates its own stateless
   * LogHandler, which the five callbacks share.
   */
  static boolean register(MessageHandler messageHandler) {
    if (messageHandler == null) {
      AdZoneLogger.sharedLogger().info("LOG", "Failed to register MoPub handler, empty message handler.");
      return false;
    } else {
      final LogHandler logHandler = new LogHandler();
      Map<String, PairCallback> callbacks = new HashMap<>();
      callbacks.put("log", new PairCallback<WebView, Uri>() {
        @Override
        public void accept(WebView webView, Uri action) {
          logHandler.handleLog(action);
        }
      });
      callbacks.put("warn", new PairCallback<WebView, Uri>() {
        @Override
        public void accept(WebView webView, Uri action) {
          logHandler.handleWarn(action);
        }
      });
      callbacks.put("debug", new PairCallback<WebView, Uri>() {
        @Override
        public void accept(WebView webView, Uri action) {
          logHandler.handleDebug(action);
        }
      });
      callbacks.put("error", new PairCallback<WebView, Uri>() {
        @Override
        public void accept(WebView webView, Uri action) {
          logHandler.handleError(action);
        }
      });
      callbacks.put("*", new PairCallback<WebView, Uri>() {
        @Override
        public void accept(WebView webView, Uri action) {
          logHandler.handleUnknownMessage(action);
        }
      });
      messageHandler.registerHandlers("log", callbacks);
    }
    return true;
  }

  private void handleUnknownMessage(Uri action) {
    AdZoneLogger.sharedLogger().warning("LOG", "Unknown Message: " + action.toString());
  }

  /**
   * Each level handler passes the extracted text on unchanged, so a URI without a message
   * parameter hands null to the logger.
   */
  private void handleError(Uri action) {
    AdZoneLogger.sharedLogger().error("LOG", extractMessage(action));
  }

  private void handleDebug(Uri action) {
    AdZoneLogger.sharedLogger().debug("LOG", extractMessage(action));
  }

  private void handleWarn(Uri action) {
    AdZoneLogger.sharedLogger().warning("LOG", extractMessage(action));
  }

  private void handleLog(Uri action) {
    AdZoneLogger.sharedLogger().log("LOG", extractMessage(action));
  }

  /**
   * Returns null for a null action or a URI without a message parameter, otherwise the decoded
   * value, so a query of message=Ad%20ready logs "Ad ready".
   */
  private String extractMessage(@NonNull Uri action) {
    String message;
    if (action == null) {
      message = null;
    } else {
      message = action.getQueryParameter("message");
    }
    return message;
  }
}
