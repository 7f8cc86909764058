/*
 * Empty result when the schema cache returns null for the id.
 */
package welrenex;

final class NullSchemaResult implements EmptyAdUnit {
    @SuppressWarnings("unused")
    NullSchemaResult(HighlanderProvider hProv){
    }
}
