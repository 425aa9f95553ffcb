/*
 * Holds option values in a TreeMap keyed by Integer, so iteration and the written stream follow
 * ascending id order. The stream format is a count, then for each entry an int id and a modified
 * UTF-8 string, and the stream constructor reads exactly that back. Getters never return null: an
 * absent option reads as an empty string or as the caller's default.
 */
package it.valrevan.sstpvpnclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A map of option ids (1-79) to values. Flag-only options are stored with an empty value.
 * Subclasses write their own fields after writeValues, and read them back after the stream
 * constructor, in the same order.
 */
public abstract class Options implements Serializable {
	private static final long serialVersionUID = 1L;

	private TreeMap values;

	public Options() {
		values = new TreeMap();
	}

	public Options(ObjectInputStream source) throws IOException {
		values = new TreeMap();
		// A negative count reads nothing. A count larger than the number of written entries ends
		// in an EOFException from readInt.
		int n = source.readInt();
		for (int i = 0; i < n; ++i) {
			int id = source.readInt();
			values.put(Integer.valueOf(id), source.readUTF());
		}
	}

	public Options(Options other) {
		// Copies the map but not the strings, which are immutable and can be shared.
		values = new TreeMap(other.values);
	}

	public void writeValues(ObjectOutputStream dest) throws IOException {
		dest.writeInt(values.size());
		Iterator it = values.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			dest.writeInt(((Integer) entry.getKey()).intValue());
			dest.writeUTF((String) entry.getValue());
		}
	}

	public boolean contains(int id) {
		return values.containsKey(Integer.valueOf(id));
	}

	/** Returns "" when the option is absent. */
	public String getString(int id) {
		String value = (String) values.get(Integer.valueOf(id));
		return value != null ? value : "";
	}

	/** Parses the value as an int; def when absent or not a number. */
	public int getInt(int id, int def) {
		try {
			// The value is trimmed first, so " 42 " gives 42, while "4.2" or an empty flag-only
			// value falls back to def.
			return contains(id) ? Integer.parseInt(getString(id).trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void remove(int id) {
		values.remove(Integer.valueOf(id));
	}

	public void setEmpty(int id) {
		values.put(Integer.valueOf(id), "");
	}

	public void setText(int id, CharSequence value) {
		values.put(Integer.valueOf(id), value != null ? value.toString() : "");
	}

	public void setString(int id, String value) {
		setText(id, value);
	}
}
