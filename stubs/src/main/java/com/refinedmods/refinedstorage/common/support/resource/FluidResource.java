/*
 * Stand-in for Refined Storage 2's FluidResource: not the product. A fluid as a storage resource.
 */
package com.refinedmods.refinedstorage.common.support.resource;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import net.minecraft.class_3611;

/**
 * Only the fluid tells resources apart here; Refined Storage also compares component data.
 */
public record FluidResource(class_3611 fluid) implements ResourceKey {
}
