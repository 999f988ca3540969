// Stand-in for the game's formatted text (Minecraft 1.20.1, Mojang name): not part of the product.
package net.minecraft.network.chat;

public interface FormattedText {
	String getString();
}
