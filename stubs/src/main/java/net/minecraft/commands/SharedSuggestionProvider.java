// Stand-in for the game's command suggestion source (Minecraft 1.20.1, Mojang name): not part of the product.
package net.minecraft.commands;

/**
 * Empty here; the game's interface declares suggestion methods.
 */
public interface SharedSuggestionProvider {
}
