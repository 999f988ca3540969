/*
 * Wraps the method_14266 calls made from method_14264 and method_21717 of class_3225 so each one
 * runs inside an EnvironmentalCapture.player scope. The scope is built from the shadowed world,
 * the shadowed player, "block.change" and the target position.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.EnvironmentalCapture;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3225;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_3225.class)
public class BlockBreakCascadeHook {
	@Shadow protected class_3218 field_14007;
	@Shadow @Final protected class_3222 field_14008;
	/**
	 * The try-with-resources closes the scope whether method_14266 returns or throws, and the
	 * boolean it returns is passed back unchanged.
	 */
	@Redirect(method = {"method_14264()V","method_21717(Lnet/minecraft/class_2338;ILjava/lang/String;)V"}, at = @At(value="INVOKE", target="Lnet/minecraft/class_3225;method_14266(Lnet/minecraft/class_2338;)Z")) private boolean logbook$dependencies(class_3225 manager, class_2338 pos){ try(var scope=EnvironmentalCapture.player(field_14007,field_14008,"block.change",pos)){return manager.method_14266(pos);} }
}
