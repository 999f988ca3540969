/*
 * Fixed-size record of one block placement, laid out byte for byte like BlockDestroyedRecord:
 * player index, class_2338 position and block index after the base Record fields.
 * Type.getCapacity, write and read share these offsets, so a change to one needs the same change
 * in the others.
 */
package telvarel.logbook;

import net.minecraft.class_2338;

public class BlockPlacedRecord extends Record {

    public static final BlockPlacedRecord.Type TYPE = new BlockPlacedRecord.Type();

    private int playerIndex;
    private class_2338 pos;
    private int blockIndex;

    /**
     * Fields stay unset until read fills them; Type.create is the caller that needs this form.
     */
    protected BlockPlacedRecord() {
    }

    public BlockPlacedRecord(int tick, int playerIndex, class_2338 pos, int blockIndex) {
        super(tick);
        this.playerIndex = playerIndex;
        this.pos = pos;
        this.blockIndex = blockIndex;
    }

    public int getPlayerIndex() {
        return this.playerIndex;
    }

    public class_2338 getPos() {
        return this.pos;
    }

    public int getBlockIndex() {
        return this.blockIndex;
    }

    @Override
    public long write(Ledger<?> ledger, long position) {
        position = super.write(ledger, position);
        ledger.getFile().putInt(position, this.playerIndex);
        // Writing the position as a single long from method_10063 keeps the record fixed at 8
        // bytes for it, undone by method_10092 in read.
        ledger.getFile().putLong(position += 4L, this.pos.method_10063());
        ledger.getFile().putInt(position += 8L, this.blockIndex);

        // Returns the offset just past this record: the base end plus 4 + 8 + 4 = 16 bytes,
        // matching Type.getCapacity.
        return position + 4L;
    }

    @Override
    public long read(Ledger<?> ledger, long position) {
        position = super.read(ledger, position);
        this.playerIndex = ledger.getFile().getInt(position);
        this.pos = class_2338.method_10092(ledger.getFile().getLong(position += 4L));
        this.blockIndex = ledger.getFile().getInt(position += 8L);
        return position + 4L;
    }

    public static class Type extends Record.Type<BlockPlacedRecord> {

        @Override
        public int getCapacity() {
            return super.getCapacity() + 4 + 8 + 4;
        }

        @Override
        public BlockPlacedRecord create() {
            return new BlockPlacedRecord();
        }

    }

}
