/*
 * Stand-in for Architectury's Event: not the product. Listeners in registration order behind one invoker; a listener
 * can be unregistered.
 */
package dev.architectury.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
	private final List<T> listeners = new CopyOnWriteArrayList<>();
	private final T invoker;

	/** The invoker factory gets the live listener list and returns a T that calls each of them. */
	public Event(Function<List<T>, T> invokerFactory) {
		this.invoker = invokerFactory.apply(listeners);
	}

	public void register(T listener) {
		listeners.add(listener);
	}

	public void unregister(T listener) {
		listeners.remove(listener);
	}

	public T invoker() {
		return invoker;
	}
}
