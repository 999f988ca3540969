/*
 * Stand-in for the Fabric loader's ModInitializer: not the product. The "main" entrypoint of a mod.
 */
package net.fabricmc.api;

public interface ModInitializer {
	void onInitialize();
}
