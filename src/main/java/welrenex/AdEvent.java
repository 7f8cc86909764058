/*
 * The kinds of trigger an ad request can name.
 */
package welrenex;

/**
 * What triggered an ad request.
 */
public enum AdEvent {
    INTERSTITIAL,
    BANNER,
    AFTER_EXIT_HOME,
    AFTER_EXIT_BACK
}
