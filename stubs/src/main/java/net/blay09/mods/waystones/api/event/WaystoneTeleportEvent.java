/*
 * Stand-in for Waystones' WaystoneTeleportEvent: not the product. Post: the teleport is done, with the entities moved.
 */
package net.blay09.mods.waystones.api.event;

import java.util.List;

import net.blay09.mods.waystones.api.WaystoneTeleportContext;
import net.minecraft.class_1297;

public interface WaystoneTeleportEvent {
	record Post(WaystoneTeleportContext getContext, List<class_1297> getTeleportedEntities) implements WaystoneTeleportEvent {
	}
}
