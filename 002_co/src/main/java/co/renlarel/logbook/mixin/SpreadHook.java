/*
 * Wraps two tick methods of class_3218 so that block changes made while they run are attributed
 * through an EnvironmentalCapture scope. method_14171 gets a scope for any fluid, and method_14189
 * gets one only when the block is a class_4770. Each HEAD pushes the scope from
 * EnvironmentalCapture.from onto a per-instance stack, and the matching RETURN pops and closes the
 * top one.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.EnvironmentalCapture;

import java.util.ArrayDeque;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3611;
import net.minecraft.class_4770;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A fluid's scheduled tick runs inside a "fluid.change" scope and a fire block's inside a
 * "fire.change" scope, both from the ticking position, so the spread inherits its stored cause.
 * HEAD opens and RETURN closes, in LIFO order.
 */
@Mixin(class_3218.class)
public class SpreadHook {
	/**
	 * A stack instead of one field, so when one hooked tick runs inside another on this object,
	 * the inner scope closes before the outer.
	 */
	@Unique private final ArrayDeque<EnvironmentalCapture.Scope> logbook$scopes=new ArrayDeque<>();
	@Inject(method = "method_14171(Lnet/minecraft/class_2338;Lnet/minecraft/class_3611;)V", at = @At("HEAD")) private void logbook$fluid(class_2338 pos, class_3611 fluid, CallbackInfo ci) { logbook$scopes.push(EnvironmentalCapture.from((class_3218)(Object)this,pos,"fluid.change")); }
	@Inject(method = "method_14171(Lnet/minecraft/class_2338;Lnet/minecraft/class_3611;)V", at = @At("RETURN")) private void logbook$fluidDone(class_2338 pos, class_3611 fluid, CallbackInfo ci) { if(!logbook$scopes.isEmpty())logbook$scopes.pop().close(); }
	@Inject(method = "method_14189(Lnet/minecraft/class_2338;Lnet/minecraft/class_2248;)V", at = @At("HEAD")) private void logbook$fire(class_2338 pos, class_2248 block, CallbackInfo ci) { if(block instanceof class_4770)logbook$scopes.push(EnvironmentalCapture.from((class_3218)(Object)this,pos,"fire.change")); }
	/**
	 * RETURN repeats the instanceof test from HEAD; without it, a non-fire tick would pop and
	 * close a scope it never pushed.
	 */
	@Inject(method = "method_14189(Lnet/minecraft/class_2338;Lnet/minecraft/class_2248;)V", at = @At("RETURN")) private void logbook$fireDone(class_2338 pos, class_2248 block, CallbackInfo ci) { if(block instanceof class_4770&&!logbook$scopes.isEmpty())logbook$scopes.pop().close(); }
}
