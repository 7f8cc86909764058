/*
 * Fixed integer view ids shared by the code that builds the player and overlay views and the code
 * that looks them up.
 */
package welrenex;

/**
 * Ids of the views the SDK builds in code, so other code can find them.
 */
public final class ViewIds {

    /**
     * Each id is distinct, so findViewById under one root returns the intended view.
     */
    public static final int progressLayout = 0x7e000001;
    public static final int progressBar = 0x7e000002;
    public static final int videoView = 0x7e000003;
    public static final int closeButton = 0x7e000004;
    public static final int muteButton = 0x7e000005;
    public static final int replayButton = 0x7e000006;
    public static final int playPauseButton = 0x7e000007;
    public static final int forwardButton = 0x7e000008;
    public static final int volumeBar = 0x7e000009;
    public static final int timeText = 0x7e00000a;
    public static final int controlsLayout = 0x7e00000b;
    public static final int overlayRoot = 0x7e00000c;
    public static final int overlayContent = 0x7e00000d;

    /**
     * Private so that the class serves only as a holder of constants.
     */
    private ViewIds() {
    }
}
