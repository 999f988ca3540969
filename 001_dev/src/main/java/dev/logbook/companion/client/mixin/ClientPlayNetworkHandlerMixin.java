/*
 * Lets the companion claim system chat text before the client handles it. At the head of
 * m_213990_, when the packet's f_240374_ flag is false, the text goes to CompanionClient.receive,
 * and a true answer cancels the rest of the handler.
 */
package dev.logbook.companion.client.mixin;

import dev.logbook.companion.client.CompanionClient;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
abstract class ClientPlayNetworkHandlerMixin {
    @Inject(method = "m_213990_(Lnet/minecraft/network/protocol/game/ClientboundSystemChatPacket;)V",
        at = @At("HEAD"),
        cancellable = true)
    private void logbook$systemFrame(ClientboundSystemChatPacket packet, CallbackInfo ci) {
        if (!packet.f_240374_() && CompanionClient.receive((ClientPacketListener) (Object) this,
            packet.f_237849_().getString())) {
            ci.cancel();
        }
    }
}
