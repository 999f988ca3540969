/*
 * Stand-in for Minecraft's AbstractFireBlock (intermediary class_4770): not the product.
 */
package net.minecraft;

public class class_4770 extends class_2248 {
	class_4770() {
		super(false, false, null, null);
	}
}
