/*
 * Logs block placements by pairing a HEAD and a RETURN injection on method_7708 of class_1747.
 * HEAD snapshots the state at the context's method_8037 when its method_8036 is a class_3222.
 * RETURN pops that snapshot, rereads the state and records a "block.place" event only for a
 * class_3222 and a true return. Stacks and counters are static ThreadLocals, so calls pair per
 * thread across all instances.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.CaptureHooks;

import java.util.ArrayDeque;
import java.util.Map;

import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1747.class)
public class BlockPlaceHook {
	/**
	 * Each entry holds one state; a null entry comes from a non-class_3222 entity or a failed
	 * read, and RETURN pops it and then skips it.
	 */
	@Unique private static final ThreadLocal<ArrayDeque<Object[]>> logbook$states=ThreadLocal.withInitial(ArrayDeque::new);
	@Unique private static final ThreadLocal<Integer> logbook$depth=ThreadLocal.withInitial(()->0);
	@Inject(method = "method_7708(Lnet/minecraft/class_1750;Lnet/minecraft/class_2680;)Z", at = @At("HEAD")) private void logbook$before(class_1750 context, class_2680 proposed, CallbackInfoReturnable<Boolean> ci){
		// Past depth 32 nothing is pushed, and RETURN, reading the same depth, pops nothing.
		// captureWorld stays null if method_8045 throws, so failure then receives null.
		int depth=logbook$depth.get()+1;logbook$depth.set(depth);if(depth>32)return;Object[]snapshot={null};logbook$states.get().push(snapshot);class_1937 captureWorld=null;try{captureWorld=context.method_8045();if(context.method_8036() instanceof class_3222)snapshot[0]=captureWorld.method_8320(context.method_8037());}catch(RuntimeException|LinkageError e){CaptureHooks.failure(captureWorld,"BlockPlaceHook",e);}
	}
	@Inject(method = "method_7708(Lnet/minecraft/class_1750;Lnet/minecraft/class_2680;)Z", at = @At("RETURN")) private void logbook$place(class_1750 context, class_2680 proposed, CallbackInfoReturnable<Boolean> ci) {
		int depth=logbook$depth.get();logbook$depth.set(Math.max(0,depth-1));if(depth>32||logbook$states.get().isEmpty())return;
		// States are compared by reference, not with equals, and the recorded block name comes
		// from the after state.
		class_2680 before=(class_2680)logbook$states.get().pop()[0];if(before==null)return;class_1937 captureWorld=null;try{captureWorld=context.method_8045();if(context.method_8036() instanceof class_3222 player&&ci.getReturnValueZ()){class_2680 after=captureWorld.method_8320(context.method_8037());
		// A successful return alone is only "observed"; a changed block state makes it "completed".
		CaptureHooks.capture(player,"block.place",before!=after?"completed":"observed",class_243.method_24953(context.method_8037()),CaptureHooks.block(after),1L,"minecraft:block_item_place",Map.of("before",CaptureHooks.state(before),"after",CaptureHooks.state(after),"contents","Block entity contents not captured"));}}catch(RuntimeException|LinkageError e){CaptureHooks.failure(captureWorld,"BlockPlaceHook",e);}
	}
}
