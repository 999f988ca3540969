// Stand-in for the game client (Minecraft 1.20.1 as Forge patches it; Mojang name, SRG members): not part of the product.
// No window: a frame runs queued tasks, ticks as real time asks (20 a second), renders the world (Forge's level-render
// event) and draws the HUD and the open screen into recording GuiGraphics, kept so a run can print what was drawn.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public class Minecraft implements Executor {
	private static Minecraft instance;

	/** font */
	public final Font f_91062_ = new Font();
	/** keyboardHandler */
	public final KeyboardHandler f_91068_ = new KeyboardHandler(this);
	/** gameDirectory */
	public final File f_91069_;
	/** level */
	public volatile ClientLevel f_91073_;
	/** player */
	public volatile LocalPlayer f_91074_;
	/** screen */
	public volatile Screen f_91080_;
	public final MouseHandler mouseHandler = new MouseHandler(this);
	public final Options options;
	public final ForgeGui gui = new ForgeGui(this);
	public final LevelRenderer levelRenderer = new LevelRenderer(this);
	public int guiWidth;
	public int guiHeight;
	/** Where the clock reads real time; a run may set its own to tick by hand. */
	public LongSupplier timeSource = System::currentTimeMillis;
	private final RenderBuffers renderBuffers = new RenderBuffers();
	private final ModelManager modelManager = new ModelManager();
	private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final Thread thread = Thread.currentThread();
	private volatile IntegratedServer singleplayerServer;
	private volatile ServerData currentServer;
	private long lastTickTime = -1;
	private GuiGraphics hud;
	private GuiGraphics screenDrawing;

	/** The client of this thread, with the GUI this many pixels wide and high. */
	public Minecraft(File gameDirectory, int guiWidth, int guiHeight) {
		this.f_91069_ = gameDirectory;
		this.guiWidth = guiWidth;
		this.guiHeight = guiHeight;
		this.options = new Options(gameDirectory);
		instance = this;
	}

	/** getInstance */
	public static Minecraft m_91087_() {
		return instance;
	}

	public boolean isSameThread() {
		return Thread.currentThread() == thread;
	}

	/** Runs the task now on the client thread, else queues it for the next frame there. */
	@Override
	public void execute(Runnable task) {
		if (isSameThread()) task.run();
		else tasks.add(task);
	}

	/** setScreen: the old screen is told it was removed; the new one is opened at the GUI's size. */
	public void m_91152_(Screen screen) {
		Screen old = f_91080_;
		if (old != null) old.removed();
		f_91080_ = screen;
		if (screen != null) screen.init(this, guiWidth, guiHeight);
	}

	/** resizeDisplay: the GUI takes the window's new size and the open screen is built anew at it. */
	public void resize(int width, int height) {
		guiWidth = width;
		guiHeight = height;
		if (f_91080_ != null) f_91080_.init(this, width, height);
	}

	/** tick: one game tick. */
	public void m_91398_() {
		if (f_91080_ != null) f_91080_.m_86600_();
		gui.tick();
	}

	/** runTick: one frame. */
	public void m_91383_(boolean renderLevel) {
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
		long now = timeSource.getAsLong();
		if (lastTickTime < 0) lastTickTime = now;
		// Ticks beyond ten stay owed and run in later frames, while the game's timer drops them.
		// For example, a 1200 ms gap owes 24 ticks: 10 run now and the clock moves 500 ms, leaving
		// 14.
		int ticks = (int) Math.min(10, (now - lastTickTime) / 50);
		lastTickTime += ticks * 50L;
		for (int i = 0; i < ticks; i++) m_91398_();
		if (renderLevel && f_91073_ != null) levelRenderer.renderLevel();
		int mouseX = (int) mouseHandler.xpos(), mouseY = (int) mouseHandler.ypos();
		GuiGraphics drawing = new GuiGraphics(guiWidth, guiHeight);
		if (f_91073_ != null) gui.m_280421_(drawing, 0F);
		hud = drawing;
		drawing = new GuiGraphics(guiWidth, guiHeight);
		if (f_91080_ != null) f_91080_.m_88315_(drawing, mouseX, mouseY, 0F);
		screenDrawing = drawing;
	}

	/** What the last frame's HUD drew. */
	public GuiGraphics lastHud() {
		return hud;
	}

	/** What the last frame's screen drew. */
	public GuiGraphics lastScreen() {
		return screenDrawing;
	}

	/** clearLevel */
	public void m_91399_() {
		m_91320_(null);
	}

	/** clearLevel, then show the screen given. */
	public void m_91320_(Screen next) {
		f_91073_ = null;
		f_91074_ = null;
		singleplayerServer = null;
		currentServer = null;
		m_91152_(next);
	}

	/** Joined a world that runs in this process. */
	public void setSingleplayerServer(IntegratedServer server) {
		singleplayerServer = server;
		currentServer = null;
	}

	/** Joined a remote server. */
	public void setCurrentServer(ServerData server) {
		currentServer = server;
		singleplayerServer = null;
	}

	/** getConnection */
	public ClientPacketListener m_91403_() {
		LocalPlayer player = f_91074_;
		return player == null ? null : player.connection;
	}

	/** getCurrentServer */
	public ServerData m_91089_() {
		return currentServer;
	}

	/** getSingleplayerServer */
	public IntegratedServer m_91092_() {
		return singleplayerServer;
	}

	/** renderBuffers */
	public RenderBuffers m_91269_() {
		return renderBuffers;
	}

	/** getBlockRenderer */
	public BlockRenderDispatcher m_91289_() {
		return blockRenderer;
	}

	/** getModelManager */
	public ModelManager m_91304_() {
		return modelManager;
	}
}
