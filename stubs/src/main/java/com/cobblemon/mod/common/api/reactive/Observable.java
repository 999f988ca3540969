/*
 * Stand-in for Cobblemon's Observable: not the product. Observers subscribed with a priority, each called with every
 * value emitted until it unsubscribes.
 */
package com.cobblemon.mod.common.api.reactive;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.cobblemon.mod.common.api.Priority;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Observable<T> {
	private final List<ObservableSubscription<T>> subscriptions = new CopyOnWriteArrayList<>();

	public ObservableSubscription<T> subscribe(Priority priority, Function1<T, Unit> handler) {
		ObservableSubscription<T> subscription = new ObservableSubscription<>(handler);
		// The priority is ignored and observers run in subscription order, unlike Cobblemon.
		subscriptions.add(subscription);
		return subscription;
	}

	public void unsubscribe(ObservableSubscription<T> subscription) {
		subscriptions.remove(subscription);
	}

	public void emit(T value) {
		for (ObservableSubscription<T> subscription : subscriptions) subscription.handler().invoke(value);
	}
}
