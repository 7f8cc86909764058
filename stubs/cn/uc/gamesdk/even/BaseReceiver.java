// Stand-in for the game-platform SDK's event receiver (cn.uc.gamesdk): attaches itself to the publisher when created.
package cn.uc.gamesdk.even;

public abstract class BaseReceiver {
    protected BaseReceiver() {
        EventPublisher.instance().attach(this);
    }

    public void detach() {
        EventPublisher.instance().detach(this);
    }
}
