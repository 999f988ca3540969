package dev.logbook.companion.forge;

import java.io.Serializable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

/**
 * This id must match the mod id declared in the mod metadata.
 */
@Mod("logbook_companion")
public final class CompanionForge {
    /**
     * Runs on both sides; only the client branch touches ClientHooks, so dedicated servers never
     * load client classes.
     */
    public CompanionForge() {
        // Client-only setup; the runnable is made serializable for DistExecutor's safe-run check.
        DistExecutor.safeRunWhenOn(Dist.CLIENT,
                () -> (DistExecutor.SafeRunnable & Serializable) ClientHooks::initialize);
    }
}
