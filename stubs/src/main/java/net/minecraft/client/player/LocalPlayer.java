// Stand-in for the game client's own player (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
// Its position, facing and permission level are what the connection last told it.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
	public final ClientPacketListener connection;
	private final Minecraft minecraft;
	private ClientLevel level;
	private int permissionLevel;

	public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
		this.minecraft = minecraft;
		this.level = level;
		this.connection = connection;
	}

	public ClientLevel level() {
		return level;
	}

	public void setLevel(ClientLevel level) {
		this.level = level;
	}

	public void setPermissionLevel(int permissionLevel) {
		this.permissionLevel = permissionLevel;
	}

	@Override
	public boolean m_20310_(int level) {
		return permissionLevel >= level;
	}

	@Override
	public void m_5661_(Component message, boolean actionBar) {
		if (actionBar) minecraft.gui.setOverlayMessage(message);
		else minecraft.gui.getChat().addMessage(message);
	}
}
