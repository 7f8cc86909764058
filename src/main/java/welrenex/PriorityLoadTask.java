package welrenex;

/**
 * Supplies the loader's ClientSettings assets to PriorityRunner during load.
 */
final class PriorityLoadTask extends AbstractValueSupplier {

    private AdLoader4 loader;

    PriorityLoadTask(AdLoader4 loader) {
        this.loader = loader;
    }

    @Override
    public final Object get() {
        return loader.priorityProvider.getAssets();
    }

}
