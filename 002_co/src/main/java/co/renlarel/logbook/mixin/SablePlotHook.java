/*
 * After each onBlockChange on the plot class returns, passes the plot itself with the changed
 * position and state to SableEvidence.blockChanged; @Pseudo and require = 0 keep the hook optional
 * when that class is absent.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.SableEvidence;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev/ryanhcode/sable/sublevel/plot/LevelPlot", remap = false)
public class SablePlotHook {
	@Inject(method = "onBlockChange", at = @At("RETURN"), remap = false, require = 0)
	private void logbook$changed(class_2338 pos, class_2680 state, CallbackInfo ci) {
		SableEvidence.blockChanged(this, pos, state);
	}
}
