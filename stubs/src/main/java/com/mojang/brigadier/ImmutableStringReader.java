/*
 * Stand-in for Brigadier's ImmutableStringReader: not the product. What an exception needs to point into the input.
 */
package com.mojang.brigadier;

public interface ImmutableStringReader {
	String getString();

	int getCursor();
}
