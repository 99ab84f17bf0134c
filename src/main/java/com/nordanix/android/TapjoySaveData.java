/*
 * Keeps the two counters in memory; read and write wrap the caller's stream and must use the same
 * field order.
 */
package com.nordanix.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The Tapjoy counters kept in tapjoy.dat: the local balance and the last server total, as two
 * big-endian ints.
 */
public class TapjoySaveData {
	public int availablePoints = 0;
	public int serverPoints = 0;

	/**
	 * Reads both counters. A file shorter than two ints throws. The caller closes the stream.
	 */
	public boolean read(FileInputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		availablePoints = in.readInt();
		serverPoints = in.readInt();
		// Always true: failure shows only as IOException, and one after the first readInt leaves
		// availablePoints already changed.
		return true;
	}

	/**
	 * Writes both counters. The caller closes the stream.
	 */
	public void write(FileOutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(availablePoints);
		out.writeInt(serverPoints);
		out.flush();
	}

	public void reset() {
		// Clears memory only; the file changes on a later write.
		availablePoints = 0;
		serverPoints = 0;
	}
}
