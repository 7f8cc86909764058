package welrenex;

/**
 * Holds no state. Both constructor arguments are ignored.
 */
final class HighlanderCallback implements SchemaCallback {
    
    @SuppressWarnings("unused")
    HighlanderCallback(HighlanderProvider hProv,ResultHolder value){
    }

}
