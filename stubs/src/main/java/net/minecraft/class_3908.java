/*
 * Stand-in for Minecraft's NamedScreenHandlerFactory (intermediary class_3908): not the product. Makes a menu for a player.
 */
package net.minecraft;

public interface class_3908 {
	/**
	 * Only the menu is made here, while the game's factory also gives the menu's display name.
	 */
	class_1703 createMenu(int syncId, class_1661 inventory, class_1657 player);
}
