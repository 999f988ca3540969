/*
 * Stand-in for Cobblemon's ObservableSubscription: not the product. One observer of an Observable, to unsubscribe it by.
 */
package com.cobblemon.mod.common.api.reactive;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public record ObservableSubscription<T>(Function1<T, Unit> handler) {
}
