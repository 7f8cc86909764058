/*
 * Empty result for phones when the config contains TABLET_ONLY.
 */
package welrenex;

final class TabletOnlyResult implements EmptyAdUnit {
    @SuppressWarnings("unused")
    TabletOnlyResult(HighlanderProvider hProv) {
    }
}
