/*
 * Builds a compact AR tool strip that switches and filters the client's AR lens over received
 * evidence. It also holds two nested sub-screens: a scrollable scope readout and a paged picker
 * for the actor or action filter. Each button changes ArLens or CompanionClient state and then
 * calls refresh, which rebuilds every label, f_93623_ flag and tooltip from that shared state.
 * refresh also runs from m_86600_, so changes made elsewhere still show up here. The mode string
 * "historical" turns most activity controls off and fills the summary from the rewind data in the
 * engine's uiState map. Both sub-screens close once the engine's connection generation changes,
 * and closing either one hands control back to the same ArToolsScreen instance.
 */
package dev.logbook.companion.client.screen;

import co.renlarel.logbook.companion.core.ActivityLens;
import co.renlarel.logbook.companion.core.EvidenceText;

import dev.logbook.companion.client.ArLens;
import dev.logbook.companion.client.CompanionClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The strip's state lives in ArLens and CompanionClient. The fields here hold the widgets plus
 * cached, pre-fitted text that refresh rebuilds and renderCompanion draws.
 */
public final class ArToolsScreen extends CompanionBaseScreen {
    private int x;
    private int y;
    private int w;
    private int h;
    private CompanionTheme.Button enabled;
    private CompanionTheme.Button activity;
    private CompanionTheme.Button historical;
    private CompanionTheme.Button actor;
    private CompanionTheme.Button action;
    private CompanionTheme.Button range;
    private CompanionTheme.Button time;
    private CompanionTheme.Button previous;
    private CompanionTheme.Button next;
    private CompanionTheme.Button detail;
    private CompanionTheme.Button clear;
    private CompanionTheme.Button aim;
    private CompanionTheme.Button holograms;
    private CompanionTheme.Button searchPlayer;
    private CompanionTheme.Button teleport;
    private ArReadout readout;
    /**
     * Identity cache for the focused evidence map. refresh compares it by reference to decide
     * whether the summary and location text must be rebuilt. It is cleared on a mode change so the
     * text is rebuilt even when the map is the same object.
     */
    private Map<String, Object> preparedEvent;
    private String summary = "Search Nearby to receive evidence.";
    private String location = "";
    private String scope = "";
    private String preparedMode = "";
    private String displayScope = "";
    private String displaySummary = "";
    private String displayLocation = "";
    private String playerIdentity = "";
    /**
     * Time term used for a player search. refresh replaces it through searchSince, which also
     * falls back to "24h", so both paths agree on the default.
     */
    private String serverSince = "24h";

    public ArToolsScreen() {
        super(Component.m_237113_("Logbook AR tools \u2014 received evidence in the world"));
        // Opening the strip turns the lens on, so the tools act on visible markers from the first
        // frame.
        ArLens.setEnabled(true);
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 348 wide and sits 10 pixels in from the right and bottom of
        // f_96543_ by f_96544_. Every widget below is positioned relative to x and y.
        w = Math.min(348, f_96543_ - 20);
        h = 193;
        x = f_96543_ - w - 10;
        y = f_96544_ - h - 10;
        enabled = button(x + w - 91, y + 6, 53, "AR: on", () -> {
            ArLens.setEnabled(!ArLens.enabled());
            refresh();
        }, "Master switch for the AR lens. This only changes local visuals.", false);
        button(x + w - 32, y + 6, 23, "X", this::m_7379_, "Close the tool strip and return control to the world; the chosen AR lens remains visible.", false);
        int inner = w - 20;
        int gap = 4;
        // With w = 348, inner is 328 and the three 4-pixel gaps leave 316. Mode buttons get
        // 316*27/100 = 85 each and range gets 316*18/100 = 56. Time takes the rest, 90, so integer
        // rounding never leaves a hole at the row's right end.
        int modeWidth = ((inner - 3 * gap) * 27) / 100;
        int rangeWidth = ((inner - 3 * gap) * 18) / 100;
        int timeWidth = inner - 3 * gap - modeWidth * 2 - rangeWidth;
        activity = button(x + 10, y + 29, modeWidth, "Activity", () -> chooseMode("activity"), "View positions and actors from received investigation records. Search Nearby first to collect evidence.", true);
        historical = button(x + 14 + modeWidth, y + 29, modeWidth, "Historical", () -> chooseMode("historical"), "View received historical preview steps from the current server plan. This never changes live blocks.", false);
        range = button(x + 18 + modeWidth * 2, y + 29, rangeWidth, "32m", () -> {
            ArLens.cycleRange();
            refresh();
        }, "Local AR range: 16, 32 or 64 blocks. This does not extend the server search.", false);
        time = button(x + 22 + modeWidth * 2 + rangeWidth, y + 29, timeWidth, "All time", () -> {
            ArLens.cycleTimeWindow();
            refresh();
        }, "Local time filter over received evidence only. Unknown time is never treated as a known timestamp.", false);
        // Two-column rows split inner minus one 4-pixel gap: (328 - 4) / 2 = 162 per button at
        // full width.
        int half = (inner - 4) / 2;
        actor = button(x + 10, y + 52, half, "All actors", () -> f_96541_.m_91152_(new FilterPicker(true)),
                "Filter received activity by exact stored actor identity. This does not issue a new server search.", false);
        action = button(x + 14 + half, y + 52, half, "All actions", () -> f_96541_.m_91152_(new FilterPicker(false)),
                "Filter received activity by its stored action ID. Unknown actions remain available.", false);
        int small = 31;
        // Two 31-pixel arrow buttons plus four 4-pixel gaps are removed first. At full width that
        // leaves 250, split into Detail 97, Clear 70 and Nearby 83, the last taking the rounding
        // remainder.
        int remaining = inner - small * 2 - 16;
        int detailWidth = (remaining * 39) / 100;
        int clearWidth = (remaining * 28) / 100;
        int nearbyWidth = remaining - detailWidth - clearWidth;
        previous = button(x + 10, y + 75, small, "<", () -> {
            ArLens.cycleFocus(-1);
            refresh();
        }, "Focus the previous received hotspot. Left arrow is available when a text field is not focused.", false);
        next = button(x + 14 + small, y + 75, small, ">", () -> {
            ArLens.cycleFocus(1);
            refresh();
        }, "Focus the next received hotspot. Right arrow is available when a text field is not focused.", false);
        detail = button(x + 18 + small * 2, y + 75, detailWidth, "Detail", this::openDetail, "Read the focused event or review the exact historical plan. No teleport or apply is sent.", true);
        clear = button(x + 22 + small * 2 + detailWidth, y + 75, clearWidth, "Clear", () -> {
            ArLens.clearFilters();
            refresh();
        }, "Clear local activity filters. The server query and reviewed historical plan are unchanged.", false);
        button(x + 26 + small * 2 + detailWidth + clearWidth, y + 75, nearbyWidth, "Nearby", () -> f_96541_.m_91152_(new DockedInspectorScreen()),
                "Return to Nearby investigation to search an area, change server scope or load more evidence.", false);
        aim = button(x + 10, y + 98, half, "Aim: follow", () -> {
            ArLens.setAutoFocus(!ArLens.autoFocus());
            refresh();
        }, "Follow the received hotspot under your crosshair, or pin the current focus. Previous/Next pins focus automatically. This does not issue inspect commands.", false);
        holograms = button(x + 14 + half, y + 98, half, "Holograms: on", () -> {
            CompanionClient.setGhostModelsEnabled(!CompanionClient.ghostModelsEnabled());
            refresh();
        }, "Draw ghost models only for captured block states that can be rendered safely. Missing/unsupported evidence uses generic markers; no live blocks change.", false);
        // With no resolved player identity, the same button opens the server filters so a name or
        // UUID can be typed instead of searched blind. The label switches to match in refresh.
        searchPlayer = button(x + 10, y + 121, half, "Search player nearby", () -> {
                    if (playerIdentity.isBlank()) {
                        DockedInspectorScreen.openPlayerSearchFilters();
                    } else {
                        DockedInspectorScreen.searchPlayerNearby(playerIdentity, ArLens.range(), serverSince);
                    }
                },
                "Start a new local server search for this player around your current position. A chosen AR actor is resolved to its exact stored player UUID/name; other names can be entered in the server filters.",
                false);
        teleport = button(x + 14 + half, y + 121, half, "Teleport to evidence", CompanionClient::reviewTeleport,
                "Review a server-proposed safe landing near this evidence. Server update required for evidence teleport.",
                false);
        // The readout covers the three text lines that renderCompanion draws at y+147 to y+173.
        // Clicking it, or pressing Enter on it, opens the ScopeDrawer with the full unfitted text.
        readout = m_142416_(new ArReadout(x + 9, y + 144, w - 18, 41));
        // The first refresh fills every label and flag right after creation, so the placeholder
        // labels above are never left in place.
        refresh();
    }

    /**
     * All strip buttons share a height of 19. Each is registered through m_142416_ and given its
     * hint as a tooltip, and the accent flag is passed through to CompanionTheme.Button.
     */
    private CompanionTheme.Button button(int bx, int by, int bw, String label, Runnable action, String hint, boolean accent) {
        CompanionTheme.Button created = m_142416_(new CompanionTheme.Button(bx, by, bw, 19, label, accent, action));
        created.m_257544_(Tooltip.m_257550_(Component.m_237113_(hint)));
        return created;
    }

    /**
     * Choosing a mode also forces the lens on. Overlays are turned on only for historical mode,
     * and only when rewind steps already exist, so an empty plan does not switch them on.
     */
    private void chooseMode(String mode) {
        ArLens.setMode(mode);
        ArLens.setEnabled(true);
        if (mode.equals("historical") && hasPreview()) CompanionClient.setOverlaysEnabled(true);
        refresh();
    }

    /**
     * In historical mode Detail opens CompanionScreen at index 1 to review the plan. Otherwise it
     * opens detail for the focused evidence.
     */
    private void openDetail() {
        if (historical()) {
            f_96541_.m_91152_(new CompanionScreen(1));
        } else {
            CompanionClient.openFocusedDetail();
        }
    }

    @Override
    public void m_86600_() {
        refresh();
    }

    /**
     * Returns early until the widgets exist, because every line after this dereferences them.
     */
    private void refresh() {
        if (enabled == null) return;
        boolean history = historical();
        boolean preview = hasPreview();
        // A mode switch drops the cached event. This matters after historical mode has overwritten
        // summary and location: without the reset, switching back to activity would keep showing
        // rewind text for the same focused map.
        if (!preparedMode.equals(ArLens.mode())) {
            preparedMode = ArLens.mode();
            preparedEvent = null;
        }
        label(enabled, ArLens.enabled() ? "AR: on" : "AR: off");
        label(activity, history ? "Activity" : "\u2022 Activity");
        label(historical, history ? "\u2022 Historical" : "Historical");
        label(actor, history ? "Plan actor scope" : optionLabel(ArLens.actors(), ArLens.actorFilter(), "All actors"));
        label(action, history ? "Plan action scope" : optionLabel(ArLens.actions(), ArLens.actionFilter(), "All actions"));
        // Range, time and both filter buttons have f_93623_ set only outside historical mode,
        // because historical scope comes from the reviewed server plan.
        actor.f_93623_ = action.f_93623_ = range.f_93623_ = time.f_93623_ = !history;
        if (history) {
            Tooltip hint = Tooltip.m_257550_(Component.m_237113_("Historical scope belongs to the reviewed server plan. Change actor, action or time in Rewind, then preview and review again."));
            actor.m_257544_(hint);
            action.m_257544_(hint);
        } else {
            actor.m_257544_(Tooltip.m_257550_(Component.m_237113_("Local actor filter: " + optionLabel(ArLens.actors(), ArLens.actorFilter(), "all received actors") + ". The server query is unchanged.")));
            action.m_257544_(Tooltip.m_257550_(Component.m_237113_("Local action filter: " + optionLabel(ArLens.actions(), ArLens.actionFilter(), "all received actions") + ". The server query is unchanged.")));
        }
        label(range, ArLens.range() + " blocks");
        label(time, String.valueOf(ArLens.timeWindow()));
        // The focus arrows need activity mode and at least one visible hotspot. The same rule
        // guards the arrow keys handled in m_7933_, except those keys do not check the count.
        previous.f_93623_ = next.f_93623_ = !history && ArLens.visibleCount() > 0;
        label(detail, history ? "Review plan" : "Detail");
        // Detail stays available in historical mode, where it reviews the plan; otherwise it needs
        // a non-empty focused event.
        detail.f_93623_ = history || !CompanionClient.focusedEvidence().isEmpty();
        clear.f_93623_ = !history;
        label(aim, ArLens.autoFocus() ? "Aim: follow" : "Focus: pinned");
        aim.f_93623_ = !history;
        label(holograms, CompanionClient.ghostModelsEnabled() ? "Holograms: on" : "Holograms: off");
        // Hologram toggling stays available in historical mode only when a preview exists to draw
        // ghosts for.
        holograms.f_93623_ = !history || preview;
        Map<String, Object> event = CompanionClient.focusedEvidence();
        // Comparison is by reference: a new map instance from focusedEvidence triggers
        // reformatting even with equal contents, while the same instance skips the EvidenceText
        // calls on every tick.
        if (event != preparedEvent) {
            preparedEvent = event;
            summary = event.isEmpty() ? "Search Nearby, then focus a received hotspot." : EvidenceText.summary(event);
            location = event.isEmpty() ? "" : EvidenceText.location(event) + " \u00b7 " + EvidenceText.utc(event);
        }
        if (history) {
            Map<String, Object> state = CompanionClient.engine().uiState();
            Map<String, Object> rewind = map(state, "rewind");
            String transport = string(state, "rewindMessage");
            // Priority order: a non-blank rewindMessage wins, then a preview line such as
            // "Historical preview · <phase> · 12 received steps", and finally a prompt to open
            // Review plan.
            summary = !transport.isBlank() ? transport : preview
                    ? "Historical preview \u00b7 " + string(rewind, "phase") + " \u00b7 " + listSize(state.get("rewindSteps")) + " received steps"
                    : "No received historical preview. Open Review plan to begin.";
            location = "Ghosts are visual only \u00b7 " + CompanionClient.ghostModelCap() + " model cap \u00b7 unsupported states use markers";
        }
        // uiState is read again here because the historical block's copy is scoped to that branch,
        // and the snapshot is needed in both modes.
        Map<String, Object> state = CompanionClient.engine().uiState();
        Map<String, Object> snapshot = map(state, "snapshot");
        // The player identity and time term are recomputed on every refresh, so the search button
        // always uses the current actor filter and time window.
        playerIdentity = selectedPlayer();
        serverSince = searchSince(snapshot);
        searchPlayer.f_93623_ = !history && CompanionClient.engine().feature("local_search");
        label(searchPlayer, playerIdentity.isBlank() ? "Search name / UUID" : "Search player nearby");
        searchPlayer.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                "New server search / local / current position \u00b1" + ArLens.range()
                        + " blocks / previous " + serverSince + " / player "
                        + (playerIdentity.isBlank() ? "entered in server filters" : playerIdentity)
                        + ". This replaces pending asynchronous investigation work. AR filters alone never search the server.")));
        // Teleport review needs both capability flags. The tooltip first reports a missing
        // capability, ahead of the historical-mode reason.
        boolean travelCapabilities = CompanionClient.engine().feature("teleport") && CompanionClient.engine().feature("teleport_preview");
        teleport.f_93623_ = !history && travelCapabilities && !CompanionClient.focusedEvidence().isEmpty();
        teleport.m_257544_(Tooltip.m_257550_(Component.m_237113_(!travelCapabilities
                ? "Server update required: evidence teleport needs destination preview and teleport capabilities."
                : history
                ? "Choose a received investigation event before teleport review."
                : "Review a server-proposed safe landing near this evidence. No movement occurs until you confirm that landing.")));
        // Only one quality prefix is shown, in the order incomplete, old rows, partial.
        // Boolean.TRUE.equals treats a missing or non-boolean value as false.
        String quality = Boolean.TRUE.equals(state.get("incomplete")) ? "INCOMPLETE \u00b7 "
                : Boolean.TRUE.equals(state.get("oldRows")) ? "OLD SNAPSHOT \u00b7 "
                : Boolean.TRUE.equals(snapshot.get("partial")) ? "PARTIAL \u00b7 " : "";
        // Activity example: a partial snapshot with 3 of 10 hotspots visible gives "PARTIAL · 3 /
        // 10 received · local filters".
        scope = history
                ? Boolean.TRUE.equals(state.get("rewindIncomplete")) ? "INCOMPLETE REVIEW / historical preview" : "HISTORICAL PREVIEW / exact reviewed scope"
                : quality + ArLens.visibleCount() + " / " + ArLens.totalCount() + " received \u00b7 local filters";
        // Fitted copies are built here rather than in renderCompanion. The scope line gets 12
        // fewer pixels than the other two lines.
        displayScope = CompanionTheme.fit(scope, w - 34);
        displaySummary = CompanionTheme.fit(summary, w - 22);
        // With no focused location, the lens scope message fills the third line instead of leaving
        // it blank.
        displayLocation = CompanionTheme.fit(location.isBlank() ? ArLens.scopeMessage() : location, w - 22);
        // The readout receives the complete, unfitted text plus snapshot details. ArReadout.update
        // ignores it when unchanged, so most ticks cost only a string comparison.
        readout.update(scope + "\n" + summary + "\n" + location + "\n" + ArLens.scopeMessage()
                + "\nServer source: " + string(snapshot, "source")
                + "\nServer filters: " + string(snapshot, "filters")
                + "\nCoverage: " + string(snapshot, "message")
                + "\nClose the strip to move and aim in the world. No server request is sent by AR filters.");
    }

    @Override
    protected void renderCompanion(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        CompanionTheme.box(g, x, y, w, h, 0xF20E1923);
        CompanionTheme.border(g, x, y, w, h, CompanionTheme.LINE);
        // A 2-pixel band along the top edge is teal in historical mode and gold otherwise. The
        // scope line below uses the same colour choice.
        g.m_280509_(x + 1, y, x + w - 1, y + 2, historical() ? CompanionTheme.TEAL : CompanionTheme.GOLD);
        CompanionTheme.text(g, "L / AR LENS", x + 10, y + 11, CompanionTheme.GOLD);
        CompanionTheme.text(g, displayScope, x + 11, y + 147, historical() ? CompanionTheme.TEAL : CompanionTheme.GOLD);
        CompanionTheme.text(g, displaySummary, x + 11, y + 160, CompanionTheme.TEXT);
        CompanionTheme.text(g, displayLocation, x + 11, y + 173, CompanionTheme.MUTED);
        renderChildren(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click anywhere outside the panel closes the strip instead of reaching the widgets.
        if (mouseX < x || mouseX > x + w || mouseY < y || mouseY > y + h) {
            m_7379_();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Either the workspace key or the AR key closes the strip, so the key that opened it also
        // dismisses it.
        if (CompanionClient.WORKSPACE_KEY.m_90832_(key, scan) || CompanionClient.AR_KEY.m_90832_(key, scan)) {
            m_7379_();
            return true;
        }
        // GLFW key 263 is the left arrow and 262 the right. Outside historical mode they match the
        // < and > buttons, and outside that mode they are consumed before super sees them.
        if (!historical() && key == 263) {
            ArLens.cycleFocus(-1);
            refresh();
            return true;
        }
        if (!historical() && key == 262) {
            ArLens.cycleFocus(1);
            refresh();
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private boolean historical() {
        return ArLens.mode().equals("historical");
    }

    /**
     * A preview counts as present when uiState holds a non-empty rewindSteps list. A missing or
     * non-list value counts as zero.
     */
    private boolean hasPreview() {
        return listSize(CompanionClient.engine().uiState().get("rewindSteps")) > 0;
    }

    /**
     * Resolves the player to search for. With an actor filter set, the first received event whose
     * actor ID matches the filter stands in for the focused event. Otherwise the focused event is
     * used as is.
     */
    private String selectedPlayer() {
        String filter = ArLens.actorFilter();
        Map<String, Object> event = CompanionClient.focusedEvidence();
        if (!filter.isBlank()) {
            Object rows = CompanionClient.engine().uiState().get("events");
            if (rows instanceof List<?> list) {
                for (Object row : list) {
                    if (row instanceof Map<?, ?> raw && ActivityLens.actorId((Map<String, Object>) raw).equals(filter)) {
                        event = (Map<String, Object>) raw;
                        break;
                    }
                }
            }
        }
        // If the filter matched no row, event is still the focused one. When its actor differs
        // from the filter, nothing is returned, so a search never targets an actor other than the
        // filtered one.
        if (!filter.isBlank() && !ActivityLens.actorId(event).equals(filter)) return "";
        // Only events whose actor_kind is "player" give an identity. A non-empty actor_id is
        // preferred, and actor_name is the fallback.
        if (!"player".equals(string(event, "actor_kind"))) return "";
        String id = string(event, "actor_id");
        return id.isBlank() ? string(event, "actor_name") : id;
    }

    /**
     * Picks the search time term. A local window of the form digits plus one of s, m, h, d or w,
     * such as "7d", is used directly. Otherwise a "since=" term from the snapshot filters is used,
     * so "radius=32 since=3d" gives "3d", and failing both the result is "24h".
     */
    private static String searchSince(Map<String, Object> snapshot) {
        String local = ArLens.timeWindow();
        if (local.matches("[0-9]+[smhdw]")) return local;
        for (String term : string(snapshot, "filters").split("\\s+")) {
            if (term.startsWith("since=") && term.substring(6).matches("[0-9]+[smhdw]")) {
                return term.substring(6);
            }
        }
        return "24h";
    }

    /**
     * The message is replaced only when its text differs, so refreshing on every tick does not
     * rebuild unchanged components.
     */
    private static void label(CompanionTheme.Button button, String label) {
        if (!button.m_6035_().getString().equals(label)) button.m_93666_(Component.m_237113_(label));
    }

    /**
     * A null or blank id means no filter and yields the given "all" text. A known id yields its
     * option label, and an id absent from the options is shown raw.
     */
    private static String optionLabel(List<ArLens.Option> options, String id, String all) {
        if (id == null || id.isBlank()) return all;
        for (ArLens.Option option : options) if (option.id().equals(id)) return option.label();
        return id;
    }

    /**
     * Missing keys and null values both become "", so callers can use isBlank and concatenate
     * without null checks.
     */
    private static String string(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static int listSize(Object value) {
        return value instanceof List<?> list ? list.size() : 0;
    }

    /**
     * Anything other than a map under the key yields an empty immutable map, so chained lookups
     * never see null.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> state, String key) {
        return state.get(key) instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    /**
     * An almost invisible button over the readout area. Its message holds the whole readout text,
     * but paint draws only a border and an "i" mark, because renderCompanion draws the fitted
     * lines beneath it.
     */
    private final class ArReadout extends Button {
        private String lastText = "";
        ArReadout(int x, int y, int w, int h) {
            super(x, y, w, h, Component.m_237113_("AR scope and focused evidence"),
                    click -> f_96541_.m_91152_(new ScopeDrawer()), f_252438_);
            m_257544_(Tooltip.m_257550_(Component.m_237113_(
                    "Received evidence only.\nClick or press Enter for full scope.\nNo server action.")));
        }

        /**
         * Skips rebuilding the message when the text has not changed since the last call. lastText
         * is also what ScopeDrawer copies as its body.
         */
        void update(String text) {
            if (text.equals(lastText)) return;
            lastText = text;
            m_93666_(Component.m_237113_(text + " Press Enter to open the full scope readout."));
        }

        /**
         * Both render entry points delegate to paint so the widget looks the same whichever one is
         * called.
         */
        public void m_87963_(GuiGraphics g, int mx, int my, float delta) { paint(g); }
        public void renderWidget(GuiGraphics g, int mx, int my, float delta) { paint(g); }

        private void paint(GuiGraphics g) {
            // The border appears only when m_93696_ or m_274382_ is true, and it is gold in the
            // m_93696_ case.
            if (m_93696_() || m_274382_()) {
                CompanionTheme.border(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(),
                        m_93696_() ? CompanionTheme.GOLD : CompanionTheme.LINE);
            }
            CompanionTheme.text(g, "i", m_252754_() + m_5711_() - 8, m_252907_() + 3, CompanionTheme.MUTED);
        }
    }

    private final class ScopeDrawer extends CompanionBaseScreen {
        /**
         * The body is copied once when the drawer is built, so later refreshes of the strip do not
         * change text that is already open.
         */
        private final String body = ArToolsScreen.this.readout.lastText;
        /**
         * The connection generation at creation time. m_86600_ closes the drawer once the engine
         * reports a different one.
         */
        private final long generation = CompanionClient.engine().connectionGeneration();
        private List<FormattedCharSequence> lines = List.of();
        private int px;
        private int py;
        private int pw;
        private int ph;
        private int scroll;
        private int bodyHeight;

        ScopeDrawer() {
            super(Component.m_237113_("AR scope and captured evidence"));
        }

        @Override
        protected void m_7856_() {
            pw = Math.min(348, f_96543_ - 20);
            ph = Math.min(294, f_96544_ - 20);
            px = f_96543_ - pw - 10;
            py = f_96544_ - ph - 10;
            // The body area excludes room for the header and the Back button. With ph at its cap
            // of 294 it is 219 pixels, or about 19 lines at 11 pixels each.
            bodyHeight = ph - 75;
            ArrayList<FormattedCharSequence> prepared = new ArrayList<>();
            // The -1 limit keeps trailing empty paragraphs. Blank paragraphs become a single
            // space, so each still produces one line and the spacing between sections is
            // preserved.
            for (String paragraph : body.split("\n", -1)) {
                prepared.addAll(f_96547_.m_92923_(
                        Component.m_237113_(paragraph.isBlank() ? " " : paragraph), pw - 30));
            }
            // The lines are built once per layout pass, then frozen so paint and move read a fixed
            // size.
            lines = List.copyOf(prepared);
            ScopeContent content = m_142416_(new ScopeContent(px + 10, py + 33, pw - 20, bodyHeight));
            m_264313_(content);
            m_142416_(new CompanionTheme.Button(px + 10, py + ph - 31, 100, 20,
                    "Back to AR", false, this::m_7379_));
        }

        @Override
        protected void renderCompanion(GuiGraphics g, int mx, int my, float delta) {
            CompanionTheme.box(g, px, py, pw, ph, 0xF70E1923);
            CompanionTheme.border(g, px, py, pw, ph, CompanionTheme.GOLD);
            CompanionTheme.text(g, "AR / SCOPE & EVIDENCE", px + 10, py + 12, CompanionTheme.GOLD);
            CompanionTheme.text(g, "Local readout \u00b7 scroll to read", px + 117, py + ph - 25, CompanionTheme.MUTED);
            renderChildren(g, mx, my, delta);
        }

        private void move(int amount) {
            // Scroll is clamped between 0 and the content height minus bodyHeight, at 11 pixels
            // per line. With 30 lines and a body of 219 the maximum is 330 - 219 = 111, and short
            // content clamps to 0.
            scroll = Math.max(0, Math.min(Math.max(0, lines.size() * 11 - bodyHeight), scroll + amount));
        }

        public boolean m_6050_(double mx, double my, double amount) {
            // One wheel notch scrolls 22 pixels, two lines. A positive amount moves toward the
            // top.
            move((int) (-amount * 22));
            return true;
        }

        /**
         * The four-argument scroll overload passes only the vertical amount on to the older form.
         */
        public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
            return m_6050_(mx, my, vertical);
        }

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            if (mx < px || mx > px + pw || my < py || my > py + ph) {
                m_7379_();
                return true;
            }
            return super.m_6375_(mx, my, button);
        }

        @Override
        public void m_86600_() {
            // Closes the drawer once the connection generation moves on, since the copied body
            // then describes an outdated connection.
            if (generation != CompanionClient.engine().connectionGeneration()) m_7379_();
        }

        @Override
        public void m_7379_() {
            f_96541_.m_91152_(ArToolsScreen.this);
        }

        @Override
        public boolean m_7043_() {
            return false;
        }

        private final class ScopeContent extends Button {
            ScopeContent(int x, int y, int w, int h) {
                super(x, y, w, h, Component.m_237113_(body
                        + " Arrow keys or Page Up and Page Down scroll the readout."), click -> {}, f_252438_);
            }

            public void m_87963_(GuiGraphics g, int mx, int my, float delta) { paint(g); }
            public void renderWidget(GuiGraphics g, int mx, int my, float delta) { paint(g); }

            /**
             * Draws only the lines that can fall inside the box. At scroll 33 with height 219,
             * first is 3 and last is min(size, 252/11 + 2) = min(size, 24). The +2 covers partly
             * visible lines at both edges, and the surrounding m_280588_ and m_280618_ calls use
             * the widget's bounds.
             */
            private void paint(GuiGraphics g) {
                g.m_280588_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_());
                int first = scroll / 11;
                int last = Math.min(lines.size(), (scroll + m_93694_()) / 11 + 2);
                for (int i = first; i < last; ++i) {
                    g.m_280649_(f_96547_, lines.get(i), m_252754_() + 3,
                            m_252907_() + i * 11 - scroll, CompanionTheme.MUTED, false);
                }
                g.m_280618_();
                if (lines.size() * 11 > m_93694_()) {
                    // The thumb is proportional to the visible share, with a minimum of 12. With
                    // 30 lines (330 pixels) in 219, the thumb is 219*219/330 = 145. At the maximum
                    // scroll of 111 its top is 74*111/111 = 74, so it ends exactly at the bottom.
                    int thumb = Math.max(12, m_93694_() * m_93694_() / (lines.size() * 11));
                    int top = (int) ((double) ((m_93694_() - thumb) * scroll)
                            / (lines.size() * 11 - m_93694_()));
                    g.m_280509_(m_252754_() + m_5711_() - 2, m_252907_(),
                            m_252754_() + m_5711_(), m_252907_() + m_93694_(), CompanionTheme.LINE);
                    g.m_280509_(m_252754_() + m_5711_() - 2, m_252907_() + top,
                            m_252754_() + m_5711_(), m_252907_() + top + thumb, CompanionTheme.GOLD);
                }
                if (m_93696_()) {
                    CompanionTheme.border(g, m_252754_() - 2, m_252907_() - 2, m_5711_() + 4,
                            m_93694_() + 4, CompanionTheme.LINE);
                }
            }

            /**
             * GLFW keys: down and up scroll 22 pixels, and page down and page up scroll one body
             * height minus a line, keeping one line of overlap. Home jumps to 0. End asks move for
             * scroll + amount = Integer.MAX_VALUE, which does not overflow and clamps to the
             * maximum.
             */
            @Override public boolean m_7933_(int key, int scan, int mods) {
                if (key == 264) {
                    move(22);
                    return true;
                }
                if (key == 265) {
                    move(-22);
                    return true;
                }
                if (key == 267) {
                    move(bodyHeight - 11);
                    return true;
                }
                if (key == 266) {
                    move(11 - bodyHeight);
                    return true;
                }
                if (key == 268) {
                    scroll = 0;
                    return true;
                }
                if (key == 269) {
                    move(Integer.MAX_VALUE - scroll);
                    return true;
                }
                return super.m_7933_(key, scan, mods);
            }
        }
    }

    /**
     * Paged, searchable list of received actors or actions. Picking a row sets the matching ArLens
     * filter and returns to the strip.
     */
    private final class FilterPicker extends CompanionBaseScreen {
        private final boolean actors;
        private final List<ArLens.Option> options;
        private final Consumer<String> choose;
        private final long generation = CompanionClient.engine().connectionGeneration();
        private final List<CompanionTheme.Button> rows = new ArrayList<>();
        private List<ArLens.Option> filtered = List.of();
        private EditBox filter;
        private CompanionTheme.Button previousPage;
        private CompanionTheme.Button nextPage;
        private int px;
        private int py;
        private int pw;
        private int ph;
        private int offset;

        FilterPicker(boolean actors) {
            super(Component.m_237113_(actors ? "Filter received actors" : "Filter received actions"));
            this.actors = actors;
            // The same picker serves both filters. Only the setter chosen here and the option
            // source differ.
            this.choose = actors ? ArLens::setActorFilter : ArLens::setActionFilter;
            ArrayList<ArLens.Option> values = new ArrayList<>();
            // Exactly one clearing row, with a blank id, is placed first. Blank ids coming from
            // ArLens are skipped, so choosing the top row always clears the filter.
            values.add(new ArLens.Option("", actors ? "All received actors" : "All received actions"));
            for (ArLens.Option value : actors ? ArLens.actors() : ArLens.actions()) {
                if (!value.id().isBlank()) values.add(value);
            }
            // The options are fixed when the picker opens. Evidence received while it is open
            // appears only after reopening it.
            options = List.copyOf(values);
        }

        @Override
        protected void m_7856_() {
            pw = Math.min(332, f_96543_ - 20);
            ph = Math.min(242, f_96544_ - 20);
            px = f_96543_ - pw - 10;
            py = f_96544_ - ph - 10;
            // rows is emptied before refilling so it holds only the buttons created in this layout
            // pass.
            rows.clear();
            filter = m_142416_(new EditBox(f_96547_, px + 10, py + 33, pw - 20, 19,
                    Component.m_237113_("Find a received " + (actors ? "actor" : "action"))));
            filter.m_94199_(256);
            // On every text change the callback returns to the first page before refiltering, so a
            // narrower match set is never shown from a page that is now out of range.
            filter.m_94151_(value -> {
                offset = 0;
                updateRows();
            });
            // As many 22-pixel rows as fit between the search box and the footer, with at least 3.
            // With ph at 242 that is (242 - 109) / 22 = 6.
            int count = Math.max(3, (ph - 109) / 22);
            for (int i = 0; i < count; ++i) {
                int slot = i;
                rows.add(m_142416_(new CompanionTheme.Button(px + 10, py + 59 + i * 22,
                        pw - 20, 19, "", false, () -> {
                    // Each row button maps to offset plus its slot. Clicking a slot past the end
                    // of the filtered list does nothing.
                    int index = offset + slot;
                    if (index < filtered.size()) {
                        choose.accept(filtered.get(index).id());
                        m_7379_();
                    }
                })));
            }
            previousPage = m_142416_(new CompanionTheme.Button(px + 10, py + ph - 32, 55, 20, "<", false, () -> {
                // Paging moves by a whole page. Moving back floors at 0, and moving forward is
                // clamped afterwards by updateRows.
                offset = Math.max(0, offset - rows.size());
                updateRows();
            }));
            nextPage = m_142416_(new CompanionTheme.Button(px + 70, py + ph - 32, 55, 20, ">", false, () -> {
                offset += rows.size();
                updateRows();
            }));
            if (actors) {
                // The server-name button fills the gap between the paging buttons and Back, 92
                // pixels at full width. f_93623_ follows the engine's local_search capability.
                CompanionTheme.Button server = m_142416_(new CompanionTheme.Button(px + 130, py + ph - 32,
                        pw - 240, 20, "Search name", false,
                        DockedInspectorScreen::openPlayerSearchFilters));
                server.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                        "Enter any player name or UUID in the server query filters, then press Nearby. This is separate from local filtering of received actors.")));
                server.f_93623_ = CompanionClient.engine().feature("local_search");
            }
            m_142416_(new CompanionTheme.Button(px + pw - 100, py + ph - 32, 90, 20,
                    "Back", false, this::m_7379_));
            // The null checks in updateRows cover any call made before both paging buttons exist
            // in this pass.
            updateRows();
            m_264313_(filter);
        }

        private void updateRows() {
            // Matching is a case-insensitive substring test on either the id or the label. An
            // empty query matches every option, because contains("") is true.
            String query = filter.m_94155_().trim().toLowerCase(Locale.ROOT);
            filtered = options.stream()
                    .filter(option -> option.id().toLowerCase(Locale.ROOT).contains(query)
                            || option.label().toLowerCase(Locale.ROOT).contains(query))
                    .toList();
            // Offset is clamped so the page starts at a real option, or at 0 when nothing matches.
            // For example, offset 12 with 5 matches becomes 4.
            offset = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - 1)));
            for (int i = 0; i < rows.size(); ++i) {
                CompanionTheme.Button row = rows.get(i);
                int index = offset + i;
                // Rows past the filtered list get both f_93624_ and f_93623_ set to false. Visible
                // rows take the label and a tooltip showing the id, or the clearing hint for the
                // blank id.
                row.f_93624_ = index < filtered.size();
                row.f_93623_ = row.f_93624_;
                if (row.f_93624_) {
                    ArLens.Option value = filtered.get(index);
                    label(row, value.label());
                    row.m_257544_(Tooltip.m_257550_(Component.m_237113_(
                            value.label() + "\n" + (value.id().isBlank() ? "Clear this local filter" : value.id()))));
                }
            }
            if (previousPage != null) previousPage.f_93623_ = offset > 0;
            // Next is available only when options remain past this page. With 14 matches and 6
            // rows, offset 6 gives 12 < 14, while offset 12 gives 18, which is not below 14.
            if (nextPage != null) nextPage.f_93623_ = offset + rows.size() < filtered.size();
        }

        @Override
        protected void renderCompanion(GuiGraphics g, int mx, int my, float delta) {
            CompanionTheme.box(g, px, py, pw, ph, 0xFA0E1923);
            CompanionTheme.border(g, px, py, pw, ph, CompanionTheme.GOLD);
            CompanionTheme.text(g, actors ? "LOCAL / RECEIVED ACTORS" : "LOCAL / RECEIVED ACTIONS",
                    px + 10, py + 12, CompanionTheme.GOLD);
            CompanionTheme.text(g, CompanionTheme.fit(
                    filtered.size() + " matching options \u00b7 server scope unchanged", pw - 20),
                    px + 10, py + ph - 46, CompanionTheme.MUTED);
            renderChildren(g, mx, my, delta);
        }

        @Override
        public void m_86600_() {
            // Closes the picker when the connection generation changes, since its option list
            // belongs to the earlier connection.
            if (generation != CompanionClient.engine().connectionGeneration()) m_7379_();
        }

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            if (mx < px || mx > px + pw || my < py || my > py + ph) {
                m_7379_();
                return true;
            }
            return super.m_6375_(mx, my, button);
        }

        @Override
        public boolean m_7933_(int key, int scan, int mods) {
            // GLFW key 257 is Enter. When the query leaves exactly one match, Enter picks it
            // without a click, including the clearing row.
            if (key == 257 && filtered.size() == 1) {
                choose.accept(filtered.get(0).id());
                m_7379_();
                return true;
            }
            return super.m_7933_(key, scan, mods);
        }

        @Override
        public void m_7379_() {
            f_96541_.m_91152_(ArToolsScreen.this);
        }

        @Override
        public boolean m_7043_() {
            return false;
        }
    }
}
