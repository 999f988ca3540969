/*
 * Tracks pickups of an item entity by a class_3222 player. The HEAD injection of method_5694
 * stores the stack's count and item key in per-entity fields, and the RETURN injection compares
 * counts to find how many items were taken. A decrease is captured as a completed pickup, and no
 * decrease as a throttled attempted pickup. A null stored item key marks the before values as
 * unusable, so RETURN does nothing.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.CaptureHooks;

import java.util.Map;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1542.class)
public abstract class ItemHooks {

	@Unique
	private int logbook$lastPickupAttempt = Integer.MIN_VALUE;

	@Unique
	private int logbook$beforeCount;
	@Unique
	private String logbook$beforeItem;

	@Shadow
	public abstract class_1799 method_6983();

	@Inject(method = "method_5694(Lnet/minecraft/class_1657;)V", at = @At("HEAD"), require = 0)
	private void logbook$pickup(class_1657 entity, CallbackInfo ci) {
		if (!(entity instanceof class_3222 player) || player.method_5682() == null) return;
		try {
			logbook$beforeCount = method_6983().method_7947();
			logbook$beforeItem = CaptureHooks.item(method_6983());
		} catch (RuntimeException | LinkageError e) {
			// Clearing the key makes the RETURN side skip this call instead of using half-read
			// values.
			logbook$beforeItem = null;
			CaptureHooks.failure(player, "ItemHooks", e);
		}
	}

	@Inject(method = "method_5694(Lnet/minecraft/class_1657;)V", at = @At("RETURN"), require = 0)
	private void logbook$accepted(class_1657 entity, CallbackInfo ci) {
		if (!(entity instanceof class_3222 player) || logbook$beforeItem == null) return;
		try {
			// Example: 10 items before and 7 after give a delta of 3, captured as a completed
			// pickup of 3.
			int delta = logbook$beforeCount - method_6983().method_7947();
			String item = logbook$beforeItem;
			// The key is cleared before capturing so that a later RETURN without a fresh HEAD
			// cannot reuse this snapshot.
			logbook$beforeItem = null;
			if (delta > 0) {
				CaptureHooks.capture(player, "item.pickup", "completed",
					((class_1542) (Object) this).method_19538(), item, delta, "minecraft:item_collision_return", Map.of(
					"evidence", "Entity stack decreased during this player's pickup callback",
					"components", "not captured"));
			} else if (player.method_5682() != null) {
				int tick = player.method_5682().method_3780();
				// At most one attempted capture per 20 ticks per entity: after a capture at tick
				// 100, tick 110 is skipped and tick 120 is captured.
				if (logbook$lastPickupAttempt == Integer.MIN_VALUE || tick - logbook$lastPickupAttempt >= 20) {
					logbook$lastPickupAttempt = tick;
					CaptureHooks.capture(player, "item.pickup", "attempted",
						((class_1542) (Object) this).method_19538(), item, logbook$beforeCount, "minecraft:item_collision_return", Map.of(
						"evidence_limit", "Collision returned without stack decrease; acceptance not proven. At most one failed observation per item/second."));
				}
			}
		} catch (RuntimeException | LinkageError e) {
			logbook$beforeItem = null;
			CaptureHooks.failure(player, "ItemHooks", e);
		}
	}
}
