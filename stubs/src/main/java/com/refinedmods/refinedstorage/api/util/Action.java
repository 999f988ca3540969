/*
 * Stand-in for Refined Storage 1's Action: not the product. Whether a network call is carried out or only simulated.
 */
package com.refinedmods.refinedstorage.api.util;

public enum Action {
	PERFORM,
	SIMULATE
}
