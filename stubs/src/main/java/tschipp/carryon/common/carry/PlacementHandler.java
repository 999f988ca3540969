/*
 * Stand-in for Carry On's PlacementHandler: not the product. A player sets down the carried block at the clicked
 * position when it is air, else next to it on the clicked face, if that is air and the callback allows it.
 */
package tschipp.carryon.common.carry;

import java.util.function.BiFunction;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

public class PlacementHandler {
	public static boolean tryPlaceBlock(class_3222 player, class_2338 pos, class_2350 facing, BiFunction<class_2338, class_2680, Boolean> placementCallback) {
		if (!(PickupHandler.CARRIED.get(player) instanceof class_2680 state)) return false;
		class_1937 world = player.method_37908();
		class_2338 target = world.method_8320(pos).method_26215() ? pos : pos.method_10093(facing);
		if (!world.method_8320(target).method_26215() || !placementCallback.apply(target, state) || !world.method_30092(target, state, 3, 512)) return false;
		PickupHandler.CARRIED.remove(player);
		return true;
	}
}
