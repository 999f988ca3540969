/*
 * Stand-in for Waystones' Waystone: not the product. A waystone's id, where it stands and who placed it.
 */
package net.blay09.mods.waystones.api;

import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

public record Waystone(UUID getWaystoneUid, class_5321<class_1937> getDimension, class_2338 getPos, UUID getOwnerUid) {
}
