package com.draravel.safe.core;

import java.util.List;

/**
 * A group item in an expandable list, holding its child items.
 */
public interface IContainer<T> {
	List<T> getChildren();
}
