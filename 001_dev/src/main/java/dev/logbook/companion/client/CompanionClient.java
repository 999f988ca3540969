/*
 * Keeps the client-side companion state in static fields and connects the game client to a
 * ClientEngine, which sends commands through send and gets system chat text through receive. tick
 * handles the three key mappings and opens screens. frame counts render frames, runs engine.tick
 * and drops focused evidence once the connection generation or snapshot session has moved on.
 * synchronizeConnection runs at the start of openScreen, tick, openArScreen and frame; it reacts
 * to a new packet listener, a changed dimension or a lost operator or command signal by resetting
 * overlays, caches and engine state. When the logbook.companion.fixture system property is true,
 * connection tracking and disconnect handling are skipped, so an engine installed by
 * useFixtureEngine runs on its own.
 */
package dev.logbook.companion.client;

import co.renlarel.logbook.companion.core.ClientEngine;
import co.renlarel.logbook.companion.core.Models;

import com.mojang.blaze3d.platform.InputConstants;

import dev.logbook.companion.client.mixin.KeyBindingAccessor;
import dev.logbook.companion.client.screen.ArToolsScreen;
import dev.logbook.companion.client.screen.CompanionScreen;
import dev.logbook.companion.client.screen.DockedInspectorScreen;
import dev.logbook.companion.client.screen.TeleportReviewScreen;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class CompanionClient {
  /**
   * All three mappings use one category string. The first static initializer registers that
   * category with an order one above the largest existing value, or 8 when there are none.
   */
  public static final KeyMapping WORKSPACE_KEY = new KeyMapping("key.logbook_companion.workspace", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F8, "key.categories.logbook_companion");
  public static final KeyMapping INSPECT_KEY = new KeyMapping("key.logbook_companion.inspect", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F9, "key.categories.logbook_companion");
  public static final KeyMapping AR_KEY = new KeyMapping("key.logbook_companion.ar", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F10, "key.categories.logbook_companion");
  private static ClientEngine engine;
  /**
   * receive and send compare incoming and outgoing traffic against this listener; null means no
   * connection is being tracked.
   */
  private static volatile ClientPacketListener connectedHandler;
  private static String dimension;
  private static boolean overlays;
  private static boolean selectionOverlay;
  private static boolean pinnedHud;
  private static boolean activityMarkers;
  private static boolean ghostModels;
  /**
   * Starts at 32 and is kept within 4..32 by setGhostModelCap.
   */
  private static int ghostModelCap;
  private static boolean focusedLocation;
  /**
   * focusedGeneration and focusedSession record the engine generation and snapshot session that
   * were current when the evidence was focused; frame clears the evidence as soon as either one
   * differs.
   */
  private static Map<String, Object> focusedEvidence; private static long focusedGeneration; private static String focusedSession; private static int overlayCap; private static long lastFrameNanos; private static long renderFrame;
  /**
   * The two observed flags only ever turn on until the next new connection or disconnect, and
   * revoked is set once per connection. This makes permission loss trigger a single shutdown
   * instead of repeating every frame.
   */
  private static boolean observedOperator; private static boolean observedCommand; private static volatile boolean revoked; private static boolean helloAttempted;
  static { var categories = KeyBindingAccessor.logbook$categories(); categories.putIfAbsent("key.categories.logbook_companion", categories.values().stream().mapToInt(Integer::intValue).max().orElse(7) + 1); }
  static { engine = new ClientEngine(CompanionClient::send); dimension = ""; ghostModelCap = 32; focusedLocation = true; focusedEvidence = Map.of(); focusedGeneration = -1L; focusedSession = ""; overlayCap = 128; }
  private CompanionClient() {}
  public static void initialize() {}
  public static ClientEngine engine() { return engine; }
  public static boolean overlaysEnabled() { return overlays; }
  public static boolean selectionOverlayEnabled() { return selectionOverlay; }
  /**
   * Enabling an overlay resets the HistoricalOverlay budget, so it starts fresh; disabling leaves
   * the budget alone.
   */
  public static void setSelectionOverlayEnabled(boolean enabled) { selectionOverlay = enabled; if (enabled) HistoricalOverlay.resetBudget(); }
  public static void setOverlaysEnabled(boolean enabled) { overlays = enabled; if (enabled) HistoricalOverlay.resetBudget(); }
  public static boolean pinnedHudEnabled() { return pinnedHud; }
  public static boolean activityMarkersEnabled() { return activityMarkers; }
  public static void setActivityMarkersEnabled(boolean enabled) { activityMarkers = enabled; if (enabled) HistoricalOverlay.resetBudget(); }
  public static void setPinnedHudEnabled(boolean enabled) { pinnedHud = enabled; }
  public static boolean ghostModelsEnabled() { return ghostModels; }
  public static void setGhostModelsEnabled(boolean enabled) { ghostModels = enabled; if (enabled) HistoricalOverlay.resetBudget(); }
  public static int ghostModelCap() { return ghostModelCap; }
  /**
   * Values are clamped, so 100 becomes 32 and 0 becomes 4.
   */
  public static void setGhostModelCap(int cap) { ghostModelCap = Math.max(4, Math.min(32, cap)); }
  public static boolean focusedLocationEnabled() { return focusedLocation; }
  public static void setFocusedLocationEnabled(boolean enabled) { focusedLocation = enabled; if (enabled) HistoricalOverlay.resetBudget(); }
  public static Map<String, Object> focusedEvidence() { return focusedEvidence; }
  /**
   * The event is copied into an insertion-ordered read-only map, so later changes to the caller's
   * map do not leak in. A null snapshot is recorded as an empty session.
   */
  public static void setFocusedEvidence(Map<String, Object> event) { focusedEvidence = Collections.unmodifiableMap(new LinkedHashMap<>(event)); focusedGeneration = engine.connectionGeneration(); var snapshot = engine.state().snapshot(); focusedSession = snapshot == null ? "" : snapshot.session(); }
  public static int overlayCap() { return overlayCap; }
  /**
   * Values are clamped, so 500 becomes 128 and 1 becomes 8.
   */
  public static void setOverlayCap(int cap) { overlayCap = Math.max(8, Math.min(128, cap)); }
  public static long lastFrameNanos() { return lastFrameNanos; }
  public static long renderFrame() { return renderFrame; }
  public static String dimension() { return dimension; }
  /**
   * Returns an empty map while f_91074_ or f_91073_ is null; otherwise returns the dimension id
   * string and integer block coordinates.
   */
  public static Map<String, Object> playerLocation() {
    Minecraft client = Minecraft.m_91087_();
    if (client.f_91074_ == null || client.f_91073_ == null) return Map.of();
    BlockPos position = client.f_91074_.m_20183_();
    return Map.of("dimension", client.f_91073_.m_46472_().m_135782_().toString(), "x", position.m_123341_(), "y", position.m_123342_(), "z", position.m_123343_());
  }
  /**
   * Throws unless the fixture system property is true. The current engine is closed before the
   * swap, and helloAttempted is cleared so the next openScreen sends hello to the replacement.
   */
  public static void useFixtureEngine(ClientEngine replacement) {
    if (!Boolean.getBoolean("logbook.companion.fixture")) throw new IllegalStateException("Fixture mode disabled");
    engine.close(); engine = Objects.requireNonNull(replacement); helloAttempted = false;
  }
  /**
   * With no level loaded, CompanionScreen is shown; otherwise DockedInspectorScreen is shown.
   * hello is sent at most once between resets of helloAttempted.
   */
  public static void openScreen() {
    Minecraft client = Minecraft.m_91087_();
    synchronizeConnection(client);
    client.m_91152_(client.f_91073_ == null ? new CompanionScreen() : new DockedInspectorScreen());
    if (!helloAttempted) { helloAttempted = true; engine.hello(); }
  }
  public static void tick() {
    Minecraft client = Minecraft.m_91087_();
    synchronizeConnection(client);
    // Each loop runs until m_90859_ returns false. A press closes any companion screen, and opens
    // one only when f_91080_ is null, so a non-companion screen is never replaced.
    while (WORKSPACE_KEY.m_90859_()) {
      if (isCompanionScreen()) client.m_91152_(null);
      else if (client.f_91080_ == null) openScreen();
    }
    while (INSPECT_KEY.m_90859_()) if (client.f_91080_ == null) inspectCrosshair();
    while (AR_KEY.m_90859_()) {
      if (isCompanionScreen()) client.m_91152_(null);
      else if (client.f_91080_ == null) openArScreen();
    }
    ArLens.tick();
  }

  public static void openArScreen() {
    Minecraft client = Minecraft.m_91087_(); synchronizeConnection(client);
    // Without a level, or when availability is anything other than READY, the press falls back to
    // the main companion screen and the AR lens stays as it was.
    if (client.f_91073_ == null || engine.state().availability() != Models.Availability.READY) { openScreen(); return; }
    ArLens.setEnabled(true); client.m_91152_(new ArToolsScreen());
  }

  public static void openFocusedDetail() {
    if (!focusedEvidence.isEmpty()) Minecraft.m_91087_().m_91152_(DockedInspectorScreen.focusedDetail());
  }

  /**
   * Does nothing unless both teleport features are reported and some evidence is focused; the
   * screen that is current at that moment is handed to the review screen.
   */
  public static void reviewTeleport() {
    Minecraft client = Minecraft.m_91087_();
    if (engine.feature("teleport") && engine.feature("teleport_preview") && !focusedEvidence.isEmpty()) client.m_91152_(new TeleportReviewScreen(client.f_91080_));
  }

  /**
   * Matches by package-name prefix, so every screen class in that package counts, including
   * ArToolsScreen and TeleportReviewScreen.
   */
  public static boolean isCompanionScreen() {
    Screen screen = Minecraft.m_91087_().f_91080_; return screen != null && screen.getClass().getName().startsWith("dev.logbook.companion.client.screen.");
  }
  /**
   * The unavailable message names the key currently bound to WORKSPACE_KEY. A sent request opens
   * the companion screen to show the result; a refused one shows the engine's message instead.
   */
  public static void inspectCrosshair() {
    Minecraft client = Minecraft.m_91087_();
    if (client.f_91074_ == null) return;
    if (!engine.feature("inspect")) { client.f_91074_.m_5661_(Component.m_237113_("Logbook inspect unavailable. Open " + WORKSPACE_KEY.m_90863_().getString() + " to check access and capabilities."), true); return; }
    var submitted = engine.request("inspect", Map.of());
    if (submitted.sent()) { openScreen(); } else client.f_91074_.m_5661_(Component.m_237113_(submitted.message()), true);
  }
  public static void frame() {
    // The frame is counted before the engine tick, so it is counted even if the tick throws;
    // lastFrameNanos measures only this method's own work.
    renderFrame++;
    long start = System.nanoTime();
    synchronizeConnection(Minecraft.m_91087_());
    engine.tick();
    // A null snapshot counts as an empty session, matching how setFocusedEvidence recorded it.
    var snapshot = engine.state().snapshot(); if (focusedGeneration != engine.connectionGeneration() || !focusedSession.equals(snapshot == null ? "" : snapshot.session())) focusedEvidence = Map.of();
    ArLens.synchronize();
    lastFrameNanos = System.nanoTime() - start;
  }

  /**
   * Must see f_91074_, f_91073_ and a listener all present before it compares anything; a partly
   * loaded client counts as disconnected.
   */
  private static void synchronizeConnection(Minecraft client) {
    if (Boolean.getBoolean("logbook.companion.fixture")) return;
    ClientPacketListener handler = client.m_91403_();
    if (handler == null || client.f_91074_ == null || client.f_91073_ == null) {
      // disconnected runs only on the change from tracked to untracked, not on every call while
      // offline.
      if (connectedHandler != null) disconnected();
      return;
    }
    // A different listener object means a new connection. The old engine connection is closed
    // before connect, and all per-connection flags are cleared. The identity is f_105363_ of
    // m_91089_ when present, otherwise "local:" plus the integrated server's m_5462_ value, or
    // "local:world".
    if (handler != connectedHandler) {
      if (connectedHandler != null) engine.disconnect();
      connectedHandler = handler;
      String identity = client.m_91089_() == null ? "local:" + (client.m_91092_() == null ? "world" : client.m_91092_().m_129910_().m_5462_()) : client.m_91089_().f_105363_;
      engine.connect(identity); observedOperator = false; observedCommand = false; revoked = false; helloAttempted = false; dimension = client.f_91073_.m_46472_().m_135782_().toString(); engine.dimensionChanged(dimension);
    }
    String currentDimension = client.f_91073_.m_46472_().m_135782_().toString();
    // Changing dimension turns ghost models off and clears overlay caches, because captured
    // positions belong to the old dimension.
    if (!dimension.equals(currentDimension)) { dimension = currentDimension; ghostModels = false; HistoricalOverlay.clearCaches(); engine.dimensionChanged(currentDimension); }
    boolean operator = client.f_91074_.m_20310_(4);
    boolean advertised = handler.m_105146_().getRoot().getChild("logbook") != null;
    // Revokes only after something was seen and then lost. For example, observedOperator is true
    // and m_20310_(4) now returns false, or a logbook command node was seen and is now missing
    // from the command tree. Focused evidence and the pinned HUD are left untouched.
    if (!revoked && (observedOperator && !operator || observedCommand && !advertised)) { revoked = true; overlays = false; selectionOverlay = false; activityMarkers = false; ghostModels = false; HistoricalOverlay.clearCaches(); engine.permissionRevoked(); }
    // Recorded after the check, so the first frame that sees operator or the command can never
    // count as a loss.
    observedOperator |= operator; observedCommand |= advertised;
  }

  /**
   * Resets more than revocation does: the pinned HUD, focused evidence and the AR lens are cleared
   * as well.
   */
  public static void disconnected() {
    if (Boolean.getBoolean("logbook.companion.fixture")) return;
    connectedHandler = null;
    dimension = "";
    overlays = false; selectionOverlay = false; pinnedHud = false; activityMarkers = false; focusedEvidence = Map.of(); ArLens.reset(); ghostModels = false; HistoricalOverlay.clearCaches(); observedOperator = false; observedCommand = false;
    revoked = false;
    helloAttempted = false;
    engine.disconnect();
  }
  public static boolean receive(ClientPacketListener handler, String text) {
    // Text from a listener other than the tracked one, or text arriving after revocation, never
    // reaches the engine; only the PREFIX test decides the result.
    if (handler != connectedHandler || revoked) return text.startsWith(ClientEngine.PREFIX);
    // The generation is captured now, so the engine can tell whether the scheduled unknownCommand
    // call still belongs to the current connection.
    long generation = engine.connectionGeneration();
    // The server hides /logbook from players it does not allow, so a hello gets the game's reply.
    if (text.startsWith("Unknown or incomplete command")) Minecraft.m_91087_().execute(() -> engine.unknownCommand(generation));
    return engine.receiveSystemText(generation, text);
  }
  /**
   * Drops the command when access was revoked, no connection is tracked, the tracked listener is
   * no longer current, or f_91074_ is null. Operator status is checked again before each send, and
   * losing it revokes instead of sending.
   */
  private static void send(String command) {
    Minecraft client = Minecraft.m_91087_();
    ClientPacketListener handler = connectedHandler;
    if (revoked || handler == null || handler != client.m_91403_() || client.f_91074_ == null) return;
    if (observedOperator && !client.f_91074_.m_20310_(4)) {
      revoked = true; overlays = false; selectionOverlay = false; activityMarkers = false; ghostModels = false; HistoricalOverlay.clearCaches(); engine.permissionRevoked(); return;
    }
    handler.m_246623_(command);
  }
}
