/*
 * Stand-in for Waystones' WaystoneTeleportContext: not the product. Who travels, to which waystone and from which one.
 */
package net.blay09.mods.waystones.api;

import java.util.Optional;

import net.minecraft.class_1297;

public record WaystoneTeleportContext(class_1297 getEntity, Waystone getTargetWaystone, Optional<Waystone> getFromWaystone) {
}
