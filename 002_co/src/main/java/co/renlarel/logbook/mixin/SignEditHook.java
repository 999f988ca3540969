/*
 * Captures sign text edits by snapshotting one side's lines at the start of method_49836 and
 * comparing them with the lines after it returns. It then sends a sign.edit record through
 * CaptureHooks.capture. Snapshots sit on a per-thread stack, so each RETURN pops the snapshot its
 * own HEAD pushed, even when calls nest. A RuntimeException or LinkageError while reading lines is
 * caught and reported through CaptureHooks.failure.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.server.CaptureHooks;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_3222;
import net.minecraft.class_8242;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Plain-text sign edit capture. Only the four text lines are recorded;
 * dye, glow, wax and chat filtering are not captured. */
@Mixin(class_2625.class)
public class SignEditHook {
	@Unique private static final ThreadLocal<ArrayDeque<String[]>> logbook$before = ThreadLocal.withInitial(ArrayDeque::new);
	@Unique private static final int logbook$LINE_LIMIT = 120;

	@Inject(method = "method_49836(Lnet/minecraft/class_1657;ZLjava/util/List;)V", at = @At("HEAD"))
	private void logbook$beforeEdit(class_1657 player, boolean front, List<?> messages, CallbackInfo ci) {
		// An empty snapshot marks a call that will not be captured; it is still pushed so HEAD and
		// RETURN stay paired.
		String[] snapshot = new String[0];
		try {
			if (player instanceof class_3222) snapshot = logbook$lines((class_2625) (Object) this, front);
		} catch (RuntimeException | LinkageError e) {
			CaptureHooks.failure(player, "minecraft:sign_edit", e);
		}
		logbook$before.get().push(snapshot);
	}

	@Inject(method = "method_49836(Lnet/minecraft/class_1657;ZLjava/util/List;)V", at = @At("RETURN"))
	private void logbook$afterEdit(class_1657 player, boolean front, List<?> messages, CallbackInfo ci) {
		ArrayDeque<String[]> stack = logbook$before.get();
		String[] before = stack.isEmpty() ? null : stack.pop();
		// Empty snapshots come from players that are not class_3222 or from a failed read at HEAD,
		// so no record is made for them.
		if (before == null || before.length == 0) return;
		try {
			if (!(player instanceof class_3222 serverPlayer)) return;
			class_2625 sign = (class_2625) (Object) this;
			String[] after = logbook$lines(sign, front);
			// LinkedHashMap keeps insertion order: side, then before_1, after_1 and so on up to
			// after_4, then evidence_limit.
			Map<String, String> metadata = new LinkedHashMap<>();
			metadata.put("side", front ? "front" : "back");
			for (int i = 0; i < 4; i++) {
				metadata.put("before_" + (i + 1), before[i]);
				metadata.put("after_" + (i + 1), after[i]);
			}
			metadata.put("evidence_limit",
				"Plain text of the four lines as the server stored them; dye, glow, wax and chat filtering are not captured.");
			// Status is observed when all four lines are unchanged and completed otherwise; the
			// count is always 1.
			CaptureHooks.capture(serverPlayer, "sign.edit",
				Arrays.equals(before, after) ? "observed" : "completed",
				class_243.method_24953(sign.method_11016()), CaptureHooks.block(sign.method_11010()),
				1L, "minecraft:sign_edit", metadata);
		} catch (RuntimeException | LinkageError e) {
			CaptureHooks.failure(player, "minecraft:sign_edit", e);
		}
	}

	@Unique
	private static String[] logbook$lines(class_2625 sign, boolean front) {
		class_8242 text = sign.method_49843(front);
		String[] lines = new String[4];
		for (int i = 0; i < 4; i++) {
			class_2561 line = text.method_49859(i, false);
			String value = line == null ? "" : line.getString();
			// Lines over 120 characters keep 117 and gain "...", so a 150-character line becomes
			// exactly 120. A 120-character line is kept whole, and a null line becomes empty.
			lines[i] = value.length() > logbook$LINE_LIMIT ? value.substring(0, logbook$LINE_LIMIT - 3) + "..." : value;
		}
		return lines;
	}
}
