/*
 * Fixed-size record of one inventory slot change: player index, the position as three floats, item
 * index, then slot and count as single bytes, 22 bytes after the base Record fields. write and
 * read walk the same offsets in the same order and Type.getCapacity reports the total, so all
 * three change together.
 */
package telvarel.logbook;

import net.minecraft.class_2338;
import net.minecraft.class_243;

public class InventoryChangedRecord extends Record {

    public static final InventoryChangedRecord.Type TYPE = new InventoryChangedRecord.Type();

    private int playerIndex;
    private int slot;
    private int itemIndex;
    private int count;
    /**
     * Held as doubles in memory but stored as floats, so a value read back can differ from the one
     * written, e.g. 16777217.0 becomes 16777216.0.
     */
    private class_243 position;

    protected InventoryChangedRecord() {
    }

    public InventoryChangedRecord(int tick, int playerIndex, int slot, int itemIndex, int count, class_243 position) {
        super(tick);
        this.playerIndex = playerIndex;
        this.slot = slot;
        this.itemIndex = itemIndex;
        this.count = count;
        this.position = position;
    }

    public int getPlayerIndex() {
        return this.playerIndex;
    }

    public int getSlot() {
        return this.slot;
    }

    public int getItemIndex() {
        return this.itemIndex;
    }

    public int getCount() {
        return this.count;
    }

    public class_243 getPos() {
        return this.position;
    }

    /**
     * Each component is floored rather than truncated, so -0.5 maps to -1 and 2.9 to 2.
     */
    public class_2338 getBlockPos() {
        return new class_2338((int) Math.floor(this.position.field_1352), (int) Math.floor(this.position.field_1351), (int) Math.floor(this.position.field_1350));
    }

    @Override
    public long write(Ledger<?> ledger, long position) {
        position = super.write(ledger, position);

        ledger.getFile().putInt(position, this.playerIndex);
        ledger.getFile().putFloat(position += 4L, (float) this.position.method_10216());
        ledger.getFile().putFloat(position += 4L, (float) this.position.method_10214());
        ledger.getFile().putFloat(position += 4L, (float) this.position.method_10215());
        ledger.getFile().putInt(position += 4L, this.itemIndex);
        // Only the low eight bits of slot and count are kept; read takes them as unsigned, so 0 to
        // 255 round-trip and a count of 300 comes back as 44.
        ledger.getFile().putByte(position += 4L, (byte) this.slot);
        ledger.getFile().putByte(position += 1L, (byte) this.count);
        return position + 1L;
    }

    @Override
    public long read(Ledger<?> ledger, long position) {
        position = super.read(ledger, position);

        this.playerIndex = ledger.getFile().getInt(position);
        // Java evaluates arguments left to right, so the three reads take offsets +4, +8 and +12
        // in the order write used.
        this.position = new class_243(
                ledger.getFile().getFloat(position += 4L),
                ledger.getFile().getFloat(position += 4L),
                ledger.getFile().getFloat(position += 4L)
        );
        this.itemIndex = ledger.getFile().getInt(position += 4L);
        this.slot = Byte.toUnsignedInt(ledger.getFile().getByte(position += 4L));
        this.count = Byte.toUnsignedInt(ledger.getFile().getByte(position += 1L));
        return position + 1L;
    }

    public static class Type extends Record.Type<InventoryChangedRecord> {

        @Override
        public int getCapacity() {
            return super.getCapacity()
                    + 4 //playerIndex
                    + 12 //position
                    + 4 //itemIndex
                    + 1 //slot
                    + 1; //count
        }

        @Override
        public InventoryChangedRecord create() {
            return new InventoryChangedRecord();
        }

    }

}
