/*
 * Stand-in for Refined Storage 2's Actor: not the product. Who starts a storage call, known by a name only.
 */
package com.refinedmods.refinedstorage.api.storage;

public interface Actor {
	String getName();
}
