/*
 * Builds a panel docked to one side of a client screen for browsing received evidence in five
 * tabs: nearby search, actors, map, event detail and rewind. On every m_86600_ tick it pulls a
 * fresh uiState map from the ClientEngine. It clears per-connection state when the connection
 * generation changes, and it re-derives actor groups, map points and row text in prepareLocalViews
 * when a different events object arrives. m_7856_ lays out the active tab, and each gated button
 * records a Gate whose feature flag and condition the tick re-evaluates. Searches are query
 * strings merged through InvestigationScope and sent with engine().search, with results coming
 * back later through uiState. The inner QuickFilters screen edits the same query and returns to
 * this instance.
 */
package dev.logbook.companion.client.screen;

import co.renlarel.logbook.companion.core.ClientEngine;
import co.renlarel.logbook.companion.core.EvidenceText;
import co.renlarel.logbook.companion.core.InvestigationScope;
import co.renlarel.logbook.companion.core.Models;
import co.renlarel.logbook.companion.core.RewindEvidence;

import dev.logbook.companion.client.CompanionClient;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * All dock state lives in instance fields shared by the tab layouts, the renderers and the inner
 * widgets; DockList, ActorList and QuickFilters are inner classes that read and write the same
 * scroll, selection and query fields directly.
 */
public final class DockedInspectorScreen extends CompanionBaseScreen {
    /**
     * Latest map from engine().uiState(), refreshed in m_7856_ and on every m_86600_. Every read
     * goes through str, num, bool, map or maps, so a missing or wrongly typed key reads as empty,
     * zero, false or an empty collection.
     */
    private Map<String, Object> view = Map.of();
    /**
     * Rows taken from view's events entry in m_86600_. selection indexes into this list, and
     * dockRows is built from it in the same order, so index i in both refers to the same event.
     */
    private List<Map<String, Object>> events = List.of();
    /**
     * Derived by prepareLocalViews from events, like mapPoints and dockRows; each is replaced as a
     * whole with an unmodifiable copy, not edited in place.
     */
    private List<ActorGroup> actorGroups = List.of();
    /**
     * Only events with a known location become points, so this list can be shorter than events and
     * its indices do not match them; map clicks are resolved back to events by event ID.
     */
    private List<EvidenceMap.Point> mapPoints = List.of();
    private List<DockRow> dockRows = List.of();
    /**
     * Panel width the dockRows text was fitted to; m_7856_ calls prepareLocalViews again when w
     * differs, because every row string is clipped to w - 32.
     */
    private int preparedWidth;
    /**
     * Point returned by EvidenceMap.render on the last map frame.
     */
    private EvidenceMap.Point hoveredPoint;
    /**
     * Short summary of the snapshot's filters, recomputed in prepareLocalViews and shown under the
     * status line on the Nearby and Detail tabs.
     */
    private String scopeCaption = "Scope: no server snapshot yet";
    private InvestigationStatusLine scopeLine;
    private RewindStatusLine rewindStatusLine;
    /**
     * One entry per gated button of the current layout; cleared at the start of m_7856_, so
     * m_86600_ re-evaluates only the buttons of the layout built last.
     */
    private final List<Gate> gates = new ArrayList<>();
    /**
     * Panel rectangle in screen coordinates, computed in m_7856_; the click handler treats
     * anything outside it as a request to close.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Active tab: 0 Nearby, 1 Who, 2 Map, 3 Detail, 4 Rewind. m_7856_ and renderCompanion both
     * dispatch on it, and any other value falls through to the rewind branch.
     */
    private int tab;
    /**
     * Pixel offset shared by whichever scrolling area the tab shows (event list, actor list,
     * detail layout or rewind steps); tab switches reset it to 0, and each painter clamps it to
     * its own content height.
     */
    private int scroll;
    /**
     * Index into events, or -1. It counts as a selection only while the row at that index still
     * carries selectedId, which selected() checks.
     */
    private int selection = -1;
    /**
     * Top and height of the tab's scrolling area, assigned by each tab layout and read by the
     * renderers and by the map hit test.
     */
    private int listY;
    private int listH;
    /**
     * Space-separated key=value terms, e.g. "since=24h player=A"; the constructor replaces the
     * default with the last snapshot's filters when those are non-blank.
     */
    private String query = "since=24h";
    /**
     * Query validated on the Rewind tab and sent there by Ctrl+Enter; it keeps its default
     * since=24h unless reassigned.
     */
    private String rewindQuery = "since=24h";
    /**
     * Event ID of the selected row; m_86600_ uses it to find the same event again when a new
     * events list arrives in a different order.
     */
    private String selectedId = "";
    /**
     * Snapshot session token; a change means a different result set, so selection, scroll and the
     * detail cache are reset.
     */
    private String session = "";
    /**
     * Availability string seen by the last m_7856_. m_86600_ rebuilds the layout when the engine
     * reports a different one, e.g. replacing the access check button with the tabs once it reads
     * READY.
     */
    private String availability = "";
    /**
     * One-line feedback shown at the bottom of the Nearby tab, set by the throttles, the copy
     * actions and failed submissions.
     */
    private String message = "";
    /**
     * Query string the cached validation belongs to.
     */
    private String lastValidated = "";
    /**
     * Connection generation the current state belongs to. It starts at -1 and m_7856_ adopts the
     * engine's value; after that a change seen in m_86600_ clears all per-connection fields.
     */
    private long generation = -1L;
    /**
     * Times in milliseconds of the last accepted filter edit and of the last search sent, used to
     * space searches out.
     */
    private long lastEdit;
    private long lastSearch;
    private EditBox queryField;
    /**
     * Cached validation; set to null wherever the query, radius or a submission changes, so the
     * next validate() call asks the engine again.
     */
    private Models.Validation validation;
    /**
     * Laid-out detail text for detailEvent; null forces renderDetail to build a new layout.
     */
    private EvidenceDetailLayout detail;
    private boolean technicalDetails;
    /**
     * Event map the detail layout was built from, compared by reference rather than by content.
     */
    private Map<String, Object> detailEvent;
    /**
     * Last events object seen in view. It is compared by reference in m_86600_, so derived views
     * are rebuilt only when the engine hands over a different object, not when the same list is
     * edited.
     */
    private Object previousRows;
    private DockList list;
    /**
     * Index into RADII; starts at 0, which is 8 blocks.
     */
    private int radiusIndex = 0;
    /**
     * Index into RANGES; 2 selects "24h", matching the default since=24h in query.
     */
    private int rangeIndex = 2;
    /**
     * Highlighted row of the Who tab, kept inside actorGroups by prepareLocalViews and by the
     * arrow keys.
     */
    private int actorIndex;
    private static final int[] RADII = {8, 16, 32, 64};
    private static final String[] RANGES = {"30m", "2h", "24h", "7d"};

    /**
     * Starts from the engine's current snapshot, so reopening the dock keeps the scope of the last
     * server search; the header filters are taken only when non-blank.
     */
    public DockedInspectorScreen() {
        super(Component.m_237113_("Logbook in-world inspector"));
        var snapshot = CompanionClient.engine().state().snapshot();
        if (snapshot != null && !Models.string(snapshot.header(), "filters").isBlank()) {
            query = Models.string(snapshot.header(), "filters");
        }
    }

    /**
     * Opens straight on the Detail tab. The selected event is picked up later from
     * CompanionClient.focusedEvidence() once m_86600_ sees the events list.
     */
    public static DockedInspectorScreen focusedDetail() {
        var screen = new DockedInspectorScreen();
        screen.tab = 3;
        return screen;
    }

    /**
     * Builds a dock scoped to one player and runs a nearby search at once. A radius or since value
     * not found in RADII or RANGES leaves the default index, e.g. radius 20 keeps index 0 (8
     * blocks). The since term stays in the query either way, and nearbyQuery adds no second one
     * because it merges RANGES only when since and after are both absent.
     */
    public static void searchPlayerNearby(String player, int radius, String since) {
        var screen = new DockedInspectorScreen();
        screen.query = "source=local since=" + since + " player=" + player;
        for (int i = 0; i < RADII.length; i++) if (RADII[i] == radius) screen.radiusIndex = i;
        for (int i = 0; i < RANGES.length; i++) if (RANGES[i].equals(since)) screen.rangeIndex = i;
        // The dock is handed to m_91152_ before nearbySearch runs, and nearbySearch then writes
        // its message and layout into this same instance.
        Minecraft.m_91087_().m_91152_(screen);
        screen.nearbySearch();
    }

    /**
     * Opens the dock and then SearchScopeScreen, with the dock as its parent and the dock's
     * current query.
     */
    public static void openPlayerSearchFilters() {
        var screen = new DockedInspectorScreen();
        Minecraft.m_91087_().m_91152_(screen);
        Minecraft.m_91087_().m_91152_(new SearchScopeScreen(screen, screen.query));
    }

    private ClientEngine engine() { return CompanionClient.engine(); }

    /**
     * Lays out the panel for the current tab. It refreshes view, availability and generation
     * first, then drops the gates and every widget reference of the previous layout, because the
     * tab branches below create new ones and m_86600_ updates whatever list, scopeLine and
     * rewindStatusLine point to.
     */
    @Override protected void m_7856_() {
        view = engine().uiState();
        availability = str(view, "availability");
        generation = engine().connectionGeneration();
        gates.clear();
        list = null;
        scopeLine = null;
        rewindStatusLine = null;

        // Width is 42% of f_96543_ clamped to 208..326 and docked 10 px from the right; e.g.
        // f_96543_ = 640 gives w = 268 and x = 362, while 400 gives 168, raised to 208.
        w = Math.min(326, Math.max(208, (int) (f_96543_ * 0.42)));
        x = f_96543_ - w - 10;
        y = 10;
        h = f_96544_ - 20;
        // Row text in dockRows is pre-clipped to the width, so a width change forces
        // prepareLocalViews before the list paints.
        if (preparedWidth != w) prepareLocalViews();

        m_142416_(new CompanionTheme.Button(x + w - 145, y + 7, 43, 18, "Area", false,
                () -> AreaSelectionScreen.open(this)));
        // From the Rewind tab Expand opens CompanionScreen(1); from any other tab it opens
        // CompanionScreen.fromQuery with the dock's query.
        m_142416_(new CompanionTheme.Button(x + w - 97, y + 7, 63, 18, "Expand", false,
                () -> f_96541_.m_91152_(tab == 4 ? new CompanionScreen(1) : CompanionScreen.fromQuery(query))));
        m_142416_(new CompanionTheme.Button(x + w - 29, y + 7, 20, 18, "X", false, this::m_7379_));

        // Five tab buttons with 3 px gaps fill the space between 8 px margins; e.g. w = 268 gives
        // tw = 48, and the last button ends at x + 8 + 4 * 51 + 48 = x + 260, which is w - 8.
        int tw = (w - 28) / 5;
        // Below 280 px the tabs use shorter labels so they fit the narrower buttons.
        String[] tabs = w >= 280 ? new String[]{"Nearby", "Who", "Map", "Detail", "Rewind"}
                : new String[]{"Near", "Who", "Map", "Info", "Job"};
        for (int i = 0; i < 5; i++) {
            // Copies the loop index because the lambda cannot capture i. A click switches the tab,
            // resets scroll and lays out again.
            int selected = i;
            m_142416_(new CompanionTheme.Button(x + 8 + i * (tw + 3), y + 32, tw, 18, tabs[i], tab == i,
                    () -> { tab = selected; scroll = 0; rebuild(); }));
        }
        // Until availability reads READY only the access check button is shown. Its result arrives
        // later through uiState, and m_86600_ rebuilds when the availability string changes.
        if (!ready()) {
            m_142416_(new CompanionTheme.Button(x + 12, y + 111, w - 24, 22, "Check server access", true,
                    () -> result(engine().hello())));
        } else if (tab == 0) {
            investigation();
        } else if (tab == 1) {
            actorView();
        } else if (tab == 2) {
            mapView();
        } else if (tab == 3) {
            details();
        } else {
            initRewindControls();
        }
    }

    /**
     * Runs m_169413_ and then m_7856_, so the layout is rebuilt from the current fields; callers
     * set tab, scroll or flags before calling it.
     */
    private void rebuild() { m_169413_(); m_7856_(); }

    /**
     * Nearby tab: radius, time and refine controls, three search actions, a status line, the event
     * list, and paging plus detail and rollback actions at the bottom.
     */
    private void investigation() {
        // Three equal columns with 4 px gaps starting 10 px in; e.g. w = 268 gives bw = 80 at x +
        // 10, x + 94 and x + 178.
        int bw = (w - 28) / 3;
        // Cycles 8, 16, 32, 64 and back to 8. Validation is cleared because the query validated on
        // this tab includes the area built from the radius.
        m_142416_(new CompanionTheme.Button(x + 10, y + 58, bw, 19, RADII[radiusIndex] + " blocks", false,
                () -> { radiusIndex = (radiusIndex + 1) % RADII.length; validation = null; rebuild(); }));
        // The label shows the query's own since value when present, otherwise RANGES. A click
        // advances rangeIndex and writes it into the query, e.g. from 24h (index 2) to 7d, then
        // from 7d back to 30m.
        m_142416_(new CompanionTheme.Button(x + 14 + bw, y + 58, bw, 19, fallback(filterValue("since"), RANGES[rangeIndex]), false,
                () -> { rangeIndex = (rangeIndex + 1) % RANGES.length; query = mergeQuery(Map.of("since", RANGES[rangeIndex])); validation = null; rebuild(); }));
        m_142416_(new CompanionTheme.Button(x + 18 + bw * 2, y + 58, bw, 19, "Refine…", false,
                () -> f_96541_.m_91152_(new SearchScopeScreen(this, query))));
        // The capability checked is <source>_search, so source=combined checks combined_search and
        // no source checks local_search. The button also needs a known player position and a valid
        // query.
        button(x + 10, y + 82, bw, "Nearby", fallback(filterValue("source"), "local") + "_search",
                () -> !CompanionClient.playerLocation().isEmpty() && validate().valid(), this::nearbySearch,
                "Find who did what around you. Uses the selected radius, time and current dimension; no exact block is required. Invalid filters are explained below.", true);
        // Its condition is always true, so only readiness and the inspect feature decide whether
        // it is active.
        button(x + 14 + bw, y + 82, bw, "Look", "inspect", () -> true,
                () -> result(engine().request("inspect", Map.of())),
                "Inspect the block under your crosshair when you do know the position. Uses the server's six-block raycast.", false);
        // Stop is allowed while a request is pending or results are shown, and it opens a
        // confirmation dialog instead of cancelling at once.
        button(x + 18 + bw * 2, y + 82, bw, "Stop", "cancel", () -> bool(view, "pending") || !snapshot().isEmpty(),
                () -> cancel(false), "Cancel the investigation, including pending combined central work.", false);

        listY = y + 130;
        // The list fills the space between the status line and the bottom buttons, with at least
        // 14 px; e.g. h = 300 gives listY = y + 130 and listH = 119.
        listH = Math.max(14, h - 181);
        scopeLine = m_142416_(new InvestigationStatusLine(x + 9, y + 105, w - 18, 23));
        scopeLine.update(view);
        list = m_142416_(new DockList(x + 8, listY, w - 16, listH));

        // Pages count from 1: Previous needs page > 1 and Next needs page < pages. Both read the
        // snapshot whenever the gate is evaluated, so they follow new pages without a rebuild.
        button(x + 10, y + h - 36, 34, "<", "page", () -> num(snapshot(), "page") > 1,
                () -> result(engine().page((int) num(snapshot(), "page") - 1)),
                "Previous server page.", false);
        button(x + 48, y + h - 36, 34, ">", "page", () -> num(snapshot(), "page") < num(snapshot(), "pages"),
                () -> result(engine().page((int) num(snapshot(), "page") + 1)),
                "Next snapshot page. Lists contain only received rows.", false);
        int actionWidth = (w - 102) / 2;
        // No feature name is given, so only readiness and a current selection gate this button.
        button(x + 88, y + h - 36, actionWidth, "Detail", null, () -> selected() != null,
                () -> { tab = 3; scroll = 0; rebuild(); },
                "Read the selected event. Enter also opens its detail.", false);
        // Rollback needs received results with no pending request and no oldRows flag, and opens
        // its preview with the snapshot's own filters rather than the dock's edited query.
        button(x + 92 + actionWidth, y + h - 36, actionWidth, "Rollback", "rewind_preview",
                () -> !snapshot().isEmpty() && !bool(view, "pending") && !bool(view, "oldRows"),
                () -> f_96541_.m_91152_(new SearchRollbackScreen(this, str(snapshot(), "filters"))),
                "Preview rollback from this search area and filters.", false);
    }

    /**
     * Who tab: status line, the ActorList of grouped received events, and Nearby plus Refine at
     * the bottom. Nearby here is gated on the source feature alone, not on player position or
     * validation.
     */
    private void actorView() {
        scopeLine = m_142416_(new InvestigationStatusLine(x + 9, y + 57, w - 18, 28));
        scopeLine.update(view);
        listY = y + 88;
        // The list sits below the taller status line; e.g. h = 300 gives listH = 161.
        listH = Math.max(20, h - 139);
        m_142416_(new ActorList(x + 9, listY, w - 18, listH));
        button(x + 10, y + h - 36, (w - 24) / 2, "Nearby", fallback(filterValue("source"), "local") + "_search",
                this::sourceSupported, this::nearbySearch, "Search the selected radius around your current position.", true);
        m_142416_(new CompanionTheme.Button(x + 14 + (w - 24) / 2, y + h - 36, (w - 24) / 2, 19, "Refine…", false,
                () -> f_96541_.m_91152_(new SearchScopeScreen(this, query))));
    }

    /**
     * Map tab: the list area is the map canvas. renderMap draws it and m_6375_ handles clicks on
     * it.
     */
    private void mapView() {
        scopeLine = m_142416_(new InvestigationStatusLine(x + 9, y + 57, w - 18, 15));
        scopeLine.update(view);
        listY = y + 76;
        listH = Math.max(31, h - 122);
        int bw = (w - 28) / 3;
        button(x + 10, y + h - 36, bw, "Nearby", fallback(filterValue("source"), "local") + "_search",
                this::sourceSupported, this::nearbySearch,
                "Search nearby, then map only positions in received evidence.", true);
        // The world marker toggle is not a gated button. It reads the current setting for its
        // label and accent and rebuilds after flipping it, so the label follows.
        var markers = m_142416_(new CompanionTheme.Button(x + 14 + bw, y + h - 36, bw, 19,
                CompanionClient.activityMarkersEnabled() ? "World:on" : "World:off", CompanionClient.activityMarkersEnabled(), () -> {
            CompanionClient.setActivityMarkersEnabled(!CompanionClient.activityMarkersEnabled());
            rebuild();
        }));
        markers.m_257544_(Tooltip.m_257550_(Component.m_237113_("Show received local activity positions in the world. Current dimension, within 64 blocks, bounded shared marker budget. This does not load chunks or change blocks.")));
        // With no feature and a condition that is always true, only readiness gates this button.
        button(x + 18 + bw * 2, y + h - 36, bw, "AR tools", null, () -> true, CompanionClient::openArScreen,
                "Open compact in-world activity filters and navigation. These local controls only use received evidence.", true);
    }

    /**
     * Detail tab: actions on the selected event at the top, a status line, the scrollable detail
     * layout, and copy and view-mode buttons at the bottom.
     */
    private void details() {
        int third = (w - 28) / 3;
        // Needs a stored actor ID or name; actorSearch prefers the ID when both are present.
        button(x + 10, y + 58, third, "Same actor", null,
                () -> selected() != null && (!str(selected(), "actor_id").isBlank() || !str(selected(), "actor_name").isBlank()),
                this::actorSearch,
                "Start a new search for this exact actor ID, preferring UUID over name. Retains the other visible query filters.", false);
        button(x + 14 + third, y + 58, third, "This area", null,
                () -> selected() != null && EvidenceText.hasKnownLocation(selected()), this::areaSearch,
                "Search an inclusive one-block cube at this recorded location and dimension. Check location kind; a machine or actor position may differ from the changed target.", false);
        // Needs both the teleport and teleport_preview features (see m_86600_); a click stores the
        // event as focused evidence before asking for review.
        button(x + 18 + third * 2, y + 58, third, "Teleport", "teleport",
                () -> selected() != null,
                () -> { CompanionClient.setFocusedEvidence(selected()); CompanionClient.reviewTeleport(); },
                "Review a server-proposed safe landing near this evidence. No movement occurs until you confirm that landing.", false);
        scopeLine = m_142416_(new InvestigationStatusLine(x + 9, y + 80, w - 18, 14));
        scopeLine.update(view);
        listY = y + 100;
        // Unlike the other tabs there is no minimum height here; e.g. h = 300 gives listH = 149.
        listH = h - 151;
        int bw = (w - 28) / 3;
        // Passes the stored event_id string to f_96541_.f_91068_.m_90911_ and reports it in
        // message.
        button(x + 10, y + h - 43, bw, "Copy ID", null, () -> selected() != null,
                () -> { f_96541_.f_91068_.m_90911_(str(selected(), "event_id")); message = "Event ID copied locally."; },
                "Copy the exact stored event ID as plain text.", false);
        // Joins the stored x, y and z values as they are, followed by the dimension string.
        button(x + 14 + bw, y + h - 43, bw, "Location", null, () -> selected() != null,
                () -> { var e = selected(); f_96541_.f_91068_.m_90911_(e.get("x") + ", " + e.get("y") + ", " + e.get("z") + " · " + str(e, "dimension")); message = "Coordinates copied; no command executed."; },
                "Copy stored coordinates and dimension. Location text does not teleport.", false);
        // Flipping the mode drops the cached layout, so renderDetail builds the technical or the
        // summary version on the next frame.
        button(x + 18 + bw * 2, y + h - 43, bw, technicalDetails ? "Summary" : "Technical", null,
                () -> selected() != null, () -> { technicalDetails = !technicalDetails; detail = null; scroll = 0; rebuild(); },
                "Toggle stored IDs, provenance and metadata.", false);
    }

    /**
     * Rewind tab: corner selection controls, the scope screen button, a status line, a step list
     * that appears only on tall panels, and job controls at the bottom.
     */
    private void initRewindControls() {
        // Four columns with 4 px gaps; e.g. w = 268 gives bw = 59, and the last column ends at x +
        // 22 + 177 + 59 = x + 258, which is w - 10.
        int bw = (w - 32) / 4;
        // Corner, wand and clear requests are blocked by canSelect while a job phase is active.
        button(x + 10, y + 58, bw, "First", "selection", this::canSelect, () -> result(engine().request("selection", Map.of("corner", "first"))),
                "Accept the first corner at the server's raycast target.", false);
        button(x + 14 + bw, y + 58, bw, "Second", "selection", this::canSelect, () -> result(engine().request("selection", Map.of("corner", "second"))),
                "Accept the second corner at the server's raycast target.", false);
        button(x + 18 + bw * 2, y + 58, bw, "Wand", "wand", this::canSelect, () -> result(engine().request("wand", Map.of())),
                "Toggle server wand; close this dock to left/right click corners.", false);
        button(x + 22 + bw * 3, y + 58, bw, "Clear", "selection_clear", this::canSelect, () -> result(engine().request("selection_clear", Map.of())),
                "Clear server selection and wand.", false);
        // Panels shorter than 270 px move the scope button and status line up, and renderRewind
        // then hides the corner coordinates.
        boolean compact = h < 270;
        int queryY = y + (compact ? 94 : 108);
        // Needs both corners reported as lists in the rewind state; the scope screen receives the
        // dock's query.
        button(x + 10, queryY, w - 20, "Rewind area…", "rewind_preview",
                () -> canSelect() && rewind().get("first") instanceof List && rewind().get("second") instanceof List,
                () -> f_96541_.m_91152_(new RewindScopeScreen(this, query)),
                "Choose how long back and whose actions, then Go. The selected area is authoritative; preview makes no changes.", true);
        rewindStatusLine = m_142416_(new RewindStatusLine(f_96547_, x + 10, y + (compact ? 140 : 167), w - 20, compact ? 12 : 14));
        rewindStatusLine.update(view);
        listY = y + 198;
        // renderRewind draws the step list only when listH exceeds 22, i.e. when h is at least
        // 285; e.g. h = 300 gives 38 px.
        listH = Math.max(0, h - 262);
        button(x + 10, y + h - 64, w - 101, "Review plan", null, () -> !rewind().isEmpty(),
                () -> f_96541_.m_91152_(new CompanionScreen(1)),
                "Expand the staged review to inspect exact target, latest and current states. Apply always requires explicit review.", true);
        // Status is sent directly, without the confirmation used by Cancel.
        button(x + w - 86, y + h - 64, 76, "Status", "rewind_status", () -> true, () -> result(engine().request("rewind_status", Map.of())),
                "Reconcile lost progress or an uncertain apply. Never replay Apply.", false);
        int cw = (w - 28) / 3;
        // Pause works only while running or waiting_storage and Resume only while paused; Cancel
        // needs any rewind state and goes through the confirmation dialog.
        button(x + 10, y + h - 39, cw, "Pause", "rewind_pause", () -> Set.of("running", "waiting_storage").contains(str(rewind(), "phase")),
                () -> result(engine().request("rewind_pause", Map.of())), "Pause further writes; applied blocks remain.", false);
        button(x + 14 + cw, y + h - 39, cw, "Resume", "rewind_resume", () -> str(rewind(), "phase").equals("paused"),
                () -> result(engine().request("rewind_resume", Map.of())), "Resume paused work in the selected dimension.", false);
        button(x + 18 + cw * 2, y + h - 39, cw, "Cancel", "rewind_cancel", () -> !rewind().isEmpty(),
                () -> cancel(true), "Stop further work. Already applied changes remain.", false);
    }

    /**
     * Creates a 19 px high themed button and records a Gate for it. feature may be null when no
     * server capability is needed, and tooltip is shown only while the feature is supported.
     */
    private void button(int bx, int by, int bw, String label, String feature, BooleanSupplier allowed, Runnable action,
                        String tooltip, boolean accent) {
        var b = m_142416_(new CompanionTheme.Button(bx, by, bw, 19, label, accent, action));
        gates.add(new Gate(b, feature, allowed, tooltip));
    }

    /**
     * Per-tick sync: refreshes view, clears per-connection state on a new connection generation,
     * re-derives local views when a different events object appears, then recomputes every gate
     * and updates the status widgets.
     */
    @Override public void m_86600_() {
        view = engine().uiState();
        // A new connection generation invalidates every ID and token from the old connection, so
        // selection, session, caches and events are cleared before anything reads them.
        if (engine().connectionGeneration() != generation) {
            selectedId = "";
            selection = -1;
            session = "";
            detail = null;
            detailEvent = null;
            previousRows = null;
            events = List.of();
            message = "";
            generation = engine().connectionGeneration();
        }
        // availability is updated only by m_7856_, so a changed value reported by the engine
        // triggers exactly one rebuild.
        if (!availability.equals(str(view, "availability"))) rebuild();
        if (previousRows != view.get("events")) {
            previousRows = view.get("events");
            events = maps(previousRows);
            // A session token different from the last one marks a different result set, so the old
            // selection, scroll and detail cache are dropped.
            String token = str(snapshot(), "session");
            if (!token.equals(session)) { session = token; selection = -1; scroll = 0; detail = null; detailEvent = null; }
            // Looks the selection up by event ID because the new list may order rows differently;
            // e.g. a selected ID that moved from index 4 to 1 keeps its highlight.
            for (int i = 0; i < events.size(); i++) if (!selectedId.isBlank() && str(events.get(i), "event_id").equals(selectedId)) { selection = i; break; }
            // If the ID is gone, the event focused through CompanionClient is tried next, which is
            // how a dock opened with focusedDetail picks up its event.
            if (selection < 0) {
                String focused = str(CompanionClient.focusedEvidence(), "event_id");
                for (int i = 0; i < events.size(); i++) if (!focused.isBlank() && str(events.get(i), "event_id").equals(focused)) {
                    selection = i; selectedId = focused; break;
                }
            }
            // Anything still unmatched clears both fields, so selected() returns null.
            if (selection < 0 || selection >= events.size()) { selection = -1; selectedId = ""; }
            // Re-derives actor groups, map points and row text from the new list even when the
            // selection did not change.
            prepareLocalViews();
        }
        for (var gate : gates) {
            // A button counts as supported when its feature is null or advertised; teleport
            // additionally needs teleport_preview.
            boolean has = (gate.feature == null || engine().feature(gate.feature)) &&
                    (!"teleport".equals(gate.feature) || engine().feature("teleport_preview"));
            // f_93623_ combines readiness, server support and the button's own condition and is
            // set each tick; e.g. Next page turns false as soon as page reaches pages.
            gate.button.f_93623_ = ready() && has && gate.allowed.getAsBoolean();
            // An unsupported feature replaces the usual tooltip with an explanation that names the
            // missing feature.
            gate.button.m_257544_(Tooltip.m_257550_(Component.m_237113_(!has
                    ? "teleport".equals(gate.feature)
                    ? "Server update required: evidence teleport needs destination preview and teleport capabilities."
                    : "This server does not advertise " + gate.feature + "."
                    : gate.tooltip)));
        }
        // The list's message names the selected event's actor, action and outcome, or gives
        // keyboard help when nothing is selected.
        if (list != null) list.m_93666_(Component.m_237113_(selected() == null
                ? "Received evidence. Arrow keys navigate; Enter opens detail."
                : str(selected(), "actor_name") + ", " + str(selected(), "action") + ", "
                + str(selected(), "outcome") + ". Enter opens detail."));
        if (rewindStatusLine != null) rewindStatusLine.update(view);
        if (scopeLine != null) scopeLine.update(view);
    }

    /**
     * Draws the panel frame and header, then the tab body, the footer naming the workspace key,
     * and finally the children on top.
     */
    @Override protected void renderCompanion(GuiGraphics c, int mx, int my, float delta) {
        CompanionTheme.box(c, x, y, w, h, 0xF20E1923);
        CompanionTheme.border(c, x, y, w, h, CompanionTheme.LINE);
        c.m_280509_(x + 1, y, x + w - 1, y + 2, CompanionTheme.GOLD);
        // Narrow panels show the shorter title.
        CompanionTheme.text(c, w < 260 ? "LOGBOOK" : "L / LOGBOOK", x + 10, y + 12, CompanionTheme.GOLD);
        // Without access, only a warning and up to four wrapped lines of the engine's message, or
        // a fixed explanation, are drawn.
        if (!ready()) {
            CompanionTheme.text(c, "OPTIONAL SERVER ACCESS", x + 12, y + 66, CompanionTheme.WARNING);
            wrap(c, fallback(str(view, "message"), "Unavailable or unauthorized. One explicit check negotiates support; ordinary gameplay is unchanged."),
                    x + 12, y + 84, w - 24, CompanionTheme.MUTED, 4);
        } else if (tab == 0) renderInvestigation(c);
        else if (tab == 1) renderActors(c);
        else if (tab == 2) renderMap(c, mx, my);
        else if (tab == 3) renderDetail(c);
        else renderRewind(c);
        CompanionTheme.text(c, CompanionTheme.fit(CompanionClient.WORKSPACE_KEY.m_90863_().getString() + " / outside click: return to world", w - 20),
                x + 10, y + h - 13, CompanionTheme.MUTED);
        renderChildren(c, mx, my, delta);
    }

    /**
     * Nearby tab text: a caption with loaded and total counts, then one status line chosen by
     * priority: validation errors first, then the snapshot scope or empty-state hint, then the
     * scope line's own message.
     */
    private void renderInvestigation(GuiGraphics c) {
        Models.Validation v = validate();
        String state = scopeLine.stateLabel();
        // e.g. 25 received rows out of 120 from the local source read "<state> · 25 / 120 ·
        // local".
        String caption = state + " · " + events.size() + " / " + num(snapshot(), "total") + " · " + str(snapshot(), "source");
        // Colour priority: a scope problem is red, a partial snapshot yellow, anything else teal.
        CompanionTheme.text(c, CompanionTheme.fit(caption, w - 21), x + 10, y + 108,
                scopeLine.problem() ? CompanionTheme.ERROR : (bool(snapshot(), "partial") ? CompanionTheme.WARNING : CompanionTheme.TEAL));
        if (!v.valid()) {
            CompanionTheme.text(c, CompanionTheme.fit(String.join("; ", v.errors().values()), w - 20), x + 10, y + 119, CompanionTheme.ERROR);
        } else if (!scopeLine.problem() && !scopeLine.pending()) {
            // The empty-state hint is wrapped inside the list area with one line fewer than fit at
            // 11 px per line; e.g. listH = 119 allows 9 lines.
            if (!snapshot().isEmpty()) CompanionTheme.text(c, CompanionTheme.fit(scopeCaption, w - 20), x + 10, y + 119, CompanionTheme.MUTED);
            else if (events.isEmpty()) wrap(c, bool(view, "pending") ? "Waiting for complete page delivery…"
                    : "Arrive at the affected area. Choose a radius and time, then Nearby to see who did what around you.",
                    x + 14, listY + 10, w - 28, CompanionTheme.MUTED, Math.max(1, listH / 11 - 1));
        } else {
            CompanionTheme.text(c, CompanionTheme.fit(scopeLine.messageText(), w - 20), x + 10, y + 119,
                    scopeLine.problem() ? CompanionTheme.ERROR : CompanionTheme.MUTED);
        }
        // Feedback such as throttle notices and failed submissions sits just above the bottom
        // buttons.
        if (!message.isBlank()) CompanionTheme.text(c, CompanionTheme.fit(message, w - 20), x + 10, y + h - 49, CompanionTheme.MUTED);
    }

    /**
     * Detail tab: a status caption, then the selected event laid out by EvidenceDetailLayout with
     * its own scrollbar.
     */
    private void renderDetail(GuiGraphics c) {
        CompanionTheme.text(c, CompanionTheme.fit(scopeLine.stateLabel() + " · " + (scopeLine.problem() ? scopeLine.messageText() : scopeCaption), w - 20),
                x + 10, y + 83, scopeLine.problem() ? CompanionTheme.ERROR : bool(view, "oldRows") ? CompanionTheme.WARNING : CompanionTheme.MUTED);
        Map<String, Object> event = selected();
        // With nothing selected, a hint of up to five lines is drawn and nothing else.
        if (event == null) { wrap(c, "Select an event in Evidence to inspect captured identity, before/after values and provenance.", x + 12, listY + 5, w - 24, CompanionTheme.MUTED, 5); return; }
        Map<String, Object> remote = map(view, "detail");
        // When the engine holds a detail record with the same event ID, that record is shown
        // instead of the list row.
        if (str(remote, "event_id").equals(str(event, "event_id"))) event = remote;
        // The layout is rebuilt only when none is cached or the event object differs by reference,
        // since building it measures and wraps all the text at width w - 27.
        if (detail == null || detailEvent != event) { detail = technicalDetails ? EvidenceDetailLayout.technical(f_96547_, event, w - 27, false)
                : EvidenceDetailLayout.build(f_96547_, event, w - 27, false); detailEvent = event; }
        // Clamps scroll to the content below the viewport; e.g. total height 400 with listH 100
        // allows 0..300.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, detail.totalHeight() - listH)));
        detail.render(c, x + 12, listY, listH, scroll);
        if (detail.totalHeight() > listH) {
            // The thumb is proportional to the visible share, at least 12 px; e.g. listH = 100 and
            // total 400 give a 25 px thumb, and scroll = 300 puts its top at 75 * 300 / 300 = 75,
            // so it ends at the bottom of the track.
            int thumb = Math.max(12, listH * listH / detail.totalHeight());
            int top = (int) ((double) ((listH - thumb) * scroll) / Math.max(1, detail.totalHeight() - listH));
            c.m_280509_(x + w - 7, listY, x + w - 5, listY + listH, CompanionTheme.LINE);
            c.m_280509_(x + w - 7, listY + top, x + w - 5, listY + top + thumb, CompanionTheme.MUTED);
        }
    }

    /**
     * Who tab text: header, counts of actor groups and loaded events, the empty hint, and a footer
     * that shows a scope problem in place of the hint when there is one.
     */
    private void renderActors(GuiGraphics c) {
        CompanionTheme.text(c, "WHO APPEARS HERE", x + 11, y + 61, CompanionTheme.GOLD);
        CompanionTheme.text(c, CompanionTheme.fit(scopeLine.stateLabel() + " · " + actorGroups.size() + " actors · "
                + events.size() + " / " + num(snapshot(), "total") + " loaded", w - 22), x + 11, y + 75,
                scopeLine.problem() ? CompanionTheme.ERROR : bool(view, "oldRows") ? CompanionTheme.WARNING : CompanionTheme.MUTED);
        if (actorGroups.isEmpty()) wrap(c, "Search Nearby first. Actor counts summarize only received evidence, never unseen server history.", x + 12, listY + 12, w - 24, CompanionTheme.MUTED, 5);
        CompanionTheme.text(c, CompanionTheme.fit(scopeLine.problem() ? scopeLine.messageText()
                        : "Received records only · select an actor to filter", w - 22), x + 11, y + h - 50,
                scopeLine.problem() ? CompanionTheme.ERROR : bool(snapshot(), "partial") ? CompanionTheme.WARNING : CompanionTheme.MUTED);
    }

    private void renderMap(GuiGraphics c, int mx, int my) {
        CompanionTheme.text(c, CompanionTheme.fit(scopeLine.stateLabel() + " · " + (scopeLine.problem() ? scopeLine.messageText()
                : events.size() + " received records"), w - 20), x + 10, y + 61,
                scopeLine.problem() ? CompanionTheme.ERROR : (bool(view, "oldRows") || bool(snapshot(), "partial") ? CompanionTheme.WARNING : CompanionTheme.MUTED));
        // The map's dimension comes from the selected event, then the player's position, then the
        // first mapped point; m_6375_ repeats the same choice so clicks are tested against what
        // was drawn.
        String dimension = selected() != null ? str(selected(), "dimension") : str(CompanionClient.playerLocation(), "dimension");
        if (dimension.isBlank() && !mapPoints.isEmpty()) {
            dimension = mapPoints.get(0).dimension();
        }
        // EvidenceMap.render draws the points for that dimension, highlights selectedId and
        // returns the point under the mouse, if any.
        hoveredPoint = EvidenceMap.render(c, f_96547_, x + 9, listY, w - 18, listH, mapPoints, dimension, selectedId, mx, my);
    }

    /**
     * Derives every per-event view in one pass over events: actor groups, map points and
     * pre-fitted list rows. Then it sorts the groups and builds the scope caption from the
     * snapshot's filters. Width-dependent text uses the current w, which is recorded in
     * preparedWidth.
     */
    private void prepareLocalViews() {
        var grouped = new LinkedHashMap<String, List<Map<String, Object>>>();
        var points = new ArrayList<EvidenceMap.Point>();
        var prepared = new ArrayList<DockRow>();
        preparedWidth = w;
        for (var e : events) {
            // The grouping key joins kind, ID and name, so the same name with a different ID forms
            // its own group; LinkedHashMap keeps first-seen order until the sort.
            String key = str(e, "actor_kind") + "|" + str(e, "actor_id") + "|" + str(e, "actor_name");
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(e);
            // Only events with a known location become points, teal when completed and
            // warning-coloured otherwise; the Number casts rely on hasKnownLocation having
            // confirmed numeric coordinates.
            if (EvidenceText.hasKnownLocation(e)) {
                points.add(new EvidenceMap.Point(str(e, "event_id"), (int) num(e, "row"), ((Number) e.get("x")).doubleValue(),
                        ((Number) e.get("y")).doubleValue(), ((Number) e.get("z")).doubleValue(), str(e, "dimension"),
                        EvidenceText.actor(e) + " " + EvidenceText.action(e),
                        str(e, "outcome").equals("completed") ? CompanionTheme.TEAL : CompanionTheme.WARNING));
            }
            // A timestamp of 0 or a missing one shows Unknown time. Otherwise characters 11..18 of
            // the ISO-8601 instant text are its HH:mm:ss part, at the same offsets whether or not
            // milliseconds follow.
            String time = num(e, "timestamp") == 0L ? "Unknown time"
                    : Instant.ofEpochMilli(num(e, "timestamp")).toString().substring(11, 19) + " UTC";
            String status = time + " · " + (EvidenceText.hasKnownLocation(e)
                    ? EvidenceText.displayLocation(e) : "Unknown location");
            var tooltip = Tooltip.m_257550_(Component.m_237113_(EvidenceText.summary(e) + "\n"
                    + str(e, "outcome") + " · " + EvidenceText.utc(e) + "\n" + EvidenceText.location(e)
                    + " / " + str(e, "dimension") + "\nLocation kind: " + EvidenceText.locationKind(e)
                    + "\nSource: " + str(e, "server_id")));
            // Each row holds three pre-clipped lines: actor and action, then quality for position
            // samples or the object line otherwise, then time and location. The tooltip is built
            // here too, so paint does no string work.
            prepared.add(new DockRow(CompanionTheme.fit(EvidenceText.actorLabel(e) + " " + EvidenceText.action(e), w - 32),
                    CompanionTheme.fit(EvidenceText.positionSample(e) ? EvidenceText.quality(e) : EvidenceText.objectLine(e), w - 32),
                    CompanionTheme.fit(status, w - 32), str(e, "outcome").equals("completed") ? CompanionTheme.TEAL : CompanionTheme.WARNING, tooltip));
        }
        var groupedRows = new ArrayList<ActorGroup>();
        for (var actorEvents : grouped.values()) {
            Map<String, Object> e = actorEvents.get(0);
            int breaks = 0;
            int places = 0;
            // Counts only the exact action IDs block.break and block.place; other actions add to
            // count but to neither tally.
            for (var row : actorEvents) if (str(row, "action").equals("block.break")) breaks++;
            else if (str(row, "action").equals("block.place")) places++;
            groupedRows.add(new ActorGroup(e, EvidenceText.actorLabel(e), actorEvents.size(), breaks, places));
        }
        // Largest groups come first, and ties are ordered by actor label.
        groupedRows.sort(Comparator.comparingInt(ActorGroup::count).reversed()
                .thenComparing(ActorGroup::actor));
        actorGroups = List.copyOf(groupedRows);
        mapPoints = List.copyOf(points);
        dockRows = List.copyOf(prepared);
        // Keeps actorIndex inside the new group list; with no groups it becomes 0, because the
        // inner min gives -1.
        actorIndex = Math.max(0, Math.min(actorIndex, actorGroups.size() - 1));
        // Scans the snapshot's filters for player= and since= terms, the last of each winning.
        // e.g. "since=2h player=A" gives "Actor A · 2h", "since=2h" alone gives "Time 2h · hover
        // for accepted area", and neither gives "Scope: " followed by the whole filter text.
        String actualFilters = String.valueOf(snapshot().getOrDefault("filters", "No server filters supplied"));
        String actor = "";
        String time = "";
        for (String term : actualFilters.split("\\s+")) {
            if (term.startsWith("player=")) actor = term.substring(7);
            if (term.startsWith("since=")) time = term.substring(6);
        }
        scopeCaption = !actor.isBlank() ? "Actor " + actor + (time.isBlank() ? "" : " · " + time)
                : time.isBlank() ? "Scope: " + actualFilters : "Time " + time + " · hover for accepted area";
        if (scopeLine != null) scopeLine.update(view);
    }

    /**
     * Rewind tab: dimension and corners, a phase heading, counts and a progress bar from the
     * rewind state, then the planned steps in a clipped scrolling list.
     */
    private void renderRewind(GuiGraphics c) {
        var r = rewind();
        String dimension = str(r, "dimension");
        boolean compact = h < 270;
        CompanionTheme.text(c, CompanionTheme.fit(dimension.isEmpty() ? "Selection not confirmed" : dimension, w - 20),
                x + 10, y + (compact ? 81 : 84), CompanionTheme.MUTED);
        if (!compact) CompanionTheme.text(c, CompanionTheme.fit("First " + r.getOrDefault("first", "unset") + " / second "
                + r.getOrDefault("second", "unset"), w - 20), x + 10, y + 96, CompanionTheme.MUTED);
        String phase = str(r, "phase");
        // These phases mean a restoration job exists and switch the heading and bar to gold; every
        // other phase, empty included, is shown as a preview.
        boolean restoring = Set.of("persisting", "running", "waiting_storage", "paused", "complete", "cancelled").contains(phase);
        CompanionTheme.text(c, CompanionTheme.fit((restoring ? "BLOCK RESTORATION" : "HISTORICAL PREVIEW") + " · "
                + (phase.isEmpty() ? "SELECT AREA" : phase.toUpperCase(Locale.ROOT)), w - 20),
                x + 10, y + (compact ? 118 : 135), restoring ? CompanionTheme.GOLD : CompanionTheme.TEAL);
        CompanionTheme.text(c, CompanionTheme.fit("Processed " + num(r, "processed") + " / " + num(r, "blocks")
                + " · applied " + num(r, "applied")
                + " · skipped " + num(r, "skipped"), w - 20),
                x + 10, y + (compact ? 129 : 147), CompanionTheme.MUTED);
        long blocks = num(r, "blocks");
        long processed = num(r, "processed");
        int progressY = y + (compact ? 153 : 158);
        c.m_280509_(x + 10, progressY, x + w - 10, progressY + 3, CompanionTheme.LINE);
        // The bar is the processed share of w - 20, capped at full width and skipped when blocks
        // is 0; e.g. w = 268 with 50 of 200 processed gives 62 px.
        if (blocks > 0) c.m_280509_(x + 10, progressY, x + 10 + (int) ((w - 20)
                * Math.min(1.0, (double) processed / blocks)), progressY + 3, restoring ? CompanionTheme.GOLD : CompanionTheme.TEAL);
        if (!compact) CompanionTheme.text(c, CompanionTheme.fit((restoring ? "RESTORATION" : "PREVIEW")
                + " · overwrite " + num(r, "overwrite_count") + " · unsupported "
                + num(r, "unsupported_evidence"), w - 20), x + 10, y + 186, CompanionTheme.WARNING);
        // Short panels draw no step list, so both the steps and their empty message are skipped.
        if (listH <= 22) return;
        c.m_280588_(x + 10, listY, x + w - 10, listY + listH);
        int ry = listY - scroll;
        // Each step takes 43 px. Steps wholly above the viewport only advance ry, and the loop
        // stops once past the bottom. This first pass draws separators; the second pass draws text
        // at the same row positions.
        for (var step : maps(view.get("rewindSteps"))) {
            if (ry + 41 < listY) { ry += 43; continue; }
            if (ry > listY + listH) break;
            c.m_280509_(x + 10, ry + 36, x + w - 10, ry + 37, CompanionTheme.LINE);
            ry += 43;
        }
        ry = listY - scroll;
        for (var step : maps(view.get("rewindSteps"))) {
            if (ry + 41 < listY) { ry += 43; continue; }
            if (ry > listY + listH) break;
            // A step that will overwrite an unmatched current state shows its current line in the
            // warning colour.
            boolean overwrite = bool(step, "will_overwrite_unmatched_state");
            CompanionTheme.text(c, CompanionTheme.fit(step.get("position") + " → " + str(step, "restore"), w - 20), x + 10, ry, CompanionTheme.TEAL);
            CompanionTheme.text(c, CompanionTheme.fit("Current: " + str(step, "current_at_preview"), w - 20), x + 10, ry + 12, overwrite ? CompanionTheme.WARNING : CompanionTheme.MUTED);
            CompanionTheme.text(c, CompanionTheme.fit(RewindEvidence.classification(step).name() + " · " + str(step, "reason"), w - 20), x + 10, ry + 24, CompanionTheme.MUTED);
            ry += 43;
        }
        // With no steps, the rewind state's message is wrapped in the list area, or a fixed
        // instruction when that message is empty.
        if (maps(view.get("rewindSteps")).isEmpty()) wrap(c, str(r, "message").isEmpty() ? "Select corners, preview, then expand the exact-plan review before applying." : str(r, "message"), x + 10, listY, w - 20, CompanionTheme.MUTED, Math.max(1, listH / 11));
        c.m_280618_();
    }

    /**
     * Selects by index and records the event ID, drops the cached detail layout, and publishes the
     * event as focused evidence; index must lie within events.
     */
    private void select(int index) {
        selection = index;
        selectedId = str(events.get(index), "event_id");
        detail = null;
        detailEvent = null;
        CompanionClient.setFocusedEvidence(events.get(index));
    }

    /**
     * Merges a player term for the selected actor's ID, or its name when the ID is blank, into the
     * query and sends it at once, without the nearby area and without the one-second spacing of
     * nearbySearch.
     */
    private void actorSearch() {
        var event = selected();
        if (event == null) return;
        query = mergeQuery(Map.of("player", fallback(str(event, "actor_id"), str(event, "actor_name"))));
        runQuickQuery();
    }

    /**
     * Unlike actorSearch, choosing an actor group goes through nearbySearch, so the player term is
     * combined with the current radius, position and time.
     */
    private void chooseActor(ActorGroup group) {
        String actor = fallback(str(group.sample, "actor_id"), str(group.sample, "actor_name"));
        // A group with neither ID nor name cannot be filtered and only sets a message.
        if (actor.isBlank()) { message = "This actor has no stored identity to filter."; return; }
        query = mergeQuery(Map.of("player", actor));
        nearbySearch();
    }

    /**
     * Searches the one block cell holding the selected event in its recorded dimension.
     */
    private void areaSearch() {
        var event = selected();
        if (event == null || !EvidenceText.hasKnownLocation(event)) return;
        // Coordinates are floored to block cells, and the box covers that one cell, up to just below
        // cell+1 on each axis, as the server's box includes both ends; for example x = -0.5 gives -1 to just below 0.
        long px = (long) Math.floor(((Number) event.get("x")).doubleValue());
        long py = (long) Math.floor(((Number) event.get("y")).doubleValue());
        long pz = (long) Math.floor(((Number) event.get("z")).doubleValue());
        // e.g. x = 10.7, y = 64, z = -3.2 give
        // 10,64,-4,10.999999999999998,64.99999999999999,-3.0000000000000004.
        String box = px + "," + py + "," + pz + "," + Math.nextDown(px + 1.0) + "," + Math.nextDown(py + 1.0) + "," + Math.nextDown(pz + 1.0);
        query = mergeQuery(Map.of("dimension", str(event, "dimension"), "box", box));
        runQuickQuery();
    }

    /**
     * Delegates to InvestigationScope.merge with the current query and returns the new string
     * without assigning it.
     */
    private String mergeQuery(Map<String, String> changes) {
        return InvestigationScope.merge(query, changes);
    }

    /**
     * Returns the value of the first key= term, or "" when absent or when nothing follows the '=';
     * e.g. since on "since=2h since=7d" gives 2h.
     */
    private String filterValue(String key) {
        for (String term : query.split("\\s+")) if (term.startsWith(key + "=")) return term.substring(key.length() + 1);
        return "";
    }

    /**
     * Feature check for the search source named in the query, e.g. source=central checks
     * central_search.
     */
    private boolean sourceSupported() {
        return engine().feature(fallback(filterValue("source"), "local") + "_search");
    }

    /**
     * Builds the query used for Nearby: the current query with the area around the player's
     * position at the selected radius, plus the selected time range when no since or after term is
     * present. Without a known position it returns the query unchanged.
     */
    private String nearbyQuery() {
        var position = CompanionClient.playerLocation();
        if (position.isEmpty()) return query;
        String scoped = InvestigationScope.withArea(query, InvestigationScope.nearby(
                position, RADII[radiusIndex]));
        if (filterValue("since").isBlank() && filterValue("after").isBlank()) {
            // A nearby search must default to the selected time range, not every
            // retained block. Explicit visible time filters retain authority.
            scoped = InvestigationScope.merge(scoped, Map.of("since", RANGES[rangeIndex]));
        }
        return scoped;
    }

    /**
     * Rewrites query to the nearby form, switches to the Nearby tab and sends it, unless a search
     * went out less than a second ago; e.g. a second click 400 ms later only shows a wait message.
     * The query, tab and layout change in both cases.
     */
    private void nearbySearch() {
        var position = CompanionClient.playerLocation();
        // Without a known position no area can be built, so nothing is sent.
        if (position.isEmpty()) { message = "Join a world before searching nearby."; return; }
        query = nearbyQuery();
        validation = null;
        tab = 0;
        scroll = 0;
        long now = System.currentTimeMillis();
        if (now - lastSearch < 1_000L) { message = "Wait a moment before another nearby search."; rebuild(); return; }
        lastSearch = now;
        result(engine().search(query));
        rebuild();
    }

    /**
     * Sends query as it stands and switches to the Nearby tab so the results appear in the list.
     */
    private void runQuickQuery() {
        validation = null;
        tab = 0;
        scroll = 0;
        result(engine().search(query));
        rebuild();
    }

    /**
     * Sends query only when it validates and its source is supported, at least 500 ms after the
     * last filter edit and 1 s after the last search; otherwise it sets a wait message.
     */
    private void search() {
        if (!valid()) return;
        long now = System.currentTimeMillis();
        if (now - lastEdit >= 500 && now - lastSearch >= 1_000) {
            lastSearch = now;
            scroll = 0;
            result(engine().search(query));
        } else message = "Wait a moment before the next search.";
    }

    /**
     * Picks the query for the tab (rewindQuery on Rewind, the nearby form on Nearby, query
     * elsewhere) and validates it as rewind_preview or search, reusing the cached result while the
     * string is unchanged. On Nearby the string includes the player's area, so moving can trigger
     * a new check.
     */
    private Models.Validation validate() {
        String q = tab == 4 ? rewindQuery : tab == 0 ? nearbyQuery() : query;
        if (validation == null || !lastValidated.equals(q)) {
            lastValidated = q;
            validation = engine().validate(tab == 4 ? "rewind_preview" : "search", Map.of("query", q));
        }
        return validation;
    }

    /**
     * On the Rewind tab only validation counts; elsewhere the query's search source must also be
     * advertised.
     */
    private boolean valid() { return validate().valid() && (tab == 4 || sourceSupported()); }
    /**
     * Any submission clears the cached validation; message is cleared when the submission was sent
     * and otherwise shows the engine's reason.
     */
    private void result(Models.Submission result) { validation = null; message = result.sent() ? "" : result.message(); }
    /**
     * Asks for confirmation first; the dialog's confirm action sends rewind_cancel for a job or
     * engine().cancel() for a search.
     */
    private void cancel(boolean rewind) {
        f_96541_.m_91152_(new CompanionDialog(this, rewind ? "Cancel restoration" : "Cancel investigation",
                rewind ? "Stop further restoration. Already applied changes remain in the world; cancellation does not undo them."
                        : "Stop the current asynchronous investigation operation and clear server results. An already completed export or protection remains.",
                null, "", rewind ? "Cancel job" : "Cancel search", s -> "",
                s -> result(rewind ? engine().request("rewind_cancel", Map.of()) : engine().cancel())));
    }

    /**
     * Clicks outside the panel close the dock. Left clicks on the Map tab select the event whose
     * point was hit, matched by event ID because mapPoints indices differ from events.
     */
    @Override public boolean m_6375_(double mx, double my, int button) {
        if (mx < x || mx > x + w || my < y || my > y + h) { m_7379_(); return true; }
        if (tab == 2 && button == 0) {
            String dimension = selected() != null ? str(selected(), "dimension")
                    : str(CompanionClient.playerLocation(), "dimension");
            if (dimension.isBlank() && !mapPoints.isEmpty()) {
                dimension = mapPoints.get(0).dimension();
            }
            // hitTest receives the same rectangle, points, dimension and selection as renderMap,
            // so a click lands on what was drawn.
            var hit = EvidenceMap.hitTest(x + 9, listY, w - 18, listH, mapPoints, dimension,
                    selectedId, mx, my);
            if (hit != null) {
                for (int i = 0; i < events.size(); i++) {
                    if (str(events.get(i), "event_id").equals(hit.eventId())) {
                        select(i);
                        return true;
                    }
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }
    /**
     * Each wheel step moves 30 px, upward reducing scroll. Only the lower bound 0 is enforced
     * here; the painter that draws next applies the upper bound.
     */
    public boolean m_6050_(double mx, double my, double amount) { scroll = Math.max(0, scroll - (int) (amount * 30)); return true; }
    /**
     * Forwards only the vertical amount to the handler above.
     */
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) { return m_6050_(mx, my, vertical); }

    /**
     * The workspace key closes the dock; Ctrl+Enter searches nearby, or on Rewind sends a preview
     * of rewindQuery; Ctrl+Backspace opens the matching cancel dialog; Page Up and Page Down
     * scroll by 80 px.
     */
    @Override public boolean m_7933_(int key, int scan, int mods) {
        if (CompanionClient.WORKSPACE_KEY.m_90832_(key, scan)) { m_7379_(); return true; }
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_ENTER) {
            if (tab == 4) result(engine().rewindPreview(rewindQuery));
            else nearbySearch();
            return true;
        }
        if ((mods & GLFW.GLFW_MOD_CONTROL) != 0 && key == GLFW.GLFW_KEY_BACKSPACE) {
            cancel(tab == 4); return true;
        }
        if (key == GLFW.GLFW_KEY_PAGE_DOWN) {
            scroll += 80;
            return true;
        }
        if (key == GLFW.GLFW_KEY_PAGE_UP) {
            scroll = Math.max(0, scroll - 80);
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override public boolean m_7043_() { return false; }
    /**
     * Runs on an outside click and from the X button, passing null to m_91152_.
     */
    @Override public void m_7379_() { f_96541_.m_91152_(null); }

    /**
     * Every gated action requires availability READY.
     */
    private boolean ready() { return str(view, "availability").equals("READY"); }
    /**
     * Corner and wand requests are blocked during these active job phases; an empty phase allows
     * them.
     */
    private boolean canSelect() { return !Set.of("scanning", "previewing", "running", "persisting", "paused", "waiting_storage").contains(str(rewind(), "phase")); }
    private Map<String, Object> snapshot() { return map(view, "snapshot"); }
    private Map<String, Object> rewind() { return map(view, "rewind"); }
    /**
     * Returns the row at selection only while its event_id still equals selectedId, so a replaced
     * list cannot leave a different event selected at the same index.
     */
    private Map<String, Object> selected() { return selection >= 0 && selection < events.size() && str(events.get(selection), "event_id").equals(selectedId) ? events.get(selection) : null; }

    /**
     * Draws value wrapped to width, at least 20 px, at 11 px per line, stopping after max lines.
     */
    private void wrap(GuiGraphics c, String value, int x, int y, int width, int color, int max) {
        int i = 0;
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(value), Math.max(20, width))) {
            if (i++ >= max) break;
            c.m_280649_(f_96547_, line, x, y, color, false);
            y += 11;
        }
    }

    private static String fallback(String value, String backup) { return value.isBlank() ? backup : value; }
    /**
     * Typed lookups over loosely typed maps: a missing key or a value of another type gives "", 0,
     * false, an empty map or an empty list instead of an exception.
     */
    private static String str(Map<String, ?> map, String key) { return map.get(key) instanceof String s ? s : ""; }
    private static long num(Map<String, ?> map, String key) { return map.get(key) instanceof Number n ? n.longValue() : 0L; }
    private static boolean bool(Map<String, ?> map, String key) { return Boolean.TRUE.equals(map.get(key)); }
    /**
     * The casts are unchecked, so key and element types are assumed, not verified.
     */
    @SuppressWarnings("unchecked") private static Map<String, Object> map(Map<String, ?> map, String key) { return map.get(key) instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of(); }
    @SuppressWarnings("unchecked") private static List<Map<String, Object>> maps(Object value) { return value instanceof List<?> l ? (List<Map<String, Object>>) l : List.of(); }

    /**
     * Two-group filter editor drawn in the dock's own rectangle. It parses query into an ordered
     * key-to-value map, shows three fields of the chosen group, revalidates the whole serialized
     * map after each edit, and writes it back to the dock's query only when valid.
     */
    private final class QuickFilters extends CompanionBaseScreen {
        private final LinkedHashMap<String, String> values = new LinkedHashMap<>();
        private final List<Input> inputs = new ArrayList<>();
        private int group;
        private Models.Validation checked;
        /**
         * Generation at construction; m_86600_ compares against it and replaces this screen with a
         * fresh dock when the connection changes.
         */
        private final long ownerGeneration = DockedInspectorScreen.this.engine().connectionGeneration();
        /**
         * keys and labels are parallel arrays: keys[g][i] is the filter edited by the field
         * labelled labels[g][i].
         */
        private final String[][] keys = {
                {"since", "player", "action"}, {"source", "object", "dimension"}};
        private final String[][] labels = {
                {"When: relative time (30m / 2h / 7d)", "Who: exact player name or UUID", "What: action ID, e.g. block.break"},
                {"Source: local / combined / central", "Object: exact stored identifier", "Dimension: exact stored ID"}};
        QuickFilters() {
            super(Component.m_237113_("Filter evidence in-world"));
            // Keeps terms with a non-empty key and value, later duplicates overwriting earlier
            // ones; e.g. "since=2h x= =y" yields only since=2h.
            for (String term : query.trim().split("\\s+")) {
                int eq = term.indexOf('=');
                if (eq > 0 && eq < term.length() - 1) values.put(term.substring(0, eq), term.substring(eq + 1));
            }
        }
        /**
         * Rebuilds the group buttons and three fields; each group button sets group and runs
         * m_169413_ and m_7856_ again.
         */
        @Override protected void m_7856_() {
            inputs.clear();
            m_142416_(new CompanionTheme.Button(x + 10, y + 35, (w - 24) / 2, 19,
                    "People & time", group == 0, () -> { group = 0; m_169413_(); m_7856_(); }));
            m_142416_(new CompanionTheme.Button(x + 14 + (w - 24) / 2, y + 35, (w - 24) / 2, 19,
                    "Objects & scope", group == 1, () -> { group = 1; m_169413_(); m_7856_(); }));
            for (int i = 0; i < 3; i++) {
                final String key = keys[group][i];
                int top = y + 73 + i * 39;
                var input = m_142416_(new EditBox(f_96547_, x + 12, top, w - 24, 19,
                        Component.m_237113_(labels[group][i])));
                input.m_94199_(512);
                // Fields show the stored value, so switching groups keeps edits made in the other
                // group.
                input.m_94144_(values.getOrDefault(key, ""));
                input.m_94151_(s -> {
                    // Blank input removes the key and any other input is stored trimmed; the whole
                    // map is then revalidated.
                    if (s.isBlank()) values.remove(key); else values.put(key, s.trim());
                    check();
                });
                inputs.add(new Input(key, labels[group][i], input, top));
            }
            m_142416_(new CompanionTheme.Button(x + 10, y + h - 34, 63, 19, "Back", false, this::m_7379_));
            m_142416_(new CompanionTheme.Button(x + 79, y + h - 34, w - 89, 19, "Use these filters", true, () -> {
                check();
                // Only a valid set is applied: it replaces the dock's query, clears its cached
                // validation, stamps lastEdit for the 500 ms spacing in search, and returns to the
                // dock.
                if (checked.valid()) { query = serialize(); validation = null; lastEdit = System.currentTimeMillis(); f_96541_.m_91152_(DockedInspectorScreen.this); }
            }));
            check();
        }
        /**
         * Joins terms in map order: parsed order, with new keys appended and edited keys kept in
         * place.
         */
        private String serialize() { var out = new StringJoiner(" "); values.forEach((k, v) -> out.add(k + "=" + v)); return out.toString(); }
        private void check() { checked = DockedInspectorScreen.this.engine().validate("search", Map.of("query", serialize())); }
        @Override protected void renderCompanion(GuiGraphics c, int mx, int my, float delta) {
            CompanionTheme.box(c, x, y, w, h, 0xF20E1923);
            CompanionTheme.border(c, x, y, w, h, CompanionTheme.LINE);
            c.m_280509_(x + 1, y, x + w - 1, y + 2, CompanionTheme.GOLD);
            CompanionTheme.text(c, "L / FILTER EVIDENCE", x + 12, y + 14, CompanionTheme.GOLD);
            for (var input : inputs) {
                CompanionTheme.text(c, CompanionTheme.fit(input.label, w - 24), x + 12, input.top - 11, CompanionTheme.MUTED);
                if (checked.errors().containsKey(input.key)) CompanionTheme.text(c, CompanionTheme.fit(checked.errors().get(input.key), w - 24),
                        x + 12, input.top + 22, CompanionTheme.ERROR);
            }
            // On short docks the length counter is hidden while a field error is shown.
            boolean fieldError = inputs.stream().anyMatch(input -> checked.errors().containsKey(input.key));
            // The counter reads checked.utf16Length() against 220 and turns red while the set is
            // invalid.
            if (h >= 260 || !fieldError) {
                CompanionTheme.text(c, checked.utf16Length() + " / 220 UTF-16", x + 12, y + h - 48,
                        checked.valid() ? CompanionTheme.MUTED : CompanionTheme.ERROR);
            }
            // Panels taller than 250 px also get either up to three lines of joined errors or a
            // five-line usage note.
            if (!checked.valid() && h > 250) DockedInspectorScreen.this.wrap(c, String.join("; ", checked.errors().values()), x + 12, y + 195, w - 24, CompanionTheme.ERROR, 3);
            else if (h > 250) DockedInspectorScreen.this.wrap(c, "Changing filters takes effect when you press Nearby. Your position supplies the dimension and area. Previous results keep their original scope. Relative time resolves at server search start.", x + 12, y + 195, w - 24, CompanionTheme.MUTED, 5);
            renderChildren(c, mx, my, delta);
        }
        @Override public void m_86600_() {
            // A changed connection discards these filters and opens a new dock instead of
            // returning to the old one.
            if (DockedInspectorScreen.this.engine().connectionGeneration() != ownerGeneration) {
                f_96541_.m_91152_(new DockedInspectorScreen());
            }
        }
        @Override public boolean m_6375_(double mx, double my, int button) {
            // Unlike Back, an outside click passes null to m_91152_ directly instead of returning
            // to the dock.
            if (mx < x || mx > x + w || my < y || my > y + h) { f_96541_.m_91152_(null); return true; }
            return super.m_6375_(mx, my, button);
        }
        /**
         * Back returns to the owning dock without applying the edits.
         */
        @Override public void m_7379_() { f_96541_.m_91152_(DockedInspectorScreen.this); }
        @Override public boolean m_7043_() { return false; }

        private record Input(String key, String label, EditBox field, int top) {}
    }

    /**
     * feature null means no server capability is checked; allowed is evaluated on every tick.
     */
    private record Gate(CompanionTheme.Button button, String feature, BooleanSupplier allowed, String tooltip) {}
    /**
     * sample is the group's first event in list order and supplies its identity; count, breaks and
     * places are tallied in prepareLocalViews.
     */
    private record ActorGroup(Map<String, Object> sample, String actor, int count, int breaks, int places) {}
    /**
     * Text fitted to the width at preparation time, plus the row colour and hover tooltip.
     */
    private record DockRow(String identity, String object, String status, int color, Tooltip tooltip) {}

    /**
     * Event list drawn as a custom widget: 37 px rows, only visible ones painted, selection by
     * mouse and arrow keys, and Enter opening the Detail tab.
     */
    private final class DockList extends Button {
        private Tooltip displayedTooltip;
        DockList(int x, int y, int w, int h) {
            super(x, y, w, h, Component.m_237113_("Received evidence list"), b -> { }, f_252438_);
        }
        @Override public void m_87963_(GuiGraphics c, int mx, int my, float delta) { paint(c, mx, my); }
        public void renderWidget(GuiGraphics c, int mx, int my, float delta) { paint(c, mx, my); }

        private void paint(GuiGraphics c, int mx, int my) {
            // Clamps the shared scroll to the list; e.g. 10 rows (370 px) in a 100 px list allow
            // 0..270.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, events.size() * 37 - m_93694_())));
            // Clip and cull before text/tooltip work so very large local snapshots
            // are virtualized instead of measuring every hidden row every frame.
            c.m_280588_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_());
            // Visible range: scroll = 50 and height 100 give first = 1 and last = min(size, 150 /
            // 37 + 2) = 6, covering a partly visible row at each end.
            int first = scroll / 37;
            int last = Math.min(events.size(), (scroll + m_93694_()) / 37 + 2);
            int hovered = -1;
            for (int i = first; i < last; i++) {
                var e = events.get(i);
                int ry = m_252907_() + i * 37 - scroll;
                // A row is highlighted as selected only when its ID still matches, as selected()
                // requires.
                boolean selected = i == selection && str(e, "event_id").equals(selectedId);
                boolean hover = mx >= m_252754_() && mx < m_252754_() + m_5711_() && my >= ry && my < ry + 37;
                if (selected || hover) CompanionTheme.box(c, m_252754_(), ry, m_5711_() - 4, 35, selected ? 0xFF263E44 : CompanionTheme.RAISED);
                if (selected) c.m_280509_(m_252754_(), ry + 3, m_252754_() + 2, ry + 32, CompanionTheme.GOLD);
                c.m_280509_(m_252754_() + 5, ry + 36, m_252754_() + m_5711_() - 7, ry + 37, CompanionTheme.LINE);
                if (hover) hovered = i;
            }
            // Text goes in a second pass over the same rows; the index is checked against dockRows
            // because that list is filled separately from events.
            for (int i = first; i < last; i++) {
                int ry = m_252907_() + i * 37 - scroll;
                if (i < dockRows.size()) {
                    DockRow row = dockRows.get(i);
                    CompanionTheme.text(c, row.identity, m_252754_() + 7, ry + 3, CompanionTheme.TEXT);
                    CompanionTheme.text(c, row.object, m_252754_() + 7, ry + 14, CompanionTheme.MUTED);
                    CompanionTheme.text(c, row.status, m_252754_() + 7, ry + 25, row.color);
                }
            }
            c.m_280618_();
            Tooltip nextTooltip = hovered >= 0 && hovered < dockRows.size()
                    ? dockRows.get(hovered).tooltip : null;
            // The tooltip is passed to m_257544_ only when the hovered row's tooltip changes, not
            // on every frame.
            if (nextTooltip != displayedTooltip) {
                displayedTooltip = nextTooltip;
                m_257544_(nextTooltip);
            }
            if (m_93696_()) CompanionTheme.border(c, m_252754_(), m_252907_(), m_5711_(), m_93694_(), CompanionTheme.GOLD);
        }
        @Override public boolean m_6375_(double mx, double my, int button) {
            if (button == 0 && mx >= m_252754_() && mx < m_252754_() + m_5711_() && my >= m_252907_() && my < m_252907_() + m_93694_()) {
                // Row under the click: a click 50 px below the top with scroll 30 gives (50 + 30)
                // / 37 = 2. Clicks past the last row select nothing but still take focus.
                int i = ((int) my - m_252907_() + scroll) / 37;
                if (i < events.size()) select(i);
                m_93692_(true);
                DockedInspectorScreen.this.m_7522_(this);
                return true;
            }
            return false;
        }
        /**
         * Arrow keys move the selection and scroll it into view; with nothing selected either key
         * selects row 0. Enter opens the Detail tab only for a valid selection.
         */
        @Override public boolean m_7933_(int key, int scan, int mods) {
            int next = selection;
            if (key == GLFW.GLFW_KEY_DOWN) next = Math.min(events.size() - 1, selection + 1);
            if (key == GLFW.GLFW_KEY_UP) next = Math.max(0, selection - 1);
            if (key == GLFW.GLFW_KEY_ENTER && selected() != null) { tab = 3; scroll = 0; rebuild(); return true; }
            if (next != selection && next >= 0 && next < events.size()) {
                select(next);
                // Scrolls so the row is visible: moving above the view aligns its top, e.g. row 2
                // sets scroll 74; moving below aligns its bottom, e.g. row 5 in a 100 px list
                // gives 6 * 37 - 100 = 122.
                if (next * 37 < scroll) scroll = next * 37;
                if ((next + 1) * 37 > scroll + m_93694_()) scroll = (next + 1) * 37 - m_93694_();
                return true;
            }
            return super.m_7933_(key, scan, mods);
        }
    }

    /**
     * Actor summary list: 42 px rows highlighted for actorIndex or hover, where a click or Enter
     * immediately starts a nearby search for that actor.
     */
    private final class ActorList extends Button {
        ActorList(int x, int y, int w, int h) {
            super(x, y, w, h, Component.m_237113_(
                    "Actor summary of received records. Arrow keys navigate; Enter filters the actor nearby."),
                    b -> { }, f_252438_);
        }
        @Override public void m_87963_(GuiGraphics c, int mx, int my, float delta) { paint(c, mx, my); }
        public void renderWidget(GuiGraphics c, int mx, int my, float delta) { paint(c, mx, my); }

        private void paint(GuiGraphics c, int mx, int my) {
            // Clamped like the event list, but with 42 px rows.
            scroll = Math.max(0, Math.min(scroll, Math.max(0, actorGroups.size() * 42 - m_93694_())));
            c.m_280588_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_());
            int first = scroll / 42;
            int last = Math.min(actorGroups.size(), (scroll + m_93694_()) / 42 + 2);
            for (int i = first; i < last; i++) {
                int ry = m_252907_() + i * 42 - scroll;
                // Both the keyboard row and the hovered row get the raised box.
                if (i == actorIndex || mx >= m_252754_() && mx < m_252754_() + m_5711_()
                        && my >= ry && my < ry + 42) {
                    CompanionTheme.box(c, m_252754_(), ry, m_5711_() - 3, 39, CompanionTheme.RAISED);
                }
                c.m_280509_(m_252754_() + 7, ry + 41, m_252754_() + m_5711_() - 7,
                        ry + 42, CompanionTheme.LINE);
            }
            for (int i = first; i < last; i++) {
                ActorGroup group = actorGroups.get(i);
                int ry = m_252907_() + i * 42 - scroll;
                CompanionTheme.text(c, CompanionTheme.fit(group.actor, m_5711_() - 59),
                        m_252754_() + 8, ry + 5, CompanionTheme.TEXT);
                CompanionTheme.text(c, group.count + " logs", m_252754_() + m_5711_() - 47,
                        ry + 5, CompanionTheme.GOLD);
                CompanionTheme.text(c, CompanionTheme.fit("Break records " + group.breaks
                        + " · place records " + group.places, m_5711_() - 16),
                        m_252754_() + 8, ry + 18, CompanionTheme.MUTED);
                CompanionTheme.text(c, CompanionTheme.fit("Select to investigate this actor nearby",
                        m_5711_() - 16), m_252754_() + 8, ry + 29, CompanionTheme.TEAL);
            }
            c.m_280618_();
            if (m_93696_()) {
                CompanionTheme.border(c, m_252754_(), m_252907_(), m_5711_(), m_93694_(), CompanionTheme.GOLD);
            }
        }
        @Override public boolean m_6375_(double mx, double my, int button) {
            if (button == 0 && mx >= m_252754_() && mx < m_252754_() + m_5711_()
                    && my >= m_252907_() && my < m_252907_() + m_93694_()) {
                // e.g. a click 100 px below the top with scroll 0 selects group 2.
                int i = ((int) my - m_252907_() + scroll) / 42;
                if (i < actorGroups.size()) {
                    actorIndex = i;
                    chooseActor(actorGroups.get(i));
                }
                return true;
            }
            return false;
        }
        @Override public boolean m_7933_(int key, int scan, int mods) {
            if (key == GLFW.GLFW_KEY_DOWN) {
                // Down moves to the next group and scrolls just enough to show its bottom. On an
                // empty list actorIndex becomes -1, and Enter is held back by the isEmpty check.
                actorIndex = Math.min(actorGroups.size() - 1, actorIndex + 1);
                scroll = Math.max(scroll, (actorIndex + 1) * 42 - m_93694_());
                return true;
            }
            if (key == GLFW.GLFW_KEY_UP) {
                actorIndex = Math.max(0, actorIndex - 1);
                // Up scrolls back just enough to show the group's top edge.
                scroll = Math.min(scroll, actorIndex * 42);
                return true;
            }
            if (key == GLFW.GLFW_KEY_ENTER && !actorGroups.isEmpty()) {
                chooseActor(actorGroups.get(actorIndex));
                return true;
            }
            return super.m_7933_(key, scan, mods);
        }
    }
}
