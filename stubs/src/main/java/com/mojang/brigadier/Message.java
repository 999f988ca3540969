/*
 * Stand-in for Brigadier's Message (com.mojang:brigadier): not the product. Written from this repository's callers.
 */
package com.mojang.brigadier;

public interface Message {
	String getString();
}
