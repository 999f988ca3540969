// Stand-in for the game's laid-out text line (Minecraft 1.20.1, Mojang name): not part of the product.
// Plain text only: the stand-in draws no styles.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
	String text();
}
