/*
 * A value supplier whose get returns the WaterfallLoader's settings assets on every call.
 */
package welrenex;

final class PriorityLoadTask extends AbstractValueSupplier {

    private WaterfallLoader loader;

    PriorityLoadTask(WaterfallLoader loader) {
        this.loader = loader;
    }

    @Override
    public final Object get() {
        return loader.settings.getAssets();
    }

}
