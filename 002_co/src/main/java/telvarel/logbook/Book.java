/*
 * Turns server events into ledger records: each on* handler resolves the player, block or item
 * through the matching registry, stamps the record with the current tick and appends it to a
 * ledger chosen by the player's dimension. Per-dimension ledgers are opened lazily and kept in
 * maps for the life of the object, while one shared tick-marker ledger maps each tick to a
 * wall-clock time. onTick must be called to advance the tick; handlers called between two onTick
 * calls share one tick value.
 */
package telvarel.logbook;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public class Book {

    private final Path path;

    /**
     * Each registry gets its own file under registry/ and a table of 2^16 slots.
     */
    private final PlayerRegistry playerRegistry;
    private final BlockRegistry blockRegistry;
    private final ItemRegistry itemRegistry;

    private final Ledger<TickMarkerRecord> tickMarkerLedger;
    /**
     * Keyed by dimension id; a ledger is opened the first time its dimension is used and is never
     * removed.
     */
    private final Map<class_2960, Ledger<PlayerStateRecord>> playerStateLedger;
    private final Map<class_2960, Ledger<BlockDestroyedRecord>> blockDestroyedLedger;
    private final Map<class_2960, Ledger<BlockPlacedRecord>> blockPlacedLedger;
    private final Map<class_2960, Ledger<ItemDroppedRecord>> itemDroppedLedger;
    private final Map<class_2960, Ledger<ItemPickedUpRecord>> itemPickedUpLedger;
    private final Map<class_2960, Ledger<InventoryChangedRecord>> inventoryChangedLedger;

    /**
     * Tick stamped onto every event record; it resumes from the last tick marker on disk, or 0
     * when there is none, so a fresh book's first onTick writes tick 1.
     */
    private int tick;

    public Book(Path path) throws IOException {
        this.path = path;
        this.playerRegistry = new PlayerRegistry(path.resolve("registry").resolve("player.bin"), 16);
        this.blockRegistry = new BlockRegistry(path.resolve("registry").resolve("block.bin"), 16);
        this.itemRegistry = new ItemRegistry(path.resolve("registry").resolve("item.bin"), 16);

        this.tickMarkerLedger = new Ledger<>(TickMarkerRecord.TYPE, path.resolve("ledger").resolve("tick_marker.bin"));
        this.playerStateLedger = new HashMap<>();
        this.blockDestroyedLedger = new HashMap<>();
        this.blockPlacedLedger = new HashMap<>();
        this.itemDroppedLedger = new HashMap<>();
        this.itemPickedUpLedger = new HashMap<>();
        this.inventoryChangedLedger = new HashMap<>();

        //Determine tick offset.
        this.tick = this.tickMarkerLedger.getLastRecord().map(Record::getTick).orElse(0);
    }

    public PlayerRegistry getPlayerRegistry() {
        return this.playerRegistry;
    }

    public BlockRegistry getBlockRegistry() {
        return this.blockRegistry;
    }

    public ItemRegistry getItemRegistry() {
        return this.itemRegistry;
    }

    /**
     * Increments before writing, so the marker carries the tick later events are stamped with;
     * events logged before the first onTick in a fresh book carry tick 0, which has no marker.
     */
    public void onTick() {
        this.tickMarkerLedger.putRecord(new TickMarkerRecord(++this.tick, Instant.now().toEpochMilli()));
    }

    /**
     * Binary search over the markers, relying on their ticks rising by one per onTick; returns -1
     * when no marker has the tick, including an empty ledger where j starts at -1. For markers of
     * ticks 1..5 and tick 4: pivot 2 holds tick 3, so i becomes 3, and pivot 3 holds tick 4.
     */
    public long getTime(int tick) {
        long i = 0L;
        long j = this.tickMarkerLedger.getCount() - 1L;

        while (i <= j) {
            // Subtraction binds tighter than >>>, so this adds half the distance to i, which
            // cannot overflow as i + j could.
            long pivot = i + (j - i >>> 1);

            TickMarkerRecord record = this.tickMarkerLedger.getRecord(pivot);
            int otherTick = record.getTick();
            if (otherTick == tick) return record.getTime();
            if (otherTick < tick) {
                i = pivot + 1L;
            } else {
                j = pivot - 1L;
            }
        }

        return -1L;
    }

    /**
     * Opens ledger/dimension/<dir>/player_state.bin on first use, where dir joins the dimension
     * key's method_12836 and method_12832 parts with a double underscore; an IOException is
     * rethrown unchecked, so the on* handlers surface it as a RuntimeException.
     */
    public Ledger<PlayerStateRecord> getPlayerState(class_2960 dimension) {
        Ledger<PlayerStateRecord> ledger = this.playerStateLedger.get(dimension);

        if (ledger == null) {
            try {
                ledger = new Ledger<>(PlayerStateRecord.TYPE, this.path.resolve("ledger").resolve("dimension").resolve(dimension.method_12836() + "__" + dimension.method_12832()).resolve("player_state.bin"));
                this.playerStateLedger.put(dimension, ledger);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return ledger;
    }

    /**
     * Same lazy pattern as getPlayerState, backed by block_destroyed.bin.
     */
    public Ledger<BlockDestroyedRecord> getBlockDestroyed(class_2960 dimension) {
        Ledger<BlockDestroyedRecord> ledger = this.blockDestroyedLedger.get(dimension);

        if (ledger == null) {
            try {
                ledger = new Ledger<>(BlockDestroyedRecord.TYPE, this.path.resolve("ledger").resolve("dimension").resolve(dimension.method_12836() + "__" + dimension.method_12832()).resolve("block_destroyed.bin"));
                this.blockDestroyedLedger.put(dimension, ledger);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return ledger;
    }

    /**
     * Same lazy pattern, backed by block_placed.bin.
     */
    public Ledger<BlockPlacedRecord> getBlockPlaced(class_2960 dimension) {
        Ledger<BlockPlacedRecord> ledger = this.blockPlacedLedger.get(dimension);

        if (ledger == null) {
            try {
                ledger = new Ledger<>(BlockPlacedRecord.TYPE, this.path.resolve("ledger").resolve("dimension").resolve(dimension.method_12836() + "__" + dimension.method_12832()).resolve("block_placed.bin"));
                this.blockPlacedLedger.put(dimension, ledger);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return ledger;
    }

    /**
     * Same lazy pattern, backed by item_dropped.bin.
     */
    public Ledger<ItemDroppedRecord> getItemDropped(class_2960 dimension) {
        Ledger<ItemDroppedRecord> ledger = this.itemDroppedLedger.get(dimension);

        if (ledger == null) {
            try {
                ledger = new Ledger<>(ItemDroppedRecord.TYPE, this.path.resolve("ledger").resolve("dimension").resolve(dimension.method_12836() + "__" + dimension.method_12832()).resolve("item_dropped.bin"));
                this.itemDroppedLedger.put(dimension, ledger);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return ledger;
    }

    /**
     * Same lazy pattern, backed by item_picked_up.bin.
     */
    public Ledger<ItemPickedUpRecord> getItemPickedUp(class_2960 dimension) {
        Ledger<ItemPickedUpRecord> ledger = this.itemPickedUpLedger.get(dimension);

        if (ledger == null) {
            try {
                ledger = new Ledger<>(ItemPickedUpRecord.TYPE, this.path.resolve("ledger").resolve("dimension").resolve(dimension.method_12836() + "__" + dimension.method_12832()).resolve("item_picked_up.bin"));
                this.itemPickedUpLedger.put(dimension, ledger);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return ledger;
    }

    /**
     * Same lazy pattern, backed by inventory_changed.bin.
     */
    public Ledger<InventoryChangedRecord> getInventoryChanged(class_2960 dimension) {
        Ledger<InventoryChangedRecord> ledger = this.inventoryChangedLedger.get(dimension);

        if (ledger == null) {
            try {
                ledger = new Ledger<>(InventoryChangedRecord.TYPE, this.path.resolve("ledger").resolve("dimension").resolve(dimension.method_12836() + "__" + dimension.method_12832()).resolve("inventory_changed.bin"));
                this.inventoryChangedLedger.put(dimension, ledger);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        return ledger;
    }

    /**
     * Registry lookups run before the append, so a registry entry can be written even if opening
     * the ledger then fails.
     */
    public void onPlayerState(class_3222 player) {
        int playerIndex = this.playerRegistry.getIndex(player.method_5667());
        PlayerStateRecord record = new PlayerStateRecord(this.tick, playerIndex, player.method_19538(), player.method_5720());
        this.getPlayerState(player.method_37908().method_27983().method_29177()).putRecord(record);
    }

    public void onBlockDestroyed(class_3222 player, class_2338 pos, class_2680 block) {
        int playerIndex = this.playerRegistry.getIndex(player.method_5667());
        // The block index is the key's byte offset in block.bin, as returned by
        // BlockRegistry.getIndex.
        int blockIndex = this.blockRegistry.getIndex(block);
        BlockDestroyedRecord record = new BlockDestroyedRecord(this.tick, playerIndex, pos, blockIndex);
        this.getBlockDestroyed(player.method_37908().method_27983().method_29177()).putRecord(record);
    }

    public void onBlockPlaced(class_3222 player, class_2338 pos, class_2680 block) {
        int playerIndex = this.playerRegistry.getIndex(player.method_5667());
        int blockIndex = this.blockRegistry.getIndex(block);
        BlockPlacedRecord record = new BlockPlacedRecord(this.tick, playerIndex, pos, blockIndex);
        this.getBlockPlaced(player.method_37908().method_27983().method_29177()).putRecord(record);
    }

    /**
     * The stack's method_7947 count is passed as an int, but the record keeps only one byte of it.
     */
    public void onItemDropped(class_3222 player, class_1799 stack, class_243 pos) {
        int playerIndex = this.playerRegistry.getIndex(player.method_5667());
        int itemIndex = this.itemRegistry.getIndex(stack.method_7909());
        ItemDroppedRecord record = new ItemDroppedRecord(this.tick, playerIndex, itemIndex, stack.method_7947(), pos);
        this.getItemDropped(player.method_37908().method_27983().method_29177()).putRecord(record);
    }

    public void onItemPickedUp(class_3222 player, class_1799 stack, class_243 pos) {
        int playerIndex = this.playerRegistry.getIndex(player.method_5667());
        int itemIndex = this.itemRegistry.getIndex(stack.method_7909());
        ItemPickedUpRecord record = new ItemPickedUpRecord(this.tick, playerIndex, itemIndex, stack.method_7947(), pos);
        this.getItemPickedUp(player.method_37908().method_27983().method_29177()).putRecord(record);
    }

    /**
     * Unlike the drop and pickup handlers, the position comes from the player rather than a
     * parameter, and the slot is passed through as given; the record later stores it in one byte.
     */
    public void onInventoryChanged(class_3222 player, int slot, class_1799 stack) {
        int playerIndex = this.playerRegistry.getIndex(player.method_5667());
        int itemIndex = this.itemRegistry.getIndex(stack.method_7909());
        InventoryChangedRecord record = new InventoryChangedRecord(this.tick, playerIndex, slot, itemIndex, stack.method_7947(), player.method_19538());
        this.getInventoryChanged(player.method_37908().method_27983().method_29177()).putRecord(record);
    }

}
