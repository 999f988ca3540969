/*
 * Intercepts two interaction methods of class_3225 at their start and offers the clicked block to
 * RewindCommands.tool. The attack path passes true and the use path passes false, matching the
 * first and second corner. When tool returns true, the rest of the method is skipped.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.RewindCommands;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2846;
import net.minecraft.class_3222;
import net.minecraft.class_3225;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The selection wand: a left click on a block selects the first corner and a right click the
 * second; a click the wand takes is not handled further.
 */
@Mixin(class_3225.class)
public class WandHook {
	/**
	 * The player this handler serves; the attack method gets no player argument, so it reads this
	 * shadowed field.
	 */
	@Shadow @Final protected class_3222 field_14008;
	/**
	 * Only the field_12968 action reaches tool, so other actions on the same block go through
	 * untouched; cancel stops the rest of the method.
	 */
	@Inject(method = "method_14263(Lnet/minecraft/class_2338;Lnet/minecraft/class_2846$class_2847;Lnet/minecraft/class_2350;II)V", at = @At("HEAD"), cancellable = true) private void logbook$attack(class_2338 pos, class_2846.class_2847 action, class_2350 direction, int worldHeight, int sequence, CallbackInfo ci) { if(action==class_2846.class_2847.field_12968&&RewindCommands.tool(field_14008,pos,true))ci.cancel(); }
	/**
	 * Setting a return value in a cancellable HEAD injection returns field_5812 at once, so the
	 * block from hit.method_17777() gets no normal use handling.
	 */
	@Inject(method = "method_14262(Lnet/minecraft/class_3222;Lnet/minecraft/class_1937;Lnet/minecraft/class_1799;Lnet/minecraft/class_1268;Lnet/minecraft/class_3965;)Lnet/minecraft/class_1269;", at = @At("HEAD"), cancellable = true) private void logbook$use(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hit, CallbackInfoReturnable<class_1269> ci) { if(RewindCommands.tool(player,hit.method_17777(),false))ci.setReturnValue(class_1269.field_5812); }
}
