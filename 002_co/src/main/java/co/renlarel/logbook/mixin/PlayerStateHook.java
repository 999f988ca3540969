/*
 * At the end of each method_5773 on a class_3222, captures a player.state record with the player's
 * dimension id and coordinates. This happens only when the server exists, an EvidenceRuntime is
 * available with telemetry enabled, and the tick gate passes. The last recorded coordinates live
 * in per-player fields, and runtime or linkage errors go to CaptureHooks.failure.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;
import co.renlarel.logbook.server.CaptureHooks;

import java.util.Map;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Samples player position at most once per player per 20 ticks when telemetry is enabled,
 * recording only positions that changed since the last sample.
 */
@Mixin(class_3222.class)
public class PlayerStateHook {

	@Unique
	private double logbook$x = Double.NaN;

	@Unique
	private double logbook$y;

	@Unique
	private double logbook$z;

	@Inject(method = "method_5773()V", at = @At("TAIL"))
	private void logbook$sample(CallbackInfo ci) {
		class_3222 player = (class_3222) (Object) this;
		try {
			if (player.method_5682() == null) {
				return;
			}

			EvidenceRuntime evidence = IServerProxy.of(player.method_5682()).getEvidence();
			if (evidence == null || !evidence.telemetryEnabled()) {
				return;
			}

			// Adding method_5628 staggers players across ticks. At tick 105, a player with value
			// 15 samples because 120 mod 20 is 0, while one with value 16 waits for tick 104 or
			// 124. floorMod keeps the result non-negative even for a negative sum.
			if (Math.floorMod(player.method_5682().method_3780() + player.method_5628(), 20) != 0) {
				return;
			}

			double x = player.method_23317();
			double y = player.method_23318();
			double z = player.method_23321();
			// The comparison is exact on doubles, so any movement, however small, counts as a
			// change.
			if (x == this.logbook$x && y == this.logbook$y && z == this.logbook$z) {
				return;
			}

			this.logbook$x = x;
			this.logbook$y = y;
			this.logbook$z = z;
			evidence.capture(new Evidence.Capture(
				System.currentTimeMillis(), player.method_5845(), player.method_7334().getName(), "player", "player.state",
				"observed", player.method_37908().method_27983().method_29177().toString(), x, y, z, "", 0,
				"minecraft:position_sample", Map.of("sampling", "Changed position, at most one per player per 20 ticks; gaps do not establish inactivity")), true);
		} catch (RuntimeException | LinkageError e) {
			CaptureHooks.failure(player, "PlayerStateHook", e);
		}
	}
}
