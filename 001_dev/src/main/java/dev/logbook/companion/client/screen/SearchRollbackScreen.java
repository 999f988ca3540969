/*
 * Turns a search query into an area rollback preview. check rebuilds the rollback scope from the
 * query on every call and blocks it when the player is in another dimension, when the connection
 * lacks the selection or rewind_preview feature, when a rewind is in an active phase, or when the
 * engine rejects the query. Pressing Preview creates a SearchRollback handoff, which tick advances
 * with the player's dimension until it is submitted. The screen then opens the review screen with
 * the prior plan. Going back, or a new connection generation, cancels the handoff.
 */
package dev.logbook.companion.client.screen;

import co.renlarel.logbook.companion.core.ClientEngine;
import co.renlarel.logbook.companion.core.InvestigationScope;
import co.renlarel.logbook.companion.core.Models;
import co.renlarel.logbook.companion.core.QueryValidator;
import co.renlarel.logbook.companion.core.SearchRollback;

import dev.logbook.companion.client.CompanionClient;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class SearchRollbackScreen extends CompanionBaseScreen {
  private final Screen parent;
  private final String query;
  private final long generation;
  private InvestigationScope.Rollback scope;
  private SearchRollback handoff;
  private String error = "";
  private CompanionTheme.Button preview;
  private int x, y, w, h;

  public SearchRollbackScreen(Screen parent, String query) {
    super(Component.m_237113_("Preview rollback from search"));
    this.parent = parent;
    this.query = query;
    generation = CompanionClient.engine().connectionGeneration();
  }

  @Override protected void m_7856_() {
    // The panel is centred on screen, capped at 520 by 270 px, with margins on smaller screens.
    w = Math.min(520, f_96543_ - 24); h = Math.min(270, f_96544_ - 20);
    x = (f_96543_ - w) / 2; y = (f_96544_ - h) / 2;
    m_142416_(new CompanionTheme.Button(x + 12, y + h - 32, 85, 20,
        "Back", false, this::m_7379_));
    preview = m_142416_(new CompanionTheme.Button(x + w - 150, y + h - 32, 138, 20,
        "Preview rollback", true, () -> {
          // Checking first means a handoff is created only from a freshly validated scope.
          check();
          if (preview.f_93623_) handoff = new SearchRollback(CompanionClient.engine(), scope);
        }));
    check();
  }

  private void check() {
    error = ""; try {
      ClientEngine engine = CompanionClient.engine();
      // The dimension comes from the query's dimension term, or "" when there is none.
      scope = InvestigationScope.rollback(query, QueryValidator.terms(query).getOrDefault("dimension", ""));
      if (!scope.area().dimension().equals(Models.string(CompanionClient.playerLocation(), "dimension"))) {
        error = "Return to " + scope.area().dimension() + " to preview.";
      } else if (!engine.feature("selection") || !engine.feature("rewind_preview")) {
        error = "This server does not offer area rollback.";
      } else if (Set.of("scanning", "previewing", "persisting", "running", "paused",
          "waiting_storage").contains(Models.string(engine.state().rewind(), "phase"))) {
        error = "Finish or cancel the current preview/job first.";
      } else {
        Models.Validation validation = engine.validate("rewind_preview", Map.of("query", scope.query()));
        if (!validation.valid()) error = String.join("; ", validation.errors().values());
      }
    } catch (IllegalArgumentException e) { error = e.getMessage(); scope = null; }
    // A previous handoff must have stopped before another can start.
    preview.f_93623_ = error.isBlank() && (handoff == null || handoff.stopped());
  }

  @Override public void m_86600_() {
    if (generation != CompanionClient.engine().connectionGeneration()) {
      if (handoff != null) handoff.cancel();
      f_96541_.m_91152_(new DockedInspectorScreen());
      return;
    }
    // The handoff advances only while it is running, and it is given the player's current
    // dimension.
    if (handoff != null && !handoff.stopped()) {
      handoff.tick(Models.string(CompanionClient.playerLocation(), "dimension"));
      if (handoff.submitted()) {
        f_96541_.m_91152_(CompanionScreen.reviewAfterPreview(handoff.priorPlan()));
        return;
      }
    }
    check();
  }

  @Override protected void renderCompanion(GuiGraphics c, int mx, int my, float delta) {
    CompanionTheme.box(c, x, y, w, h, 0xF7101E29);
    CompanionTheme.border(c, x, y, w, h, CompanionTheme.GOLD);
    CompanionTheme.text(c, "LOGBOOK / PREVIEW ROLLBACK", x + 12, y + 13, CompanionTheme.GOLD);
    if (scope != null) {
      Map<String, String> terms = QueryValidator.terms(scope.query());
      CompanionTheme.text(c, CompanionTheme.fit(scope.area().bounds()
          + " · " + scope.area().volume() + " blocks", w - 24), x + 12, y + 37, CompanionTheme.TEXT);
      CompanionTheme.text(c, CompanionTheme.fit(scope.area().dimension(), w - 24),
          x + 12, y + 52, CompanionTheme.MUTED);
      // The time shown is since, else after, else "24h".
      CompanionTheme.text(c, CompanionTheme.fit("Who: "
          + terms.getOrDefault("player", "Everyone") + "   Time: "
          + terms.getOrDefault("since", terms.getOrDefault("after", "24h")), w - 24),
          x + 12, y + 75, CompanionTheme.TEXT);
      CompanionTheme.text(c, CompanionTheme.fit("Actions: "
          + terms.getOrDefault("action", "All matching actions"), w - 24),
          x + 12, y + 90, CompanionTheme.TEXT);
      // The object and outcome row appears only on panels at least 250 px tall, and the notes
      // below move down from y + 111 to y + 132 to make room.
      if (h >= 250) CompanionTheme.text(c, CompanionTheme.fit("Object: "
          + terms.getOrDefault("object", "Any") + " · Outcome: "
          + terms.getOrDefault("outcome", "Any"), w - 24), x + 12, y + 108, CompanionTheme.MUTED);
    }
    int notes = y + (h >= 250 ? 132 : 111);
    if (scope == null) wrapped(c, error, x + 12, y + 40, w - 24, CompanionTheme.WARNING, 4);
    wrapped(c, "Fresh scan of this area, including other pages. Relative time starts again. "
        + "Replaces your selection.", x + 12, notes, w - 24, CompanionTheme.MUTED, 3);
    wrapped(c, "Preview makes no changes. Applying may overwrite later work by others.",
        x + 12, notes + 38, w - 24, CompanionTheme.WARNING, 2);
    // Once a handoff exists, its message replaces the validation error in this line.
    CompanionTheme.text(c, CompanionTheme.fit(handoff != null ? handoff.message() : error, w - 24),
        x + 12, y + h - 47, CompanionTheme.WARNING);
    renderChildren(c, mx, my, delta);
  }

  @Override public void m_7379_() {
    // Cancelling first keeps a running handoff from continuing after the screen is left.
    if (handoff != null) handoff.cancel();
    f_96541_.m_91152_(parent);
  }

  @Override public boolean m_7043_() { return false; }

  private void wrapped(GuiGraphics c, String value, int left, int top, int width,
                       int color, int lines) {
    int row = 0;
    // Text is wrapped to the width and drawn at most lines rows, 11 px apart; any further rows are
    // dropped.
    for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(value), width)) {
      if (row >= lines) break;
      c.m_280649_(f_96547_, line, left, top + 11 * row++, color, false);
    }
  }
}
