// Stand-in for Forge's physical side marker (Forge 47, Minecraft 1.20.1): not part of the product.
package net.minecraftforge.api.distmarker;

public enum Dist {
	CLIENT, DEDICATED_SERVER
}
