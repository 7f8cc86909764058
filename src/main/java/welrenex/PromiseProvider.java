/*
 * Supplies a ValueSupplier of AdConfig4 through a single getPromise method.
 */
package welrenex;

public interface PromiseProvider {
    ValueSupplier<AdConfig4> getPromise();
}
