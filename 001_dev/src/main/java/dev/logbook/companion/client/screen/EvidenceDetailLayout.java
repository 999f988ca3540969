/*
 * Turns one stored event map into a precomputed list of positioned, coloured, wrapped text rows
 * and draws a scrolled window of them. build produces the short incident summary. technical
 * produces the full record and hands any event that EvidenceText marks as legacy to legacy
 * instead. All three feed a Builder whose y cursor only grows, so rows come out sorted by top,
 * which lets render skip rows and stop early. The final cursor becomes totalHeight, which render
 * returns so the caller can limit its scroll.
 */
package dev.logbook.companion.client.screen;

import co.renlarel.logbook.companion.core.EvidenceText;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Immutable rich-text layout for the currently selected incident.
 * Only the font, the wrapped and coloured lines and the dimensions are kept;
 * the event and metadata maps passed to the factory methods are not retained.
 */
public final class EvidenceDetailLayout {
    private static final int TEXT = 0xFFECEEEA;
    private static final int MUTED = 0xFFA2B3BF;
    private static final int GOLD = 0xFFD3B985;
    private static final int TEAL = 0xFF6FCFC2;
    private static final int WARN = 0xFFE1BB76;
    private final Font font;
    private final List<Line> lines;
    private final int width;
    private final int totalHeight;

    /**
     * top is the row's offset in pixels from the start of the layout; strip is a stripe colour
     * drawn left of the row, and 0 means no stripe and no indent.
     */
    private record Line(int top, FormattedCharSequence text, int color, boolean heading, int strip) {
    }

    private EvidenceDetailLayout(Font font, List<Line> lines, int width, int height) {
        this.font = font;
        this.lines = List.copyOf(lines);
        this.width = width;
        this.totalHeight = height;
    }

    public int totalHeight() {
        return totalHeight;
    }

    public static EvidenceDetailLayout build(Font font, Map<String, Object> event, int width, boolean localTime) {
        // Width is floored at 48 px, so the value wrap widths derived from it never fall below 38.
        Builder b = new Builder(font, Math.max(48, width));
        // A missing or non-map metadata entry is treated as empty, so every later containsKey
        // check simply fails.
        Map<?, ?> meta = event.get("metadata") instanceof Map<?, ?> map ? map : Map.of();
        b.heading("INCIDENT DETAILS");
        b.field("Who", EvidenceText.actorLabel(event), TEXT);
        b.field("What", EvidenceText.action(event) + " " + EvidenceText.objectLine(event), TEXT);
        b.field("When", EvidenceText.utc(event), MUTED);
        // Local time is added only for a positive numeric timestamp and is shown in the system
        // default zone.
        if (localTime && event.get("timestamp") instanceof Number time && time.longValue() > 0) {
            b.field("Local time", Instant.ofEpochMilli(time.longValue()).atZone(ZoneId.systemDefault()).toString(), MUTED);
        }
        b.field("Where", EvidenceText.displayLocation(event) + "\n" + value(event, "dimension"), TEXT);
        // The BLOCK CHANGE section appears if either state was stored, and each side appears only
        // if it is present.
        if (meta.containsKey("before") || meta.containsKey("after")) {
            b.heading("BLOCK CHANGE");
            if (meta.containsKey("before")) {
                b.diff("Before", EvidenceText.friendlyState(value(meta, "before")), WARN);
            }
            if (meta.containsKey("after")) {
                b.diff("After", EvidenceText.friendlyState(value(meta, "after")), TEAL);
            }
        }
        // A Note is added when the record is legacy, not completed, a slot snapshot or a position
        // sample; a completed non-legacy block edit gets none.
        if (EvidenceText.legacy(event) || !value(event, "outcome").equals("completed")
                || value(event, "action").equals("inventory.slot_snapshot") || EvidenceText.positionSample(event)) {
            b.field("Note", EvidenceText.quality(event), WARN);
        }
        if (meta.containsKey("block_entity")) {
            b.field("Contents", value(meta, "block_entity"), WARN);
        }
        // The cursor after the last row, including its trailing gap, is the total height.
        return new EvidenceDetailLayout(font, b.lines, b.width, b.y);
    }

    public static EvidenceDetailLayout technical(Font font, Map<String, Object> event, int width, boolean localTime) {
        Builder b = new Builder(font, Math.max(48, width));
        Map<?, ?> meta = event.get("metadata") instanceof Map<?, ?> map ? map : Map.of();
        if (EvidenceText.legacy(event)) return legacy(b, event, meta, localTime);
        b.heading("IDENTITY");
        b.field("Event", value(event, "event_id"), TEXT);
        // A missing or non-numeric timestamp becomes 0, which the UTC row shows as an unknown
        // time.
        long eventTime = event.get("timestamp") instanceof Number number ? number.longValue() : 0L;
        b.field("UTC", eventTime == 0 ? "Unknown time" : Instant.ofEpochMilli(eventTime).toString(), TEXT);
        if (localTime && eventTime > 0) {
            b.field("Local display", Instant.ofEpochMilli(eventTime).atZone(ZoneId.systemDefault()).toString(), MUTED);
        }
        b.field("Actor", value(event, "actor_name", "Unknown actor") + " / " + value(event, "actor_kind", "unknown"), TEXT);
        b.field("Actor ID", value(event, "actor_id", "Unknown"), MUTED);
        String action = value(event, "action");
        String outcome = value(event, "outcome");
        b.field("Action / outcome", action + " / " + outcome, TEXT);
        // Quality starts as evidence_quality and falls back to outcome. The later checks override
        // it in order, so a zero timestamp shows "Legacy / unknown time" only when none of the
        // three branches below match; a zero-timestamp attempted event shows "Attempted /
        // completion unproven".
        String quality = value(event, "evidence_quality", outcome);
        if (eventTime == 0) quality = "Legacy / unknown time";
        if (action.equals("inventory.slot_snapshot")) {
            quality = "Slot observation / transfer unproven";
        } else if (outcome.equals("attempted")) {
            quality = "Attempted / completion unproven";
        } else if (meta.containsKey("before") && meta.containsKey("after")) {
            quality = "Captured before / after; " + outcome;
        }
        b.field("Evidence quality", quality, WARN);
        b.heading("CAPTURED EVIDENCE");
        b.field("Stored object", value(event, "object_id", "No stored object"), TEXT);
        // The unit falls back from unit to quantity_unit to "stored units", so an event with no
        // quantity and no units reads "0 stored units".
        b.field("Quantity", value(event, "quantity", "0") + " " + value(meta, "unit", value(meta, "quantity_unit", "stored units")), TEXT);
        if (action.equals("inventory.slot_snapshot")) {
            b.field("Interpretation", "An observed slot change does not prove a storage deposit or withdrawal.", WARN);
        } else if (action.contains("transfer") || action.endsWith("deposit") || action.endsWith("withdraw")) {
            b.field("Interpretation", "Recorded storage operation. Preserve its outcome and integration-native units.", TEAL);
        }
        // Both diff rows are always drawn here, with "Not captured" standing in for a missing
        // side.
        b.diff("- Before", value(meta, "before", "Not captured"), WARN);
        b.diff("+ After", value(meta, "after", "Not captured"), TEAL);
        b.heading("LOCATION & PROVENANCE");
        b.field("Coordinates", value(event, "x") + ", " + value(event, "y") + ", " + value(event, "z"), TEXT);
        b.field("Location kind", value(meta, "location_kind", "Unspecified; do not infer a target"), MUTED);
        // Provenance keys are listed in a fixed order, with "Unknown" for each absent or blank
        // value.
        for (String key : List.of("dimension", "server_id", "world_id", "producer_id", "sequence", "integration")) {
            b.field(key, value(event, key, "Unknown"), MUTED);
        }
        b.heading("INTEGRATION METADATA");
        if (meta.isEmpty()) b.field("Capture", "No additional metadata was stored.", MUTED);
        for (Map.Entry<?, ?> entry : meta.entrySet()) {
            // before and after are skipped because the diff rows already show them.
            if (!entry.getKey().equals("before") && !entry.getKey().equals("after")) {
                b.field(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()), MUTED);
            }
        }
        return new EvidenceDetailLayout(font, b.lines, b.width, b.y);
    }

    private static EvidenceDetailLayout legacy(Builder b, Map<String, Object> event, Map<?, ?> meta, boolean localTime) {
        boolean position = EvidenceText.positionSample(event);
        String action = value(event, "action");
        b.heading("LEGACY RECORD");
        b.field("What", EvidenceText.legacyAction(event), TEXT);
        // actor_name is preferred; when it is blank, EvidenceText's label is shown and the next
        // row explains the gap.
        b.field("Who", value(event, "actor_name", EvidenceText.actorLabel(event)), TEXT);
        if (value(event, "actor_name").isBlank()) {
            b.field("Recorded identity", "Player name was not stored. The full recorded ID is preserved below.", MUTED);
        }
        b.field("When (UTC)", EvidenceText.utc(event), TEXT);
        long eventTime = event.get("timestamp") instanceof Number time ? time.longValue() : 0L;
        if (localTime && eventTime > 0) {
            b.field("Local display", Instant.ofEpochMilli(eventTime).atZone(ZoneId.systemDefault()).toString(), MUTED);
        }
        b.field("Where", EvidenceText.displayLocation(event) + " (rounded display)\n" + value(event, "dimension"), TEXT);
        b.field("Server", value(event, "server_id"), MUTED);
        if (position) {
            b.field("What this proves", "A position sample was logged. It is not a block edit, item transfer or evidence of responsibility for damage.", WARN);
            if (meta.containsKey("rotation")) b.field("Stored rotation", value(meta, "rotation"), MUTED);
        } else {
            b.heading("RECORDED EVIDENCE");
            b.field("Object", value(event, "object_id", "Object was not recorded"), TEXT);
            // Block actions get no Count row.
            if (!action.startsWith("block.")) {
                b.field("Count", value(event, "quantity") + " (raw stored count)", TEXT);
            }
            if (meta.containsKey("count_precision")) {
                b.field("Count limitation", value(meta, "count_precision"), WARN);
            }
            if (meta.containsKey("slot")) {
                b.field("Inventory slot", value(meta, "slot"), TEXT);
            }
            // The legacy format cannot distinguish an attempt from completion.
            b.field("Outcome", "The legacy format did not record completion. This entry does not prove that the action succeeded.", WARN);
            if (action.equals("inventory.slot_snapshot")) {
                b.field("Interpretation", "An inventory slot sample does not prove a deposit or withdrawal.", WARN);
            }
            // Unlike technical, a missing side gets no diff row, and if both are missing a single
            // explanatory row replaces them.
            if (meta.containsKey("before")) b.diff("- Before", value(meta, "before"), WARN);
            if (meta.containsKey("after")) b.diff("+ After", value(meta, "after"), TEAL);
            if (!meta.containsKey("before") && !meta.containsKey("after")) {
                b.field("State capture", "Before/after states were not captured in this record.", MUTED);
            }
        }
        b.heading("EXACT STORED VALUES");
        b.field("Event ID", value(event, "event_id"), MUTED);
        b.field("Actor ID", value(event, "actor_id", "Not recorded"), TEXT);
        b.field("Action / outcome / actor kind", action + " / " + value(event, "outcome") + " / " + value(event, "actor_kind"), MUTED);
        b.field("Exact coordinates", EvidenceText.location(event), MUTED);
        // The default text depends on whether the record is a position sample.
        b.field("Location kind", value(meta, "location_kind", position ? "Player-state sample; not a block target" : "Not recorded; do not infer a target"), MUTED);
        b.heading("PROVENANCE & METADATA");
        for (String key : List.of("world_id", "producer_id", "sequence", "integration")) {
            b.field(key, value(event, key, "Not recorded"), MUTED);
        }
        for (Map.Entry<?, ?> entry : meta.entrySet()) {
            // Keys that already have their own rows above are left out of the generic metadata
            // list.
            if (!List.of("before", "after", "rotation", "slot", "count_precision").contains(entry.getKey())) {
                b.field(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()), MUTED);
            }
        }
        return new EvidenceDetailLayout(b.font, b.lines, b.width, b.y);
    }

    /** Draws only the supplied logical row range; scroll and culling happen here. */
    public int render(GuiGraphics graphics, int x, int y, int height, int scroll) {
        // The rectangle covers the layout's width and the requested height; the matching call at
        // the end releases it.
        graphics.m_280588_(x, y, x + width, y + height);
        // Rows are selected in layout coordinates. With scroll 100 and height 200, a row is
        // skipped if its top is below 88, and the loop stops at the first top above 300.
        int first = Math.max(0, scroll);
        int last = scroll + height;
        for (Line line : lines) {
            if (line.top() + 12 < first) continue;
            // Breaking here is valid because the rows are in ascending top order.
            if (line.top() > last) break;
            int py = y + line.top() - scroll;
            // The first pass draws decorations only, so the text drawn in the second pass lands on
            // top of them.
            if (line.heading()) {
                // A one-pixel underline 12 px below the heading text, inside the 22 px the builder
                // reserves for each heading.
                graphics.m_280509_(x, py + 12, x + width - 4, py + 13, 0xFF293C48);
            }
            if (line.strip() != 0) {
                // The stripe is 2 px wide and runs from one pixel above the row to 11 px below its
                // top.
                graphics.m_280509_(x, py - 1, x + 2, py + 11, line.strip());
            }
        }
        for (Line line : lines) {
            if (line.top() + 12 < first) continue;
            if (line.top() > last) break;
            int py = y + line.top() - scroll;
            // Striped rows are indented 7 px to clear the stripe.
            graphics.m_280649_(font, line.text(), x + (line.strip() != 0 ? 7 : 0), py, line.color(), false);
        }
        graphics.m_280618_();
        // Returns the full layout height rather than the drawn height, so the caller can clamp its
        // scroll.
        return totalHeight;
    }

    private static String value(Map<?, ?> map, String key) {
        return value(map, key, "");
    }

    private static String value(Map<?, ?> map, String key, String fallback) {
        Object value = map.get(key);
        // Null and blank values both yield the fallback; other values go through String.valueOf,
        // so an Integer 5 becomes "5".
        return value == null || String.valueOf(value).isBlank() ? fallback : String.valueOf(value);
    }

    private static final class Builder {
        final Font font;
        final int width;
        final ArrayList<Line> lines = new ArrayList<>();
        /**
         * Top of the next row; every builder method only adds to it.
         */
        int y;
        Builder(Font font, int width) {
            this.font = font;
            this.width = width;
        }
        void heading(String label) {
            // Adds a 9 px gap above every heading except one at the very top.
            if (y > 0) y += 9;
            lines.add(new Line(y, Component.m_237113_(label).m_7532_(), GOLD, true, 0));
            // Reserves 22 px: the underline sits at 12 px, with spacing below it.
            y += 22;
        }
        void field(String label, String value, int color) {
            lines.add(new Line(y, Component.m_237113_(label).m_7532_(), MUTED, false, 0));
            // The label row takes 12 px, each wrapped value row 12 px, and 8 px of gap follows
            // before the next entry.
            y += 12;
            wrap(value, color, 0);
            y += 8;
        }
        void diff(String label, String value, int stripe) {
            lines.add(new Line(y, Component.m_237113_(label).m_7532_(), stripe, false, stripe));
            // Diff labels take the stripe colour and one extra pixel of height, and the stripe
            // also marks every wrapped value row.
            y += 13;
            wrap(value, stripe, stripe);
            y += 10;
        }
        void wrap(String value, int color, int stripe) {
            // Striped rows wrap 10 px narrower to fit the stripe and indent, plain rows 4 px
            // narrower, never below 20. A 300 px layout wraps fields at 296 and diffs at 290.
            for (FormattedCharSequence line : font.m_92923_(Component.m_237113_(value), Math.max(20, width - (stripe != 0 ? 10 : 4)))) {
                lines.add(new Line(y, line, color, false, stripe));
                y += 12;
            }
        }
    }
}
