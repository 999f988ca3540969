package architectury_inject_logbook_common_fb6df1185ca44ba1a630c95952489a48_dde7720b3c01a6149dc92761d5ec75d5af7628be45036c1485a2a634845e5fc8logbookmc1211common200beta2devjar;

public final class PlatformMethods {
    /**
     * @return a string representing the current target project.
     */
    public static String getCurrentTarget() {
        // Every call returns this fixed value, so any caller branching on the target only ever
        // takes the Fabric path.
        return "fabric";
    }
}
