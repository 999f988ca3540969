/*
 * Stand-in for the loader's side detection: not part of the product.
 * Tells Mixin which physical side runs, so that a config's "client" or "server" mixins apply: the stand-in loads
 * Forge mods (META-INF/mods.toml) only into the game client, so their presence means the client.
 */
package stubs.loader;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.util.Constants;

public final class StandInSideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
	@Override
	public void init() {
	}

	@Override
	public String getSideName() {
		return ClassLoader.getSystemClassLoader().getResource("META-INF/mods.toml") != null ? Constants.SIDE_CLIENT : Constants.SIDE_SERVER;
	}

	@Override
	public Collection<IContainerHandle> getMixinContainers() {
		return List.of();
	}
}
