/*
 * Draws the HistoricalOverlay HUD through the same GuiGraphics after m_280421_ finishes its own
 * drawing, so it lands on top of what that method drew.
 */
package dev.logbook.companion.client.mixin;

import dev.logbook.companion.client.HistoricalOverlay;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
abstract class InGameHudMixin {
    @Inject(method = "m_280421_(Lnet/minecraft/client/gui/GuiGraphics;F)V", at = @At("TAIL"))
    private void logbook$label(GuiGraphics context, float delta, CallbackInfo ci) {
        HistoricalOverlay.hud(context);
    }
}
