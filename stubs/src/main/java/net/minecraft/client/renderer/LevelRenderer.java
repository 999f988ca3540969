// Stand-in for the game client's level renderer (Minecraft 1.20.1 as Forge patches it; Mojang name, SRG members): not part of the product.
// The stand-in world has nothing of its own to draw: each frame it sets the camera and frustum and hands every stage to
// Forge's level-render event, so mods draw what they draw into the recording buffers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class LevelRenderer {
	private final Minecraft minecraft;
	private final Camera camera = new Camera();

	public LevelRenderer(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public Camera camera() {
		return camera;
	}

	public void renderLevel() {
		if (minecraft.f_91074_ == null) return;
		camera.setup(minecraft.f_91074_);
		Frustum frustum = new Frustum(camera.m_90583_(), camera.m_253058_(), 70, (double) minecraft.guiWidth / minecraft.guiHeight, 12 * 16);
		MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
		buffers.begin(camera.m_90583_());
		for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
			// Each stage gets a fresh identity PoseStack, unlike the game, whose stage events
			// carry the frame's pose stack with the camera rotation applied.
			MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), camera, frustum));
		}
		buffers.m_109911_();
	}

	/** renderLineBox: the twelve edges of the box as line pairs. */
	public static void m_109646_(PoseStack poseStack, VertexConsumer lines, AABB box, float r, float g, float b, float a) {
		Matrix4f pose = poseStack.m_85850_().m_252922_();
		double[] xs = {box.f_82288_, box.f_82291_}, ys = {box.f_82289_, box.f_82292_}, zs = {box.f_82290_, box.f_82293_};
		for (int corner = 0; corner < 8; corner++) {
			for (int axis = 0; axis < 3; axis++) {
				int bit = 1 << axis;
				if ((corner & bit) != 0) continue;
				int other = corner | bit;
				for (int end : new int[] {corner, other}) {
					Vector4f at = pose.transform(new Vector4f((float) xs[end & 1], (float) ys[end >> 1 & 1], (float) zs[end >> 2 & 1], 1F));
					lines.m_5483_(at.x, at.y, at.z).m_6122_(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255), Math.round(a * 255))
						.m_5601_(axis == 0 ? 1 : 0, axis == 1 ? 1 : 0, axis == 2 ? 1 : 0).m_5752_();
				}
			}
		}
	}
}
