/*
 * Reports assembly from a single block and sub-level disassembly to SableEvidence.assembly,
 * passing true for assembly and false for disassembly. The handlers are static because both target
 * methods are static. @Pseudo with require = 0 keeps the hooks optional when the target class is
 * absent.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.SableEvidence;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2470;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev/simulated_team/simulated/util/SimAssemblyHelper", remap = false)
public class SimulatedAssemblyHook {
	@Inject(method = "assembleFromSingleBlock", at = @At("RETURN"), remap = false, require = 0)
	private static void logbook$assembled(class_1937 world, class_2338 self, class_2338 start, boolean includeStart, boolean glue, CallbackInfoReturnable<Object> ci) {
		// Only a non-null result is reported, and that result is what gets passed on.
		if (ci.getReturnValue() != null) SableEvidence.assembly(world, ci.getReturnValue(), true);
	}
	@Inject(method = "disassembleSubLevel", at = @At("RETURN"), remap = false, require = 0)
	private static void logbook$disassembled(class_1937 world, @Coerce Object ship, class_2338 anchor, class_2338 goal, class_2470 rotation, boolean sound, CallbackInfo ci) {
		// Disassembly is reported on every return, with the ship argument as passed.
		SableEvidence.assembly(world, ship, false);
	}
}
