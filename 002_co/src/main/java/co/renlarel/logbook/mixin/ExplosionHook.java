/*
 * Injects at the start and end of method_8350 on class_1927. Any block destruction that method
 * performs is captured inside the scope returned by EnvironmentalCapture.explosion, which is built
 * from the shadowed class_1937 field and this instance.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.EnvironmentalCapture;

import net.minecraft.class_1927;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The explosion's block destruction runs inside its "explosion.block" scope, opened at HEAD and
 * closed at RETURN.
 */
@Mixin(class_1927.class)
public class ExplosionHook {
	@Shadow @Final private class_1937 field_9187;
	/**
	 * Holds the scope per instance between the HEAD and RETURN callbacks.
	 */
	@Unique private EnvironmentalCapture.Scope logbook$scope;
	@Inject(method = "method_8350(Z)V", at = @At("HEAD")) private void logbook$before(boolean particles, CallbackInfo ci) { logbook$scope=EnvironmentalCapture.explosion(field_9187,(class_1927)(Object)this); }
	/**
	 * The field is cleared after close, so a RETURN with no open scope does nothing.
	 */
	@Inject(method = "method_8350(Z)V", at = @At("RETURN")) private void logbook$after(boolean particles, CallbackInfo ci) { if(logbook$scope!=null)logbook$scope.close(); logbook$scope=null; }
}
