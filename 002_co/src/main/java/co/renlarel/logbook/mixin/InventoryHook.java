/*
 * After each method_5447 call on a class_1661 whose field_7546 owner is a class_3222, captures an
 * inventory.slot_snapshot. The snapshot holds the slot index, the item key and count then in that
 * slot, and the owner's position. Errors are reported through CaptureHooks.failure instead of
 * being thrown into the inventory call.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.CaptureHooks;

import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1661.class)
public abstract class InventoryHook {

	@Shadow
	@Final
	public class_1657 field_7546;

	@Shadow
	public abstract class_1799 method_5438(int slot);

	@Inject(method = "method_5447(ILnet/minecraft/class_1799;)V", at = @At("RETURN"))
	private void logbook$snapshot(int slot, class_1799 stack, CallbackInfo ci) {
		if (!(field_7546 instanceof class_3222 player)) return;
		try {
			// The slot is re-read through method_5438 instead of trusting the stack argument, so
			// the snapshot shows what the slot actually holds after the call.
			class_1799 actual = method_5438(slot);
			CaptureHooks.capture(player, "inventory.slot_snapshot", "observed",
				field_7546.method_19538(), CaptureHooks.item(actual), actual.method_7947(), "minecraft:player_inventory_set", Map.of(
				"slot", Integer.toString(slot),
				"evidence_limit", "Slot state observed after setStack; does not establish transfer source or destination"));
		} catch (RuntimeException | LinkageError e) {
			CaptureHooks.failure(field_7546, "minecraft:player_inventory_set", e);
		}
	}
}
