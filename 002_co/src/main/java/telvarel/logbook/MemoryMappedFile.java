/*
 * Gives byte-addressed random access to a file through a list of read-write memory mappings,
 * growing the file on demand. The first 16 bytes are a header whose first long is the tail, the
 * absolute offset just past the last written byte. Every public index is relative to the end of
 * that header. Segment k maps the file from k*segmentSize for segmentSize+overlapSize bytes, so a
 * value starting inside a segment but running past its end is still handled by that one buffer.
 * Writes only move the tail forward; reads and ensureCapacity map segments but leave the tail
 * alone.
 */
package telvarel.logbook;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class MemoryMappedFile implements AutoCloseable {
	private static final int HEADER_SIZE = 16;

	private final long segmentSize;
	/**
	 * Must be more than 8 so an 8-byte value starting at any byte of a segment ends inside that
	 * segment's mapping.
	 */
	private final long overlapSize;
	private final FileChannel channel;
	private final List<MappedByteBuffer> segments;

	public MemoryMappedFile(Path path, int segmentSize, int overlapSize) throws IOException {
		// These bounds keep local offsets within int range and keep the header inside the first
		// segment.
		if (segmentSize < HEADER_SIZE || segmentSize > 1024 * 1024 * 1024) {
			throw new IllegalArgumentException("Invalid segment size: " + segmentSize);
		}

		if (overlapSize <= 8) {
			throw new IllegalArgumentException("Invalid overlap size: " + overlapSize);
		}

		this.segmentSize = segmentSize;
		this.overlapSize = overlapSize;

		Files.createDirectories(path.getParent());
		this.channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
		this.segments = new ArrayList<>();

		// A file shorter than a header counts as new. Mapping it READ_WRITE extends it to
		// segmentSize+overlapSize, so the file length stops matching the data length; that is why
		// the tail is kept in the header.
		if (this.channel.size() < HEADER_SIZE) {
			MappedByteBuffer segment = this.channel.map(FileChannel.MapMode.READ_WRITE, 0, this.segmentSize + this.overlapSize);
			segment.order(ByteOrder.LITTLE_ENDIAN);
			this.segments.add(segment);

			this.setTail(HEADER_SIZE);
		} else {
			// Read before mapping, because the mapping below can grow the file.
			long size = this.channel.size();
			MappedByteBuffer segment = this.channel.map(FileChannel.MapMode.READ_WRITE, 0, this.segmentSize + this.overlapSize);
			segment.order(ByteOrder.LITTLE_ENDIAN);
			this.segments.add(segment);

			// The stored tail is clamped to the file length before mapping grew it, in case the
			// header claims more data than exists on disk.
			this.setTail(Math.min(this.getTail(), size));

			// Maps further segments until they cover the tail, e.g. tail 40000 with 16384-byte
			// segments adds mappings at 16384 and 32768.
			for (long index = this.segmentSize; index < this.getTail(); index += this.segmentSize) {
				segment = this.channel.map(FileChannel.MapMode.READ_WRITE, index, this.segmentSize + this.overlapSize);
				segment.order(ByteOrder.LITTLE_ENDIAN);
				this.segments.add(segment);
			}
		}
	}

	private long getTail() {
		// The tail lives in the first segment, which the constructor always maps.
		return this.segments.getFirst().getLong(0);
	}

	private void setTail(long value) {
		this.segments.getFirst().putLong(0, value);
	}

	public long getSize() {
		// A fresh file has tail 16, so its size is 0.
		return this.getTail() - HEADER_SIZE;
	}

	public byte getByte(long index) {
		// Mapping happens before the segment number is computed, so segments.get never runs past
		// the list.
		this.ensureCapacity(index + 1);

		index += HEADER_SIZE;
		// Example: data index 16370 becomes absolute 16386, which is segment 1, local 2, with
		// 16384-byte segments.
		int segment = (int) Long.divideUnsigned(index, this.segmentSize);
		int local = (int) (index - segment * this.segmentSize);
		return this.segments.get(segment).get(local);
	}

	public void putByte(long index, byte value) {
		this.ensureCapacity(index + 1);

		index += HEADER_SIZE;
		int segment = (int) Long.divideUnsigned(index, this.segmentSize);
		int local = (int) (index - segment * this.segmentSize);
		this.segments.get(segment).put(local, value);

		// The tail only grows, so overwriting earlier bytes never shrinks the data.
		if (index + 1 > this.getTail()) {
			this.setTail(index + 1);
		}
	}

	public long getLong(long index) {
		this.ensureCapacity(index + 8);

		index += HEADER_SIZE;
		int segment = (int) Long.divideUnsigned(index, this.segmentSize);
		int local = (int) (index - segment * this.segmentSize);
		// Near a boundary the overlap is used: data index 16364 is absolute 16380 in segment 0,
		// and its 8 bytes reach 16387, past the segment proper but inside its mapping.
		return this.segments.get(segment).getLong(local);
	}

	public void putLong(long index, long value) {
		this.ensureCapacity(index + 8);

		index += HEADER_SIZE;
		int segment = (int) Long.divideUnsigned(index, this.segmentSize);
		int local = (int) (index - segment * this.segmentSize);
		this.segments.get(segment).putLong(local, value);

		if (index + 8 > this.getTail()) {
			this.setTail(index + 8);
		}
	}

	public int getInt(long index) {
		this.ensureCapacity(index + 4);

		index += HEADER_SIZE;
		int segment = (int) Long.divideUnsigned(index, this.segmentSize);
		int local = (int) (index - segment * this.segmentSize);
		return this.segments.get(segment).getInt(local);
	}

	public void putInt(long index, int value) {
		this.ensureCapacity(index + 4);

		index += HEADER_SIZE;
		int segment = (int) Long.divideUnsigned(index, this.segmentSize);
		int local = (int) (index - segment * this.segmentSize);
		this.segments.get(segment).putInt(local, value);

		if (index + 4 > this.getTail()) {
			this.setTail(index + 4);
		}
	}

	public float getFloat(long index) {
		this.ensureCapacity(index + 4);

		index += HEADER_SIZE;
		int segment = (int) Long.divideUnsigned(index, this.segmentSize);
		int local = (int) (index - segment * this.segmentSize);
		return this.segments.get(segment).getFloat(local);
	}

	public void putFloat(long index, float value) {
		this.ensureCapacity(index + 4);

		index += HEADER_SIZE;
		int segment = (int) Long.divideUnsigned(index, this.segmentSize);
		int local = (int) (index - segment * this.segmentSize);
		this.segments.get(segment).putFloat(local, value);

		if (index + 4 > this.getTail()) {
			this.setTail(index + 4);
		}
	}

	/**
	 * The length is an unsigned little-endian prefix of sizeBytes bytes, so a 2-byte prefix allows
	 * up to 65535 bytes.
	 */
	public String getString(long index, int sizeBytes) {
		this.ensureCapacity(index + sizeBytes);
		long dataIndex = index + HEADER_SIZE;

		int size = 0;

		for (int i = 0; i < sizeBytes; i++) {
			long pos = dataIndex + i;
			int segment = (int) Long.divideUnsigned(pos, this.segmentSize);
			int local = (int) (pos - segment * this.segmentSize);
			byte value = this.segments.get(segment).get(local);
			// Example: prefix bytes 0x05, 0x00 give a length of 5.
			size |= Byte.toUnsignedInt(value) << (i * 8);
		}

		// A second mapping check is needed because the string's extent is known only after the
		// prefix is read.
		this.ensureCapacity(index + sizeBytes + size);
		byte[] raw = new byte[size];

		long pos = dataIndex + sizeBytes;
		int copied = 0;

		while (copied < size) {
			int segment = (int) Long.divideUnsigned(pos, this.segmentSize);
			int local = (int) (pos - segment * this.segmentSize);
			// Chunks are clipped at the end of each segment proper, so strings longer than the
			// overlap are copied across segments correctly.
			int chunk = Math.min(size - copied, (int) (this.segmentSize - local));
			this.segments.get(segment).get(local, raw, copied, chunk);
			copied += chunk;
			pos += chunk;
		}

		return new String(raw, StandardCharsets.UTF_8);
	}

	public void putString(long index, String value, int sizeBytes) {
		byte[] raw = value.getBytes(StandardCharsets.UTF_8);
		int size = raw.length;
		long dataIndex = index + HEADER_SIZE;

		this.ensureCapacity(index + sizeBytes);

		for (int i = 0; i < sizeBytes; i++) {
			long pos = dataIndex + i;
			int segment = (int) Long.divideUnsigned(pos, this.segmentSize);
			int local = (int) (pos - segment * this.segmentSize);
			// Stores the low sizeBytes bytes of the length, lowest first, in the order getString
			// reads them back.
			this.segments.get(segment).put(local, (byte) (size >>> (i * 8)));
		}

		this.ensureCapacity(index + sizeBytes + size);

		long pos = dataIndex + sizeBytes;
		int written = 0;

		while (written < size) {
			int segment = (int) Long.divideUnsigned(pos, this.segmentSize);
			int local = (int) (pos - segment * this.segmentSize);
			int chunk = Math.min(size - written, (int) (this.segmentSize - local));
			this.segments.get(segment).put(local, raw, written, chunk);
			written += chunk;
			pos += chunk;
		}

		// Absolute end, hence the added HEADER_SIZE, to compare with the tail.
		long end = index + sizeBytes + size + HEADER_SIZE;

		if (end > this.getTail()) {
			this.setTail(end);
		}
	}

	public void ensureCapacity(long size) {
		// Converts a data-relative end to an absolute one. For example, ensureCapacity(20000) with
		// 16384-byte segments gives 20016, so with one segment mapped the loop adds one more at
		// 16384.
		long index = HEADER_SIZE + size;

		for (long i = this.segments.size() * this.segmentSize; i < index; i += this.segmentSize) {
			try {
				MappedByteBuffer segment = this.channel.map(FileChannel.MapMode.READ_WRITE, i, this.segmentSize + this.overlapSize);
				segment.order(ByteOrder.LITTLE_ENDIAN);
				this.segments.add(segment);
			} catch (IOException e) {
				// Wrapped unchecked so the get and put methods need no throws clause.
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void close() throws Exception {
		this.channel.close();
	}
}
