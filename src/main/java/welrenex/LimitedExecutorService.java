/*
 * ExecutorService subtype that the factory's proxy implements; it declares no methods of its own.
 */
package welrenex;

import java.util.concurrent.ExecutorService;

public interface LimitedExecutorService extends ExecutorService {}
