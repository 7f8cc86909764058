package welrenex;

import java.util.HashSet;
import java.util.Set;

/**
 * A config value in one of two forms. Raw-only: empty tag, zero size, all flags false. Parsed:
 * rawResponse is null.
 */
public final class PostitialConfigResponse extends TaggedValue {

    private final String pcfv;
    private final String rawResponse;
    private final int width;

    /**
     * Returns null for a response built by the parsed constructor.
     */
    public final String getRawResponse() {
        return rawResponse;
    }

    private final int height;
    private final boolean fullscreen;
    private final boolean skippable;
    private boolean closable;
    private final String clickUrl;
    private final String closeUrl;
    private final Set<AdConfig4> fillers = new HashSet<AdConfig4>();

    /**
     * Keeps only the raw text. Every other field gets an empty or zero default, never null.
     */
    public PostitialConfigResponse(String pRawResponse) {
        super("", "", "");
        rawResponse = pRawResponse;
        closable = false;
        width = 0;
        height = 0;
        fullscreen = false;
        pcfv = "";
        skippable = false;
        clickUrl = "";
        closeUrl = "";
    }

    /**
     * A null pcfv throws NullPointerException. A null pFills also throws, from addAll. The fillers
     * are copied, so later changes to pFills have no effect here.
     */
    public PostitialConfigResponse(String pcfv, int width, int height,
            boolean fullscreen, String tag, String cv, String pi,
            Set<AdConfig4> pFills, boolean skippable, String clickUrl,
            String closeUrl, boolean closables) {
        super(tag, cv, pi);
        rawResponse = null;

        if (pcfv == null) {
            throw new NullPointerException(
                    "<PostitialconfigurationResponse><1>, PCFV cannot be null");
        }

        closable = closables;
        this.width = width;
        this.height = height;
        this.fullscreen = fullscreen;
        this.pcfv = pcfv;
        this.fillers.addAll(pFills);
        this.skippable = skippable;
        this.clickUrl = clickUrl;
        this.closeUrl = closeUrl;

    }

    public final String getClickUrl() {
        return clickUrl;
    }

    public final String getCloseUrl() {
        return closeUrl;
    }

    /**
     * @return the pcfv
     */
    public final String getPcfv() {

        return pcfv;
    }

    /**
     * @return the skippable
     */
    public final boolean isSkippable() {
        return skippable;
    }

    /**
     * @return the width
     */
    public final int getWidth() {
        return width;
    }

    /**
     * @return the height
     */
    public final int getHeight() {
        return height;
    }

    /**
     * @return the fullscreen
     */
    public final boolean isFullscreen() {
        return fullscreen;
    }

    public final boolean isClosable() {
        return closable;
    }

    /**
     * @return the fillers
     */
    public final Set<AdConfig4> getFillers() {
        // Returns a fresh copy, so callers cannot alter the internal set.
        return new HashSet<AdConfig4>(fillers);
    }

}
