// Page-side MRAID: the "mraid" object that a creative calls, and the "mraidbridge" functions that the SDK calls.
(function () {
  var state = "loading";
  var viewable = false;
  var placementType = "inline";
  var screenSize = {width: 0, height: 0};
  var maxSize = {width: 0, height: 0};
  var currentPosition = {x: 0, y: 0, width: 0, height: 0};
  var defaultPosition = {x: 0, y: 0, width: 0, height: 0};
  var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};
  var orientationProperties = {allowOrientationChange: true, forceOrientation: "none"};
  var listeners = {};
  var queue = [];
  var busy = false;

  function fire(event, args) {
    var list = (listeners[event] || []).slice();
    for (var i = 0; i < list.length; i++) {
      list[i].apply(null, args || []);
    }
  }

  // One native call at a time: the next one is sent when the SDK calls nativeCallComplete.
  function sendNext() {
    if (busy || queue.length === 0) {
      return;
    }
    busy = true;
    var frame = document.createElement("iframe");
    frame.style.display = "none";
    frame.src = queue.shift();
    document.documentElement.appendChild(frame);
  }

  function callNative(command, params) {
    var url = "mraid://" + command;
    var separator = "?";
    for (var key in params || {}) {
      if (params.hasOwnProperty(key) && params[key] !== undefined) {
        url += separator + encodeURIComponent(key) + "=" + encodeURIComponent(params[key]);
        separator = "&";
      }
    }
    queue.push(url);
    sendNext();
  }

  window.mraid = {
    getVersion: function () { return "2.0"; },
    addEventListener: function (event, listener) {
      (listeners[event] = listeners[event] || []).push(listener);
    },
    removeEventListener: function (event, listener) {
      var list = listeners[event] || [];
      var index = list.indexOf(listener);
      if (index >= 0) {
        list.splice(index, 1);
      }
    },
    getState: function () { return state; },
    isViewable: function () { return viewable; },
    getPlacementType: function () { return placementType; },
    getScreenSize: function () { return screenSize; },
    getMaxSize: function () { return maxSize; },
    getCurrentPosition: function () { return currentPosition; },
    getDefaultPosition: function () { return defaultPosition; },
    getExpandProperties: function () { return expandProperties; },
    setExpandProperties: function (properties) {
      for (var key in properties) {
        expandProperties[key] = properties[key];
      }
    },
    getOrientationProperties: function () { return orientationProperties; },
    setOrientationProperties: function (properties) {
      for (var key in properties) {
        orientationProperties[key] = properties[key];
      }
      callNative("setOrientationProperties", orientationProperties);
    },
    useCustomClose: function (useCustomClose) {
      expandProperties.useCustomClose = !!useCustomClose;
      callNative("usecustomclose", {shouldUseCustomClose: !!useCustomClose});
    },
    close: function () { callNative("close"); },
    open: function (url) { callNative("open", {url: url}); },
    expand: function (url) {
      callNative("expand", {url: url, shouldUseCustomClose: expandProperties.useCustomClose});
    },
    playVideo: function (url) { callNative("playVideo", {url: url}); },
    storePicture: function (url) { callNative("storePicture", {url: url}); },
    createCalendarEvent: function (event) { callNative("createCalendarEvent", {url: JSON.stringify(event)}); }
  };

  window.mraidbridge = {
    setState: function (newState) {
      state = newState;
      fire("stateChange", [state]);
    },
    notifyReadyEvent: function () { fire("ready"); },
    setIsViewable: function (isViewable) {
      if (viewable !== isViewable) {
        viewable = isViewable;
        fire("viewableChange", [viewable]);
      }
    },
    nativeCallComplete: function (command) {
      busy = false;
      sendNext();
    },
    setScreenSize: function (width, height) { screenSize = {width: width, height: height}; },
    setMaxSize: function (width, height) { maxSize = {width: width, height: height}; },
    setCurrentPosition: function (x, y, width, height) {
      currentPosition = {x: x, y: y, width: width, height: height};
    },
    setDefaultPosition: function (x, y, width, height) {
      defaultPosition = {x: x, y: y, width: width, height: height};
    },
    notifySizeChangeEvent: function (width, height) { fire("sizeChange", [width, height]); },
    notifyErrorEvent: function (message, action) { fire("error", [message, action]); },
    setPlacementType: function (type) { placementType = type; }
  };
})();
