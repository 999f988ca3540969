package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.CaptureHooks;
import co.renlarel.logbook.server.EnvironmentalCapture;

import java.util.ArrayDeque;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands every block-state change of a world to EnvironmentalCapture, which records those that
 * touch fluid or fire or happen inside one of its scopes.
 */
@Mixin(class_1937.class)
public class WorldChangeHook {
	/**
	 * Per-thread stack so nested changes (neighbour updates) pair up; a null state means the change
	 * was not relevant at HEAD and is skipped.
	 */
	@Unique private static final ThreadLocal<ArrayDeque<Object[]>> logbook$states=ThreadLocal.withInitial(ArrayDeque::new);
	/**
	 * The old state is read before the change so that RETURN can compare it with the new one.
	 */
	@Inject(method = "method_30092(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;II)Z", at = @At("HEAD")) private void logbook$before(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth, CallbackInfoReturnable<Boolean> ci) {
		// Pushed before the read so a failed read still leaves one entry to pop.
		Object[] snapshot={null}; logbook$states.get().push(snapshot); try{class_2680 before=((class_1937)(Object)this).method_8320(pos);if(EnvironmentalCapture.relevant(before,state))snapshot[0]=before;}catch(RuntimeException|LinkageError e){CaptureHooks.failure((class_1937)(Object)this,"WorldChangeHook",e);}
	}
	@Inject(method = "method_30092(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;II)Z", at = @At("RETURN")) private void logbook$after(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth, CallbackInfoReturnable<Boolean> ci) {
		// The entry is popped even when skipped, so pushes and pops stay paired. A false return
		// means nothing changed and nothing is recorded.
		if(logbook$states.get().isEmpty())return; class_2680 before=(class_2680)logbook$states.get().pop()[0]; if(before==null||!ci.getReturnValueZ())return;
		// The new state is read after the change. Failures go to CaptureHooks.failure instead of
		// escaping into the world update.
		try{EnvironmentalCapture.changed((class_1937)(Object)this,pos,before,((class_1937)(Object)this).method_8320(pos));}catch(RuntimeException|LinkageError e){CaptureHooks.failure((class_1937)(Object)this,"WorldChangeHook",e);}
	}
}
