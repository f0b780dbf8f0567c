package com.draravel.safe.bean;

import java.io.Serializable;

/**
 * Each password will point to a list of password entry, and each password instance will contains a list of
 * fields called Template. Each entry will contains the field definition, and the corresponding value.
 * 
 */
public class PasswordEntry implements Serializable {

	private static final long serialVersionUID = -1157071655622527263L;

	/**
	 * The field gives the key and type, and value holds the user's data for it. The order of
	 * entries matches the template's field order.
	 */
	public PasswordEntry(Field field, String value) {
		this.field = field;
		this.value = value;
	}

	public Field field;
	public String value;
}
