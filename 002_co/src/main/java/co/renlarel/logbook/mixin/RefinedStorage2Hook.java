/*
 * Reports insert and extract calls on the root storage to RefinedStorageEvidence.modern once each
 * returns. It passes the requested amount, the mode, the actor, the amount the target returned and
 * whether the call was an insert. The full descriptors select one overload of each method, and
 * require = 0 lets the game run if none matches.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.RefinedStorageEvidence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com/refinedmods/refinedstorage/api/storage/root/RootStorageImpl", remap = false)
public class RefinedStorage2Hook {
	@Inject(method = "insert(Lcom/refinedmods/refinedstorage/api/resource/ResourceKey;JLcom/refinedmods/refinedstorage/api/core/Action;Lcom/refinedmods/refinedstorage/api/storage/Actor;)J",
			at = @At("RETURN"), remap = false, require = 0)
	private void logbook$insert(@Coerce Object key, long amount, @Coerce Object mode, @Coerce Object actor,
			CallbackInfoReturnable<Long> ci) {
		// getReturnValueJ reads the long result as a primitive.
		RefinedStorageEvidence.modern(key, amount, mode, actor, ci.getReturnValueJ(), true);
	}

	@Inject(method = "extract(Lcom/refinedmods/refinedstorage/api/resource/ResourceKey;JLcom/refinedmods/refinedstorage/api/core/Action;Lcom/refinedmods/refinedstorage/api/storage/Actor;)J",
			at = @At("RETURN"), remap = false, require = 0)
	private void logbook$extract(@Coerce Object key, long amount, @Coerce Object mode, @Coerce Object actor,
			CallbackInfoReturnable<Long> ci) {
		RefinedStorageEvidence.modern(key, amount, mode, actor, ci.getReturnValueJ(), false);
	}
}
