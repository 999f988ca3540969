/*
 * Records completed merchant trades around method_7667 on a class_1727. The HEAD injection
 * snapshots the selected offer's use count, both payment slots' item keys and counts, and the
 * result's key and count into a frame pushed onto a per-instance stack. The RETURN injection pops
 * that frame and captures merchant.trade only when the offer's uses rose by exactly one and both
 * payment slots were depleted consistently. The first HEAD of each server tick resets the stack
 * and the depth counter.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.core.IntegrationStatus;
import co.renlarel.logbook.server.CaptureHooks;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1725;
import net.minecraft.class_1727;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_1915;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1727.class)
public class MerchantTradeHook {

	@Shadow
	@Final
	private class_1725 field_7860;

	@Shadow
	@Final
	private class_1915 field_7858;

	@Unique
	private final ArrayDeque<Object[]> logbook$trades = new ArrayDeque<>();

	@Unique
	private int logbook$depth;

	@Unique
	private int logbook$epoch = -1;

	@Inject(method = "method_7667(Lnet/minecraft/class_1657;Lnet/minecraft/class_1799;)V", at = @At("HEAD"))
	private void logbook$before(class_1657 player, class_1799 taken, CallbackInfo ci) {
		if (!(player instanceof class_3222 serverPlayer)) return;
		try {
			MinecraftServer server = serverPlayer.method_5682();
			if (server == null || !server.method_18854()) return;
			int currentTick = server.method_3780();
			// Clearing on a new tick discards frames whose RETURN never ran, so a stale frame
			// cannot pair with a later call.
			if (currentTick != logbook$epoch) {
				logbook$trades.clear();
				logbook$depth = 0;
				logbook$epoch = currentTick;
			}
			// Beyond 32 nested calls no frame is pushed. The RETURN side tests the same depth
			// before decrementing, so both sides skip together.
			if (++logbook$depth > 32) {
				IntegrationStatus.HOOKS.put("MerchantTradeHook", "degraded: recursion/context limit");
				return;
			}
			Object[] frame = new Object[8];
			// The frame is pushed before the early returns below, so every counted HEAD leaves a
			// frame for its RETURN to pop. A frame without an offer in slot 0 is then discarded
			// there.
			logbook$trades.push(frame);
			if (field_7858.method_8257() != player) return;
			class_1914 offer = field_7860.method_7642();
			if (offer == null) return;
			class_1799 first = field_7860.method_5438(0), second = field_7860.method_5438(1), result = offer.method_8250();
			if (result.method_7960()) return;
			frame[1] = offer.method_8249();
			frame[2] = CaptureHooks.item(first);
			frame[3] = first.method_7947();
			frame[4] = CaptureHooks.item(second);
			frame[5] = second.method_7947();
			frame[6] = CaptureHooks.item(result);
			frame[7] = result.method_7947();
			// The offer is stored last so a frame only counts once fully populated
			frame[0] = offer;
		} catch (RuntimeException | LinkageError error) {
			CaptureHooks.failure(player, "minecraft:merchant_trade", error);
		}
	}

	@Inject(method = "method_7667(Lnet/minecraft/class_1657;Lnet/minecraft/class_1799;)V", at = @At("RETURN"))
	private void logbook$after(class_1657 player, class_1799 taken, CallbackInfo ci) {
		if (!(player instanceof class_3222 serverPlayer)) return;
		try {
			if (serverPlayer.method_5682() == null || !serverPlayer.method_5682().method_18854()) return;
			int depth = logbook$depth;
			logbook$depth = Math.max(0, depth - 1);
			if (depth > 32 || logbook$trades.isEmpty()) return;
			Object[] frame = logbook$trades.pop();
			// The offer's uses must grow by exactly one; for example, 4 before and 5 after
			// proceeds, while 4 and 4 returns.
			if (!(frame[0] instanceof class_1914 offer) || offer.method_8249() - (Integer) frame[1] != 1) return;
			class_1799 first = field_7860.method_5438(0), second = field_7860.method_5438(1);
			int firstCount = logbook$paid((String) frame[2], (Integer) frame[3], first), secondCount = logbook$paid((String) frame[4], (Integer) frame[5], second);
			// A slot now holding a different item rejects the trade. The sum is taken as long so
			// that two large counts cannot overflow before the positivity check.
			if (firstCount < 0 || secondCount < 0 || firstCount + (long) secondCount <= 0) return;
			Map<String, String> metadata = new LinkedHashMap<>();
			metadata.put("payment_slot_0_item", (String) frame[2]);
			metadata.put("payment_slot_0_count", Integer.toString(firstCount));
			metadata.put("payment_slot_1_item", (String) frame[4]);
			metadata.put("payment_slot_1_count", Integer.toString(secondCount));
			metadata.put("offer_uses_before", frame[1].toString());
			metadata.put("offer_uses_after", Integer.toString(offer.method_8249()));
			metadata.put("quantity_unit", "output items");
			metadata.put("merchant_kind", "non-entity merchant");
			// Location defaults to the player's position. It switches to the merchant's only when
			// field_7858 is a class_1297 whose method_37908 is the same object as the player's.
			class_243 trustedLocation = player.method_19538();
			metadata.put("location_kind", "player position; merchant location unavailable");
			if (field_7858 instanceof class_1297 merchant) {
				metadata.put("merchant_id", merchant.method_5845());
				metadata.put("merchant_kind", class_7923.field_41177.method_10221(merchant.method_5864()).toString());
				if (merchant.method_37908() == player.method_37908()) {
					trustedLocation = merchant.method_19538();
					metadata.put("location_kind", "merchant entity position");
				}
			}
			metadata.put("evidence_limit", "Selected offer use increment and two depleted payment slots; registry IDs and counts only. No ownership or whole-inventory inference.");
			CaptureHooks.capture(serverPlayer, "merchant.trade", "completed", trustedLocation, (String) frame[6], (Integer) frame[7], "minecraft:merchant_trade", metadata);
		} catch (RuntimeException | LinkageError error) {
			CaptureHooks.failure(player, "minecraft:merchant_trade", error);
		}
	}

	/**
	 * Returns how many items left a payment slot: before minus the slot's current count when the
	 * slot passes method_7960 or still holds the same item key, and -1 otherwise. For example, 12
	 * before and 7 of the same item after gives 5.
	 */
	@Unique
	private static int logbook$paid(String item, int before, class_1799 after) {
		return after.method_7960() || item.equals(CaptureHooks.item(after)) ? before - after.method_7947() : -1;
	}
}
