/*
 * Stand-in for Minecraft's Merchant (intermediary class_1915): not the product. Offers trades to one customer at a time.
 */
package net.minecraft;

import java.util.List;

public interface class_1915 {
	class_1657 method_8257();

	void setCustomer(class_1657 customer);

	List<class_1914> getOffers();
}
