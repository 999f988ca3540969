/*
 * Stand-in for Minecraft's villager: not the product. A merchant entity with two offers (20 wheat for an emerald,
 * an emerald for 6 bread).
 */
package net.minecraft;

import java.util.List;

public class VillagerEntity extends class_1309 implements class_1915, class_3908 {
	private final List<class_1914> offers = List.of(
		new class_1914(new class_1799(item("wheat"), 20), class_1799.field_8037, new class_1799(item("emerald"), 1)),
		new class_1914(new class_1799(item("emerald"), 1), class_1799.field_8037, new class_1799(item("bread"), 6)));
	private class_1657 customer;

	public VillagerEntity(class_1937 world, double x, double y, double z) {
		super(class_7923.field_41177.get("minecraft:villager"), world);
		setPosition(x, y, z);
	}

	private static class_1792 item(String id) {
		return class_7923.field_41178.get("minecraft:" + id);
	}

	@Override
	public class_1657 method_8257() {
		return customer;
	}

	@Override
	public void setCustomer(class_1657 customer) {
		this.customer = customer;
	}

	@Override
	public List<class_1914> getOffers() {
		return offers;
	}

	@Override
	public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 player) {
		if (customer != null && customer != player) return null;
		setCustomer(player);
		return new MerchantMenu(syncId, inventory, this);
	}
}
