/*
 * Form for scoping a rewind preview of the area currently selected in the engine state. The player
 * sets how far back to look and, optionally, whose actions to include, and these edits are written
 * into a filter map that serializes to the preview query. The constructor snapshots the selection
 * and the connection generation. In init, field responders rewrite the filters and call check,
 * which enables Preview only after local pattern checks and engine validation pass. check runs
 * again every tick, so a changed selection or a new connection is noticed. submit sends the
 * preview and, on success, opens the review screen.
 */
package dev.logbook.companion.client.screen;

import co.renlarel.logbook.companion.core.ClientEngine;
import co.renlarel.logbook.companion.core.InvestigationScope;
import co.renlarel.logbook.companion.core.Models;
import co.renlarel.logbook.companion.core.QueryValidator;

import dev.logbook.companion.client.CompanionClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class RewindScopeScreen extends CompanionBaseScreen {
  private final Screen parent;
  private final long generation;
  private final Map<String, Object> selection;
  private EditBox duration;
  private EditBox actor;
  private CompanionTheme.Button go;
  private String error = "";
  private String submissionMessage = "";
  private int x, y, w, h;
  private final Map<String, String> filters = new LinkedHashMap<>();

  RewindScopeScreen(Screen parent) { this(parent, "since=24h"); }

  RewindScopeScreen(Screen parent, String query) {
    super(Component.m_237113_("Rewind selected area"));
    this.parent = parent;
    generation = CompanionClient.engine().connectionGeneration();
    selection = CompanionClient.engine().state().rewind();
    // Source, server, cluster, location and limit terms are dropped from the incoming query. Only
    // the remaining terms, together with the since and player values edited here, reach the
    // preview query.
    filters.putAll(QueryValidator.terms(query));
    for (String key : List.of("source", "servers", "cluster", "world", "dimension", "box", "limit")) {
      filters.remove(key);
    }
    // Example: the query "player=Steve" becomes the filters player=Steve and since=24h. A query
    // that already carries after keeps that term and gets no since.
    if (!filters.containsKey("since") && !filters.containsKey("after")) {
      filters.put("since", "24h");
    }
  }

  @Override protected void m_7856_() {
    // The panel sits against the right edge with a 12 px margin and is centred vertically. On a
    // 1000 px wide screen, w is 400 and x is 588.
    w = Math.min(400, f_96543_ - 24);
    h = Math.min(238, f_96544_ - 24);
    x = f_96543_ - w - 12;
    y = (f_96544_ - h) / 2;
    duration = m_142416_(new EditBox(f_96547_, x + 14, y + 63, w - 28, 20,
        Component.m_237113_("How long back? For example 30m, 2h, 7d")));
    duration.m_94199_(32);
    duration.m_94144_(filters.getOrDefault("since", ""));
    actor = m_142416_(new EditBox(f_96547_, x + 14, y + 107, w - 28, 20,
        Component.m_237113_("Whose actions? Player name or UUID; blank includes everyone")));
    actor.m_94199_(36);
    actor.m_94144_(filters.getOrDefault("player", ""));
    // A non-blank duration removes any after term, so the two time bounds never stand together. A
    // blank duration removes only since.
    duration.m_94151_(s -> {
      if (s.isBlank()) filters.remove("since");
      else { filters.put("since", s.trim()); filters.remove("after"); }
      // Clearing submissionMessage stops a stale send failure from staying on screen after an
      // edit.
      submissionMessage = ""; check();
    });
    actor.m_94151_(s -> {
      if (s.isBlank()) filters.remove("player"); else filters.put("player", s.trim());
      submissionMessage = ""; check();
    });
    m_142416_(new CompanionTheme.Button(x + 14, y + h - 32, 84, 20,
        "Back", false, this::m_7379_));
    go = m_142416_(new CompanionTheme.Button(x + w - 144, y + h - 32, 130, 20,
        "Preview changes", true, this::submit));
    m_264313_(duration);
    check();
  }

  private String query() {
    return InvestigationScope.serialize(filters);
  }

  /**
   * The comparison is false when the snapshot lacks either corner list, when the corners or
   * dimension differ from the current state, or when the connection generation has changed.
   */
  private boolean sameSelection() {
    Map<String, Object> current = CompanionClient.engine().state().rewind();
    return generation == CompanionClient.engine().connectionGeneration()
        && Objects.equals(selection.get("dimension"), current.get("dimension"))
        && selection.get("first") instanceof List && selection.get("second") instanceof List
        && Objects.equals(selection.get("first"), current.get("first"))
        && Objects.equals(selection.get("second"), current.get("second"));
  }

  private void check() {
    // check is skipped until init has created the Preview button.
    if (go == null) return;
    ClientEngine engine = CompanionClient.engine();
    error = "";
    if (!sameSelection()) error = "Select two corners first, then reopen Rewind.";
    else if (!engine.feature("rewind_preview")) error = "Rewind is unavailable on this connection.";
    else if (!filters.containsKey("after")
        && !duration.m_94155_().trim().matches("[1-9][0-9]{0,5}[mhd]")) {
      error = "How long: enter a duration such as 30m, 2h or 7d.";
    } else if (!actor.m_94155_().isBlank()
        && !actor.m_94155_().trim().matches("[A-Za-z0-9_]{1,16}|[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
      error = "Whose actions: enter a player name or UUID.";
    } else {
      // The engine's own validation runs only after every local check has passed.
      Models.Validation validation = engine.validate("rewind_preview", Map.of("query", query()));
      if (!validation.valid()) error = String.join("; ", validation.errors().values());
    }
    go.f_93623_ = error.isEmpty();
  }

  private void submit() {
    // Checking again here catches state that changed since the last tick.
    check();
    if (!go.f_93623_) return;
    // The plan in place before sending is passed on so the review screen receives it alongside the
    // new preview.
    String prior = Models.string(CompanionClient.engine().state().rewind(), "plan");
    Models.Submission result = CompanionClient.engine().rewindPreview(query());
    if (result.sent()) f_96541_.m_91152_(CompanionScreen.reviewAfterPreview(prior));
    else submissionMessage = result.message();
  }

  @Override public void m_86600_() {
    if (generation != CompanionClient.engine().connectionGeneration()) {
      f_96541_.m_91152_(new DockedInspectorScreen());
      return;
    }
    check();
  }

  @Override protected void renderCompanion(GuiGraphics c, int mx, int my, float delta) {
    CompanionTheme.box(c, x, y, w, h, 0xF7101E29);
    CompanionTheme.border(c, x, y, w, h, CompanionTheme.GOLD);
    CompanionTheme.text(c, "REWIND SELECTED AREA", x + 14, y + 13, CompanionTheme.GOLD);
    CompanionTheme.text(c, CompanionTheme.fit(Models.string(selection, "dimension") + " / "
            + selection.getOrDefault("first", "unset") + " to "
            + selection.getOrDefault("second", "unset"), w - 28), x + 14, y + 32, CompanionTheme.MUTED);
    CompanionTheme.text(c, "How long back?", x + 14, y + 51, CompanionTheme.TEXT);
    CompanionTheme.text(c, "Whose actions?  (blank = everyone)", x + 14, y + 95, CompanionTheme.TEXT);
    CompanionTheme.text(c, CompanionTheme.fit("Preview only · "
        + filters.getOrDefault("action", "all matching actions"), w - 28), x + 14, y + 140, CompanionTheme.MUTED);
    CompanionTheme.text(c, CompanionTheme.fit(
        "An actor filter can overwrite later work by others.", w - 28), x + 14, y + 153, CompanionTheme.WARNING);
    // A validation error takes precedence over the last submission message.
    String issue = error.isEmpty() ? submissionMessage : error;
    if (!issue.isEmpty()) {
      CompanionTheme.text(c, CompanionTheme.fit(issue, w - 28), x + 14, y + h - 48, CompanionTheme.ERROR);
    }
    renderChildren(c, mx, my, delta);
  }

  @Override public void m_7379_() { f_96541_.m_91152_(parent); }
  @Override public boolean m_7043_() { return false; }
}
