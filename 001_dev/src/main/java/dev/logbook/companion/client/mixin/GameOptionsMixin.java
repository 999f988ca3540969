/*
 * Appends the companion's workspace, inspect and AR key mappings to the f_92059_ array at the head
 * of m_92140_, so they are in that array whenever that method's body runs.
 */
package dev.logbook.companion.client.mixin;

import dev.logbook.companion.client.CompanionClient;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Options.class)
abstract class GameOptionsMixin {
    @Shadow
    @Final
    @Mutable
    public KeyMapping[] f_92059_;

    @Inject(method = "m_92140_()V", at = @At("HEAD"))
    private void logbook$registerBeforeOptionsLoad(CallbackInfo ci) {
        // Only the workspace key is checked; if it is already present, all three are skipped, so
        // repeat calls do not grow the array.
        for (KeyMapping key : f_92059_) {
            if (key == CompanionClient.WORKSPACE_KEY) {
                return;
            }
        }
        // The field is final, hence @Mutable; the array is replaced by a copy three slots longer.
        f_92059_ = Arrays.copyOf(f_92059_, f_92059_.length + 3);
        f_92059_[f_92059_.length - 3] = CompanionClient.WORKSPACE_KEY;
        f_92059_[f_92059_.length - 2] = CompanionClient.INSPECT_KEY;
        f_92059_[f_92059_.length - 1] = CompanionClient.AR_KEY;
    }
}
