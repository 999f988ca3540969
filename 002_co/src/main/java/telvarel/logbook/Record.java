/*
 * Base for fixed-size ledger records: every record starts with a 4-byte tick, and write and read
 * return the offset just past what they handled, so subclasses chain their fields after it.
 */
package telvarel.logbook;

public abstract class Record {
	private int tick;

	protected Record() {
	}

	public Record(int tick) {
		this.tick = tick;
	}

	public int getTick() {
		return this.tick;
	}

	public long write(Ledger<?> ledger, long index) {
		ledger.getFile().putInt(index, this.tick);
		return index + 4;
	}

	public long read(Ledger<?> ledger, long index) {
		this.tick = ledger.getFile().getInt(index);
		return index + 4;
	}

	public static abstract class Type<T extends Record> {
		public int getCapacity() {
			return 4;
		}

		public abstract T create();
	}
}
