/*
 * Decides whether each optional integration mixin is applied, based on the shape of its target
 * class, and records what it finds. shouldApplyMixin picks a check from the mixin name's suffix
 * and loads the target's bytecode through the mixin service. It compares method names and
 * descriptors, then writes a status string into the shared IntegrationStatus.HOOKS map before
 * returning its decision. After a mixin is applied, postApply scans the transformed class for
 * calls into injected handler methods and records a second status under the mixin's simple name.
 */
package co.renlarel.logbook.bootstrap;

import co.renlarel.logbook.core.IntegrationStatus;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class MixinGate implements IMixinConfigPlugin {
    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public boolean shouldApplyMixin(String target, String mixin) {
        // Maps four suffixes to the method name their target must declare; every other suffix
        // leaves method null, and the special cases below are tested first.
        String method = mixin.endsWith("CreateHook") ? "destroyBlockAs" : mixin.endsWith("AE2Hook") ? "insert" : mixin.endsWith("CarryPickupHook") ? "tryPickUpBlock" : mixin.endsWith("CarryPlacementHook") ? "tryPlaceBlock" : null;
        if (mixin.endsWith("SimulatedAssemblyHook")) {
            try {
                ClassNode node = MixinService.getService().getBytecodeProvider().getClassNode(target);
                // Both the static assembly method (world, two positions, two booleans) and the
                // static disassembly method must match, or the mixin is skipped.
                boolean assemble = optionalSignature(node, "assembleFromSingleBlock", true, "Ldev/simulated_team/simulated/util/SimAssemblyHelper$AssemblyResult;", "world", "position", "position", "Z", "Z");
                boolean disassemble = optionalSignature(node, "disassembleSubLevel", true, "V", "world", "Ldev/ryanhcode/sable/sublevel/SubLevel;", "position", "position", "rotation", "Z");
                IntegrationStatus.HOOKS.put("simulated:assembly", assemble && disassemble ? "API signatures available; awaiting injection" : "disabled: assembly API differs");
                return assemble && disassemble;
            } catch (Exception | LinkageError e) { IntegrationStatus.HOOKS.put("simulated:assembly", "unavailable: optional mod/class absent"); return false; }
        }
        if (mixin.endsWith("SablePlotHook")) {
            try {
                ClassNode node = MixinService.getService().getBytecodeProvider().getClassNode(target);
                boolean ok = optionalSignature(node, "onBlockChange", false, "V", "position", "state");
                IntegrationStatus.HOOKS.put("sable:plot", ok ? "API signature available; awaiting injection" : "disabled: plot API differs");
                return ok;
            } catch (Exception | LinkageError e) { IntegrationStatus.HOOKS.put("sable:plot", "unavailable: optional mod/class absent"); return false; }
        }
        // The suffix selects the legacy or newer method set; that helper records its own status
        // and returns the verdict.
        if (mixin.endsWith("RefinedStorage1Hook") || mixin.endsWith("RefinedStorage2Hook")) return refinedStorageCompatible(target, mixin.endsWith("RefinedStorage1Hook"));
        // Mixins with no recognised suffix are applied without any signature check.
        if (method == null) return true;
        try {
            ClassNode node = MixinService.getService().getBytecodeProvider().getClassNode(target);
            // destroyBlockAs must take a Consumer last and return void, insert must match the full
            // descriptor exactly, and the two remaining names must take a BiFunction last and
            // return boolean; any overload that matches is enough.
            boolean ok = node.methods.stream().anyMatch(m -> m.name.equals(method) && (method.equals("destroyBlockAs") ? m.desc.endsWith("Ljava/util/function/Consumer;)V") : method.equals("insert") ? m.desc.equals("(Lappeng/api/stacks/AEKey;JLappeng/api/config/Actionable;Lappeng/api/networking/security/IActionSource;)J") : m.desc.endsWith("Ljava/util/function/BiFunction;)Z")));
            IntegrationStatus.HOOKS.put(method, ok ? "API signature available; awaiting injection" : "disabled: API differs");
            return ok;
        } catch (Exception | LinkageError e) { IntegrationStatus.HOOKS.put(method, "unavailable: mod/class absent or incompatible"); return false; }
    }

    /**
     * Accepts only a single method with the given name, so overloads are rejected, and then checks
     * the static flag, the exact return descriptor and each argument in order.
     */
    private static boolean optionalSignature(ClassNode node, String name, boolean isStatic, String returns, String... arguments) {
        List<MethodNode> matches = node.methods.stream().filter(m -> m.name.equals(name)).toList();
        if (matches.size() != 1) return false;
        MethodNode method = matches.get(0);
        // Parsed as ((access & ACC_STATIC) != 0) != isStatic, which rejects a method whose static
        // flag differs from the one requested.
        if ((method.access & Opcodes.ACC_STATIC) != 0 != isStatic) return false;
        if (!Type.getReturnType(method.desc).getDescriptor().equals(returns)) return false;
        Type[] args = Type.getArgumentTypes(method.desc);
        if (args.length != arguments.length) return false;
        for (int i = 0; i < args.length; i++) {
            // The words world, position, state and rotation each accept any of several descriptor
            // spellings; any other argument string must match the descriptor exactly.
            Set<String> allowed = switch (arguments[i]) {
                case "world" -> Set.of("Lnet/minecraft/world/World;", "Lnet/minecraft/world/level/Level;", "Lnet/minecraft/class_1937;");
                case "position" -> Set.of("Lnet/minecraft/util/math/BlockPos;", "Lnet/minecraft/core/BlockPos;", "Lnet/minecraft/class_2338;");
                case "state" -> Set.of("Lnet/minecraft/block/BlockState;", "Lnet/minecraft/world/level/block/state/BlockState;", "Lnet/minecraft/class_2680;");
                case "rotation" -> Set.of("Lnet/minecraft/util/BlockRotation;", "Lnet/minecraft/world/level/block/Rotation;", "Lnet/minecraft/class_2470;");
                default -> Set.of(arguments[i]);
            };
            if (!allowed.contains(args[i].getDescriptor())) return false;
        }
        return true;
    }

    private boolean refinedStorageCompatible(String target, boolean legacy) {
        String key = legacy ? "refinedstorage1" : "refinedstorage2";
        try {
            ClassNode node = MixinService.getService().getBytecodeProvider().getClassNode(target);
            List<String> methods = legacy ? List.of("insertItem", "extractItem", "insertFluid", "extractFluid") : List.of("insert", "extract");
            for (String name : methods) {
                List<MethodNode> matches = node.methods.stream().filter(m -> m.name.equals(name)).toList();
                // A mismatch is thrown rather than returned, so the catch below gives an absent
                // class and a changed signature the same status.
                if (matches.size() != 1) throw new IllegalArgumentException("Missing or overloaded " + name);
                String descriptor = matches.get(0).desc;
                if (legacy) {
                    Type[] args = Type.getArgumentTypes(descriptor);
                    boolean insert = name.startsWith("insert");
                    // Insert takes three arguments (object, int, Action), while extract takes five
                    // (object, int, int, Action, Predicate); both must return an object type.
                    if (!(args.length == (insert ? 3 : 5) && args[0].getSort() == Type.OBJECT && args[1].getDescriptor().equals("I") && args[insert ? 2 : 3].getDescriptor().equals("Lcom/refinedmods/refinedstorage/api/util/Action;") && (insert || (args[2].getDescriptor().equals("I") && args[4].getDescriptor().equals("Ljava/util/function/Predicate;"))) && Type.getReturnType(descriptor).getSort() == Type.OBJECT)) throw new IllegalArgumentException("Changed " + name);
                } else if (!descriptor.equals("(Lcom/refinedmods/refinedstorage/api/resource/ResourceKey;JLcom/refinedmods/refinedstorage/api/core/Action;Lcom/refinedmods/refinedstorage/api/storage/Actor;)J")) throw new IllegalArgumentException("Changed " + name);
            }
            IntegrationStatus.HOOKS.put(key, "API signatures available; awaiting injection");
            return true;
        } catch (Exception | LinkageError e) {
            IntegrationStatus.HOOKS.put(key, "unavailable: mod/class absent or incompatible");
            return false;
        }
    }
    @Override public void acceptTargets(Set<String> mine, Set<String> other) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String name, ClassNode target, String mixin, IMixinInfo info) {}
    @Override public void postApply(String name, ClassNode target, String mixin, IMixinInfo info) {
        long calls = 0;
        for (MethodNode method : target.methods) {
            // Counts only calls to logbook$ methods made from methods that are not themselves
            // logbook$, so calls between injected handlers do not count as coverage.
            for (AbstractInsnNode i : method.instructions) if (i instanceof MethodInsnNode call && call.name.contains("logbook$") && !method.name.contains("logbook$")) calls++;
        }
        // Uses the mixin's simple name, so "x.y.CreateHook" gives "CreateHook"; this key differs
        // from the one written in shouldApplyMixin, so both entries stay in the map.
        String key = mixin.substring(mixin.lastIndexOf('.') + 1);
        IntegrationStatus.HOOKS.put(key, calls > 0 ? "injected (runtime behavior still requires validation)" : "DISABLED: injection missing");
        // A zero count is also sent to the log, because a mixin that applied but injected nothing
        // would otherwise fail silently.
        if (calls == 0) LoggerFactory.getLogger("Logbook").error("Logging coverage disabled: {}", key);
    }
}
