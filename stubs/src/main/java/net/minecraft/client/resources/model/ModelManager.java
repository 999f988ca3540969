// Stand-in for the game client's model manager (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// Every block with a model is a full cube; the missing model is the same cube, kept apart by identity.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
	private final BakedModel missing = cube();

	/** getMissingModel */
	public BakedModel m_119409_() {
		return missing;
	}

	/** A unit cube: one white face per side, none unculled. */
	public static BakedModel cube() {
		List<List<BakedQuad>> faces = new ArrayList<>();
		for (Direction side : Direction.values()) faces.add(List.of(face(side)));
		return new BakedModel() {
			@Override
			public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
				return side == null ? List.of() : faces.get(side.ordinal());
			}

			@Override
			public boolean m_7521_() {
				return false;
			}
		};
	}

	private static BakedQuad face(Direction side) {
		int[] data = new int[32];
		// The four corners of the face on the cube's side, walked around its edge.
		int axis = side.stepX() != 0 ? 0 : side.stepY() != 0 ? 1 : 2;
		float fixed = side.stepX() + side.stepY() + side.stepZ() > 0 ? 1F : 0F;
		float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
		for (int vertex = 0; vertex < 4; vertex++) {
			float[] position = new float[3];
			position[axis] = fixed;
			position[(axis + 1) % 3] = corners[vertex][0];
			position[(axis + 2) % 3] = corners[vertex][1];
			int at = vertex * 8;
			data[at] = Float.floatToRawIntBits(position[0]);
			data[at + 1] = Float.floatToRawIntBits(position[1]);
			data[at + 2] = Float.floatToRawIntBits(position[2]);
			data[at + 3] = 0xFFFFFFFF;
			data[at + 4] = Float.floatToRawIntBits(corners[vertex][0]);
			data[at + 5] = Float.floatToRawIntBits(corners[vertex][1]);
		}
		return new BakedQuad(data, side);
	}
}
