package welrenex;

/**
 * Scripts the SDK injects into its web views.
 */
public final class JsConstants {

    /**
     * The page's side of MRAID: defines window.mraid for the creative, which sends its commands as
     * mraid://command?key=value navigations (close, usecustomclose, vibrate, fail, resize, expand,
     * playvideo, open) for the WebViewClient to handle; close also tells the MraidInterface bridge.
     * The native side sets the state through mraidbridge.setState(state), which fires stateChange.
     */
    public static final String MRAID_JS = "(function () {"
            + "if (window.mraidbridge) { return; }"
            + "var state = 'default', listeners = {}, customClose = false;"
            + "var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };"
            + "var resizeProperties = { width: 0, height: 0, offsetX: 0, offsetY: 0,"
            + " customClosePosition: 'top-right', allowOffscreen: true };"
            + "function fire(event, args) { var list = (listeners[event] || []).slice();"
            + " for (var i = 0; i < list.length; i++) { list[i].apply(null, args); } }"
            + "function send(command, params) { var query = [];"
            + " for (var key in params) { if (params[key] !== undefined && params[key] !== null) {"
            + " query.push(encodeURIComponent(key) + '=' + encodeURIComponent(params[key])); } }"
            + " window.location.href = 'mraid://' + command + (query.length ? '?' + query.join('&') : ''); }"
            + "window.mraidbridge = { setState: function (newState) { state = newState;"
            + " fire('stateChange', [newState]); } };"
            + "window.mraid = {"
            + " getVersion: function () { return '2.0'; },"
            + " getState: function () { return state; },"
            + " getPlacementType: function () { return 'interstitial'; },"
            + " isViewable: function () { return state !== 'hidden'; },"
            + " addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },"
            + " removeEventListener: function (event, listener) { var list = listeners[event] || [];"
            + " for (var i = list.length - 1; i >= 0; i--) { if (!listener || list[i] === listener) { list.splice(i, 1); } } },"
            + " getExpandProperties: function () { return expandProperties; },"
            + " setExpandProperties: function (properties) { for (var key in properties) { expandProperties[key] = properties[key]; } },"
            + " getResizeProperties: function () { return resizeProperties; },"
            + " setResizeProperties: function (properties) { for (var key in properties) { resizeProperties[key] = properties[key]; } },"
            + " useCustomClose: function (use) { customClose = !!use; send('usecustomclose', { useCustomClose: customClose }); },"
            + " close: function () { if (window.MraidInterface) { window.MraidInterface.close(); } send('close'); },"
            + " expand: function (url) { send('expand', { url: url }); },"
            + " resize: function () { send('resize', resizeProperties); },"
            + " open: function (url) { send('open', { url: url }); },"
            + " playVideo: function (uri) { send('playvideo', { uri: uri }); },"
            + " vibrate: function () { send('vibrate'); },"
            + " fail: function () { send('fail'); }"
            + "};"
            + "setTimeout(function () { fire('ready', []); }, 0);"
            + "})();";

    /**
     * The class only holds constants and is never instantiated.
     */
    private JsConstants() {
    }
}
