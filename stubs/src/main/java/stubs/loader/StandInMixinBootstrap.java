/*
 * Stand-in for the mod loader's mixin bootstrap service: not part of the product.
 */
package stubs.loader;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StandInMixinBootstrap implements IMixinServiceBootstrap {
	@Override
	public String getName() {
		return "stand-in";
	}

	@Override
	public String getServiceClassName() {
		return StandInMixinService.class.getName();
	}

	@Override
	public void bootstrap() {
	}
}
