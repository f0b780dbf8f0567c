/*
 * Holds one stored password: its title, category, icon and a list of entries that pair each
 * template field with its value. fromStore rebuilds the entries by matching a template's packed
 * field list with a packed value list, index by index. toStore packs only the values in entry
 * order, so the template must be stored separately and keep the same field order. Passwords sort
 * by title.
 */
package com.draravel.safe.bean;

import com.draravel.safe.core.AlphanumComparator;
import com.draravel.safe.core.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a data class for holding password instance.
 * 
 */
public class Password implements Serializable, Comparable<Password> {

	private static final long serialVersionUID = 189566429700076125L;

	public Password() {
		this.entries = new ArrayList<PasswordEntry>();
	}

	public void fromStore(String templateString, String fieldString) {
		Template temp = new Template();
		temp.fromStore(templateString);
		String[] fieldValue = StringUtils.unpack(fieldString);

		// Each value is matched to the field at the same index, so the counts must agree; entries
		// already in the list are kept and the new ones are appended after them.
		if (fieldValue.length != temp.fields.size()) {
			throw new IllegalArgumentException("Template fields number and values number does not match!");
		}

		for (int i = 0; i < fieldValue.length; i++) {
			PasswordEntry entry = new PasswordEntry(temp.fields.get(i), fieldValue[i]);
			entries.add(entry);
		}
	}

	public String toStore() {
		String[] entryString = new String[entries.size()];
		for (int i = 0; i < entryString.length; i++) {
			// Only values are packed; field keys and types come back from the template when the
			// password is loaded.
			entryString[i] = entries.get(i).value;
		}

		return StringUtils.pack(entryString);
	}

	@Override
	public int compareTo(Password another) {
		// Compares titles ignoring case, with digit runs ordered by AlphanumComparator; any
		// failure, such as a null title, counts as equal.
		try {
			return AlphanumComparator.INSTANCE.compare(title.toLowerCase(), another.title.toLowerCase());
		} catch (Throwable e) {
			// Ignore
			return 0;
		}
	}

	public List<PasswordEntry> entries;
	public String title;
	public int id = -1;
	public String icon;
	public String category;

	public long lastModified;

	/**
	 * Set when the stored entries could not be decrypted; saving then leaves them as stored.
	 */
	public boolean unreadable;

}
