// Stand-in for the game client's narratable element (Minecraft 1.20.1, Mojang name): not part of the product.
// The stand-in narrates nothing.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
