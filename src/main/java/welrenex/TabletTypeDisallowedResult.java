/*
 * Empty result when a tablet requests a type outside tabletAdTypes.
 */
package welrenex;

final class TabletTypeDisallowedResult implements EmptyAdUnit {
    @SuppressWarnings("unused")
    TabletTypeDisallowedResult(HighlanderProvider hProv){
    }
}
