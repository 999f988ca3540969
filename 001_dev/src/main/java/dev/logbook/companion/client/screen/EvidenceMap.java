/*
 * Projects logged event locations onto a top-down X/Z plot, with screen x following world X and
 * screen y following world Z, and finds which marker lies under a cursor. render paints the plot
 * and reports the hovered point. hitTest repeats the same filtering, bounds, scale and marker cap
 * without painting, so a click resolves to the point render highlights. The two methods must
 * change together: editing the plot insets, the 1.15 margin, the 8-block minimum span or the 128
 * cap in only one makes hover and click disagree.
 */
package dev.logbook.companion.client.screen;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class EvidenceMap {
    /**
     * ARGB colours with full alpha: PAPER for the panel background, GRID for grid lines and MUTED
     * for secondary text.
     */
    private static final int PAPER = 0xFF0C1721, GRID = 0xFF1E303C, MUTED = 0xFF91A6B6;

    /**
     * One plotted event. eventId is matched against the selected id, row is shown as "#row", x and
     * z place the marker, y appears only in the tooltip, and color is forced opaque when drawn.
     */
    public record Point(
            String eventId,
            int row,
            double x,
            double y,
            double z,
            String dimension,
            String label,
            int color) {}

    private EvidenceMap() {}

    public static Point hitTest(
            int x,
            int y,
            int w,
            int h,
            List<Point> points,
            String dimension,
            String selectedId,
            double mx,
            double my) {
        // Uses the same minimum size as render, then tests the cursor against the whole panel; the
        // bounds are half-open, so mx equal to x + w misses.
        if (w < 100 || h < 90 || mx < x || mx >= x + w || my < y || my >= y + h) return null;
        // Plot insets match render's: 29 px left, 49 top, 13 right and 30 bottom.
        int left = x + 29, top = y + 49, right = x + w - 13, bottom = y + h - 30;
        // Cursors up to 6 px outside the plot still count, so a selected marker at the edge stays
        // clickable where its 6 px hit box overhangs.
        if (bottom - top < 16
                || mx < left - 6
                || mx > right + 6
                || my < top - 6
                || my > bottom + 6) return null;
        // Only finite points in the requested dimension set the bounding box; points in other
        // dimensions do not affect scaling.
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = minX, maxZ = maxX;
        int count = 0;
        for (Point point : points) {
            if (!point.dimension().equals(dimension) || !finite(point)) continue;
            minX = Math.min(minX, point.x());
            maxX = Math.max(maxX, point.x());
            minZ = Math.min(minZ, point.z());
            maxZ = Math.max(maxZ, point.z());
            count++;
        }
        if (count == 0) return null;
        // Span is the larger of the X and Z extents, at least 8 blocks, so a single point with
        // extent 0 does not divide by zero. Example: a 258×121 px plot with X from 0 to 40 and Z
        // from 0 to 10 gives span 40, scale 121 / 46 ≈ 2.63 px per block, and centre (20, 5).
        double span = Math.max(8, Math.max(maxX - minX, maxZ - minZ));
        double cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        double scale = Math.min(right - left, bottom - top) / (span * 1.15);
        double ox = (left + right) / 2.0, oy = (top + bottom) / 2.0;
        Point hit = null, selected = null;
        int shown = 0;
        for (Point point : points) {
            if (!point.dimension().equals(dimension) || !finite(point)) continue;
            // The selected point is held back and tested last with a 6 px box, so it wins over any
            // ordinary marker under the cursor.
            if (point.eventId().equals(selectedId)) {
                selected = point;
                continue;
            }
            // Only the first 128 non-selected points are drawn, so later ones must not be
            // hittable; shown still counts them. Among overlapping markers the last in list order
            // wins, which is the one painted on top.
            if (shown++ >= 128) continue;
            if (Math.abs(mx - Math.round(ox + (point.x() - cx) * scale)) <= 5
                    && Math.abs(my - Math.round(oy + (point.z() - cz) * scale)) <= 5) {
                hit = point;
            }
        }
        if (selected != null
                && Math.abs(mx - Math.round(ox + (selected.x() - cx) * scale)) <= 6
                && Math.abs(my - Math.round(oy + (selected.z() - cz) * scale)) <= 6)
            return selected;
        return hit;
    }

    /** Renders the fixed X/Z projection and returns the topmost marker under the cursor. */
    public static Point render(
            GuiGraphics g,
            Font font,
            int x,
            int y,
            int w,
            int h,
            List<Point> points,
            String dimension,
            String selectedId,
            int mouseX,
            int mouseY) {
        // Panels narrower than 100 px or shorter than 90 px are skipped and report no hover.
        if (w < 100 || h < 90) return null;
        g.m_280509_(x, y, x + w, y + h, PAPER);
        g.m_280056_(font, "EVIDENCE MAP", x + 10, y + 10, 0xFFD3B985, false);
        g.m_280056_(font, font.m_92834_(dimension, w - 20), x + 10, y + 24, MUTED, false);
        int left = x + 29, top = y + 49, right = x + w - 13, bottom = y + h - 30;
        // A plot under 16 px tall leaves only the title and the dimension line.
        if (bottom - top < 16) return null;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        int count = 0;
        for (Point point : points) {
            if (!point.dimension().equals(dimension) || !finite(point)) continue;
            minX = Math.min(minX, point.x());
            maxX = Math.max(maxX, point.x());
            minZ = Math.min(minZ, point.z());
            maxZ = Math.max(maxZ, point.z());
            count++;
        }
        // With no finite point in this dimension nothing is projected, which also keeps the
        // infinite starting bounds out of the scale.
        if (count == 0) {
            g.m_280056_(font, "No received locations", x + 10, y + 54, MUTED, false);
            return null;
        }
        double span = Math.max(8, Math.max(maxX - minX, maxZ - minZ));
        double centerX = (minX + maxX) / 2, centerZ = (minZ + maxZ) / 2;
        double scale = Math.min(right - left, bottom - top) / (span * 1.15);
        double originX = (left + right) / 2.0, originY = (top + bottom) / 2.0;
        // Visible world extent of the plot; dividing the larger side by 5 aims for about five grid
        // lines. In the example, 258 / 2.63 ≈ 98 blocks gives niceStep(19.6) = 20.
        double worldWidth = (right - left) / scale, worldHeight = (bottom - top) / scale;
        double step = niceStep(Math.max(worldWidth, worldHeight) / 5);
        // Lines start at the first multiple of step inside the visible range, so they fall on
        // round world coordinates, not on the plot edge.
        for (double wx = Math.ceil((centerX - worldWidth / 2) / step) * step;
                wx <= centerX + worldWidth / 2;
                wx += step) {
            int px = (int) Math.round(originX + (wx - centerX) * scale);
            g.m_280509_(px, top, px + 1, bottom, GRID);
        }
        for (double wz = Math.ceil((centerZ - worldHeight / 2) / step) * step;
                wz <= centerZ + worldHeight / 2;
                wz += step) {
            int py = (int) Math.round(originY + (wz - centerZ) * scale);
            g.m_280509_(left, py, right, py + 1, GRID);
        }
        // Screen y grows with Z, so negative Z (north) is at the top and +X is at the bottom
        // right.
        g.m_280056_(font, "N", left - 18, top, MUTED, false);
        g.m_280056_(font, "-Z", left - 21, top + 12, MUTED, false);
        g.m_280056_(font, "+X", right - 13, bottom + 5, MUTED, false);
        Point hovered = null;
        Point selected = null;
        int shown = 0;
        for (Point point : points) {
            if (!point.dimension().equals(dimension) || !finite(point)) continue;
            if (point.eventId().equals(selectedId)) {
                selected = point;
                continue;
            }
            if (shown++ >= 128) continue;
            int px = (int) Math.round(originX + (point.x() - centerX) * scale);
            int py = (int) Math.round(originY + (point.z() - centerZ) * scale);
            boolean hit = Math.abs(mouseX - px) <= 5 && Math.abs(mouseY - py) <= 5;
            marker(g, px, py, point.color(), hit);
            if (hit) hovered = point;
        }
        // Painted after the loop so it sits above other markers; its "#row" label is kept left of
        // right − 24 and no higher than top.
        if (selected != null) {
            int px = (int) Math.round(originX + (selected.x() - centerX) * scale);
            int py = (int) Math.round(originY + (selected.z() - centerZ) * scale);
            marker(g, px, py, 0xFFF1D09B, true);
            g.m_280056_(font, "#" + selected.row(), Math.min(right - 24, px + 8), Math.max(top, py - 4), 0xFFF1D09B, false);
            if (Math.abs(mouseX - px) <= 6 && Math.abs(mouseY - py) <= 6) hovered = selected;
        }
        // Compares drawn markers with all located points in the dimension. Example: 200 points,
        // one of them selected, gives 128 + 1 and reads "129 / 200".
        int shownCount = Math.min(128, shown) + (selected != null ? 1 : 0);
        String footer = "X/Z projection | " + shownCount + " / " + count + " locations";
        g.m_280056_(font, font.m_92834_(footer, w - 20), x + 10, y + h - 15, MUTED, false);
        String grid = "Grid " + coordinate(step) + " blocks";
        g.m_280056_(font, grid, right - font.m_92895_(grid), top - 13, MUTED, false);
        if (hovered != null) {
            g.m_280262_();
            String text = "#" + hovered.row()
                    + "  "
                    + coordinate(hovered.x())
                    + ", "
                    + coordinate(hovered.y())
                    + ", "
                    + coordinate(hovered.z());
            // The tooltip is at most the panel width minus 20. Its origin, 8 px right of and 10 px
            // below the cursor, is clamped so the box stays inside the panel and below y + 35.
            int tooltipWidth = Math.min(w - 20, font.m_92895_(text) + 12);
            int tx = Math.max(x + 5, Math.min(x + w - tooltipWidth - 5, mouseX + 8));
            int ty = Math.max(y + 35, Math.min(y + h - 42, mouseY + 10));
            g.m_280509_(tx, ty, tx + tooltipWidth, ty + 18, 0xFF263947);
            g.m_280056_(font, font.m_92834_(text, tooltipWidth - 12), tx + 6, ty + 5, 0xFFF0EEE9, false);
        }
        return hovered;
    }

    /**
     * A NaN or infinite coordinate would corrupt the min/max bounds and the scale, so such points
     * are skipped in every pass.
     */
    private static boolean finite(Point point) {
        return Double.isFinite(point.x()) && Double.isFinite(point.y()) && Double.isFinite(point.z());
    }

    /**
     * A 5×5 square centred on the point; when selected, four 1 px bars frame it in an 11×11
     * outline.
     */
    private static void marker(GuiGraphics g, int x, int y, int color, boolean selected) {
        g.m_280509_(x - 2, y - 2, x + 3, y + 3, color | 0xFF000000);
        if (selected) {
            g.m_280509_(x - 5, y - 5, x + 6, y - 4, 0xFFEAD0A0);
            g.m_280509_(x - 5, y + 5, x + 6, y + 6, 0xFFEAD0A0);
            g.m_280509_(x - 5, y - 4, x - 4, y + 5, 0xFFEAD0A0);
            g.m_280509_(x + 5, y - 4, x + 6, y + 5, 0xFFEAD0A0);
        }
    }

    /**
     * Rounds up to 2, 5 or 10 times a power of ten: 19.6 gives base 10, fraction 1.96 and step 20,
     * while 37 gives 50. Values below 1 use base 1, so the smallest step is 2.
     */
    private static double niceStep(double value) {
        double base = Math.pow(10, Math.floor(Math.log10(Math.max(1.0, value))));
        double fraction = value / base;
        return base * (fraction < 2 ? 2 : fraction < 5 ? 5 : 10);
    }

    /**
     * Whole numbers print without a decimal point (64.0 → "64"); others get one decimal under
     * Locale.ROOT, so the separator is always a dot (12.34 → "12.3").
     */
    private static String coordinate(double n) {
        return n == Math.rint(n)
                ? Long.toString((long) n)
                : String.format(Locale.ROOT, "%.1f", n);
    }
}
