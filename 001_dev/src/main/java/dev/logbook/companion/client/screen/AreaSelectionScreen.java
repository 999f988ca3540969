/*
 * Panel for picking a two-corner box and searching or rewinding it. The corner, wand and clear
 * buttons send engine requests one at a time, each tracked by pendingRequest until the engine
 * stops reporting it pending. Each m_86600_ call refreshes the area, labels and button states from
 * the engine's rewind state. Search time, player and action type build a local query string that
 * searchError checks before Search sends it; Rewind opens RewindScopeScreen with the same query.
 */
package dev.logbook.companion.client.screen;

import co.renlarel.logbook.companion.core.ClientEngine;
import co.renlarel.logbook.companion.core.Models;
import co.renlarel.logbook.companion.core.SelectedArea;

import dev.logbook.companion.client.CompanionClient;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AreaSelectionScreen extends CompanionBaseScreen {
    private final Screen parent;
    /**
     * Connection generation at construction; a later mismatch means the connection changed and the
     * screen is abandoned.
     */
    private final long generation;
    private EditBox since;
    private EditBox actor;
    private CompanionTheme.Button first;
    private CompanionTheme.Button second;
    private CompanionTheme.Button wand;
    private CompanionTheme.Button clear;
    private CompanionTheme.Button search;
    private CompanionTheme.Button rewind;
    private CompanionTheme.Button outline;
    private CompanionTheme.Button types;
    private String message = "";
    /**
     * Id of the one request in flight; empty means none, and while it is set, new requests are
     * ignored and editing is disabled.
     */
    private String pendingRequest = "";
    /**
     * Action filter cycled by the types button; empty means the query gets no action term.
     */
    private String type = "block.break,block.place";
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Remembered through the boxes' responders so the typed text survives when m_7856_ builds new
     * boxes.
     */
    private String sinceValue = "24h";
    private String actorValue = "";
    private Optional<SelectedArea> area = Optional.empty();

    public AreaSelectionScreen(Screen parent) {
        super(Component.m_237113_("Logbook area selection"));
        this.parent = parent;
        this.generation = CompanionClient.engine().connectionGeneration();
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 360 by 286, sits 12 px from the right edge and is centred
        // vertically; a 300 px wide window gives w = 276 and x = 12.
        w = Math.min(360, f_96543_ - 24);
        h = Math.min(286, f_96544_ - 24);
        x = f_96543_ - w - 12;
        y = (f_96544_ - h) / 2;
        // Four buttons with 4 px gaps after a 10 px margin: w = 360 gives bw = 81 and left edges
        // at 10, 95, 180 and 265.
        int bw = (w - 34) / 4;
        first = button(x + 10, y + 61, bw, "First", () -> request("selection", Map.of("corner", "first")));
        second = button(x + 14 + bw, y + 61, bw, "Second", () -> request("selection", Map.of("corner", "second")));
        wand = button(x + 18 + bw * 2, y + 61, bw, "Wand", () -> request("wand", Map.of()));
        clear = button(x + 22 + bw * 3, y + 61, bw, "Clear", () -> request("selection_clear", Map.of()));
        int third = (w - 28) / 3;
        outline = button(x + 10, y + 85, third, "Box: on", () -> {
            CompanionClient.setSelectionOverlayEnabled(!CompanionClient.selectionOverlayEnabled());
            refresh();
        });
        button(x + 14 + third, y + 85, third, "Refresh", () -> request("rewind_status", Map.of()));
        types = button(x + 18 + third * 2, y + 85, third, "Blocks", () -> {
            // Cycles blocks, items, all; default also catches the empty value and anything
            // unexpected, returning to blocks.
            type = switch (type) {
                case "block.break,block.place" -> "item.drop,item.pickup,inventory.slot_snapshot";
                case "item.drop,item.pickup,inventory.slot_snapshot" -> "";
                default -> "block.break,block.place";
            };
            refresh();
        });
        int half = (w - 24) / 2;
        since = m_142416_(new EditBox(f_96547_, x + 10, y + 123, half, 20, Component.m_237113_("Search time: 30m, 2h, 7d")));
        since.m_94199_(16);
        since.m_94144_(sinceValue);
        since.m_94151_(value -> sinceValue = value);
        actor = m_142416_(new EditBox(f_96547_, x + 14 + half, y + 123, half, 20, Component.m_237113_("Search player UUID or name; blank includes everyone")));
        // 36 fits a hyphenated UUID; names are held to 16 characters by the check in searchError.
        actor.m_94199_(36);
        actor.m_94144_(actorValue);
        actor.m_94151_(value -> actorValue = value);
        search = button(x + 10, y + h - 32, (w - 28) / 3, "Search area", this::search);
        rewind = button(x + 14 + (w - 28) / 3, y + h - 32, (w - 28) / 3, "Rewind area",
            () -> f_96541_.m_91152_(new RewindScopeScreen(this, query())));
        button(x + 18 + 2 * ((w - 28) / 3), y + h - 32, (w - 28) / 3, "Back", this::m_7379_);
        // Turns the box overlay on each time widgets are built, then refresh sets labels and
        // enabled states.
        CompanionClient.setSelectionOverlayEnabled(true);
        refresh();
    }

    /**
     * Constructs the screen first, so it records the current generation; the status request goes
     * straight to the engine and is not tracked in pendingRequest.
     */
    public static void open(Screen parent) {
        ClientEngine engine = CompanionClient.engine();
        Minecraft.m_91087_().m_91152_(new AreaSelectionScreen(parent));
        if (engine.feature("rewind_status")) {
            engine.request("rewind_status", Map.of());
        }
    }

    private CompanionTheme.Button button(int bx, int by, int width, String label, Runnable action) {
        return m_142416_(new CompanionTheme.Button(bx, by, width, 20, label, false, action));
    }

    private Map<String, Object> selection() {
        return CompanionClient.engine().state().rewind();
    }

    private String dimension() {
        return Models.string(CompanionClient.playerLocation(), "dimension");
    }

    private void request(String op, Map<String, Object> fields) {
        // Ignored while another request is pending, so a double click sends only once.
        if (!pendingRequest.isEmpty()) {
            return;
        }
        Models.Submission result = CompanionClient.engine().request(op, fields);
        if (result.sent()) {
            pendingRequest = result.requestId();
        }
        // Shows a waiting text on success or the engine's reason on failure; the confirmation
        // itself is picked up in m_86600_.
        message = result.sent() ? "Waiting for server confirmation…" : result.message();
    }

    /**
     * Needs a selected area, since orElseThrow fails otherwise, and callers check for one first.
     * Time "2h", a blank player and block actions give "source=local since=2h dimension=D box=B
     * action=block.break,block.place".
     */
    private String query() {
        return "source=local since=" + since.m_94155_().trim()
            + " dimension=" + area.orElseThrow().dimension() + " box=" + area.orElseThrow().queryBox()
            + (actor.m_94155_().isBlank() ? "" : " player=" + actor.m_94155_().trim())
            + (type.isBlank() ? "" : " action=" + type);
    }

    /**
     * Returns the first problem in this order, or an empty string when a search may run.
     */
    private String searchError() {
        if (CompanionClient.engine().state().availability() != Models.Availability.READY) {
            return "Area tools unavailable; check server access.";
        }
        if (!CompanionClient.engine().feature("selection")) return "This server does not offer area selection.";
        if (!pendingRequest.isEmpty()) return "Waiting for server confirmation…";
        if (area.isEmpty()) return "Select both corners in this dimension first.";
        // One to six digits with no leading zero, then m, h or d: 30m passes, while 0h and 1w
        // fail.
        if (!since.m_94155_().trim().matches("[1-9][0-9]{0,5}[mhd]")) return "Time: enter 30m, 2h or 7d.";
        // A name of 1 to 16 letters, digits or underscores, or a hyphenated UUID.
        if (!actor.m_94155_().isBlank() && !actor.m_94155_().trim().matches(
            "[A-Za-z0-9_]{1,16}|[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
            return "Use a player name or UUID.";
        }
        // The engine's validation of the built query has the final say; its error messages are
        // joined with "; ".
        Models.Validation valid = CompanionClient.engine().validate("search", Map.of("query", query()));
        return valid.valid() ? "" : String.join("; ", valid.errors().values());
    }

    private void refresh() {
        ClientEngine engine = CompanionClient.engine();
        area = SelectedArea.from(selection(), dimension());
        // Editing stops while a request is pending, while the engine is not READY, or while the
        // selection phase is one of the listed ones.
        boolean editable = pendingRequest.isEmpty()
            && engine.state().availability() == Models.Availability.READY
            && !Set.of("scanning", "previewing", "persisting", "running", "paused", "waiting_storage")
            .contains(Models.string(selection(), "phase"));
        first.f_93623_ = second.f_93623_ = editable && engine.feature("selection");
        wand.f_93623_ = editable && engine.feature("wand");
        clear.f_93623_ = editable && engine.feature("selection_clear");
        wand.m_93666_(Component.m_237113_(Boolean.TRUE.equals(selection().get("wand")) ? "Wand: on" : "Wand"));
        outline.m_93666_(Component.m_237113_(CompanionClient.selectionOverlayEnabled() ? "Box: on" : "Box: off"));
        types.m_93666_(Component.m_237113_(type.isEmpty() ? "All actions" : type.startsWith("block") ? "Blocks" : "Items"));
        // Search skips the editable flag, but searchError already covers pending requests and
        // availability.
        search.f_93623_ = engine.feature("local_search") && searchError().isEmpty();
        rewind.f_93623_ = editable && area.isPresent() && engine.feature("rewind_preview");
    }

    private void search() {
        // Refresh first so the enabled check reflects the current state rather than the last
        // refresh.
        refresh();
        if (!search.f_93623_) {
            message = searchError();
            return;
        }
        String q = query();
        Models.Submission result = CompanionClient.engine().search(q);
        if (result.sent()) {
            f_96541_.m_91152_(CompanionScreen.fromQuery(q));
        } else {
            message = result.message();
        }
    }

    @Override
    public void m_86600_() {
        ClientEngine engine = CompanionClient.engine();
        // A new connection generation makes this screen's state stale, so the screen is replaced
        // and nothing else runs.
        if (generation != engine.connectionGeneration()) {
            f_96541_.m_91152_(new DockedInspectorScreen());
            return;
        }
        // When the engine no longer reports the request as pending, it is cleared and the engine's
        // state message is shown.
        if (!pendingRequest.isEmpty() && !engine.requestPending(pendingRequest)) {
            pendingRequest = "";
            message = engine.state().message();
        }
        refresh();
    }

    @Override
    protected void renderCompanion(GuiGraphics c, int mx, int my, float delta) {
        CompanionTheme.box(c, x, y, w, h, 0xF5101E29);
        CompanionTheme.border(c, x, y, w, h, CompanionTheme.GOLD);
        CompanionTheme.text(c, "AREA SELECTION", x + 10, y + 12, CompanionTheme.GOLD);
        CompanionTheme.text(c, CompanionTheme.fit(dimension(), w - 20), x + 10, y + 29, CompanionTheme.MUTED);
        CompanionTheme.text(c, CompanionTheme.fit(area.map(a -> a.bounds() + " / " + a.volume() + " blocks")
            .orElse("First: " + selection().getOrDefault("first", "unset") + " / second: " + selection().getOrDefault("second", "unset")), w - 20), x + 10, y + 44,
            CompanionTheme.TEXT);
        CompanionTheme.text(c, "Search time", x + 10, y + 111, CompanionTheme.MUTED);
        CompanionTheme.text(c, "Whose actions?", x + 14 + (w - 24) / 2, y + 111, CompanionTheme.MUTED);
        // Help lines need the taller panel; they end near y + 192, and the status line sits at y +
        // h - 49.
        if (h >= 250) {
            CompanionTheme.text(c, CompanionTheme.fit(
                "Look within 6 blocks, then First / Second.", w - 20), x + 10, y + 153, CompanionTheme.MUTED);
            CompanionTheme.text(c, CompanionTheme.fit(
                "Wand: blaze rod; left / right click corners.", w - 20), x + 10, y + 166, CompanionTheme.MUTED);
            CompanionTheme.text(c, CompanionTheme.fit(
                "Reopen Area or Refresh after wand clicks.", w - 20), x + 10, y + 179, CompanionTheme.MUTED);
            CompanionTheme.text(c, CompanionTheme.fit(
                "Search this box; Rewind opens review.", w - 20), x + 10, y + 192, CompanionTheme.MUTED);
        }
        String error = searchError();
        // Status precedence is the search error, then this screen's message, then the selection's
        // own message; only errors use the warning colour.
        String status = !error.isBlank() ? error : !message.isBlank() ? message : Models.string(selection(), "message");
        CompanionTheme.text(c, CompanionTheme.fit(status, w - 20), x + 10, y + h - 49,
            error.isBlank() ? CompanionTheme.MUTED : CompanionTheme.WARNING);
        renderChildren(c, mx, my, delta);
    }

    /**
     * Shows the parent screen again.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
