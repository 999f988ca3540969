// Stand-in for the game's network connection (Minecraft 1.20.1, Mojang name): not part of the product.
// No network: packets sent are handed to whatever plays the other end (an integrated server, a test).
package net.minecraft.network;

import java.util.function.Consumer;

public class Connection {
	private final Consumer<Object> otherEnd;
	private volatile boolean connected = true;

	public Connection(Consumer<Object> otherEnd) {
		this.otherEnd = otherEnd;
	}

	public void send(Object packet) {
		if (connected) otherEnd.accept(packet);
	}

	public void disconnect() {
		connected = false;
	}
}
