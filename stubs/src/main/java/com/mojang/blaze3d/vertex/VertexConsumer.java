// Stand-in for blaze3d's vertex consumer (Minecraft 1.20.1, SRG members): not part of the product.
// Exactly the nine abstract members the companion's wrapper implements; bulk quads go through them.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
	/** vertex */
	VertexConsumer m_5483_(double x, double y, double z);

	/** color */
	VertexConsumer m_6122_(int r, int g, int b, int a);

	/** uv */
	VertexConsumer m_7421_(float u, float v);

	/** overlayCoords */
	VertexConsumer m_7122_(int u, int v);

	/** uv2 (light) */
	VertexConsumer m_7120_(int u, int v);

	/** normal */
	VertexConsumer m_5601_(float x, float y, float z);

	/** endVertex */
	void m_5752_();

	/** defaultColor */
	void m_7404_(int r, int g, int b, int a);

	/** unsetDefaultColor */
	void m_141991_();

	/**
	 * putBulkData: the quad's four vertices (eight ints each: x, y, z as float bits, colour, u, v, light, normal)
	 * moved by the pose and tinted by r, g, b, each written through the abstract members above.
	 */
	default void m_85987_(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, int light, int overlay) {
		int[] data = quad.m_111303_();
		Matrix4f matrix = pose.m_252922_();
		Vector3f normal = pose.normal().transform(new Vector3f(quad.direction().stepX(), quad.direction().stepY(), quad.direction().stepZ()));
		for (int vertex = 0; vertex < data.length / 8; vertex++) {
			int at = vertex * 8;
			Vector4f position = matrix.transform(new Vector4f(Float.intBitsToFloat(data[at]), Float.intBitsToFloat(data[at + 1]), Float.intBitsToFloat(data[at + 2]), 1F));
			// Tints the quad's own colour and alpha, unlike Minecraft's seven-argument
			// putBulkData, which uses r, g, b alone with full alpha.
			int color = data[at + 3];
			m_5483_(position.x, position.y, position.z)
				.m_6122_(Math.round((color >> 16 & 255) * r), Math.round((color >> 8 & 255) * g), Math.round((color & 255) * b), color >>> 24)
				.m_7421_(Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5]))
				.m_7122_(overlay & 0xFFFF, overlay >>> 16)
				.m_7120_(light & 0xFFFF, light >>> 16)
				.m_5601_(normal.x, normal.y, normal.z)
				.m_5752_();
		}
	}
}
