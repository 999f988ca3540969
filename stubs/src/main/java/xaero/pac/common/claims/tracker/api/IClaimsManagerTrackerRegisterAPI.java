/*
 * Stand-in for Open Parties and Claims' claims tracker: not the product. Registered listeners, each told of every
 * claim change.
 */
package xaero.pac.common.claims.tracker.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2960;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;

/**
 * Open Parties and Claims offers this type only as an interface for registering listeners. This
 * stub makes it a class that is itself a listener and passes each change on to every registered
 * one.
 */
public final class IClaimsManagerTrackerRegisterAPI implements IClaimsManagerListenerAPI {
	private final List<IClaimsManagerListenerAPI> listeners = new CopyOnWriteArrayList<>();

	public void register(IClaimsManagerListenerAPI listener) {
		listeners.add(listener);
	}

	@Override
	public void onChunkChange(class_2960 dimension, int chunkX, int chunkZ, IPlayerChunkClaimAPI claim) {
		for (IClaimsManagerListenerAPI listener : listeners) listener.onChunkChange(dimension, chunkX, chunkZ, claim);
	}

	@Override
	public void onWholeRegionChange(class_2960 dimension, int regionX, int regionZ) {
		for (IClaimsManagerListenerAPI listener : listeners) listener.onWholeRegionChange(dimension, regionX, regionZ);
	}
}
