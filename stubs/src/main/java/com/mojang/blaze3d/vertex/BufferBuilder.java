// Stand-in for blaze3d's buffer builder (Minecraft 1.20.1): not part of the product.
// Keeps the finished vertices (position and colour) instead of uploading them, so a run can tell what was drawn.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
	/** A finished vertex: position and colour (0..255 each). */
	public record Vertex(double x, double y, double z, int r, int g, int b, int a) {
	}

	private final List<Vertex> vertices = new ArrayList<>();
	private double x, y, z;
	private int r = 255, g = 255, b = 255, a = 255;
	private int[] defaultColor;

	public List<Vertex> vertices() {
		return vertices;
	}

	@Override
	public VertexConsumer m_5483_(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	@Override
	public VertexConsumer m_6122_(int r, int g, int b, int a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}

	/**
	 * UV, overlay, light and normal are dropped here, while Minecraft's builder writes them into
	 * its buffer.
	 */
	@Override
	public VertexConsumer m_7421_(float u, float v) {
		return this;
	}

	@Override
	public VertexConsumer m_7122_(int u, int v) {
		return this;
	}

	@Override
	public VertexConsumer m_7120_(int u, int v) {
		return this;
	}

	@Override
	public VertexConsumer m_5601_(float x, float y, float z) {
		return this;
	}

	@Override
	public void m_5752_() {
		int[] color = defaultColor;
		vertices.add(color == null ? new Vertex(x, y, z, r, g, b, a) : new Vertex(x, y, z, color[0], color[1], color[2], color[3]));
	}

	@Override
	public void m_7404_(int r, int g, int b, int a) {
		defaultColor = new int[] {r, g, b, a};
	}

	@Override
	public void m_141991_() {
		defaultColor = null;
	}
}
