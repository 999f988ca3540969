// Stand-in for the game client's per-layer vertex buffers (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// Each flushed batch is described in plain words (line boxes in world coordinates, quad counts, placed text) so a run can print it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public interface MultiBufferSource {
	/** getBuffer */
	VertexConsumer m_6299_(RenderType type);

	class BufferSource implements MultiBufferSource {
		private record Batch(RenderType type, List<BufferBuilder.Vertex> vertices, String text, Vector3f at) {
		}

		private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();
		private final List<Batch> text = new ArrayList<>();
		private final List<Batch> drawn = new ArrayList<>();
		private Vec3 origin = new Vec3(0, 0, 0);

		/** Starts a frame whose positions are relative to the given camera position; forgets the last frame. */
		public void begin(Vec3 origin) {
			this.origin = origin;
			building.clear();
			text.clear();
			drawn.clear();
		}

		@Override
		public VertexConsumer m_6299_(RenderType type) {
			// Each layer keeps its own builder until endBatch, unlike the game, where asking for
			// another layer without a fixed buffer first ends the previous layer's batch.
			return building.computeIfAbsent(type, key -> new BufferBuilder());
		}

		/** endBatch: everything waiting, then the placed text. */
		public void m_109911_() {
			for (RenderType type : List.copyOf(building.keySet())) m_109912_(type);
			drawn.addAll(text);
			text.clear();
		}

		/** endBatch of one layer */
		public void m_109912_(RenderType type) {
			BufferBuilder buffer = building.remove(type);
			if (buffer != null && !buffer.vertices().isEmpty()) drawn.add(new Batch(type, buffer.vertices(), null, null));
		}

		/** Text placed in the world at a camera-relative position. */
		public void drawText(String value, Vector3f at, int color) {
			text.add(new Batch(null, List.of(), value, at));
		}

		/** What the frame drew, in world coordinates: line boxes, quad counts per layer, placed text. */
		public List<String> drawn() {
			List<String> lines = new ArrayList<>();
			for (Batch batch : drawn) {
				if (batch.text() != null) {
					lines.add(String.format("text %.1f %.1f %.1f \"%s\"", origin.f_82479_ + batch.at().x, origin.f_82480_ + batch.at().y, origin.f_82481_ + batch.at().z, batch.text()));
				} else if (!batch.type().lines()) {
					lines.add(batch.type() + ": " + batch.vertices().size() / 4 + " quads");
				} else {
					// A box outline is twelve edges, twenty-four vertices.
					for (int start = 0; start + 24 <= batch.vertices().size(); start += 24) lines.add(box(batch.vertices().subList(start, start + 24)));
				}
			}
			return lines;
		}

		private String box(List<BufferBuilder.Vertex> box) {
			BufferBuilder.Vertex first = box.get(0);
			return String.format("box %.2f %.2f %.2f .. %.2f %.2f %.2f rgb %d %d %d",
				origin.f_82479_ + box.stream().mapToDouble(BufferBuilder.Vertex::x).min().orElse(0),
				origin.f_82480_ + box.stream().mapToDouble(BufferBuilder.Vertex::y).min().orElse(0),
				origin.f_82481_ + box.stream().mapToDouble(BufferBuilder.Vertex::z).min().orElse(0),
				origin.f_82479_ + box.stream().mapToDouble(BufferBuilder.Vertex::x).max().orElse(0),
				origin.f_82480_ + box.stream().mapToDouble(BufferBuilder.Vertex::y).max().orElse(0),
				origin.f_82481_ + box.stream().mapToDouble(BufferBuilder.Vertex::z).max().orElse(0), first.r(), first.g(), first.b());
		}
	}
}
