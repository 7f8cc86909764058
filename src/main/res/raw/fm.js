// Page-side script for the SDK's fm:// messages (version, failures, reward) and log:// messages.
(function () {
  function send(url) {
    var frame = document.createElement("iframe");
    frame.style.display = "none";
    frame.src = url;
    document.documentElement.appendChild(frame);
  }

  function logAt(level) {
    return function (message) {
      send("log://" + level + "?message=" + encodeURIComponent(message));
    };
  }

  window.fm = {
    version: function (versionString) {
      send("fm://version?versionString=" + encodeURIComponent(versionString));
    },
    failLoad: function () { send("fm://failLoad"); },
    nobid: function () { send("fm://nobid"); },
    shouldRewardUser: function () { send("fm://shouldRewardUser"); },
    log: logAt("log"),
    warn: logAt("warn"),
    debug: logAt("debug"),
    error: logAt("error")
  };
})();
