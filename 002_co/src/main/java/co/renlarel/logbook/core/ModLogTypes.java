/*
 * Rewrites vanilla block break and place action names into mod-namespaced names when the object's
 * namespace is on a fixed list, and decides which action names count as block changes.
 */
package co.renlarel.logbook.core;

import java.util.Set;

public final class ModLogTypes {
    public static final Set<String> NAMESPACES = Set.of(
        "sable", "aeronautics", "simulated", "offroad",
        "create", "createbigcannons", "copycats", "railways", "createaddition",
        "create_connected", "createdeco", "create_enchantment_industry", "sliceanddice", "createstuffadditions",
        "create_new_age", "vintageimprovements", "tfmg", "numismatics", "bellsandwhistles",
        "sophisticatedstorage", "sophisticatedbackpacks", "storagedrawers", "toms_storage");
    /**
     * Only block.break and block.place are rewritten. For example, ("block.break",
     * "create:cogwheel") gives "create.block_break", while "minecraft:stone" or an object with no
     * colon keeps "block.break".
     */
    public static String action(String vanilla, String object) {
        if (!vanilla.equals("block.break") && !vanilla.equals("block.place")) return vanilla;
        int colon = object.indexOf(':');
        String namespace = colon < 0 ? "" : object.substring(0, colon);
        return NAMESPACES.contains(namespace) ? namespace + "." + vanilla.replace('.', '_') : vanilla;
    }
    public static boolean blockAction(String action) {
        if (Set.of("block.break", "block.place", "block.change", "fluid.change", "fire.change",
            "explosion.block", "create.block_change", "carryon.block_pickup",
            "carryon.block_place", "rewind.block").contains(action)) return true;
        // Accepts the namespace.block_break and namespace.block_place names that action()
        // produces, and only when the prefix before the first dot is a listed namespace.
        int dot = action.indexOf('.');
        return dot > 0 && NAMESPACES.contains(action.substring(0, dot))
            && Set.of("block_break", "block_place").contains(action.substring(dot + 1));
    }
}
