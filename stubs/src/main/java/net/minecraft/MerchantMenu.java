/*
 * Stand-in for Minecraft's merchant menu: not the product. Slots 0 and 1 take the payment, 2 is the trade output,
 * 3 to 38 are the player's inventory slots 0 to 35. Closing gives the payment back.
 */
package net.minecraft;

public class MerchantMenu extends class_1703 {
	private final class_1915 merchant;
	private final class_1725 merchantInventory;

	public MerchantMenu(int syncId, class_1661 inventory, class_1915 merchant) {
		super(class_7923.field_41187.get("minecraft:merchant"), syncId);
		this.merchant = merchant;
		this.merchantInventory = new class_1725(merchant);
		field_7761.add(new class_1735(merchantInventory, 0));
		field_7761.add(new class_1735(merchantInventory, 1));
		field_7761.add(new class_1727(merchant, merchantInventory, 2));
		addSlots(inventory, inventory.method_5439());
	}

	@Override
	public void onClosed(class_1657 player) {
		super.onClosed(player);
		for (int slot = 0; slot < 2; slot++) {
			class_1799 payment = merchantInventory.method_5438(slot).copy();
			merchantInventory.method_5447(slot, class_1799.field_8037);
			player.method_31548().method_7394(payment);
			if (!payment.method_7960()) player.method_7329(payment, false, true);
		}
		merchant.setCustomer(null);
	}
}
