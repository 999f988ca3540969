/*
 * Stand-in for Refined Storage 2's Action: not the product. Whether a storage call is carried out or only simulated.
 */
package com.refinedmods.refinedstorage.api.core;

public enum Action {
	EXECUTE,
	SIMULATE
}
