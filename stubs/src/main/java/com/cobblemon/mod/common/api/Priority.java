/*
 * Stand-in for Cobblemon's Priority: not the product. The order an observer is called in.
 */
package com.cobblemon.mod.common.api;

public enum Priority {
	/**
	 * Only NORMAL exists here, unlike Cobblemon, which also has higher and lower priorities.
	 */
	NORMAL
}
