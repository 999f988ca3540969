/*
 * Stand-in for Minecraft's Text (intermediary class_2561): not the product. Its string form is what a player reads.
 */
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
	static class_5250 method_43470(String text) {
		return new class_5250(text);
	}
}
