// Stand-in for Forge's event bus (Forge 47, Minecraft 1.20.1): not part of the product.
// A listener receives the events of the type its consumer takes: a consumer that cannot take an event is passed over.
package net.minecraftforge.eventbus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public interface IEventBus {
	<T extends Event> void addListener(Consumer<T> listener);

	/** Hands the event to every listener of its type, in the order they were added. */
	boolean post(Event event);

	static IEventBus create() {
		List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();
		return new IEventBus() {
			@Override
			@SuppressWarnings("unchecked")
			public <T extends Event> void addListener(Consumer<T> listener) {
				listeners.add((Consumer<Event>) listener);
			}

			@Override
			public boolean post(Event event) {
				for (Consumer<Event> listener : listeners) {
					try {
						listener.accept(event);
					} catch (ClassCastException other) {
						// The consumer's own cast of the event fails before its body runs: it takes another event type.
						// A cast failing inside the body is the listener's fault and goes on up.
						StackTraceElement[] trace = other.getStackTrace();
						if (trace.length == 0 || !trace[0].getMethodName().equals("post") && !trace[0].getClassName().contains("$$Lambda")) throw other;
					}
				}
				// Always false; Forge answers true for a canceled cancelable event.
				return false;
			}
		};
	}
}
