/*
 * An immutable pair of a loaded flag and an engine. JavascriptRedirectEngine throws when isLoaded
 * is false and reads getAd only in the other case.
 */
package welrenex;

/**
 * What a page that decides on its ad reports: whether it has one, and the engine that shows it.
 */
public class LoadResult {

    private final boolean loaded;
    private final RenderEngine ad;

    public LoadResult(boolean loaded, RenderEngine ad) {
        this.loaded = loaded;
        this.ad = ad;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public RenderEngine getAd() {
        return ad;
    }
}
