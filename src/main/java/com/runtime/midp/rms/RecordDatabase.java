package com.runtime.midp.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.briviro.core.ApplicationManager;

/**
 * A MIDP record store, kept as one file under the app's files folder and written at every
 * change. Record ids start at 1.
 */
public class RecordDatabase {

	private final File file;
	/**
	 * Record id n is at index n - 1.
	 */
	private final ArrayList<byte[]> records = new ArrayList<byte[]>();

	private RecordDatabase(File file) {
		this.file = file;
	}

	private static File fileOf(String name) {
		// The rms_ prefix keeps stores apart from other files in that folder.
		return new File(ApplicationManager.getActivity().getFilesDir(), "rms_" + name);
	}

	/** A missing store is made when create is set, and otherwise throws FileNotFoundException. */
	public static RecordDatabase open(String name, boolean create) throws IOException {
		RecordDatabase db = new RecordDatabase(fileOf(name));
		if (db.file.exists()) {
			DataInputStream in = new DataInputStream(new FileInputStream(db.file));
			try {
				// File layout: a record count, then each record as its length and its bytes, with
				// the ints big-endian. A file shorter than its counts throws EOFException.
				for (int n = in.readInt(); n > 0; n--) {
					byte[] record = new byte[in.readInt()];
					in.readFully(record);
					db.records.add(record);
				}
			} finally {
				in.close();
			}
		} else if (create) {
			// A new store is written at once, holding only a count of zero.
			db.save();
		} else {
			throw new FileNotFoundException(name);
		}
		return db;
	}

	public static void delete(String name) throws IOException {
		if (!fileOf(name).delete()) {
			throw new FileNotFoundException(name);
		}
	}

	public int getRecordCount() {
		return records.size();
	}

	public byte[] getRecord(int id) {
		// Returns a copy, so the caller's changes do not reach the store. An id outside 1..count
		// throws.
		return records.get(id - 1).clone();
	}

	/** Returns the new record's id. */
	public int addRecord(byte[] data, int offset, int length) throws IOException {
		records.add(copy(data, offset, length));
		save();
		// Records are only appended or replaced, so the count is the new record's id.
		return records.size();
	}

	public void setRecord(int id, byte[] data, int offset, int length) throws IOException {
		records.set(id - 1, copy(data, offset, length));
		save();
	}

	/** Every change is already written, so nothing is left to do. */
	public void close() {
	}

	private static byte[] copy(byte[] data, int offset, int length) {
		byte[] record = new byte[length];
		System.arraycopy(data, offset, record, 0, length);
		return record;
	}

	private void save() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.writeInt(records.size());
			for (byte[] record : records) {
				out.writeInt(record.length);
				out.write(record);
			}
		} finally {
			out.close();
		}
	}
}
