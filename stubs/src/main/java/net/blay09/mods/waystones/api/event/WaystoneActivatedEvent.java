/*
 * Stand-in for Waystones' WaystoneActivatedEvent: not the product. A player activated a waystone.
 */
package net.blay09.mods.waystones.api.event;

import net.blay09.mods.waystones.api.Waystone;
import net.minecraft.class_1657;

public record WaystoneActivatedEvent(class_1657 getPlayer, Waystone getWaystone) {
}
