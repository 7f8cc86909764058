/*
 * Mapper that calls start on the loaded AdResult each time it is applied, ignoring its input and
 * returning null.
 */
package welrenex;

final class StartCallback implements Mapper {
    private AdResult ad;

    StartCallback(HighlanderProvider provider, AdResult ad) {
        this.ad = ad;
    }

    @Override
    public final Object apply(Object value) {
        HighlanderProvider.logger.debug("onStart");
        ad.start();
        return null;
    }

}
