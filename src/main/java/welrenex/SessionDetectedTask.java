/*
 * Disposes the session; AdCacheListener queues it after the active strategy consumes a loaded ad.
 */
package welrenex;

final class SessionDetectedTask implements Runnable {

    private AdCacheListener handler;

    SessionDetectedTask(AdCacheListener handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        handler.session.dispose();
    }

}
