/*
 * Wraps a VertexConsumer so that both color methods multiply the incoming alpha by a fixed factor,
 * while every other call is forwarded unchanged. quad draws a baked quad with the given RGB tint
 * through that wrapper, so the fading comes from the wrapper.
 */
package dev.logbook.companion.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;

final class GhostRenderBridge {
  static VertexConsumer translucent(VertexConsumer delegate, float alpha) { return new AlphaConsumer(delegate, alpha); }
  static void quad(PoseStack.Pose entry, VertexConsumer vertices, BakedQuad quad, float r, float g, float b, float alpha) { vertices.m_85987_(entry, quad, r, g, b, 0xF000F0, OverlayTexture.f_118083_); }
  private record AlphaConsumer(VertexConsumer delegate, float alpha) implements VertexConsumer {
    @Override public VertexConsumer m_5483_(double x, double y, double z) { delegate.m_5483_(x, y, z); return this; }
    /**
     * With a factor of 0.44, an alpha of 255 becomes round(112.2) = 112, and 0 stays 0.
     */
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { delegate.m_6122_(r, g, b, Math.round(a * alpha)); return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { delegate.m_7421_(u, v); return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { delegate.m_7122_(u, v); return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { delegate.m_7120_(u, v); return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { delegate.m_5601_(x, y, z); return this; }
    @Override public void m_5752_() { delegate.m_5752_(); }
    @Override public void m_7404_(int r, int g, int b, int a) { delegate.m_7404_(r, g, b, Math.round(a * alpha)); }
    @Override public void m_141991_() { delegate.m_141991_(); }
  }
}
