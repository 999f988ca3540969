/*
 * Captures a menu.open event after method_17355 returns on a class_3222, recording the menu type's
 * registry id, the sync id and the player's position. It records only when the server passes
 * method_18854, the returned OptionalInt holds a value, and the player's current field_7512
 * handler carries that same field_7763 id.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.CaptureHooks;

import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.class_1703;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3222.class)
public class MenuOpenHook {

	@Inject(method = "method_17355(Lnet/minecraft/class_3908;)Ljava/util/OptionalInt;", at = @At("RETURN"))
	private void logbook$opened(class_3908 factory, CallbackInfoReturnable<OptionalInt> cir) {
		try {
			class_3222 player = (class_3222) (Object) this;
			if (player.method_5682() == null || !player.method_5682().method_18854()) return;
			OptionalInt result = cir.getReturnValue();
			if (result == null || result.isEmpty()) return;
			class_1703 handler = player.field_7512;
			// Matching the id ties the capture to the handler this call produced; a different or
			// absent handler is left unrecorded.
			if (handler == null || handler.field_7763 != result.getAsInt()) return;
			class_2960 type = class_7923.field_41187.method_10221(handler.method_17358());
			// A menu type without a registry id is skipped rather than recorded without a type.
			if (type == null) return;
			CaptureHooks.capture(player, "menu.open", "completed",
				player.method_19538(), type.toString(), 1L, "minecraft:menu_open", Map.of(
				"sync_id", Integer.toString(handler.field_7763),
				"location_kind", "player position; menu target location unavailable",
				"evidence_limit", "Successful server menu access only. No ownership, authorization, contents, or item transfer inferred."));
		} catch (RuntimeException | LinkageError e) {
			CaptureHooks.failure((class_3222) (Object) this, "minecraft:menu_open", e);
		}
	}
}
