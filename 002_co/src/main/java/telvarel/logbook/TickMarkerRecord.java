/*
 * Ledger record of 12 bytes: the tick from Record, then an 8-byte time long at offset 4. The
 * private constructor is used by Type.create, so Ledger can read into a blank record.
 */
package telvarel.logbook;

public class TickMarkerRecord extends Record {
	public static final Type TYPE = new Type();

	private long time;

	private TickMarkerRecord() {
	}

	public TickMarkerRecord(int tick, long time) {
		super(tick);
		this.time = time;
	}

	public long getTime() {
		return this.time;
	}

	@Override
	public long write(Ledger<?> ledger, long index) {
		index = super.write(ledger, index);

		ledger.getFile().putLong(index, this.time);

		return index + 8;
	}

	@Override
	public long read(Ledger<?> ledger, long index) {
		index = super.read(ledger, index);

		this.time = ledger.getFile().getLong(index);

		return index + 8;
	}

	public static class Type extends Record.Type<TickMarkerRecord> {

		@Override
		public int getCapacity() {
			// 4 tick bytes plus 8 time bytes gives 12, which must match how far write and read
			// advance.
			return super.getCapacity() + 8;
		}

		@Override
		public TickMarkerRecord create() {
			return new TickMarkerRecord();
		}
	}
}
