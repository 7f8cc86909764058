package welrenex;

/**
 * Empty result when neither SCHEMA_<buildId> nor DEFAULT_SCHEMA is configured.
 */
final class MissingSchemaResult implements EmptyAd {
    @SuppressWarnings("unused")
    MissingSchemaResult(HighlanderProvider hProv){
    }
}
