// Stand-in for the game's chat command packet (Minecraft 1.20.1, Mojang name): not part of the product.
package net.minecraft.network.protocol.game;

/** A command the player typed, without its leading slash. */
public record ServerboundChatCommandPacket(String command) {
}
