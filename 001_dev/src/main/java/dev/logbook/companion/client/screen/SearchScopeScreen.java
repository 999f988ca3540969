/*
 * Builds a form for searching recorded activity. Area presets, a time-back field with period
 * shortcuts, a player field and action shortcuts all write into one shared InvestigationFilters
 * map, and query() turns that map into a query string with area scope added. Each choice button
 * changes state, then clears and rebuilds every widget so the accent highlights follow the current
 * selection. check() validates the built query with the engine after each rebuild and on every
 * tick, and enables the search button only when no error results. submit() reruns that check
 * before sending and opens the results screen once the search is sent.
 */
package dev.logbook.companion.client.screen;

import co.renlarel.logbook.companion.core.ClientEngine;
import co.renlarel.logbook.companion.core.InvestigationScope;
import co.renlarel.logbook.companion.core.Models;
import co.renlarel.logbook.companion.core.QueryValidator;
import co.renlarel.logbook.companion.core.SelectedArea;

import dev.logbook.companion.client.CompanionClient;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SearchScopeScreen extends CompanionBaseScreen {
    private final Screen parent;
    private final InvestigationFilters filters = new InvestigationFilters();
    /**
     * Connection generation seen at construction; tick compares it with the engine's current value
     * to notice a reconnect.
     */
    private final long generation;
    private int radius = 8;
    private int x, y, w, h;
    /**
     * One of "near", "selection" or "current". "current" leaves any box already in the filters
     * untouched.
     */
    private String areaMode = "near";
    private String error = "";
    private String message = "";
    private EditBox time;
    private EditBox actor;
    private CompanionTheme.Button search;

    public SearchScopeScreen(Screen parent, String query) {
        super(Component.m_237113_("Search activity"));
        this.parent = parent;
        this.generation = CompanionClient.engine().connectionGeneration();
        // A non-blank incoming query replaces the default filter values wholesale with its parsed
        // terms, so the form reopens showing that query's filters.
        if (!query.isBlank()) {
            filters.values.clear();
            filters.values.putAll(QueryValidator.terms(query));
        }
        // When the incoming query already carries a box, the screen starts in keep-area mode
        // instead of replacing that box with a nearby radius.
        if (!filters.get("box").isBlank()) areaMode = "current";
    }

    @Override
    protected void m_7856_() {
        w = Math.min(540, this.f_96543_ - 24);
        h = Math.min(286, this.f_96544_ - 20);
        x = (this.f_96543_ - w) / 2;
        y = (this.f_96544_ - h) / 2;

        // Four area buttons share the width after a 12-pixel margin on each side and three 4-pixel
        // gaps; with w = 540, (540 - 36) / 4 = 126.
        int areaWidth = (w - 36) / 4;
        int half = (w - 28) / 2;
        // Every choice sets state, then clears the widgets and reruns init. The edit boxes are
        // recreated from the filters, and typed text survives because their responders store it in
        // the filters immediately.
        choice(x + 12, y + 43, areaWidth, "Nearby 8", areaMode.equals("near") && radius == 8, () -> { areaMode = "near"; radius = 8; m_169413_(); m_7856_(); });
        choice(x + 16 + areaWidth, y + 43, areaWidth, "Nearby 15", areaMode.equals("near") && radius == 15, () -> { areaMode = "near"; radius = 15; m_169413_(); m_7856_(); });
        choice(x + 20 + areaWidth * 2, y + 43, areaWidth, "Selection", areaMode.equals("selection"), () -> { areaMode = "selection"; m_169413_(); m_7856_(); });
        choice(x + 24 + areaWidth * 3, y + 43, areaWidth, "Keep area", areaMode.equals("current"), () -> { areaMode = "current"; m_169413_(); m_7856_(); });

        time = this.m_142416_(new EditBox(this.f_96547_, x + 12, y + 82, half, 20, Component.m_237113_("How long back? 30m, 2h, 24h, 7d")));
        time.m_94199_(32);
        time.m_94144_(filters.get("since"));
        // A non-blank typed period clears "after", so a relative start and an absolute start are
        // not both sent.
        time.m_94151_(v -> { filters.set("since", v); if (!v.isBlank()) filters.set("after", ""); message = ""; });

        actor = this.m_142416_(new EditBox(this.f_96547_, x + 16 + half, y + 82, half, 20, Component.m_237113_("Player name or UUID; blank means everyone")));
        actor.m_94199_(36);
        actor.m_94144_(filters.get("player"));
        actor.m_94151_(v -> { filters.set("player", v); message = ""; });

        String[] periods = {"30m", "2h", "24h", "7d"};
        for (int i = 0; i < periods.length; i++) {
            String period = periods[i];
            choice(x + 12 + i * (areaWidth + 4), y + 107, areaWidth, period, filters.get("since").equals(period), () -> {
                // Preset periods clear both "after" and "before", while typing in the field clears
                // only "after".
                filters.set("since", period); filters.set("after", ""); filters.set("before", ""); m_169413_(); m_7856_();
            });
        }

        String[] actions = {"All", "Blocks", "Broken", "Placed", "Items"};
        // The Blocks entry sends a single "blocks" term when the engine reports
        // block_action_filter, and otherwise lists both block actions. All is the empty value, so
        // it is highlighted when no action filter is set.
        String[] filtersByAction = {"", CompanionClient.engine().feature("block_action_filter") ? "blocks" : "block.break,block.place", "block.break", "block.place", "item.drop,item.pickup"};
        // Five action buttons with four 4-pixel gaps; with w = 540, (540 - 40) / 5 = 100.
        int width = (w - 40) / 5;
        for (int i = 0; i < actions.length; i++) {
            String value = filtersByAction[i];
            choice(x + 12 + i * (width + 4), y + 145, width, actions[i], filters.get("action").equals(value), () -> { filters.set("action", value); m_169413_(); m_7856_(); });
        }

        choice(x + 12, y + h - 32, 70, "Back", false, this::m_7379_);
        // Marks Advanced with an asterisk when any key edited only through FilterScreen is
        // present, or when source is set to something other than blank or "local".
        boolean advanced = filters.values.keySet().stream().anyMatch(Set.of("after", "before", "object", "outcome", "mod", "servers", "cluster", "world")::contains)
                || !filters.get("source").isBlank() && !filters.get("source").equals("local");
        // FilterScreen receives this same filters object, so its edits are what init reads back
        // when this screen is shown again.
        choice(x + 88, y + h - 32, 86, advanced ? "Advanced *" : "Advanced", false, () -> f_96541_.m_91152_(new FilterScreen(this, filters, false)));
        search = choice(x + w - 116, y + h - 32, 104, "Search activity", true, this::submit);
        this.m_264313_(actor);
        // check() must run after search is assigned above, because it writes that button's active
        // flag.
        check();
    }

    private CompanionTheme.Button choice(int left, int top, int width, String label, boolean accent, Runnable action) {
        return this.m_142416_(new CompanionTheme.Button(left, top, width, 20, label, accent, action));
    }

    private String query() {
        String query = filters.query(false);
        // Near mode replaces any area term with a box around the player's current location using
        // the chosen radius (8 or 15).
        if (areaMode.equals("near")) query = InvestigationScope.withArea(query, InvestigationScope.nearby(CompanionClient.playerLocation(), radius));
        if (areaMode.equals("selection")) {
            Optional<SelectedArea> area = SelectedArea.from(CompanionClient.engine().state().rewind(), Models.string(CompanionClient.playerLocation(), "dimension"));
            // With no two-corner selection in the player's dimension this throws. check() catches
            // the exception and shows its message as the error.
            query = InvestigationScope.withArea(query, area.orElseThrow(() -> new IllegalArgumentException("Use Area to select two corners first.")));
        }
        // A "local" source is sent as an empty source value.
        return InvestigationScope.merge(query, filters.get("source").equals("local") ? Map.of("source", "") : Map.of());
    }

    private void check() {
        error = "";
        try {
            String query = query();
            ClientEngine engine = CompanionClient.engine();
            Models.Validation validation = engine.validate("search", Map.of("query", query));
            // A failed validation whose UTF-16 length exceeds 220 gets one short message;
            // otherwise the per-field errors are joined with "; ". A valid query still fails when
            // the engine lacks the feature for the chosen source, for example "local_search" when
            // source is blank.
            if (!validation.valid()) error = validation.utf16Length() > 220 ? "Too many filters for one search. Remove an advanced filter or use a player name." : String.join("; ", validation.errors().values());
            else if (!engine.feature(filters.get("source").isBlank() ? "local_search" : filters.get("source") + "_search")) error = "Search is unavailable. Check server access.";
        } catch (IllegalArgumentException e) { error = e.getMessage(); }
        // The search button is active only when the error is blank.
        search.f_93623_ = error.isBlank();
    }

    private void submit() {
        // Validates again because the button state may lag behind the last edit by up to a tick.
        check();
        if (!search.f_93623_) return;
        String query = query();
        Models.Submission result = CompanionClient.engine().search(query);
        // On success, opens the results view built from the same query. Otherwise the engine's
        // message stays shown until an edit clears it.
        if (result.sent()) f_96541_.m_91152_(CompanionScreen.fromQuery(query));
        else message = result.message();
    }

    @Override
    public void m_86600_() {
        // After a reconnect this form is dropped for the docked inspector; otherwise it
        // revalidates every tick.
        if (generation != CompanionClient.engine().connectionGeneration()) f_96541_.m_91152_(new DockedInspectorScreen());
        else check();
    }

    @Override
    protected void renderCompanion(GuiGraphics c, int mouseX, int mouseY, float delta) {
        CompanionTheme.box(c, x, y, w, h, 0xF7101E29);
        CompanionTheme.border(c, x, y, w, h, CompanionTheme.GOLD);
        CompanionTheme.text(c, "LOGBOOK / SEARCH ACTIVITY", x + 12, y + 12, CompanionTheme.GOLD);
        CompanionTheme.text(c, "WHERE", x + 12, y + 31, CompanionTheme.MUTED);
        CompanionTheme.text(c, "HOW LONG BACK?", x + 12, y + 70, CompanionTheme.MUTED);
        CompanionTheme.text(c, "WHO?  (blank = everyone)", x + 16 + (w - 28) / 2, y + 70, CompanionTheme.MUTED);
        CompanionTheme.text(c, "WHAT HAPPENED?", x + 12, y + 133, CompanionTheme.MUTED);
        // The location summary and hints are drawn only when the panel is at least 260 pixels
        // tall.
        if (h >= 260) {
            String location = areaMode.equals("near") ? "Within " + radius + " blocks of you in this dimension"
                    : areaMode.equals("selection") ? "Inside your confirmed selection"
                    : filters.get("box").isBlank() ? "No area boundary — searches the full chosen scope"
                    : "Area: " + filters.get("box") + " · " + filters.get("dimension");
            CompanionTheme.text(c, CompanionTheme.fit(location, w - 24), x + 12, y + 178, CompanionTheme.TEXT);
            CompanionTheme.text(c, CompanionTheme.fit("Search first. Preview rollback from the results when ready.", w - 24), x + 12, y + 193, CompanionTheme.MUTED);
            if (!filters.get("object").isBlank() || !filters.get("after").isBlank() || !filters.get("before").isBlank())
                CompanionTheme.text(c, CompanionTheme.fit("Advanced filters active — open Advanced to review.", w - 24), x + 12, y + 208, CompanionTheme.WARNING);
        }
        // An error takes precedence over the submit message and is drawn in the warning colour.
        CompanionTheme.text(c, CompanionTheme.fit(!error.isBlank() ? error : message, w - 24), x + 12, y + h - 47, error.isBlank() ? CompanionTheme.MUTED : CompanionTheme.WARNING);
        this.renderChildren(c, mouseX, mouseY, delta);
    }

    @Override public void m_7379_() { f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }
    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        // Enter (GLFW key 257) submits from any focused field.
        if (key == 257) { submit(); return true; }
        return super.m_7933_(key, scan, modifiers);
    }
}
