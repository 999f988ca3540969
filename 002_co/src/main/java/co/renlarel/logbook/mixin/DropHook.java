/*
 * Captures an item.drop event for a class_3222 player after method_7329 returns, using the
 * returned item entity's position and its stack's item key and count. A null return or another
 * player type records nothing, and runtime or linkage errors go to CaptureHooks.failure.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.CaptureHooks;

import java.util.Map;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public class DropHook {

	@Inject(method = "method_7329(Lnet/minecraft/class_1799;ZZ)Lnet/minecraft/class_1542;", at = @At("RETURN"), require = 0)
	private void logbook$drop(class_1799 original, boolean throwRandomly, boolean retainOwnership, CallbackInfoReturnable<class_1542> cir) {
		if ((Object) this instanceof class_3222 player && cir.getReturnValue() != null) {
			try {
				class_1542 item = cir.getReturnValue();
				// The stack is taken from the returned entity rather than the original argument,
				// so the recorded count is what the entity holds at return.
				class_1799 stack = item.method_6983();
				CaptureHooks.capture(player, "item.drop", "observed",
					item.method_19538(), CaptureHooks.item(stack), stack.method_7947(), "minecraft:drop_item_return", Map.of(
					"evidence_limit", "Drop returned an item entity; later spawn cancellation or removal is not ruled out"));
			} catch (RuntimeException | LinkageError e) {
				CaptureHooks.failure(player, "minecraft:drop_item_return", e);
			}
		}
	}
}
