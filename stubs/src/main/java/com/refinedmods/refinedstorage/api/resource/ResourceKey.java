/*
 * Stand-in for Refined Storage 2's ResourceKey: not the product. What a storage holds: an item or a fluid resource.
 */
package com.refinedmods.refinedstorage.api.resource;

public interface ResourceKey {
}
