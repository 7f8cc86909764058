/*
 * Mapper that ignores its input and returns null; the owner argument is not kept.
 */
package welrenex;

final class NullMapper implements Mapper {
    NullMapper(ExecutorProxyHandler owner) {
    }
    
    public final Object apply(Object object) {
        return null;
    }
}
