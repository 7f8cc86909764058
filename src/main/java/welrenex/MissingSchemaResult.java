/*
 * Empty result when the config has neither SCHEMA_ for this build nor DEFAULT_SCHEMA.
 */
package welrenex;

final class MissingSchemaResult implements EmptyAdUnit {
    @SuppressWarnings("unused")
    MissingSchemaResult(HighlanderProvider hProv){
    }
}
