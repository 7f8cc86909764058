/*
 * Disposes the session when the fallback strategy finds the loader already holding an ad.
 */
package welrenex;

final class SessionLoadedTask implements Runnable {

    private AdCacheListener handler;

    SessionLoadedTask(AdCacheListener handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        handler.session.dispose();
    }

}
