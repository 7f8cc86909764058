package welrenex;

/**
 * Empty result when the schema cache throws LoadException for the id.
 */
final class SchemaLoadFailedResult implements EmptyAd {
    @SuppressWarnings("unused")
    SchemaLoadFailedResult(HighlanderProvider hProv){
    }
}
