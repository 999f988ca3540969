/*
 * Checks how query terms merge, how the cube around the player is built, and how a search's box
 * turns back into whole blocks for a rollback, including the exact messages users see when a scope
 * is refused.
 */
package co.renlarel.logbook.companion.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class InvestigationScopeTest {
  private static final String WORLD = "minecraft:overworld";

  @Test
  void mergeKeepsPositionsAppendsNewKeysAndDropsEmptyOnes() {
    Map<String, String> changes = new LinkedHashMap<>();
    changes.put("source", "");
    changes.put("limit", "5");
    changes.put("player", "Alex");
    // source="" drops source, player=Alex keeps player's old slot, and limit is new so it goes at
    // the end.
    assertEquals("since=2h player=Alex limit=5",
        InvestigationScope.merge("since=2h source=local player=Steve", changes));
    Map<String, String> filters = new LinkedHashMap<>();
    filters.put("since", "24h");
    // A value of one space counts as blank and is left out.
    filters.put("player", " ");
    filters.put("action", "block.break");
    assertEquals("since=24h action=block.break", InvestigationScope.serialize(filters));
  }

  @Test
  void nearbyScopesTheCubeAroundThePlayer() {
    SelectedArea area = InvestigationScope.nearby(
        Map.of("dimension", WORLD, "x", 10, "y", 64, "z", -3), 8);
    // x 10 with radius 8 gives 2..18, y 64 gives 56..72 and z -3 gives -11..5.
    assertEquals(new SelectedArea(WORLD, 2, 56, -11, 18, 72, 5), area);
    // withArea replaces the nether dimension in place and appends box at the end.
    assertEquals("since=1h dimension=" + WORLD + " player=Steve box=" + area.queryBox(),
        InvestigationScope.withArea("since=1h dimension=minecraft:the_nether player=Steve", area));
    IllegalArgumentException outside = assertThrows(IllegalArgumentException.class,
        () -> InvestigationScope.nearby(Map.of(), 8));
    assertEquals("Join a world before searching nearby.", outside.getMessage());
  }

  @Test
  void rollbackTakesTheSearchAreaAsTheServerWillEchoIt() {
    SelectedArea selected = new SelectedArea(WORLD, -4, 60, 7, 5, 70, 9);
    InvestigationScope.Rollback scope = InvestigationScope.rollback("source=local since=1h "
        + "player=Steve dimension=" + WORLD + " box=" + selected.queryBox() + " limit=10", WORLD);
    // Of these terms, only since and player are left for the rewind, and they must still pass
    // validation.
    assertEquals("since=1h player=Steve", scope.query());
    assertTrue(QueryValidator.validate(scope.query(), true, System.currentTimeMillis()).isEmpty());
    Map<String, Object> echo = Map.of("selectionConfirmed", true, "dimension", WORLD,
        "first", List.of(-4, 60, 7), "second", List.of(5, 70, 9));
    // The area must equal what SelectedArea.from builds from the server's echo of the two corners.
    assertEquals(SelectedArea.from(echo, WORLD).orElseThrow(), scope.area());

    // The server's near box around (10.5, 64, -3) and the dock's one-block box.
    assertEquals(new SelectedArea(WORLD, 2, 56, -11, 18, 71, 4),
        InvestigationScope.rollback("box=2.5,56.0,-11.0,18.5,72.0,5.0", WORLD).area());
    // 2..3 is one block, because floor(nextDown(3)) = 2; the same holds on each axis.
    assertEquals(new SelectedArea(WORLD, 2, 60, -4, 2, 60, -4),
        InvestigationScope.rollback("box=2,60,-4,3,61,-3", WORLD).area());
  }

  @Test
  void rollbackRefusesWhatItCannotScope() {
    // The last box covers 32 × 32 × 33 blocks, since y 0..31.5 ends at block 31; that is 33792,
    // which is over 32768. The empty key stands for a blank dimension with a valid box.
    Map<String, String> refused = Map.of(
        "", "This search has no dimension. Search an area first.",
        "since=1h", "This search has no area. Search an area first.",
        "box=1,2,3", "This search's area is malformed. Search the area again.",
        "box=5,0,0,4,1,1", "This search's area is malformed. Search the area again.",
        "box=0,0,0,32,31.5,33", "This search's area exceeds 32768 blocks. Search a smaller area "
            + "to roll it back.");
    refused.forEach((box, message) -> assertEquals(message, assertThrows(
        IllegalArgumentException.class, () -> InvestigationScope.rollback(
            box.isEmpty() ? "box=0,0,0,1,1,1" : box, box.isEmpty() ? " " : WORLD)).getMessage()));
  }
}
