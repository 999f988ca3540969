/*
 * Logs pickups made through an external PickupHandler class, targeted by name with @Pseudo and
 * require = 0 so loading goes on when the class or methods are absent. For blocks, a HEAD
 * injection on tryPickUpBlock pushes a state snapshot and a RETURN injection pops it, recording
 * "carryon.block_pickup" on a true return. For entities, a RETURN injection on tryPickupEntity
 * records "carryon.entity_pickup" on a true return with the target's registry id and method_5845.
 * That event is "completed" when target.method_31481() is true or target.method_5854() is the
 * player, and "observed" otherwise.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.core.IntegrationStatus;
import co.renlarel.logbook.server.CaptureHooks;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo @Mixin(targets = "tschipp/carryon/common/carry/PickupHandler", remap = false) public class CarryPickupHook {
	/**
	 * Per-thread stack of one-element state arrays; a null element means no snapshot, and RETURN
	 * pops it and skips logging.
	 */
	@Unique private static final ThreadLocal<ArrayDeque<class_2680[]>> logbook$blocks=ThreadLocal.withInitial(ArrayDeque::new);
	@Unique private static final ThreadLocal<Integer> logbook$depth=ThreadLocal.withInitial(()->0);
	@Inject(method = "tryPickUpBlock", at = @At("HEAD"), remap = false, require = 0) private static void logbook$before(class_3222 player, class_2338 pos, class_1937 world, BiFunction<class_2680,class_2338,Boolean> allowed, CallbackInfoReturnable<Boolean> ci){
		// The snapshot is taken only when method_5682 is non-null and its method_18854 is true;
		// otherwise the pushed array stays null. Past depth 32 nothing is pushed.
		int depth=logbook$depth.get()+1;logbook$depth.set(depth);if(depth>32){IntegrationStatus.HOOKS.put("carryon","degraded: recursion/context limit");return;}class_2680[]context=new class_2680[1];logbook$blocks.get().push(context);try{if(player.method_5682()!=null&&player.method_5682().method_18854())context[0]=world.method_8320(pos);}catch(RuntimeException|LinkageError e){CaptureHooks.failure(player,"carryon.pickup",e);} }
	@Inject(method = "tryPickUpBlock", at = @At("RETURN"), remap = false, require = 0) private static void logbook$after(class_3222 player, class_2338 pos, class_1937 world, BiFunction<class_2680,class_2338,Boolean> allowed, CallbackInfoReturnable<Boolean> ci) {
    // The pop comes before the return value is checked, so a false return still consumes its
    // entry. The block name is taken from the before state; "completed" means the state object at
    // pos differs by reference after the call.
    int depth=logbook$depth.get();logbook$depth.set(Math.max(0,depth-1));if(depth>32||logbook$blocks.get().isEmpty())return;class_2680 before=logbook$blocks.get().pop()[0];if(before==null||!ci.getReturnValueZ())return;try{class_2680 after=world.method_8320(pos);CaptureHooks.capture(player,"carryon.block_pickup",before!=after?"completed":"observed",class_243.method_24953(pos),CaptureHooks.block(before),1L,"carryon:pickup_handler",Map.of("before",CaptureHooks.state(before),"after",CaptureHooks.state(after),"return_value",Boolean.toString(ci.getReturnValueZ()),"content","Carried inventory/NBT not enumerated"));}catch(RuntimeException|LinkageError e){CaptureHooks.failure(player,"carryon.pickup",e);}
}   @Inject(method = "tryPickupEntity", at = @At("RETURN"), remap = false, require = 0) private static void logbook$entity(class_3222 player, class_1297 target, Function<class_1297,Boolean> allowed, CallbackInfoReturnable<Boolean> ci) { if(!ci.getReturnValueZ())return;try{if(player.method_5682()!=null&&player.method_5682().method_18854()){String targetType=class_7923.field_41177.method_10221(target.method_5864()).toString();CaptureHooks.capture(player,"carryon.entity_pickup",target.method_31481()||target.method_5854()==player?"completed":"observed",target.method_19538(),targetType,1L,"carryon:pickup_handler",Map.of("target_uuid",target.method_5845(),"return_value",Boolean.toString(ci.getReturnValueZ())));}}catch(RuntimeException|LinkageError e){CaptureHooks.failure(player,"carryon.entity_pickup",e);} }
}
