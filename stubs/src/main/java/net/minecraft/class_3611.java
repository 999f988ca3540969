/*
 * Stand-in for Minecraft's Fluid (intermediary class_3611): not the product.
 */
package net.minecraft;

public class class_3611 {
	final class_3610 state = new class_3610(this);
}
