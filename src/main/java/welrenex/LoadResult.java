package welrenex;

/**
 * What a page that decides on its ad reports: whether it has one, and the engine that shows it.
 */
public class LoadResult {

    private final boolean loaded;
    private final AdEngine2 ad;

    public LoadResult(boolean loaded, AdEngine2 ad) {
        this.loaded = loaded;
        this.ad = ad;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public AdEngine2 getAd() {
        return ad;
    }
}
