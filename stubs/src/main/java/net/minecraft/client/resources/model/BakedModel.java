// Stand-in for the game client's baked block model (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BakedModel {
	/** getQuads: the faces on one side, or those culled by no side when the side is null. */
	List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

	/** isCustomRenderer */
	boolean m_7521_();
}
