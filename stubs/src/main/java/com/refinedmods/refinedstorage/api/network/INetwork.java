/*
 * Stand-in for Refined Storage 1's INetwork: not the product. A network: the world and position of its controller.
 */
package com.refinedmods.refinedstorage.api.network;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

public interface INetwork {
	class_1937 getLevel();

	class_2338 getPosition();
}
