// Stand-in for the game client's baked model face (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public class BakedQuad {
	private final int[] vertices;
	private final Direction direction;

	/** Four vertices of eight ints each: x, y, z (float bits), colour, u, v (float bits), light, normal. */
	public BakedQuad(int[] vertices, Direction direction) {
		this.vertices = vertices;
		this.direction = direction;
	}

	/** getVertices */
	public int[] m_111303_() {
		return vertices;
	}

	public Direction direction() {
		return direction;
	}
}
