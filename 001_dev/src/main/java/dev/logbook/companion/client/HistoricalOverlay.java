/*
 * Draws the companion's in-world overlays and screen panels for logged evidence: a focused
 * location marker, the rewind selection box and its two corners, sampled historical preview cells
 * with optional ghost blocks, nearby activity markers, and camera-facing hotspot labels when the
 * lens is in activity mode. render runs each frame with the camera and frustum, gathers Marker
 * boxes and GhostBlocks.Instance entries under caps, then draws ghosts, outlines and labels inside
 * one pose push and times the whole pass. That timing feeds shared static budget state: repeated
 * slow frames first switch to smaller caps and later suppress rendering and turn the overlay
 * toggles off, until resetBudget clears it. hud draws the 2D panels at most once per render frame,
 * stacking legends downward and ending with the rewind job panel. clearCaches drops the ghost,
 * preview, label and activity caches along with the visible counts.
 */
package dev.logbook.companion.client;

import co.renlarel.logbook.companion.core.EvidenceText;
import co.renlarel.logbook.companion.core.Models;
import co.renlarel.logbook.companion.core.PreviewSelection;
import co.renlarel.logbook.companion.core.RewindEvidence;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class HistoricalOverlay {
    /**
     * Nanoseconds spent by the most recent render pass that got past the early returns; it is
     * measured from just before marker collection to after labels are drawn.
     */
    private static long lastNanos;
    /**
     * Slow-frame counter: it rises by one for each frame over 1 ms and falls by one, never below
     * zero, for each faster frame. It reaches 3 or 12 only after runs of slow frames, and
     * resetBudget zeroes it.
     */
    private static int overBudget;
    /**
     * Once set, caps drop (32 markers, 8 ghost models, 2 labels) and corner boxes lose their fill.
     * Only resetBudget clears it again.
     */
    private static boolean simplified;
    /**
     * Activity markers actually added in the last render; the activity legend in hud reports this
     * number.
     */
    private static int activityVisible;
    /**
     * Render frame in which hud last drew, so a second hud call in the same frame returns at once;
     * -1 means hud has not drawn yet.
     */
    private static long hudFrame = -1L;
    /**
     * When true, render returns right after zeroing the visible counts, so nothing is drawn until
     * resetBudget runs.
     */
    private static boolean budgetSuppressed;
    private static int ghostVisible;
    private static int labelVisible;
    private static int selectedPreviewCells;
    private static int receivedPreviewCells;
    /**
     * Identity of the hotspot list or snapshot that activityRows was built from. It is compared by
     * reference, so rows are rebuilt only when a different object shows up.
     */
    private static Object activitySource;
    private static List<Map<String, Object>> activityRows = List.of();
    /**
     * Label text cache keyed by event id, count, title and subtitle. It holds at most 24 entries
     * and evicts in insertion order, because lookups do not reorder a default LinkedHashMap.
     */
    private static final Map<String, LabelText> LABELS = new LinkedHashMap<>();
    /**
     * Formats epoch-millisecond timestamps as hours, minutes and seconds in UTC for the label time
     * line.
     */
    private static final DateTimeFormatter LABEL_TIME = DateTimeFormatter.ofPattern("HH:mm:ss 'UTC'", Locale.ROOT).withZone(ZoneOffset.UTC);
    private record LabelText(String title, String subtitle, int titleWidth, int subtitleWidth) {}

    private record Label(ArLens.Hotspot spot, double distance, boolean focused) {}
    /**
     * Rectangle in projected camera space, used only to keep labels from overlapping one another.
     */
    private record LabelBounds(double left, double bottom, double right, double top) {
        boolean overlaps(LabelBounds other) {
            // Strict comparisons, so two rectangles that only share an edge do not count as
            // overlapping.
            return left < other.right && right > other.left && bottom < other.top && top > other.bottom;
        }
    }
    private HistoricalOverlay() {}

    public static long lastNanos() { return lastNanos; }
    public static boolean simplified() { return simplified; }
    /**
     * Zeroes the slow-frame counter and clears both the simplified and suppressed states. The
     * overlay toggles that suppression turned off stay off.
     */
    public static void resetBudget() { overBudget = 0; simplified = false; budgetSuppressed = false; }
    public static boolean budgetSuppressed() { return budgetSuppressed; }
    public static int ghostVisible() { return ghostVisible; }
    public static int labelVisible() { return labelVisible; }
    public static String ghostStateId(Map<String, Object> event) { return GhostBlocks.capturedState(event); }
    public static String ghostEvidenceKind(Map<String, Object> event) { return GhostBlocks.evidenceKind(event); }
    public static String ghostFallbackReason(Map<String, Object> event) { return GhostBlocks.fallbackReason(event); }
    /**
     * The ghost, preview and label caches and the cached activity rows are all dropped, so the
     * next render rebuilds them from the current engine state.
     */
    public static void clearCaches() {
        GhostBlocks.clear();
        PreviewCandidates.clear();
        LABELS.clear();
        activitySource = null;
        activityRows = List.of();
        labelVisible = 0;
        ghostVisible = 0;
        selectedPreviewCells = receivedPreviewCells = 0;
    }

    /**
     * Reports how many preview cells the last render selected against how many steps it received.
     * For example, 20 selected of 50 received gives "20 target markers / 50 received / sampled",
     * and equal counts end in "/ all".
     */
    public static String previewScope() {
        return selectedPreviewCells + " target markers / " + receivedPreviewCells
                + " received" + (selectedPreviewCells < receivedPreviewCells ? " / sampled" : " / all");
    }

    /**
     * A box outline to draw in world coordinates, with its colour. unsupported adds a second,
     * slightly larger outline, and fill is set only for selection corners when not simplified.
     */
    private record Marker(AABB box, float r, float g, float b, boolean fill, boolean unsupported) {}

    public static void render(PoseStack matrices, Camera camera, Frustum frustum) {
        // Visible counts are zeroed before any early return, so a skipped or suppressed frame
        // never leaves stale counts for callers.
        labelVisible = 0;
        ghostVisible = 0;
        if (budgetSuppressed) return;
        // Returns when all four overlay toggles are off, before the engine state is read.
        if (!CompanionClient.overlaysEnabled() && !CompanionClient.selectionOverlayEnabled()
                && !CompanionClient.focusedLocationEnabled() && !CompanionClient.activityMarkersEnabled()) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || camera == null || frustum == null) return;
        Models.ViewState state = CompanionClient.engine().state();
        Map<String, Object> rewind = state.rewind();
        // The historical preview needs the overlay toggle, the lens off or in "historical" mode,
        // and the client level's dimension id string equal to the rewind's "dimension" value.
        boolean historical = CompanionClient.overlaysEnabled()
                && (!ArLens.enabled() || "historical".equals(ArLens.mode()))
                && client.f_91073_.m_46472_().m_135782_().toString()
                        .equals(rewind.get("dimension"));
        // The selection box needs a rewind flagged selectionConfirmed in the current dimension,
        // and it ignores the lens mode.
        boolean selection = CompanionClient.selectionOverlayEnabled()
                && Boolean.TRUE.equals(rewind.get("selectionConfirmed"))
                && client.f_91073_.m_46472_().m_135782_().toString()
                        .equals(rewind.get("dimension"));
        Map<String, Object> focused = CompanionClient.focusedEvidence();
        boolean showFocus = canMarkFocus(client, focused);
        // Activity markers use rows only from a snapshot whose header source is "local". With the
        // lens on they also need the lens in "activity" mode.
        boolean activity = CompanionClient.activityMarkersEnabled()
                && (!ArLens.enabled() || "activity".equals(ArLens.mode()))
                && state.snapshot() != null
                && "local".equals(state.snapshot().header().get("source"));
        boolean lensActivity = activity && ArLens.enabled() && "activity".equals(ArLens.mode());
        activityVisible = 0;
        // Only after one of the four layers is known to draw does the frame start timing and
        // allocate lists.
        if (!historical && !selection && !showFocus && !activity) return;
        long start = System.nanoTime();
        Vec3 view = camera.m_90583_();
        MultiBufferSource.BufferSource consumers = client.m_91269_().m_110104_();
        // Marker cap is the configured cap clamped to 128, or to 32 when simplified; with lens
        // activity a further 6, or 2, is taken off, so 128 becomes 122 but never drops below 1.
        int cap = Math.min(CompanionClient.overlayCap(), simplified ? 32 : 128);
        if (lensActivity) cap = Math.max(1, cap - (simplified ? 2 : 6));
        List<Marker> markers = new ArrayList<>(cap);
        Set<Object> markedEvents = new HashSet<>();
        // Ghost models are capped the same way, at 32, or 8 when simplified, below the configured
        // ghost cap.
        int modelCap = Math.min(CompanionClient.ghostModelCap(), simplified ? 8 : 32);
        List<GhostBlocks.Instance> ghosts = new ArrayList<>(modelCap);
        if (CompanionClient.ghostModelsEnabled()) GhostBlocks.beginFrame();
        // position turns each corner into null unless it is exactly three numbers; a null corner
        // suppresses both the selection box and that corner marker.
        List<?> first = position(rewind.get("first"));
        List<?> second = position(rewind.get("second"));
        // The focused event is added to markedEvents before any distance or frustum check, so the
        // activity loop and the lens ghost loop both see it as handled.
        if (showFocus) {
            markedEvents.add(focused.get("event_id"));
            double x = ((Number) focused.get("x")).doubleValue();
            double y = ((Number) focused.get("y")).doubleValue();
            double z = ((Number) focused.get("z")).doubleValue();
            // Block locations get a full-block outline grown by 0.02 on each side; other locations
            // get a 0.3-wide cube centred on the exact point.
            boolean block = GhostBlocks.blockLocation(focused);
            AABB marker = block
                    ? new AABB(Math.floor(x) - 0.02D, Math.floor(y) - 0.02D, Math.floor(z) - 0.02D,
                            Math.floor(x) + 1.02D, Math.floor(y) + 1.02D, Math.floor(z) + 1.02D)
                    : new AABB(x - 0.15D, y - 0.15D, z - 0.15D, x + 0.15D, y + 0.15D, z + 0.15D);
            // 4096 is 64 squared, so the marker is kept only within 64 blocks of the camera and
            // inside the frustum.
            if (view.m_82531_(x, y, z) <= 4096D && frustum.m_113029_(marker)) {
                markers.add(new Marker(marker, 1F, 0.84F, 0.45F, false, false));
            }
        }
        // The selection box spans both corners inclusively, and withinRange requires even its
        // farthest corner to lie within 64 blocks.
        if ((historical || selection) && first != null && second != null) {
            AABB bounds = box(first, second);
            if (withinRange(bounds, view) && frustum.m_113029_(bounds)) {
                markers.add(new Marker(bounds, 0.30F, 0.91F, 0.85F, false, false));
            }
        }
        if (historical || selection) {
            addCorner(markers, first, view, frustum, 0.30F, 0.91F, 0.85F, cap);
            addCorner(markers, second, view, frustum, 1F, 0.78F, 0.35F, cap);
        }
        // Preview cells come from PreviewCandidates, keyed by engine generation, plan and
        // dimension and sampled around the player's position, or around the camera when there is
        // no player. At most cap minus 4 cells are requested, never fewer than zero.
        List<PreviewSelection.Cell> selected = historical
                ? PreviewCandidates.get(state.generation(), String.valueOf(rewind.getOrDefault("plan", "")),
                        String.valueOf(rewind.get("dimension")), state.rewindSteps(),
                        client.f_91074_ == null ? view : client.f_91074_.m_20182_(), Math.max(0, cap - 4))
                : List.of();
        selectedPreviewCells = selected.size();
        receivedPreviewCells = historical ? state.rewindSteps().size() : 0;
        int historicalModels = 0;
        for (PreviewSelection.Cell cell : selected) {
                Map<String, Object> step = cell.evidence();
                double x = cell.x(), y = cell.y(), z = cell.z();
                boolean unsupported = !RewindEvidence.supported(step);
                // The model budget is spent here, before the distance and frustum checks, so a
                // cell skipped further on still uses one of the modelCap slots. Short-circuiting
                // leaves the counter untouched for unsupported steps or steps without a String
                // restore state.
                boolean model = CompanionClient.ghostModelsEnabled()
                        && !unsupported && step.get("restore") instanceof String
                        && historicalModels++ < modelCap;
                if (view.m_82531_(x + 0.5D, y + 0.5D, z + 0.5D) > 4096D) continue;
                // Block outlines are grown by only 0.012 so that preview cells sit just outside
                // the block faces.
                AABB marker = new AABB(x - 0.012D, y - 0.012D, z - 0.012D,
                        x + 1.012D, y + 1.012D, z + 1.012D);
                if (!frustum.m_113029_(marker)) continue;
                boolean mismatch = Boolean.TRUE.equals(step.get("will_overwrite_unmatched_state"));
                // Three colour sets: unsupported steps first, then steps flagged
                // will_overwrite_unmatched_state, then ordinary steps.
                float r = unsupported ? .65F : mismatch ? 1F : .5F;
                float g = unsupported ? .67F : mismatch ? .74F : .65F;
                float b = unsupported ? .73F : mismatch ? .28F : 1F;
                markers.add(new Marker(marker, r, g, b, false, unsupported));
                // Ghost blocks are drawn only within 32 blocks (1024 squared), a tighter range
                // than the 64-block outline range.
                if (model && view.m_82531_(x + 0.5D, y + 0.5D, z + 0.5D) <= 1024D
                        && step.get("restore") instanceof String restore) {
                    ghosts.add(new GhostBlocks.Instance(x, y, z, restore, true));
                }
        }
        if (activity) {
            // Rows come from the lens hotspots' events in lens activity mode, and from the local
            // snapshot's record fields otherwise.
            Object source = lensActivity
                    ? ArLens.hotspots()
                    : state.snapshot();
            if (source != activitySource) {
                activitySource = source;
                activityRows = lensActivity
                        ? ArLens.hotspots().stream().map(ArLens.Hotspot::event).toList()
                        : state.snapshot().records().values().stream().map(record -> record.fields()).toList();
            }
        }
        int activityCandidates = 0;
        if (activity) for (Map<String, Object> event : activityRows) {
                // Skips the focused event, which already has its own marker, events with no known
                // location and events from another dimension.
                if (Objects.equals(event.get("event_id"), focused.get("event_id"))
                        || !EvidenceText.hasKnownLocation(event)
                        || !client.f_91073_.m_46472_().m_135782_().toString()
                                .equals(event.get("dimension"))) continue;
                double x = ((Number) event.get("x")).doubleValue();
                double y = ((Number) event.get("y")).doubleValue();
                double z = ((Number) event.get("z")).doubleValue();
                boolean block = GhostBlocks.blockLocation(event);
                // Block locations are moved to the block centre so that the distance test and the
                // box are measured from the middle of the block.
                if (block) { x = Math.floor(x) + 0.5D; y = Math.floor(y) + 0.5D; z = Math.floor(z) + 0.5D; }
                if (view.m_82531_(x, y, z) > 4096D) continue;
                // The candidate limit counts every in-range event, including ones that fail the
                // frustum test below, and the loop ends after cap minus 4 of them.
                if (activityCandidates++ >= Math.max(0, cap - 4)) break;
                // An event is marked as soon as it is counted, even if its box is then culled by
                // the frustum; the lens ghost loop reads markedEvents.
                markedEvents.add(event.get("event_id"));
                double size = block ? 0.512D : 0.15D;
                AABB marker = new AABB(x - size, y - size, z - size,
                        x + size, y + size, z + size);
                if (view.m_82531_(x, y, z) > 4096D || !frustum.m_113029_(marker)) continue;
                markers.add(new Marker(marker, .35F, .87F, 1F, false, false));
                activityVisible++;
        }
        // Ghost models only for lens hotspots that already received an activity marker.
        int activityModels = 0;
        // Ghost models in lens mode also require a block location, an event the lens still matches
        // and a non-empty captured state.
        if (lensActivity && CompanionClient.ghostModelsEnabled()) for (ArLens.Hotspot spot : ArLens.hotspots()) {
                Map<String, Object> event = spot.event();
                if (!markedEvents.contains(event.get("event_id"))
                        || !GhostBlocks.blockLocation(event)
                        || !ArLens.matches(event)
                        || !EvidenceText.hasKnownLocation(event)
                        || !client.f_91073_.m_46472_().m_135782_().toString()
                                .equals(event.get("dimension"))) continue;
                String captured = GhostBlocks.capturedState(event);
                if (captured.isEmpty()) continue;
                if (activityModels++ >= modelCap) break;
                // Coordinates are floored to the block corner so that the ghost and its box line
                // up with the block grid.
                double x = Math.floor(((Number) event.get("x")).doubleValue());
                double y = Math.floor(((Number) event.get("y")).doubleValue());
                double z = Math.floor(((Number) event.get("z")).doubleValue());
                AABB box = new AABB(x - 0.02D, y - 0.02D, z - 0.02D,
                        x + 1.02D, y + 1.02D, z + 1.02D);
                // Ghost range is the lens range, capped at 32 blocks. For example, a lens range of
                // 20 allows a squared distance of up to 400.
                if (view.m_82531_(x + 0.5D, y + 0.5D, z + 0.5D)
                        > Math.min(1024, ArLens.range() * ArLens.range())
                        || !frustum.m_113029_(box)) continue;
                ghosts.add(new GhostBlocks.Instance(x, y, z, captured, false));
        }

        // One push for the whole world pass; translating by the negated camera position lets the
        // boxes above stay in world coordinates. The matching pop follows after the labels.
        matrices.m_85836_();
        matrices.m_85837_(-view.f_82479_, -view.f_82480_, -view.f_82481_);
        // Ghost drawing gets a deadline of 0.85 ms after the frame started and the shared model
        // cap; its return value becomes the visible ghost count.
        ghostVisible = GhostBlocks.render(matrices, consumers, ghosts, modelCap, start + 850_000L);
        VertexConsumer lines = consumers.m_6299_(RenderType.m_110504_());
        for (Marker marker : markers) {
            LevelRenderer.m_109646_(matrices, lines, marker.box,
                    marker.r, marker.g, marker.b, 0.94F);
            // Unsupported preview cells get a second outline grown by 0.04, so they read as
            // doubled.
            if (marker.unsupported) {
                LevelRenderer.m_109646_(matrices, lines, marker.box.m_82400_(0.04D),
                        marker.r, marker.g, marker.b, 0.94F);
            }
        }
        // The line batch is ended here, before the labels add text to the same buffer source.
        consumers.m_109912_(RenderType.m_110504_());
        if (lensActivity) {
            // Labels are drawn only in lens activity mode, with a limit of 6 (2 when simplified)
            // and a deadline 1 ms after the frame started.
            labelVisible = labels(matrices, consumers, camera, frustum, view,
                    simplified ? 2 : 6, start + 1_000_000L);
        }
        matrices.m_85849_();
        lastNanos = System.nanoTime() - start;
        // One frame over 1 ms adds a strike and each faster frame removes one. Three net strikes
        // switch to simplified caps; twelve suppress rendering and turn off the ghost, overlay,
        // focus and activity toggles.
        if (lastNanos > 1_000_000L) overBudget++;
        else overBudget = Math.max(0, overBudget - 1);
        if (overBudget >= 3) simplified = true;
        if (overBudget >= 12) {
            budgetSuppressed = true;
            CompanionClient.setGhostModelsEnabled(false);
            CompanionClient.setOverlaysEnabled(false);
            CompanionClient.setFocusedLocationEnabled(false);
            CompanionClient.setActivityMarkersEnabled(false);
        }
    }
    private static int labels(PoseStack matrices, MultiBufferSource.BufferSource consumers,
                              Camera camera, Frustum frustum, Vec3 view, int cap, long deadline) {
        if (System.nanoTime() >= deadline) return 0;
        Minecraft client = Minecraft.m_91087_();
        List<Label> chosen = new ArrayList<>(cap);
        ArLens.Hotspot focused = ArLens.focusedHotspot();
        Object focusedId = focused == null ? null : focused.event().get("event_id");
        // Label range is the lens range capped at 32 blocks. Distances here are squared, so a
        // hotspot closer than 2 blocks (squared distance under 4) gets no label.
        double range = Math.min(32, ArLens.range());
        for (ArLens.Hotspot spot : ArLens.hotspots()) {
            double distance = view.m_82531_(spot.x(), spot.y() + 1.05D, spot.z());
            if (distance < 4D || distance > range * range) continue;
            // Frustum test on a 5 by 5 block slab around the label height, so a label whose anchor
            // is just off screen can still be chosen.
            AABB box = new AABB(spot.x() - 2.5D, spot.y() + 0.8D, spot.z() - 2.5D,
                    spot.x() + 2.5D, spot.y() + 1.7D, spot.z() + 2.5D);
            if (!frustum.m_113029_(box)) continue;
            boolean selected = Objects.equals(focusedId, spot.event().get("event_id"));
            Label candidate = new Label(spot, distance, selected);
            int index = 0;
            // Insertion sort into chosen: the walk passes entries that are focused, and for an
            // unfocused candidate also entries that are closer. A focused candidate therefore
            // lands after other focused entries but before everything else.
            while (index < chosen.size()) {
                Label current = chosen.get(index);
                if (current.focused() || (!selected && current.distance() < distance)) index++;
                else break;
            }
            // Candidates that would land at or past the limit are dropped; an insertion that
            // pushes the list past the limit removes the last entry.
            if (index < cap) {
                chosen.add(index, candidate);
                if (chosen.size() > cap) chosen.remove(cap);
            }
        }

        int painted = 0;
        List<LabelBounds> occupied = new ArrayList<>(cap);
        Vector3f right = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        Vector3f forward = camera.m_253058_();
        for (Label label : chosen) {
            if (System.nanoTime() >= deadline) break;
            ArLens.Hotspot spot = label.spot();
            String key = spot.event().get("event_id") + "/" + spot.count()
                    + "/" + spot.title() + "/" + spot.subtitle();
            LabelText text = LABELS.get(key);
            if (text == null) {
                text = labelText(client.f_91062_, spot);
                // When 24 texts are cached, the oldest inserted key is evicted before the new one
                // is stored.
                if (LABELS.size() >= 24) LABELS.remove(LABELS.keySet().iterator().next());
                LABELS.put(key, text);
            }
            // Scale grows with distance up to 8 blocks, then stays fixed. For example, at 4 blocks
            // sqrt(16)/8 = 0.5 gives 0.011, and from 8 blocks on it is 0.022.
            float labelScale = 0.022F * (float) Math.min(1D, Math.sqrt(label.distance()) / 8D);

            // A cheap projected-rectangle test keeps labels from overlapping
            // each other. This is not occlusion culling: closer geometry can
            // still pass through labels.
            double dx = spot.x() - view.f_82479_;
            double dy = spot.y() + 1.05D - view.f_82480_;
            double dz = spot.z() - view.f_82481_;
            // Depth is the offset from the camera along its forward vector; labels at or behind
            // the camera plane are skipped, which also keeps the division below away from zero.
            double depth = dx * forward.x + dy * forward.y + dz * forward.z;
            if (depth <= 0.01D) continue;
            // Perspective divide of the offset onto the camera's right and up vectors gives the
            // label's screen-space centre.
            double cx = (dx * right.x + dy * right.y + dz * right.z) / depth;
            double cy = (dx * up.x + dy * up.y + dz * up.z) / depth;
            // Half width uses the wider of the two text lines plus 8 units of padding, scaled and
            // divided by depth like the centre. The rectangle runs from 23 scaled units below the
            // anchor to 3 above it.
            double halfWidth = (Math.max(text.titleWidth(), text.subtitleWidth()) + 8) * labelScale * 0.5D / depth;
            LabelBounds bounds = new LabelBounds(cx - halfWidth, cy - 23F * labelScale / depth,
                    cx + halfWidth, cy + 3F * labelScale / depth);
            boolean overlap = false;
            for (LabelBounds other : occupied) if (bounds.overlaps(other)) { overlap = true; break; }
            if (overlap) continue;
            // Labels that keep their rectangle claim it in order, so an earlier chosen label
            // (focused or nearer) wins any overlap.
            occupied.add(bounds);

            matrices.m_85836_();
            matrices.m_85837_(spot.x(), spot.y() + 1.05D, spot.z());
            // Rotating by the camera orientation makes the text face the viewer. The negative x
            // and y scale flips glyph axes so the text reads the right way up.
            matrices.m_252781_(camera.m_253121_());
            matrices.m_85841_(-labelScale, -labelScale, labelScale);
            int color = label.focused() ? 0xFFFFDE9E : 0xFFB3F0FF;

            client.f_91062_.m_271703_(text.title(),
                    -text.titleWidth() / 2F, 0F, color, false,
                    matrices.m_85850_().m_252922_(), consumers,
                    Font.DisplayMode.NORMAL, 0x99101D28, 0xF000F0);
            client.f_91062_.m_271703_(text.subtitle(),
                    -text.subtitleWidth() / 2F, 10F, 0xFFE6EFF5, false,
                    matrices.m_85850_().m_252922_(), consumers,
                    Font.DisplayMode.NORMAL, 0x99101D28, 0xF000F0);
            matrices.m_85849_();
            painted++;
        }
        // Ends all pending batches so that the label text is drawn during this pass.
        consumers.m_109911_();
        return painted;
    }

    // Two lines: actor / action [outcome], then object / UTC time.
    private static LabelText labelText(Font font, ArLens.Hotspot spot) {
        Map<String, Object> event = spot.event();
        String outcome = plain(event.get("outcome"));
        if (outcome.isEmpty()) outcome = "unknown outcome";
        String operation = EvidenceText.action(event);
        // For any outcome other than "completed", the raw action field replaces
        // EvidenceText.action, which is then used only for completed events.
        if (!"completed".equals(outcome)) operation = plain(event.get("action"));
        if (operation.isEmpty()) operation = "unknown action";
        String outcomeSuffix = " [" + ellipsis(font, outcome, 80) + "]";
        int operationBudget = Math.max(25, 155 - font.m_92895_(outcomeSuffix));
        operation = ellipsis(font, operation, operationBudget) + outcomeSuffix;

        String actor = ellipsis(font, EvidenceText.actor(event),
                Math.max(35, 220 - font.m_92895_(operation) - font.m_92895_(" / ")));
        String title = ellipsis(font, actor + " / " + operation, 220);

        String utc = "Unknown time";
        // Only positive numeric timestamps are formatted as epoch milliseconds; anything else, or
        // a formatting exception, leaves "Unknown time".
        if (event.get("timestamp") instanceof Number time && time.longValue() > 0L) {
            try { utc = LABEL_TIME.format(Instant.ofEpochMilli(time.longValue())); }
            catch (RuntimeException ignored) {}
        }
        // A hotspot that groups several events adds " / latest / N received" to the time line.
        String timeLine = utc + (spot.count() > 1 ? " / latest / " + spot.count() + " received" : "");

        String object = plain(event.get("object_id"));
        // The "minecraft:" prefix is stripped to save width, and other namespaces are kept.
        if (object.startsWith("minecraft:")) object = object.substring("minecraft:".length());
        if (object.isEmpty()) object = "unknown object";
        // The object name gets the width left after the time line and separator, but never less
        // than 12, and then the whole subtitle is fitted again to 220.
        String shortObject = ellipsis(font, object, Math.max(12, 220 - font.m_92895_(timeLine) - font.m_92895_(" / ")));
        String subtitle = ellipsis(font, shortObject + " / " + timeLine, 220);
        return new LabelText(title, subtitle, font.m_92895_(title), font.m_92895_(subtitle));
    }

    private static String plain(Object value) {
        // Non-strings become empty, and newlines, carriage returns and tabs become spaces, so
        // label text stays on one line.
        return value instanceof String text ? text.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ') : "";
    }

    private static String ellipsis(Font font, String text, int width) {
        if (font.m_92895_(text) <= width) return text;
        // Text is cut to the target width minus the ellipsis width, then "…" is appended; a very
        // small width leaves just the ellipsis.
        return font.m_92834_(text, Math.max(0, width - font.m_92895_("…"))) + "…";
    }
    /**
     * Draws the 2D HUD panels: pinned evidence, legends and job progress.
     */
    public static void hud(GuiGraphics context) {
        // Several hud calls within one render frame draw the panels only once.
        if (hudFrame == CompanionClient.renderFrame()) return;
        hudFrame = CompanionClient.renderFrame();
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;
        ArLens.hud(context);
        if (CompanionClient.pinnedHudEnabled() && client.f_91080_ == null) {
            Models.ViewState state = CompanionClient.engine().state();
            // Retained count is the snapshot's record count, with the snapshot's scope source
            // shown next to it; a header without a scope map shows "received snapshot".
            int retained = state.snapshot() == null ? 0 : state.snapshot().records().size();
            String scope = "no snapshot";
            if (state.snapshot() != null) {
                Object effective = state.snapshot().header().get("scope");
                scope = effective instanceof Map<?, ?> values
                        ? String.valueOf(values.get("source"))
                        : "received snapshot";
            }
            int y = 8;
            // The pinned panel is at most 370 wide and right-aligned with an 8-pixel margin, while
            // the legends start at the left edge.
            int width = Math.min(370, context.m_280182_() - 16);
            int x = Math.max(8, context.m_280182_() - width - 8);
            Map<String, Object> event = CompanionClient.focusedEvidence();
            context.m_280509_(x, y, x + width, y + 57, 0xDA101D28);
            context.m_280509_(x, y, x + 2, y + 57, 0xFFE5C48F);
            String title = event.isEmpty()
                    ? "LOGBOOK  |  " + retained + " received  |  " + scope
                    : EvidenceText.summary(event);
            String body = event.isEmpty()
                    ? state.message()
                    : EvidenceText.location(event) + "  |  " + EvidenceText.utc(event);
            String qualifier = event.isEmpty()
                    ? "Local HUD / " + CompanionClient.WORKSPACE_KEY.m_90863_().getString() + " opens inspector"
                    : EvidenceText.locationKind(event);
            context.m_280056_(client.f_91062_, client.f_91062_.m_92834_(title, width - 16),
                    x + 8, y + 7, 0xFFF0D4A5, false);
            context.m_280056_(client.f_91062_, client.f_91062_.m_92834_(body, width - 16),
                    x + 8, y + 23, 0xFFC5D3DF, false);
            context.m_280056_(client.f_91062_, client.f_91062_.m_92834_(qualifier, width - 16),
                    x + 8, y + 39, 0xFF92ADBF, false);
        }
        // legendY stacks the left-hand panels: each one drawn pushes the next down by its height
        // plus a small gap, and the job panel ends up below all of them.
        int legendY = 8;
        if (CompanionClient.selectionOverlayEnabled() && client.f_91080_ == null) {
            Map<String, Object> selected = CompanionClient.engine().state().rewind();
            if (Boolean.TRUE.equals(selected.get("selectionConfirmed"))
                    && client.f_91073_.m_46472_().m_135782_().toString().equals(selected.get("dimension"))) {
                int width = Math.min(context.m_280182_() - 16, 330);
                context.m_280509_(8, legendY, 8 + width, legendY + 26, 0xDC11252E);
                context.m_280056_(client.f_91062_, client.f_91062_.m_92834_(
                                "SELECTED AREA / F8 > Area / server-confirmed corners", width - 16),
                        16, legendY + 8, 0xFFBAF0FF, false);
                legendY += 30;
            }
        }
        // The historical and activity legends appear only while the lens is off.
        if (CompanionClient.overlaysEnabled() && !ArLens.enabled()) {
            String label = "HISTORICAL PREVIEW  |  "
                    + CompanionClient.WORKSPACE_KEY.m_90863_().getString()
                    + ": controls" + (simplified ? "  |  reduced detail" : "");
            int width = Math.min(context.m_280182_() - 16, 330);
            context.m_280509_(8, legendY, 8 + width, legendY + 39, 0xE5121C2D);
            context.m_280509_(8, legendY, 10, legendY + 39, 0xFF89A7FF);
            context.m_280056_(client.f_91062_, client.f_91062_.m_92834_(label, width - 16),
                    16, legendY + 7, 0xFFDDE5FF, false);
            context.m_280056_(client.f_91062_, client.f_91062_.m_92834_(previewScope(), width - 16),
                    16, legendY + 23, 0xFFADBED9, false);
            legendY += 43;
        }
        if (CompanionClient.activityMarkersEnabled() && !ArLens.enabled()) {
            Models.Snapshot snapshot = CompanionClient.engine().state().snapshot();
            boolean local = snapshot != null && "local".equals(snapshot.header().get("source"));
            int width = Math.min(context.m_280182_() - 16, 330);
            context.m_280509_(8, legendY, 8 + width, legendY + 39, 0xDC11252E);
            context.m_280509_(8, legendY, 10, legendY + 39, 0xFF62CEE8);
            context.m_280056_(client.f_91062_, local
                            ? "RECEIVED ACTIVITY  /  local snapshot"
                            : "RECEIVED ACTIVITY  /  unavailable",
                    16, legendY + 7, 0xFFBAF0FF, false);
            String detail = local
                    ? activityVisible + " nearby markers / "
                    + snapshot.records().size() + " received rows only"
                    : "Use map; server/world binding not supplied";
            context.m_280056_(client.f_91062_, client.f_91062_.m_92834_(detail, width - 16),
                    16, legendY + 23, 0xFFADCFDA, false);
            legendY += 43;
        }
        if (!ArLens.enabled() && canMarkFocus(client, CompanionClient.focusedEvidence())) {
            Map<String, Object> focused = CompanionClient.focusedEvidence();
            String locationLabel = "LOGGED LOCATION  |  " + focused.getOrDefault("server_id", "");
            int y = legendY;
            int width = Math.min(context.m_280182_() - 16, 330);
            List<FormattedCharSequence> qualifier = client.f_91062_.m_92923_(
                    Component.m_237113_(EvidenceText.locationKind(focused)), width - 16);
            // The location qualifier is wrapped to the panel width and shows at most three rows,
            // with panel height growing by 10 per row.
            int rows = Math.min(3, qualifier.size());
            int height = 24 + rows * 10;
            context.m_280509_(8, y, 8 + width, y + height, 0xDB231F16);
            context.m_280509_(8, y, 10, y + height, 0xFFFFD674);
            context.m_280056_(client.f_91062_, client.f_91062_.m_92834_(locationLabel, width - 16),
                    16, y + 7, 0xFFFFE1A1, false);
            for (int line = 0; line < rows; line++) {
                context.m_280649_(client.f_91062_, qualifier.get(line), 16,
                        y + 21 + line * 10, 0xFFE3D0AE, false);
            }
            legendY += height + 4;
        }
        jobHud(context, client, legendY);
    }

    /**
     * Adds a cube of 0.44 side centred on the corner block if it is within 64 blocks and on
     * screen. This is the only place where the marker cap stops an addition.
     */
    private static void addCorner(List<Marker> markers, List<?> corner, Vec3 view,
                                  Frustum frustum, float r, float g, float b, int cap) {
        // Returns when the corner is null or the list already holds cap markers.
        if (corner == null || markers.size() >= cap) return;
        double x = number(corner, 0) + 0.5D;
        double y = number(corner, 1) + 0.5D;
        double z = number(corner, 2) + 0.5D;
        AABB box = new AABB(x - 0.22D, y - 0.22D, z - 0.22D,
                x + 0.22D, y + 0.22D, z + 0.22D);
        if (view.m_82531_(x, y, z) <= 4096D && frustum.m_113029_(box)) {
            markers.add(new Marker(box, r, g, b, !simplified, false));
        }
    }

    private static void jobHud(GuiGraphics context, Minecraft client, int y) {
        Map<String, Object> job = CompanionClient.engine().state().rewind();
        String phase = String.valueOf(job.getOrDefault("phase", ""));
        // The job panel appears only in these phases; scanning and previewing count as preview and
        // take the blue accent, the rest as restoration.
        if (!Set.of("scanning", "previewing", "persisting", "running", "waiting_storage", "paused").contains(phase)) {
            return;
        }
        boolean preview = phase.equals("scanning") || phase.equals("previewing");
        long processed = value(job, "processed");
        long blocks = value(job, "blocks");
        long applied = value(job, "applied");
        long skipped = value(job, "skipped");
        int x = 8, w = Math.min(330, context.m_280182_() - 16);
        int accent = preview ? 0xFF89A7FF : 0xFF69D0B8;
        context.m_280509_(x, y, x + w, y + 89, 0xE6111E2A);
        context.m_280509_(x, y, x + 2, y + 89, accent);
        String title = (preview ? "PREVIEW" : "RESTORATION") + "  /  " + phase.replace('_', ' ');
        context.m_280056_(client.f_91062_, client.f_91062_.m_92834_(title, w - 20), x + 10, y + 8, accent, false);
        String counts = "Processed " + processed + " / " + blocks + " blocks";
        context.m_280056_(client.f_91062_, client.f_91062_.m_92834_(counts, w - 20), x + 10, y + 24, 0xFFE2EAF0, false);
        context.m_280056_(client.f_91062_, "Applied " + applied + "  |  Skipped " + skipped, x + 10, y + 39, 0xFFE2EAF0, false);
        context.m_280509_(x + 10, y + 55, x + w - 10, y + 59, 0xFF2B3B4B);
        // Progress bar width is processed over blocks, clamped to 0..1, times the inner width. For
        // example, 50 of 200 with w = 330 gives 0.25 × 310 = 77 pixels, and zero or negative
        // blocks gives an empty bar.
        int progress = blocks <= 0 ? 0 : (int) (Math.min(1D, Math.max(0D, (double) processed / blocks)) * (w - 20));
        context.m_280509_(x + 10, y + 55, x + 10 + progress, y + 59, accent);
        String message = String.valueOf(job.getOrDefault("message", ""));
        String hint = CompanionClient.WORKSPACE_KEY.m_90863_().getString() + " controls  |  " + message;
        context.m_280056_(client.f_91062_, client.f_91062_.m_92834_(hint, w - 20), x + 10, y + 69, 0xFFACBFCD, false);
    }

    /**
     * Missing or non-numeric counts read as 0.
     */
    private static long value(Map<String, Object> map, String key) {
        return map.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    /**
     * A focus marker needs the focus toggle, a non-empty event with a known location in the
     * current dimension, and a snapshot whose source is "local".
     */
    private static boolean canMarkFocus(Minecraft client, Map<String, Object> event) {
        if (!CompanionClient.focusedLocationEnabled() || event.isEmpty()
                || !EvidenceText.hasKnownLocation(event)
                || !client.f_91073_.m_46472_().m_135782_().toString()
                        .equals(event.get("dimension"))) return false;
        Models.Snapshot snapshot = CompanionClient.engine().state().snapshot();
        return snapshot != null && "local".equals(snapshot.header().get("source"));
    }

    private static List<?> position(Object value) {
        // Accepts only a list of exactly three numbers, so malformed corners become null instead
        // of failing later in number().
        return value instanceof List<?> list && (list.size() == 3 && list.stream().allMatch(Number.class::isInstance))
                ? list : null;
    }

    private static double number(List<?> points, int i) {
        return ((Number) points.get(i)).doubleValue();
    }

    /**
     * Inclusive block box: minimum per axis, and maximum plus one. For example, corners (0,64,0)
     * and (3,60,5) give (0,60,0) to (4,65,6).
     */
    private static AABB box(List<?> first, List<?> second) {
        return new AABB(Math.min(number(first, 0), number(second, 0)),
                Math.min(number(first, 1), number(second, 1)),
                Math.min(number(first, 2), number(second, 2)),
                Math.max(number(first, 0), number(second, 0)) + 1D,
                Math.max(number(first, 1), number(second, 1)) + 1D,
                Math.max(number(first, 2), number(second, 2)) + 1D);
    }

    /**
     * Takes the farther face on each axis, so this checks the box's farthest corner against 64
     * blocks. A box from 0 to 10 on each axis seen from the origin gives 300, which passes.
     */
    private static boolean withinRange(AABB bounds, Vec3 point) {
        double x = Math.max(Math.abs(bounds.f_82288_ - point.f_82479_),
                Math.abs(bounds.f_82291_ - point.f_82479_));
        double y = Math.max(Math.abs(bounds.f_82289_ - point.f_82480_),
                Math.abs(bounds.f_82292_ - point.f_82480_));
        double z = Math.max(Math.abs(bounds.f_82290_ - point.f_82481_),
                Math.abs(bounds.f_82293_ - point.f_82481_));
        return x * x + y * y + z * z <= 4096D;
    }
}
