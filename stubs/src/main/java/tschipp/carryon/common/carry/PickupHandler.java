/*
 * Stand-in for Carry On's PickupHandler: not the product. A player picks up a block (it leaves the world) or an entity
 * (it is removed) when carrying nothing and the callback allows it; what each player carries is kept here.
 */
package tschipp.carryon.common.carry;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public class PickupHandler {
	/** A block state or an entity per player. */
	static final Map<class_3222, Object> CARRIED = new WeakHashMap<>();

	public static boolean tryPickUpBlock(class_3222 player, class_2338 pos, class_1937 world, BiFunction<class_2680, class_2338, Boolean> pickupCallback) {
		class_2680 state = world.method_8320(pos);
		if (CARRIED.containsKey(player) || state.method_26215() || !pickupCallback.apply(state, pos)) return false;
		if (!world.method_30092(pos, class_7923.field_41175.method_10223(class_2960.method_12829("minecraft:air")).method_9564(), 3, 512)) return false;
		// Only the block state is kept. Carry On also keeps the block entity's data, so a carried
		// chest keeps its contents.
		CARRIED.put(player, state);
		return true;
	}

	public static boolean tryPickupEntity(class_3222 player, class_1297 entity, Function<class_1297, Boolean> pickupCallback) {
		if (CARRIED.containsKey(player) || entity == player || entity.method_31481() || !pickupCallback.apply(entity)) return false;
		entity.remove();
		CARRIED.put(player, entity);
		return true;
	}
}
