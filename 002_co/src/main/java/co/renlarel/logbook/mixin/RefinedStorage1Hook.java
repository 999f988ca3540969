/*
 * Records item and fluid insertions and extractions on the network by pairing a HEAD hook with a
 * RETURN hook. The HEAD hook saves the amount the caller passed. The RETURN hook hands that saved
 * amount, the mode and the target's return value to RefinedStorageEvidence.legacy. Amounts sit on
 * a per-thread stack, so nested calls on one thread each get back their own amount in last-in
 * first-out order.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.RefinedStorageEvidence;

import java.util.ArrayDeque;
import java.util.function.Predicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com/refinedmods/refinedstorage/apiimpl/network/Network", remap = false)
public class RefinedStorage1Hook {
	@Unique
	private static final ThreadLocal<ArrayDeque<Integer>> logbook$amounts = ThreadLocal.withInitial(ArrayDeque::new);
	@Unique
	private static final ThreadLocal<Integer> logbook$depth = ThreadLocal.withInitial(() -> 0);

	@Unique
	private static void logbook$push(int amount) {
		int depth = logbook$depth.get() + 1;
		logbook$depth.set(depth);
		// Only the first 32 levels are stored. At depth 33 the amount is dropped but depth still
		// rises, so the matching pop sees 33 and returns 0 without touching the 32 saved amounts.
		if (depth <= 32) logbook$amounts.get().push(amount);
	}

	@Unique
	private static int logbook$pop() {
		int depth = logbook$depth.get();
		logbook$depth.set(Math.max(0, depth - 1));
		return depth <= 32 && !logbook$amounts.get().isEmpty() ? logbook$amounts.get().pop() : 0;
	}

	@Inject(method = {"insertItem", "insertFluid"}, at = @At("HEAD"), remap = false, require = 0)
	private void logbook$beforeInsert(@Coerce Object key, int amount, @Coerce Object mode,
			CallbackInfoReturnable<Object> ci) {
		logbook$push(amount);
	}
	@Inject(method = {"extractItem", "extractFluid"}, at = @At("HEAD"), remap = false, require = 0)
	private void logbook$beforeExtract(@Coerce Object key, int amount, int flags, @Coerce Object mode,
			Predicate<?> filter, CallbackInfoReturnable<Object> ci) {
		logbook$push(amount);
	}

	@Inject(method = "insertItem", at = @At("RETURN"), remap = false, require = 0)
	private void logbook$insertItem(@Coerce Object key, int amount, @Coerce Object mode,
			CallbackInfoReturnable<Object> ci) {
		// The last two arguments are insert and fluid flags, here true and false; the other three
		// hooks pass the other combinations.
		RefinedStorageEvidence.legacy(this, key, logbook$pop(), mode, ci.getReturnValue(), true, false);
	}

	@Inject(method = "extractItem", at = @At("RETURN"), remap = false, require = 0)
	private void logbook$extractItem(@Coerce Object key, int amount, int flags, @Coerce Object mode,
			Predicate<?> filter, CallbackInfoReturnable<Object> ci) {
		RefinedStorageEvidence.legacy(this, key, logbook$pop(), mode, ci.getReturnValue(), false, false);
	}

	@Inject(method = "insertFluid", at = @At("RETURN"), remap = false, require = 0)
	private void logbook$insertFluid(@Coerce Object key, int amount, @Coerce Object mode,
			CallbackInfoReturnable<Object> ci) {
		RefinedStorageEvidence.legacy(this, key, logbook$pop(), mode, ci.getReturnValue(), true, true);
	}

	@Inject(method = "extractFluid", at = @At("RETURN"), remap = false, require = 0)
	private void logbook$extractFluid(@Coerce Object key, int amount, int flags, @Coerce Object mode,
			Predicate<?> filter, CallbackInfoReturnable<Object> ci) {
		RefinedStorageEvidence.legacy(this, key, logbook$pop(), mode, ci.getReturnValue(), false, true);
	}
}
