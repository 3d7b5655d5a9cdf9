// Stand-in for Forge 1.20.1 (not part of the mod): sends each posted event to the listeners of its type.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private final List<Consumer<Event>> listeners = new ArrayList<>();

    /** A lambda's event type is not visible at run time: it gets every event and skips those it cannot take. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Consumer<Event> raw = (Consumer<Event>) listener;
        listeners.add(event -> {
            try {
                raw.accept(event);
            } catch (ClassCastException e) {
                if (e.getMessage() == null || !e.getMessage().startsWith("class " + event.getClass().getName() + " cannot be cast")) {
                    throw e;
                }
            }
        });
    }

    @Override
    public void register(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                listeners.add(event -> {
                    if (type.isInstance(event)) {
                        try {
                            method.invoke(target, event);
                        } catch (InvocationTargetException e) {
                            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean post(Event event) {
        // Listeners run in the order they were added, with no priorities or receive-canceled
        // filtering as Forge has.
        for (Consumer<Event> listener : List.copyOf(listeners)) {
            listener.accept(event);
        }
        // This always returns false, so cancellation is never reported, while Forge returns true
        // when a cancelable event ends up canceled.
        return false;
    }
}
