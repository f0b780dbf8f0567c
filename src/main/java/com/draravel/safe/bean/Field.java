package com.draravel.safe.bean;

import com.draravel.safe.core.StringUtils;

import java.io.Serializable;

/**
 * A field is the basic definition for a Password. Every password contains one or more field, and they can be
 * organized into a class called Template.
 */
public class Field implements Serializable {

	private static final long serialVersionUID = 3314606593707349798L;

	public Field() {
	}

	public Field(String key, String type) {
		this.key = key;
		this.type = type;
	}

	/**
	 * Expects exactly two values, key then type, joined with "#". An escape token is passed to
	 * unpack for the separator.
	 */
	public void fromStore(String storage) {
		String[] result = StringUtils.unpack(storage, "#", "&pound;");
		if (result.length != 2) {
			// Any other count, including 1 or 3, is rejected.
			throw new IllegalArgumentException("Field storage string should only have 2 attributes");
		}

		key = result[0];
		type = result[1];
	}

	public String toStore() {
		return StringUtils.pack(new String[] { key, type }, "#", "&pound;");
	}

	public String key;
	public String type;
}
