/*
 * Stand-in for Minecraft's TradeOffer (intermediary class_1914): not the product. What a merchant wants, what it gives,
 * and how often the offer was used.
 */
package net.minecraft;

public class class_1914 {
	final class_1799 firstBuy;
	final class_1799 secondBuy;
	private final class_1799 sell;
	private int uses;

	public class_1914(class_1799 firstBuy, class_1799 secondBuy, class_1799 sell) {
		this.firstBuy = firstBuy;
		this.secondBuy = secondBuy;
		this.sell = sell;
	}

	public class_1799 method_8250() {
		return sell.copy();
	}

	public class_1799 getFirstBuy() {
		return firstBuy.copy();
	}

	public int method_8249() {
		return uses;
	}

	boolean matches(class_1799 first, class_1799 second) {
		return covers(first, firstBuy) && covers(second, secondBuy);
	}

	private static boolean covers(class_1799 given, class_1799 wanted) {
		return wanted.method_7960() || given.method_7909() == wanted.method_7909() && given.method_7947() >= wanted.method_7947();
	}

	void use() {
		uses++;
	}

	@Override
	public String toString() {
		return firstBuy + (secondBuy.method_7960() ? "" : " + " + secondBuy) + " -> " + sell + " (used " + uses + ")";
	}
}
