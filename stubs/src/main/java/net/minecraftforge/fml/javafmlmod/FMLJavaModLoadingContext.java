// Stand-in for Forge's Java mod loading context (Forge 47, Minecraft 1.20.1): not part of the product.
// Each mod gets its own event bus; while its @Mod class is constructed, get() answers with that mod's context.
package net.minecraftforge.fml.javafmlmod;

import java.lang.reflect.InvocationTargetException;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;

public final class FMLJavaModLoadingContext {
	private static final ThreadLocal<FMLJavaModLoadingContext> CONSTRUCTING = new ThreadLocal<>();

	private final String modId;
	private final IEventBus modEventBus = IEventBus.create();
	private Object mod;

	private FMLJavaModLoadingContext(String modId) {
		this.modId = modId;
	}

	public static FMLJavaModLoadingContext get() {
		FMLJavaModLoadingContext context = CONSTRUCTING.get();
		if (context == null) throw new IllegalStateException("No mod is being constructed");
		return context;
	}

	/** Constructs the mod's @Mod class (public, no arguments) with its context current, as the loader does. */
	public static FMLJavaModLoadingContext construct(Class<?> modClass) {
		Mod annotation = modClass.getAnnotation(Mod.class);
		if (annotation == null) throw new IllegalArgumentException(modClass + " is not annotated @Mod");
		FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(annotation.value());
		CONSTRUCTING.set(context);
		try {
			context.mod = modClass.getConstructor().newInstance();
		} catch (InvocationTargetException failure) {
			throw new IllegalStateException("Mod " + context.modId + " failed to construct", failure.getCause());
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Mod " + context.modId + " cannot be constructed", failure);
		} finally {
			CONSTRUCTING.remove();
		}
		return context;
	}

	public String modId() {
		return modId;
	}

	public Object mod() {
		return mod;
	}

	public IEventBus getModEventBus() {
		return modEventBus;
	}
}
