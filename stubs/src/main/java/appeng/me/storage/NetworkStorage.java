/*
 * Stand-in for AE2's NetworkStorage: not the product. The storage of one ME network, without a limit: insert and
 * extract return the amount moved and change the contents only when MODULATE, not when SIMULATE.
 */
package appeng.me.storage;

import java.util.HashMap;
import java.util.Map;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

public class NetworkStorage {
	private final Map<AEKey, Long> stored = new HashMap<>();

	public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
		if (amount <= 0) return 0;
		if (mode == Actionable.MODULATE) stored.merge(what, amount, Long::sum);
		return amount;
	}

	public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
		long taken = Math.max(0, Math.min(amount, stored.getOrDefault(what, 0L)));
		if (mode == Actionable.MODULATE && taken > 0) stored.merge(what, -taken, (had, less) -> had + less == 0 ? null : had + less);
		return taken;
	}
}
