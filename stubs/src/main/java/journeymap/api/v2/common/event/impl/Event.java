// Stand-in for JourneyMap API (not served): one kind of JourneyMap event, its subscribers by mod.
package journeymap.api.v2.common.event.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Event<T> {
    private final List<Consumer<T>> subscribers = new ArrayList<>();

    public void subscribe(String modId, Consumer<T> subscriber) { subscribers.add(subscriber); }

    public void post(T event) { for (Consumer<T> s : subscribers) s.accept(event); }
}
