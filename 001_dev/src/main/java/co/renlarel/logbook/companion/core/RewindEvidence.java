/*
 * Turns a rewind step's "reason" text and overwrite flag into a Kind, and supported() maps that
 * Kind to whether the step counts as supported. Reasons are matched exactly or by prefix against
 * fixed English phrases, so any unrecognised reason becomes UNCLASSIFIED.
 */
package co.renlarel.logbook.companion.core;

import java.util.Map;

/** Display and enablement semantics for rewind preview steps. */
public final class RewindEvidence {
  private RewindEvidence() {
  }

  public enum Kind { RESTORE, OVERWRITE, UNCHANGED, UNSUPPORTED, UNCLASSIFIED }

  public static Kind classification(Map<String, ?> step) {
    String reason = Models.string(step, "reason");
    if (reason.equals("Already at historical state")) {
      return Kind.UNCHANGED;
    }
    if (!reason.equals("Restore before oldest selected action")) {
      if (reason.startsWith("Chunk not loaded;")
          || reason.startsWith("Block entity contents were not captured;")
          || reason.startsWith("Unsupported state")) {
        return Kind.UNSUPPORTED;
      }
      return Kind.UNCLASSIFIED;
    }
    // Only a Boolean true gives OVERWRITE; a missing flag or the string "true" gives RESTORE.
    return Boolean.TRUE.equals(step.get("will_overwrite_unmatched_state")) ? Kind.OVERWRITE
        : Kind.RESTORE;
  }

  public static boolean supported(Map<String, ?> step) {
    // The switch expression has no default, so adding a Kind constant stops compilation until it
    // is handled here.
    return switch (classification(step)) {
      case RESTORE, OVERWRITE, UNCHANGED -> true;
      case UNSUPPORTED, UNCLASSIFIED -> false;
    };
  }
}
