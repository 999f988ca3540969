/*
 * Fixed-size record of items a player dropped: player index, item index, the drop position as
 * three floats and the stack count in one byte, 21 bytes after the base Record fields. write and
 * read step through the same offsets and Type.getCapacity reports the same total, so the three
 * must agree after any change.
 */
package telvarel.logbook;

import net.minecraft.class_2338;
import net.minecraft.class_243;

public class ItemDroppedRecord extends Record {

    public static final ItemDroppedRecord.Type TYPE = new ItemDroppedRecord.Type();

    private int playerIndex;
    private int itemIndex;
    private int count;
    /**
     * Stored as floats, so precision beyond a float's is lost on the way to disk.
     */
    private class_243 position;

    protected ItemDroppedRecord() {
    }

    public ItemDroppedRecord(int tick, int playerIndex, int itemIndex, int count, class_243 position) {
        super(tick);
        this.playerIndex = playerIndex;
        this.itemIndex = itemIndex;
        this.count = count;
        this.position = position;
    }

    public int getPlayerIndex() {
        return this.playerIndex;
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
     * Floors each component, so a drop at -0.5 lands in block -1, not 0.
     */
    public class_2338 getBlockPos() {
        return new class_2338((int) Math.floor(this.position.field_1352), (int) Math.floor(this.position.field_1351), (int) Math.floor(this.position.field_1350));
    }

    @Override
    public long write(Ledger<?> ledger, long position) {
        position = super.write(ledger, position);

        ledger.getFile().putInt(position, this.playerIndex);
        ledger.getFile().putInt(position += 4L, this.itemIndex);
        ledger.getFile().putFloat(position += 4L, (float) this.position.method_10216());
        ledger.getFile().putFloat(position += 4L, (float) this.position.method_10214());
        ledger.getFile().putFloat(position += 4L, (float) this.position.method_10215());
        // Only the low eight bits of the count are written.
        ledger.getFile().putByte(position += 4L, (byte) this.count);
        return position + 1L;
    }

    @Override
    public long read(Ledger<?> ledger, long position) {
        position = super.read(ledger, position);

        this.playerIndex = ledger.getFile().getInt(position);
        this.itemIndex = ledger.getFile().getInt(position += 4L);
        // Left-to-right argument evaluation keeps the three float reads in the order write used.
        this.position = new class_243(
                ledger.getFile().getFloat(position += 4L),
                ledger.getFile().getFloat(position += 4L),
                ledger.getFile().getFloat(position += 4L)
        );
        this.count = ledger.getFile().getByte(position += 4L);
        return position + 1L;
    }

    public static class Type extends Record.Type<ItemDroppedRecord> {

        @Override
        public int getCapacity() {
            // 4 + 4 + 12 + 1 = 21 bytes beyond the base record, matching the offset write returns.
            return super.getCapacity()
                    + 4 //playerIndex
                    + 4 //itemIndex
                    + 12 //position
                    + 1; //count
        }

        @Override
        public ItemDroppedRecord create() {
            return new ItemDroppedRecord();
        }

    }

}
