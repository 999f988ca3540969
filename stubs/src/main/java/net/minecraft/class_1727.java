/*
 * Stand-in for Minecraft's TradeOutputSlot (intermediary class_1727): not the product. Taking its stack completes the
 * trade: the offer's payment leaves the payment slots and the offer counts one more use.
 */
package net.minecraft;

public class class_1727 extends class_1735 {
	private final class_1725 field_7860;
	private final class_1915 field_7858;

	public class_1727(class_1915 merchant, class_1725 merchantInventory, int index) {
		super(merchantInventory, index);
		this.field_7858 = merchant;
		this.field_7860 = merchantInventory;
	}

	@Override
	public boolean canInsert(class_1799 stack) {
		return false;
	}

	@Override
	public void method_7667(class_1657 player, class_1799 stack) {
		class_1914 offer = field_7860.method_7642();
		if (offer == null) return;
		// Does not call the merchant's trade, which in Minecraft grants experience.
		offer.use();
		pay(0, offer.firstBuy);
		pay(1, offer.secondBuy);
	}

	private void pay(int slot, class_1799 price) {
		class_1799 paid = field_7860.method_5438(slot).copy();
		paid.setCount(paid.method_7947() - price.method_7947());
		field_7860.method_5447(slot, paid.method_7960() ? class_1799.field_8037 : paid);
	}
}
