// Stand-in for the game client's block renderer (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
	private final ModelManager models;
	private final BakedModel cube = ModelManager.cube();

	public BlockRenderDispatcher(ModelManager models) {
		this.models = models;
	}

	/** getBlockModel: the cube for states drawn as a model, the missing model for the rest. */
	public BakedModel m_110910_(BlockState state) {
		// Unlike the game, this chooses by render shape alone.
		return state.m_60799_() == RenderShape.MODEL ? cube : models.m_119409_();
	}
}
