/*
 * Forwards three client hooks to CompanionClient: tick after m_91398_ returns, frame before
 * m_91383_ runs, and disconnected before either of two further methods.
 */
package dev.logbook.companion.client.mixin;

import dev.logbook.companion.client.CompanionClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class MinecraftClientMixin {
    @Inject(method = "m_91398_()V", at = @At("TAIL"))
    private void logbook$tick(CallbackInfo ci) {
        CompanionClient.tick();
    }

    @Inject(method = "m_91383_(Z)V", at = @At("HEAD"))
    private void logbook$frame(CallbackInfo ci) {
        CompanionClient.frame();
    }

    /**
     * One handler serves both targets, so disconnected runs at the head of every call of either
     * method.
     */
    @Inject(method = { "m_91399_()V", "m_91320_(Lnet/minecraft/client/gui/screens/Screen;)V" },
        at = @At("HEAD"))
    private void logbook$disconnect(CallbackInfo ci) {
        CompanionClient.disconnected();
    }
}
