/*
 * Turns block states captured in logbook evidence into translucent ghost block models.
 * capturedState picks the before or after state string from the event metadata according to the
 * action. resolve parses that string against the block registry and the block model into a bounded
 * list of quads, and the result is cached by state string whether it succeeds or fails with a
 * reason. beginFrame has to run before render in each frame: it clears the cache when the
 * view-state generation, rewind plan, snapshot session or missing-model object changes, and it
 * resets the per-frame resolution count. fallbackReason explains why an event shows a generic
 * marker instead of a ghost.
 */
package dev.logbook.companion.client;

import co.renlarel.logbook.companion.core.BlockEvidenceLocation;
import co.renlarel.logbook.companion.core.Models;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

final class GhostBlocks {
  private GhostBlocks() {}

  /**
   * x, y and z are the block's minimum corner; render adds 0.5 to reach the centre. historical
   * selects the tint.
   */
  record Instance(double x, double y, double z, String state, boolean historical) {}

  private record Resolved(BlockState state, List<BakedQuad> quads, String reason) {}

  /**
   * A namespaced id followed by up to eight space-separated key=value pairs in lowercase, for
   * example "minecraft:oak_log axis=y"; any uppercase letter makes the match fail.
   */
  private static final Pattern COMPLETE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+(?: [a-z0-9_]+=[a-z0-9_.-]+){0,8}");
  /**
   * Actions in BEFORE read the metadata field "before", actions in AFTER read "after", and any
   * other action has no captured state.
   */
  private static final Set<String> BEFORE = Set.of("block.break", "block.change", "explosion.block", "fire.change", "carryon.block_pickup");
  private static final Set<String> AFTER = Set.of("block.place", "create.block_change", "carryon.block_place", "rewind.block");
  /**
   * Insertion order lets render evict the oldest entry once 128 states are cached. Failed
   * resolutions are stored too, so they are not retried.
   */
  private static final LinkedHashMap<String, Resolved> CACHE = new LinkedHashMap<>();
  /**
   * generation, plan, session and missingModel are the values the cache was built under;
   * resolutions counts how many new states were resolved since beginFrame.
   */
  private static long generation = -1L; private static String plan = ""; private static String session = ""; private static int resolutions; private static Object missingModel;
  /**
   * Reseeded to 42 before each face lookup, so a model with random variants always yields the same
   * quads.
   */
  private static final RandomSource RANDOM = RandomSource.m_216335_(42L);

  static void clear() { CACHE.clear(); generation = -1L; session = ""; plan = ""; missingModel = null; }
  static boolean blockLocation(Map<String, Object> event) { return BlockEvidenceLocation.block(event); }
  static String evidenceKind(Map<String, Object> event) { String action = String.valueOf(event.get("action")); return BEFORE.contains(action) ? "captured before" : AFTER.contains(action) ? "captured after" : "no captured block state"; }
  static String capturedState(Map<String, Object> event) {
    String action = String.valueOf(event.get("action")); String field = BEFORE.contains(action) ? "before" : AFTER.contains(action) ? "after" : "";
    // Returns an empty string when the action is unknown, metadata is not a map, the field is not
    // a string, or the string fails complete.
    return !field.isEmpty() && event.get("metadata") instanceof Map<?, ?> metadata && metadata.get(field) instanceof String state && complete(state) ? state : "";
  }
  /**
   * The 512-character limit is checked before the regex runs.
   */
  private static boolean complete(String state) { return state != null && state.length() <= 512 && COMPLETE.matcher(state).matches(); }
  static String fallbackReason(Map<String, Object> event) {
    if (!blockLocation(event)) return "No captured block-target location; generic evidence marker";
    String state = capturedState(event); if (state.isEmpty()) return "No complete captured block state; generic evidence marker";
    // A cached success has an empty reason, so the result is empty exactly when a model is ready
    // to render.
    Resolved resolved = CACHE.get(state); return resolved == null ? "State model awaiting bounded resolution" : resolved.reason();
  }
  static void beginFrame() {
    Models.ViewState state = CompanionClient.engine().state(); String currentPlan = String.valueOf(state.rewind().getOrDefault("plan", "")); String currentSession = state.snapshot() == null ? "" : state.snapshot().session(); Object currentMissing = Minecraft.m_91087_().m_91304_().m_119409_();
    // Any change among the four keys drops every cached resolution, including failures.
    if (generation != state.generation() || !plan.equals(currentPlan) || !session.equals(currentSession) || missingModel != currentMissing) { CACHE.clear(); generation = state.generation(); plan = currentPlan; session = currentSession; missingModel = currentMissing; }
    resolutions = 0;
  }
  static int render(PoseStack matrices, MultiBufferSource.BufferSource consumers, List<Instance> instances, int cap, long deadline) {
    if (instances.isEmpty() || cap <= 0) return 0;
    Minecraft client = Minecraft.m_91087_(); RenderType layer = RenderType.m_110473_(TextureAtlas.f_118259_);
    VertexConsumer vertices = GhostRenderBridge.translucent(consumers.m_6299_(layer), 0.44F);
    int rendered = 0;
    for (var instance : instances) {
      if (rendered >= cap) break;
      Resolved resolved = CACHE.get(instance.state());
      // No more than two new states are resolved per frame, counted across render calls; further
      // uncached instances are skipped until a later frame. For example, with five unseen states,
      // two resolve now and three wait.
      if (resolved == null) { if (resolutions >= 2) continue; resolutions++; resolved = resolve(client, instance.state()); if (CACHE.size() >= 128) CACHE.remove(CACHE.keySet().iterator().next()); CACHE.put(instance.state(), resolved); }
      // Failed resolutions are skipped here without counting toward cap; fallbackReason reports
      // them instead.
      if (!resolved.reason().isEmpty()) continue;
      matrices.m_85836_();
      // Scaling by 1.014 around the block centre stretches the 0..1 cell to roughly -0.007..1.007,
      // so the ghost sits just outside the real block's faces.
      matrices.m_85837_(instance.x() + 0.5D, instance.y() + 0.5D, instance.z() + 0.5D);
      matrices.m_85841_(1.014F, 1.014F, 1.014F);
      matrices.m_85837_(-0.5D, -0.5D, -0.5D);
      // Historical instances get the tint (0.68, 0.55, 1.0); others get (0.30, 0.96, 1.0).
      float r = instance.historical() ? 0.68F : 0.30F, g = instance.historical() ? 0.55F : 0.96F, b = 1.0F;
      for (var quad : resolved.quads()) GhostRenderBridge.quad(matrices.m_85850_(), vertices, quad, r, g, b, 0.44F);
      matrices.m_85849_();
      rendered++;
    }
    consumers.m_109912_(layer);
    return rendered;
  }
  private static Resolved resolve(Minecraft client, String state) {
    if (!complete(state)) return failure("Incomplete captured state; generic marker");
    // Any RuntimeException or LinkageError during parsing or model lookup becomes a cached failure
    // instead of reaching the render loop.
    try {
      String[] tokens = state.split(" "); var id = ResourceLocation.m_135820_(tokens[0]);
      // The state string must name a block that is in the registry.
      if (id == null || !BuiltInRegistries.f_256975_.m_7804_(id)) return failure("Captured block is not installed; generic marker");
      Block block = BuiltInRegistries.f_256975_.m_7745_(id); BlockState value = block.m_49966_();
      Set<String> explicit = new HashSet<>();
      for (int i = 1; i < tokens.length; i++) {
        // Split with a limit of two, so a value containing "=" stays whole. A property key listed
        // twice fails.
        String[] pair = tokens[i].split("=", 2); if (!explicit.add(pair[0])) return failure("Duplicate captured state property; generic marker");
        Property<?> property = block.m_49965_().m_61081_(pair[0]); if (property == null) return failure("Captured property is unavailable; generic marker");
        value = with(value, property, pair[1]);
      }
      // Every property of the installed block must be listed. For instance, a block with two
      // properties captured with only one fails here.
      if (explicit.size() != value.m_61147_().size()) return failure("Capture omits installed state properties; generic marker");
      if (value.m_155947_()) return failure("Block entity contents are not captured; generic marker");
      if (value.m_60795_()) return failure("Captured empty air; outlined cell only");
      if (value.m_60799_() != RenderShape.MODEL) return failure("Captured state has no static block model; generic marker");
      BakedModel model = client.m_91289_().m_110910_(value);
      if (model == null || model == client.m_91304_().m_119409_() || model.m_7521_()) return failure("Captured model is unavailable; generic marker");
      List<BakedQuad> quads = new ArrayList<>();
      // Indices 0 to 5 ask for each Direction's quads, and index 6 passes null for the quads not
      // tied to a face.
      for (int i = 0; i < 7; i++) {
        RANDOM.m_188584_(42L);
        List<BakedQuad> part = model.m_213637_(value, i == 6 ? null : Direction.values()[i], RANDOM);
        // The 128-quad budget applies across all seven passes: with 120 quads collected, a face
        // returning 9 fails.
        if (part == null || part.size() > 128 - quads.size()) return failure("Model exceeds the hologram geometry budget; generic marker");
        for (var quad : part) {
          // four vertices of eight ints each
          if (quad == null || quad.m_111303_().length != 32) return failure("Model vertex format is unsupported; generic marker");
          int[] vertices = quad.m_111303_();
          // Position sits in the first three ints of each eight-int vertex. Every corner must be
          // finite and within -1..2, which is one block of margin on each side.
          for (int vertex = 0; vertex < 4; vertex++) for (int axis = 0; axis < 3; axis++) {
            float coordinate = Float.intBitsToFloat(vertices[vertex * 8 + axis]);
            if (!Float.isFinite(coordinate) || coordinate < -1.0F || coordinate > 2.0F) return failure("Model extends beyond the bounded captured cell; generic marker");
          }
        }
        quads.addAll(part);
      }
      // A model whose seven passes all return empty lists counts as a failure.
      return quads.isEmpty() ? failure("Captured model has no static geometry; generic marker") : new Resolved(value, List.copyOf(quads), "");
    } catch (RuntimeException | LinkageError unavailable) { return failure("Captured state/model is unavailable; generic marker"); }
  }
  private static Resolved failure(String reason) { return new Resolved(null, List.of(), reason); }
  /**
   * An unparsable value throws IllegalArgumentException, which resolve catches as an unavailable
   * state.
   */
  private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
    return state.m_61124_(property, property.m_6215_(value).orElseThrow(() -> new IllegalArgumentException("Unknown state property value")));
  }
}
