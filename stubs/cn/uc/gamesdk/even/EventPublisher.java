// Stand-in for the game-platform SDK's event bus (cn.uc.gamesdk): delivers an event at once, on the
// caller's thread, to the @Subscribe methods for it of every attached receiver.
package cn.uc.gamesdk.even;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventPublisher {
    private static final EventPublisher INSTANCE = new EventPublisher();
    private final List<BaseReceiver> receivers = new CopyOnWriteArrayList<>();

    public static EventPublisher instance() {
        return INSTANCE;
    }

    void attach(BaseReceiver receiver) {
        receivers.add(receiver);
    }

    void detach(BaseReceiver receiver) {
        receivers.remove(receiver);
    }

    public void publish(int event, Object data) {
        for (BaseReceiver receiver : receivers) {
            for (Class<?> c = receiver.getClass(); c != BaseReceiver.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe != null && subscribe.event() == event) {
                        try {
                            method.setAccessible(true);
                            method.invoke(receiver, data);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
    }
}
