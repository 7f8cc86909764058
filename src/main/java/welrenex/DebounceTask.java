/*
 * Waits delayMillis on the debouncer's lock, or not at all when it is zero, then posts the action
 * and clears running so the next trigger can start a new round.
 */
package welrenex;

final class DebounceTask implements Runnable {

    final Debouncer debouncer;

    DebounceTask(Debouncer debouncer) {
        this.debouncer = debouncer;
    }
    
    public final void run() {
        synchronized (this.debouncer.lock) {
            if (this.debouncer.delayMillis != 0L) 
                try {
                    // Can return early on a notify of the lock or a spurious wakeup; an interrupt
                    // is logged and the action still runs.
                    this.debouncer.lock.wait(this.debouncer.delayMillis);
                } catch (InterruptedException e) {
                    Debouncer.logger.error("<Debouncer><1>, Deboucer interrupted:" , e);
                }
        }
        debouncer.executor.execute(new DebounceCallbackTask(this) );
        // Cleared under the debouncer's monitor, the same one trigger holds while reading it.
        synchronized (this.debouncer) {
            this.debouncer.running = false;
        }
    }

}
