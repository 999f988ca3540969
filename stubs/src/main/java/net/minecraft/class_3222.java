/*
 * Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): not the product. A connected player with a
 * permission level; the chat and system messages it receives go to its listener.
 */
package net.minecraft;

import java.util.OptionalInt;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
	private final MinecraftServer server;
	private final class_3225 interactionManager;
	private int permissionLevel;
	private int syncId;
	private volatile BiConsumer<class_2561, Boolean> listener = (text, overlay) -> { };
	private volatile Consumer<Boolean> moveListener = changedWorld -> { };

	public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
		super(world, profile);
		this.server = server;
		this.interactionManager = new class_3225(this);
	}

	@Override
	public MinecraftServer method_5682() {
		return server;
	}

	public class_3218 method_51469() {
		return (class_3218) world;
	}

	public class_3225 getInteractionManager() {
		return interactionManager;
	}

	public void setPermissionLevel(int level) {
		this.permissionLevel = level;
	}

	/** Where the messages this player receives go: the text and whether it is for the action bar. */
	public void setMessageListener(BiConsumer<class_2561, Boolean> listener) {
		this.listener = listener;
	}

	/** Who hears of the moves the server makes (whether the world changed), as the game tells its client. */
	public void setMoveListener(Consumer<Boolean> moveListener) {
		this.moveListener = moveListener;
	}

	@Override
	public void method_7353(class_2561 message, boolean overlay) {
		listener.accept(message, overlay);
	}

	@Override
	public class_2168 method_5671() {
		return new class_2168(text -> method_7353(text, false), method_19538(), method_51469(), permissionLevel, getName(), this, server);
	}

	public void method_14251(class_3218 target, double x, double y, double z, float yaw, float pitch) {
		boolean changedWorld = target != world;
		if (changedWorld) {
			world.removeEntity(this);
			world = target;
			interactionManager.field_14007 = target;
			target.spawnEntity(this);
		}
		setPosition(x, y, z);
		setRotation(yaw, pitch);
		moveListener.accept(changedWorld);
	}

	/** Closes the open menu and opens the factory's with a new sync id. */
	public OptionalInt method_17355(class_3908 factory) {
		if (factory == null) return OptionalInt.empty();
		if (field_7512 != playerScreenHandler) closeHandledScreen();
		syncId = syncId % 100 + 1;
		class_1703 handler = factory.createMenu(syncId, method_31548(), this);
		if (handler == null) return OptionalInt.empty();
		field_7512 = handler;
		return OptionalInt.of(syncId);
	}

	public void closeHandledScreen() {
		field_7512.onClosed(this);
		field_7512 = playerScreenHandler;
	}

	/** Collides with the item entities the player touches and goes on with any block being mined. */
	@Override
	public void method_5773() {
		// The box grows by 1 on every side here, while the game's player grows it by only 0.5
		// upward and downward when collecting items.
		class_238 reach = getBoundingBox().method_1014(1.0);
		for (class_1297 entity : world.method_8335(this, reach)) if (entity instanceof class_1542 item) item.method_5694(this);
		interactionManager.method_14264();
	}
}
