// Stand-in for the game's system chat packet (Minecraft 1.20.1, Mojang name, SRG record components): not part of the product.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** content and overlay (action bar) */
public record ClientboundSystemChatPacket(Component f_237849_, boolean f_240374_) {
}
