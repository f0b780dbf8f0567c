/*
 * Ordered list of field definitions that a password's values are matched against by position.
 * toStore packs each field's own packed form into one string, and fromStore reverses that,
 * appending the fields to any already present.
 */
package com.draravel.safe.bean;

import com.draravel.safe.Constants;
import com.draravel.safe.core.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Template is the basic definition for Password. Every password is based on one template.
 * 
 */
public class Template implements Serializable {

	private static final long serialVersionUID = -2578318942931164386L;

	public Template() {
		fields = new ArrayList<Field>();
	}

	public void addField(Field field) {
		fields.add(field);
	}

	public void addField(String s) {
		// A field added by name alone gets the Constants.STRING type.
		addField(s, Constants.STRING);
	}

	public void addField(String key, String type) {
		fields.add(new Field(key, type));
	}

	public void removeField(Field field) {
		// Field does not override equals, so only the very same instance is removed.
		fields.remove(field);
	}

	public int getCount() {
		return fields.size();
	}

	public void fromStore(String content) {
		// A null or blank string leaves the field list unchanged.
		if (content == null || content.trim().length() == 0)
			return;

		String[] array = StringUtils.unpack(content);
		for (String key : array) {
			Field f = new Field();
			// Each element must unpack into exactly a key and a type, or Field.fromStore throws
			// IllegalArgumentException and the fields added so far stay in the list.
			f.fromStore(key);
			addField(f);
		}
	}

	public String toStore() {
		String[] contents = new String[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			contents[i] = fields.get(i).toStore();
		}
		return StringUtils.pack(contents);
	}

	public String name;
	public List<Field> fields;
	public String icon = Constants.DEFAULT_ICON;

	public int id = -1;

}
