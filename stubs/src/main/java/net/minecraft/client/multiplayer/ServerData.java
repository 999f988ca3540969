// Stand-in for the game client's multiplayer server entry (Minecraft 1.20.1, Mojang name, SRG members): not part of the product.
package net.minecraft.client.multiplayer;

public class ServerData {
	public final String name;
	/** ip */
	public final String f_105363_;

	public ServerData(String name, String ip) {
		this.name = name;
		this.f_105363_ = ip;
	}
}
