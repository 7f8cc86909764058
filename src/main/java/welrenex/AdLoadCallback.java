/*
 * Listener held with a HighlanderLoader that acts only on the first onShown call; later onShown
 * calls and every onDismissed do nothing.
 */
package welrenex;

final class AdLoadCallback implements AdViewListener
{

    /**
     * Becomes true on the first onShown and never resets; onShown is synchronized so two threads
     * cannot both pass the check.
     */
    private boolean completed;
    private HighlanderLoader owner;

    AdLoadCallback(final HighlanderLoader owner)
    {
        this.owner = owner;
    }

    @Override
    public final synchronized void onShown()
    {
        if (!completed)
        {
            completed = true;
            // the listener is read but not notified
            final AdLoadHandler listener = owner.listener;
        }
    }

    @Override
    public final void onDismissed()
    {
    }

}
