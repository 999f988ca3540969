/*
 * Logs block breaks by pairing a HEAD and a RETURN injection on method_14266 of class_3225. HEAD
 * pushes the class_2680 read with method_8320 at the position. RETURN pops it, reads the state
 * again and hands both to CaptureHooks.capture, marked "completed" on a true return and
 * "attempted" otherwise. The stack and counter are per instance, so nested calls pair last-in,
 * first-out.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.core.IntegrationStatus;
import co.renlarel.logbook.server.CaptureHooks;

import java.util.ArrayDeque;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3225;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3225.class)
public class BlockBreakHook {
	@Shadow protected class_3218 field_14007;
	@Shadow @Final protected class_3222 field_14008;
	/**
	 * Each entry holds one state; a null element means the HEAD read failed, and RETURN still pops
	 * it before skipping the log.
	 */
	@Unique private final ArrayDeque<Object[]> logbook$before = new ArrayDeque<>();
	@Unique private int logbook$depth;
	@Inject(method = "method_14266(Lnet/minecraft/class_2338;)Z", at = @At("HEAD")) private void logbook$before(class_2338 pos, CallbackInfoReturnable<Boolean> ci) {
		// Past depth 32 HEAD pushes nothing. Example: the 33rd nested call raises depth to 33 and
		// returns; its RETURN reads 33, lowers it to 32 and pops nothing, so the stack stays
		// balanced.
		if(++logbook$depth>32){IntegrationStatus.HOOKS.put("BlockBreakHook","degraded: recursion/context limit");return;}
		// The array is pushed before the read so a failing read still leaves an entry for RETURN.
		Object[] context={null}; logbook$before.push(context); try{context[0]=field_14007.method_8320(pos);}catch(RuntimeException|LinkageError e){CaptureHooks.failure(field_14008,"BlockBreakHook",e);}
	}
	@Inject(method = "method_14266(Lnet/minecraft/class_2338;)Z", at = @At("RETURN")) private void logbook$after(class_2338 pos, CallbackInfoReturnable<Boolean> ci) {
		int depth=logbook$depth; logbook$depth=Math.max(0,depth-1); if(depth>32||logbook$before.isEmpty())return;
		class_2680 before=(class_2680)logbook$before.pop()[0]; if(before==null)return;
		try{CaptureHooks.capture(field_14008,"block.break",ci.getReturnValueZ()?"completed":"attempted",class_243.method_24953(pos),CaptureHooks.block(before),1L,"minecraft:try_break_block",Map.of("return_value",Boolean.toString(ci.getReturnValueZ()),"before",CaptureHooks.state(before),"after",CaptureHooks.state(field_14007.method_8320(pos))));}catch(RuntimeException|LinkageError e){CaptureHooks.failure(field_14008,"BlockBreakHook",e);}
	}
}
