/*
 * Stand-in for Refined Storage 2's ItemResource: not the product. An item as a storage resource.
 */
package com.refinedmods.refinedstorage.common.support.resource;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import net.minecraft.class_1792;

/**
 * Only the item tells resources apart here; Refined Storage also compares component data.
 */
public record ItemResource(class_1792 item) implements ResourceKey {
}
