/*
 * Stand-in for the Fabric loader's ClientModInitializer: not the product. The "client" entrypoint of a mod.
 */
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
