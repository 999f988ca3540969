package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.AE2Evidence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Optional hook into AE2's network storage. The full descriptors pin the long-amount methods, and
 * require = 0 makes it a no-op when they are absent.
 */
@Pseudo
@Mixin(targets = "appeng/me/storage/NetworkStorage", remap = false)
public class AE2Hook {
	@Inject(method = "insert(Lappeng/api/stacks/AEKey;JLappeng/api/config/Actionable;Lappeng/api/networking/security/IActionSource;)J",
			at = @At("RETURN"), remap = false, require = 0)
	private void logbook$insert(@Coerce Object key, long amount, @Coerce Object mode, @Coerce Object source,
			CallbackInfoReturnable<Long> ci) {
		// The return value is the amount actually moved; AE2Evidence drops SIMULATE calls.
		AE2Evidence.transfer(key, amount, mode, source, ci.getReturnValueJ(), "ae2.deposit");
	}

	/**
	 * Same shape as insert, recorded as ae2.withdraw with the amount the call returns.
	 */
	@Inject(method = "extract(Lappeng/api/stacks/AEKey;JLappeng/api/config/Actionable;Lappeng/api/networking/security/IActionSource;)J",
			at = @At("RETURN"), remap = false, require = 0)
	private void logbook$extract(@Coerce Object key, long amount, @Coerce Object mode, @Coerce Object source,
			CallbackInfoReturnable<Long> ci) {
		AE2Evidence.transfer(key, amount, mode, source, ci.getReturnValueJ(), "ae2.withdraw");
	}
}
