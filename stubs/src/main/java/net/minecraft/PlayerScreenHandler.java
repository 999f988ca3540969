/*
 * Stand-in for Minecraft's player inventory menu: not the product. Slots 0 to 35 are the player's inventory.
 */
package net.minecraft;

public class PlayerScreenHandler extends class_1703 {
	public PlayerScreenHandler(class_1661 inventory) {
		super(null, 0);
		addSlots(inventory, inventory.method_5439());
	}
}
