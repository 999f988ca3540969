// Stand-in for Forge's side-specific runner (Forge 47, Minecraft 1.20.1): not part of the product.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class DistExecutor {
	private DistExecutor() {
	}

	/** Runs the supplied code only on the given side; elsewhere the supplier is never called. */
	public static void safeRunWhenOn(Dist dist, Supplier<SafeRunnable> toRun) {
		if (FMLEnvironment.dist == dist) toRun.get().run();
	}

	public interface SafeRunnable extends Runnable {
	}
}
