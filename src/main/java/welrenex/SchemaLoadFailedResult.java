/*
 * Empty result when the schema cache throws LoadException for the id.
 */
package welrenex;

final class SchemaLoadFailedResult implements EmptyAdUnit {
    @SuppressWarnings("unused")
    SchemaLoadFailedResult(HighlanderProvider hProv){
    }
}
