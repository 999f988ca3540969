package dev.logbook.companion.client.mixin;

import dev.logbook.companion.client.CompanionClient;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
abstract class KeyboardMixin {
    @Inject(method = "m_90893_(JIIII)V", at = @At("HEAD"), cancellable = true)
    private void logbook$closeWorkspace(long window, int key, int scan, int action,
                                      int modifiers, CallbackInfo ci) {
        // Pressing the workspace or AR key while a companion screen is open closes it and stops
        // further handling of the key.
        if (action == GLFW.GLFW_PRESS && CompanionClient.isCompanionScreen()
            && (CompanionClient.WORKSPACE_KEY.m_90832_(key, scan)
            || CompanionClient.AR_KEY.m_90832_(key, scan))) {
            Minecraft.m_91087_().m_91152_(null);
            ci.cancel();
        }
    }
}
