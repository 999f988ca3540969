// Stand-in for Forge's loading environment (Forge 47, Minecraft 1.20.1): not part of the product.
// The stand-in loads Forge mods only into the stand-in game client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
	public static Dist dist = Dist.CLIENT;

	private FMLEnvironment() {
	}
}
