/*
 * Ledger record holding a tick, a player index and two class_243 values, each stored as three
 * floats, 32 bytes in all. The public constructor builds a record to append. The private one is
 * reached only through Type.create, so Ledger can fill a blank record with read.
 */
package telvarel.logbook;

import net.minecraft.class_243;

public class PlayerStateRecord extends Record {
    public static final Type TYPE = new Type();

    private int playerIndex;
    private class_243 position;
    private class_243 rotation;

    private PlayerStateRecord() {
    }

    public PlayerStateRecord(int tick, int playerIndex, class_243 position, class_243 rotation) {
        super(tick);
        this.playerIndex = playerIndex;
        this.position = position;
        this.rotation = rotation;
    }

    public int getPlayerIndex() {
        return this.playerIndex;
    }

    public class_243 getPosition() {
        return this.position;
    }

    public class_243 getRotation() {
        return this.rotation;
    }

    @Override
    public long write(Ledger<?> ledger, long index) {
        // Trace for a record at s: tick at s..s+3, playerIndex at s+4, floats at s+8, s+12 through
        // s+28, and the return is s+32, matching the capacity Ledger checks.
        index = super.write(ledger, index);

        ledger.getFile().putInt(index, this.playerIndex);

        // The components are narrowed from double to float, so values read back carry only float
        // precision.
        ledger.getFile().putFloat(index += 4, (float) this.position.method_10216());
        ledger.getFile().putFloat(index += 4, (float) this.position.method_10214());
        ledger.getFile().putFloat(index += 4, (float) this.position.method_10215());

        ledger.getFile().putFloat(index += 4, (float) this.rotation.method_10216());
        ledger.getFile().putFloat(index += 4, (float) this.rotation.method_10214());
        ledger.getFile().putFloat(index += 4, (float) this.rotation.method_10215());

        return index + 4;
    }

    @Override
    public long read(Ledger<?> ledger, long index) {
        index = super.read(ledger, index);

        this.playerIndex = ledger.getFile().getInt(index);

        // Java evaluates arguments left to right, so the three getFloat calls read the consecutive
        // offsets in the order they were written.
        this.position = new class_243(
                ledger.getFile().getFloat(index += 4),
                ledger.getFile().getFloat(index += 4),
                ledger.getFile().getFloat(index += 4)
        );

        this.rotation = new class_243(
                ledger.getFile().getFloat(index += 4),
                ledger.getFile().getFloat(index += 4),
                ledger.getFile().getFloat(index += 4)
        );

        return index + 4;
    }

    public static class Type extends Record.Type<PlayerStateRecord> {

        @Override
        public int getCapacity() {
            // 4 for the tick, 4 for playerIndex and 12 for each group of three floats gives 32,
            // which must equal what write and read advance.
            return super.getCapacity() + 4 + 12 + 12;
        }

        @Override
        public PlayerStateRecord create() {
            return new PlayerStateRecord();
        }
    }
}
