/*
 * Gives static access to KeyMapping's f_90812_ map from names to integers.
 */
package dev.logbook.companion.client.mixin;

import java.util.Map;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface KeyBindingAccessor {
    @Accessor("f_90812_")
    static Map<String, Integer> logbook$categories() {
        // Runs only if Mixin did not replace this body.
        throw new AssertionError("Accessor was not transformed");
    }
}
