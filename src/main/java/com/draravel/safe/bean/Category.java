/*
 * Named group of Password objects that serves as an IContainer for the expandable list adapter and
 * sorts by name, ignoring case, with AlphanumComparator.
 */
package com.draravel.safe.bean;

import com.draravel.safe.core.AlphanumComparator;
import com.draravel.safe.core.IContainer;

import java.util.ArrayList;
import java.util.List;

public class Category implements IContainer<Password>, Comparable<Category> {

	public List<Password> getChildren() {
		// Creates the list on first use, so callers never receive null even when children was left
		// unset.
		if (children == null) {
			children = new ArrayList<Password>();
		}
		return children;
	}

	@Override
	public int compareTo(Category another) {
		// Any failure, such as a null name on either side, makes the two categories compare as
		// equal instead of throwing.
		try {
			return AlphanumComparator.INSTANCE.compare(name.toLowerCase(), another.name.toLowerCase());
		} catch (Throwable e) {
			// Ignore
			return 0;
		}
	}

	public String name;

	public List<Password> children;

}
