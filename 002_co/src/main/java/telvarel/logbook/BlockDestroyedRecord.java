/*
 * Fixed-size record of one block removal: a player index, a class_2338 position and a block index,
 * stored after the base Record fields. write and read walk the same offsets in the same order, and
 * Type.getCapacity reports the matching byte count, so all three must change together.
 */
package telvarel.logbook;

import net.minecraft.class_2338;

public class BlockDestroyedRecord extends Record {

    public static final BlockDestroyedRecord.Type TYPE = new BlockDestroyedRecord.Type();

    private int playerIndex;
    private class_2338 pos;
    private int blockIndex;

    /**
     * Leaves every field unset; it serves Type.create, and the fields only hold data once read has
     * filled them.
     */
    protected BlockDestroyedRecord() {
    }

    public BlockDestroyedRecord(int tick, int playerIndex, class_2338 pos, int blockIndex) {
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
        // The position is packed into one long by method_10063 and rebuilt by method_10092 in
        // read, so it always takes 8 bytes.
        ledger.getFile().putLong(position += 4L, this.pos.method_10063());
        ledger.getFile().putInt(position += 8L, this.blockIndex);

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

    public static class Type extends Record.Type<BlockDestroyedRecord> {

        @Override
        public int getCapacity() {
            // 4 + 8 + 4 = 16 extra bytes, the same span write and read advance over.
            return super.getCapacity() + 4 + 8 + 4;
        }

        @Override
        public BlockDestroyedRecord create() {
            return new BlockDestroyedRecord();
        }

    }

}
