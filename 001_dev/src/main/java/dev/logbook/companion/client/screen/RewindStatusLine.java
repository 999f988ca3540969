/*
 * Renders a one-line status widget for the rewind workflow. update reads the engine state map and
 * picks a prefix and colour from the pending and incomplete flags and the server phase. It then
 * builds a multi-line full text that becomes both the widget message and its tooltip. paint draws
 * only the first line, trimmed to the widget width. Pressing the button does nothing.
 */
package dev.logbook.companion.client.screen;

import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class RewindStatusLine extends Button {
  private final Font font;
  private String caption = "";
  private String lastMessage = "";
  private int color = CompanionTheme.MUTED;

  RewindStatusLine(Font font, int x, int y, int width, int height) {
    super(x, y, width, height, Component.m_237113_("Historical preview status"),
        b -> {}, f_252438_);
    this.font = font;
  }

  void update(Map<String, Object> state) {
    Object raw = state.get("rewind");
    // A rewind value that is not a map is treated as empty, so every lookup on it yields "".
    Map<?, ?> rewind = raw instanceof Map<?, ?> map ? map : Map.of();
    boolean pending = Boolean.TRUE.equals(state.get("rewindPending"));
    boolean incomplete = Boolean.TRUE.equals(state.get("rewindIncomplete"));
    String transport = string(state, "rewindMessage"), phase = string(rewind, "phase");
    String server = string(rewind, "message");
    // Precedence runs pending, then incomplete, then the failed or waiting_storage phase, so a
    // pending load hides a failed phase.
    String prefix = pending ? "LOADING REVIEW"
        : incomplete ? "INCOMPLETE REVIEW"
        : phase.equals("failed") ? "FAILED" : phase.equals("waiting_storage") ? "STORAGE WAIT" : "STATUS";
    // The transport message is preferred. The server message gets its own line only when it is
    // non-blank and differs from the shown text.
    String message = transport.isBlank() ? server : transport;
    if (message.isBlank()) message = "Select an area, preview, then load and review the exact plan.";
    String full = prefix + " · " + message + "\nServer phase: " + (phase.isBlank() ? "selecting" : phase);
    if (!server.isBlank() && !server.equals(message)) full += "\nServer: " + server;
    full += "\nDimension: " + string(rewind, "dimension") + "\nFirst: "
        + string(rewind, "first") + " · second: " + string(rewind, "second");
    if (incomplete) {
      full += "\nRequested incomplete pages: " + state.getOrDefault("incompleteRewindPages", "")
          + ". Earlier received rows are retained. Apply remains disabled.";
    }
    // The colour is warning while pending; error when incomplete or failed; warning for
    // waiting_storage or paused; muted otherwise.
    color = pending ? CompanionTheme.WARNING : !incomplete && !phase.equals("failed")
        ? (phase.equals("waiting_storage") || phase.equals("paused")
        ? CompanionTheme.WARNING : CompanionTheme.MUTED) : CompanionTheme.ERROR;
    // The colour above is still refreshed on every call, but the caption and tooltip are rebuilt
    // only when the text changes.
    if (full.equals(lastMessage)) return;
    lastMessage = full;
    String visible = prefix + " · " + message;
    // Text wider than the width minus 10 is cut to the width minus 20 and given an ellipsis. For a
    // 200 px widget, captions over 190 px are cut to 180 px.
    caption = font.m_92895_(visible) > m_5711_() - 10
        ? font.m_92834_(visible, m_5711_() - 20) + "…" : visible;
    m_93666_(Component.m_237113_(full));
    m_257544_(Tooltip.m_257550_(Component.m_237113_(full)));
  }

  /**
   * Both render overrides draw the same widget through paint.
   */
  public void m_87963_(GuiGraphics c, int mouseX, int mouseY, float delta) {
    paint(c);
  }

  public void renderWidget(GuiGraphics c, int mouseX, int mouseY, float delta) {
    paint(c);
  }

  private void paint(GuiGraphics c) {
    c.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), CompanionTheme.RAISED);
    // A 2 px stripe in the status colour marks the left edge.
    c.m_280509_(m_252754_(), m_252907_(), m_252754_() + 2, m_252907_() + m_93694_(), color);
    // The offset (height - 8) / 2 centres 8 px tall text vertically.
    c.m_280056_(font, caption, m_252754_() + 5, m_252907_() + (m_93694_() - 8) / 2, color, false);
    if (m_93696_()) CompanionTheme.border(c, m_252754_(), m_252907_(), m_5711_(), m_93694_(), CompanionTheme.GOLD);
  }

  private static String string(Map<?, ?> map, String key) {
    Object value = map.get(key);
    return value == null ? "" : String.valueOf(value);
  }
}
