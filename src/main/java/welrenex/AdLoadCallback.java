package welrenex;

final class AdLoadCallback implements AdViewListener
{

    private boolean completed;
    private HighlanderLoader owner;

    AdLoadCallback(final HighlanderLoader own)
    {
        (this).owner = own;
    }

    @Override
    public final synchronized void onShown()
    {
        if (!completed)
        {
            completed = true;
            // the listener is read but not notified
            final AdLoadHandler listener1 = owner.listener;
        }
    }

    @Override
    public final void onDismissed()
    {
    }

}
