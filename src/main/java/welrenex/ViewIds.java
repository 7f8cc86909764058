package welrenex;

/**
 * Ids of the views the SDK builds in code, so other code can find them.
 */
public final class ViewIds {

    public static final int progressLayout = 0x7e000001;
    public static final int progressBar = 0x7e000002;

    private ViewIds() {
    }
}
