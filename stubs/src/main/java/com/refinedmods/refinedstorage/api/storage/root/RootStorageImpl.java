/*
 * Stand-in for Refined Storage 2's RootStorageImpl: not the product. The storage of one network, without a limit:
 * insert and extract return the amount moved and change the contents only when EXECUTE, not when SIMULATE.
 */
package com.refinedmods.refinedstorage.api.storage.root;

import java.util.HashMap;
import java.util.Map;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

public class RootStorageImpl {
	private final Map<ResourceKey, Long> stored = new HashMap<>();

	public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
		if (amount <= 0) return 0;
		// Stores all; the real root storage stores only what its sources accept.
		if (action == Action.EXECUTE) stored.merge(resource, amount, Long::sum);
		return amount;
	}

	public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
		long taken = Math.max(0, Math.min(amount, stored.getOrDefault(resource, 0L)));
		if (action == Action.EXECUTE && taken > 0) stored.merge(resource, -taken, (had, less) -> had + less == 0 ? null : had + less);
		return taken;
	}
}
