// Stand-in for the game's saved world data (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.world.level.storage;

public interface WorldData {
	/** getLevelName */
	String m_5462_();
}
