/*
 * Stand-in for Balm's BalmEvents: not the product. Handlers by event class; firing an event calls every handler whose
 * class it is an instance of, in registration order.
 */
package net.blay09.mods.balm.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class BalmEvents {
	private final List<Handler<?>> handlers = new CopyOnWriteArrayList<>();

	private record Handler<T>(Class<T> type, Consumer<T> consumer) {
	}

	public <T> void onEvent(Class<T> type, Consumer<T> consumer) {
		handlers.add(new Handler<>(type, consumer));
	}

	public void fireEvent(Object event) {
		for (Handler<?> handler : handlers) if (handler.type().isInstance(event)) accept(handler, event);
	}

	private static <T> void accept(Handler<T> handler, Object event) {
		handler.consumer().accept(handler.type().cast(event));
	}
}
