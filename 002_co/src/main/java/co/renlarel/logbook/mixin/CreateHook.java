/*
 * Records block changes made through the external BlockHelper.destroyBlockAs by reading the block
 * state at pos before and after the call, and capturing evidence when the two differ. The HEAD
 * injection raises a per-thread depth counter and pushes a frame holding the before state; the
 * RETURN injection lowers the counter, pops that frame and compares. Both run only for a
 * class_3218 world whose server passes method_18854. With @Pseudo and require = 0, a missing
 * target leaves the hooks unapplied instead of failing startup.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.core.Evidence;
import co.renlarel.logbook.core.EvidenceRuntime;
import co.renlarel.logbook.core.IntegrationStatus;
import co.renlarel.logbook.server.CaptureHooks;
import co.renlarel.logbook.server.SableEvidence;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.function.Consumer;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/simibubi/create/foundation/utility/BlockHelper", remap = false)
public class CreateHook {

	@Unique
	private static final ThreadLocal<ArrayDeque<class_2680[]>> logbook$states = ThreadLocal.withInitial(ArrayDeque::new);

	@Unique
	private static final ThreadLocal<Integer> logbook$depth = ThreadLocal.withInitial(() -> 0);

	@Inject(method = "destroyBlockAs", at = @At("HEAD"), remap = false, require = 0)
	private static void logbook$before(class_1937 world, class_2338 pos, class_1657 actor, class_1799 tool, float chance, Consumer<class_1799> drops, CallbackInfo ci) {
		if (!(world instanceof class_3218 server) || !server.method_8503().method_18854()) return;
		int depth = logbook$depth.get() + 1;
		logbook$depth.set(depth);
		// Calls nested deeper than 32 only mark the hook degraded and push no frame; for example,
		// the 33rd nested call returns here.
		if (depth > 32) {
			IntegrationStatus.HOOKS.put("create", "degraded: recursion depth exceeded; deep changes skipped");
			return;
		}
		// The frame is pushed before the read so that a failing read still leaves a frame to pop;
		// its slot then stays null and the RETURN side skips it.
		var frame = new class_2680[1];
		logbook$states.get().push(frame);
		try {
			frame[0] = world.method_8320(pos);
		} catch (RuntimeException | LinkageError e) {
			CaptureHooks.failure(world, "create", e);
		}
	}

	@Inject(method = "destroyBlockAs", at = @At("RETURN"), remap = false, require = 0)
	private static void logbook$after(class_1937 world, class_2338 pos, class_1657 actor, class_1799 tool, float chance, Consumer<class_1799> drops, CallbackInfo ci) {
		if (!(world instanceof class_3218 server) || !server.method_8503().method_18854()) return;
		int depth = logbook$depth.get();
		logbook$depth.set(Math.max(0, depth - 1));
		// The depth before decrementing is tested, so a call that skipped its push above 32 also
		// skips the pop, keeping frames aligned with their calls.
		if (depth > 32 || logbook$states.get().isEmpty()) return;
		class_2680 before = logbook$states.get().pop()[0];
		if (before == null) return;
		try {
			class_2680 after = world.method_8320(pos);
			// Reference equality: if the same state object is still at pos, nothing is recorded.
			if (before == after) {
				return;
			}
			EvidenceRuntime evidence = IServerProxy.of(server.method_8503()).getEvidence();
			if (evidence == null) {
				return;
			}
			SableEvidence.Location location = SableEvidence.location(server, class_243.method_24953(pos), Map.of(
				"before", CaptureHooks.state(before),
				"after", CaptureHooks.state(after),
				"causality", "State changed across Create helper; actor is helper argument, not inferred machine owner"));
			CaptureHooks.observed.add("create:destroy_block_as");
			// A null actor is labelled automation. A non-null actor is labelled fake_player when
			// any class in its superclass chain has the simple name FakePlayer or
			// DeployerFakePlayer, and unknown otherwise.
			String actorKind = actor == null ? "automation" : "unknown";
			if (actor != null) {
				for (Class<?> type = actor.getClass(); type != null; type = type.getSuperclass()) {
					if (type.getSimpleName().equals("FakePlayer") || type.getSimpleName().equals("DeployerFakePlayer")) {
						actorKind = "fake_player";
						break;
					}
				}
			}
			evidence.capture(new Evidence.Capture(
				System.currentTimeMillis(), actor == null ? "" : actor.method_5845(), actor == null ? "" : actor.method_7334().getName(),
				actorKind, "create.block_change", "observed", world.method_27983().method_29177().toString(),
				location.worldPosition().field_1352, location.worldPosition().field_1351, location.worldPosition().field_1350,
				class_7923.field_41175.method_10221(before.method_26204()).toString(), 1, "create:destroy_block_as", location.metadata()), false);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			CaptureHooks.failure(world, "create", e);
		}
	}
}
