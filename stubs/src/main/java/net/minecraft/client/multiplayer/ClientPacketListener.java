// Stand-in for the game client's play connection handler (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// What the server tells the client (level, position, permission level, commands, system chat) is handled on the client
// thread; commands the player sends go out over the connection.
package net.minecraft.client.multiplayer;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
	private final Minecraft minecraft;
	private final Connection connection;
	private volatile CommandDispatcher<SharedSuggestionProvider> commands = new CommandDispatcher<>();

	public ClientPacketListener(Minecraft minecraft, Connection connection) {
		this.minecraft = minecraft;
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/** Packets arriving off the client thread are handled again on it. */
	private boolean elsewhere(Runnable handleOnClient) {
		// This returns after queueing the call. The game instead throws, which stops handling the
		// packet on the network thread.
		if (minecraft.isSameThread()) return false;
		minecraft.execute(handleOnClient);
		return true;
	}

	/** The server let the player in: the client gets a level for the dimension and its own player. */
	public void handleLogin(ResourceKey<Level> dimension) {
		if (elsewhere(() -> handleLogin(dimension))) return;
		ClientLevel level = new ClientLevel(dimension);
		minecraft.f_91073_ = level;
		minecraft.f_91074_ = new LocalPlayer(minecraft, level, this);
	}

	/** The player moved to another dimension. */
	public void handleRespawn(ResourceKey<Level> dimension) {
		if (elsewhere(() -> handleRespawn(dimension))) return;
		ClientLevel level = new ClientLevel(dimension);
		minecraft.f_91073_ = level;
		if (minecraft.f_91074_ != null) minecraft.f_91074_.setLevel(level);
	}

	public void handleMovePlayer(double x, double y, double z, float yRot, float xRot) {
		if (elsewhere(() -> handleMovePlayer(x, y, z, yRot, xRot))) return;
		if (minecraft.f_91074_ != null) minecraft.f_91074_.moveTo(x, y, z, yRot, xRot);
	}

	public void handlePermissionLevel(int level) {
		if (elsewhere(() -> handlePermissionLevel(level))) return;
		if (minecraft.f_91074_ != null) minecraft.f_91074_.setPermissionLevel(level);
	}

	/** The commands the server lets this player use, by their first word. */
	public void handleCommands(Collection<String> literals) {
		if (elsewhere(() -> handleCommands(literals))) return;
		CommandDispatcher<SharedSuggestionProvider> tree = new CommandDispatcher<>();
		for (String literal : literals) tree.register(LiteralArgumentBuilder.literal(literal));
		commands = tree;
	}

	/** handleSystemChat: to the action bar or the chat log. */
	public void m_213990_(ClientboundSystemChatPacket packet) {
		if (elsewhere(() -> m_213990_(packet))) return;
		if (packet.f_240374_()) minecraft.gui.setOverlayMessage(packet.f_237849_());
		else minecraft.gui.getChat().addMessage(packet.f_237849_());
	}

	/** The connection ended: the client leaves the level. */
	public void handleDisconnect() {
		if (elsewhere(this::handleDisconnect)) return;
		connection.disconnect();
		if (minecraft.m_91403_() == this) minecraft.m_91399_();
	}

	/** getCommands */
	public CommandDispatcher<SharedSuggestionProvider> m_105146_() {
		return commands;
	}

	/** sendCommand */
	public void m_246623_(String command) {
		// The game's packet also carries a time stamp, salt and argument signatures. This one
		// carries only the command.
		connection.send(new ServerboundChatCommandPacket(command));
	}
}
