/*
 * Gives each stored object a key prefix inside a shared ItemSpace by chaining objects through
 * containingObject. getPrefix builds the full key by walking up to the root first and then
 * appending each non-null prefix on the way back down. isPrefixExists and copyFrom both work on
 * that composed prefix: the first asks the item space whether it exists, and the second copies
 * everything under another object's prefix into this one's.
 */
package com.dorsavo.map.db;

import com.dorsavo.Cu;
import com.dorsavo.ItemSpace;
import com.dorsavo.ItemSubspace;

import java.io.IOException;

public class DorsaVoObjectBase {
	protected final ItemSpace itemSpace;
	protected final DorsaVoObjectBase containingObject;
	protected final Object prefix;
	protected int componentType = -1;

	/**
	 * Constructor for a root object. Java requires the this(...) call to come first, so the null
	 * check runs only after the fields have been set; the object is still never handed out.
	 */
	protected DorsaVoObjectBase(ItemSpace db) {
		this(db, null, null);
		if (db == null)
			throw new IllegalArgumentException("db is null");
	}

	/**
	 * A child shares its parent's itemSpace, so it needs a non-null parent; a null collection
	 * fails with a NullPointerException.
	 */
	protected DorsaVoObjectBase(DorsaVoObjectBase collection, Object prefix) {
		this(collection.itemSpace, collection, prefix);
	}

	private DorsaVoObjectBase(ItemSpace db, DorsaVoObjectBase collection, Object prefix) {
		this.itemSpace = db;
		this.containingObject = collection;
		this.prefix = prefix;
	}

	/**
	 * The chain is walked recursively, so the root's prefix comes first. For example, root prefix
	 * null, child "a" and grandchild 5 give a Cu holding "a" then 5. The Cu starts from Cu.alloc
	 * at the root, and the callers in this class close or dispose it.
	 */
	public final Cu getPrefix()  {
		Cu ret = containingObject != null ? containingObject.getPrefix() : Cu.alloc();
		return prefix == null ? ret : ret.append(prefix);
	}

	/**
	 * Appends the chain in the same root-first order, but into a builder the caller supplies and
	 * keeps owning.
	 */
	public final Cu getPrefix(Cu idBuilder)  {
		if (containingObject != null)
			containingObject.getPrefix(idBuilder);
		if (prefix != null)
			idBuilder.append(prefix);
		return idBuilder;
	}

	public final Object getPrefixObject() {
		return prefix;
	}

	public final ItemSpace getItemSpace() {
		return itemSpace;
	}

	public boolean isPrefixExists()  throws IOException {
		try (Cu prefix = getPrefix()) {
			return itemSpace.exists(prefix);
		}
	}

	/**
	 * Both sides are wrapped as ItemSubspace views on their own prefixes, and the copy runs
	 * between those views. An IOException is rethrown unchecked. The finally block disposes both
	 * prefixes and both views whether the copy succeeds or fails.
	 */
	public DorsaVoObjectBase copyFrom(DorsaVoObjectBase o)  {
		Cu fromPrefix = o.getPrefix();
		ItemSpace fromSubspace = new ItemSubspace(o.itemSpace, fromPrefix, false);
		Cu toPrefix = getPrefix();
		ItemSpace toSubspace = new ItemSubspace(itemSpace, toPrefix, false);
		try {
			toSubspace.copyFrom(fromSubspace);
			return this;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			fromPrefix.dispose();
			toPrefix.dispose();
			fromSubspace.dispose();
			toSubspace.dispose();
		}
	}

}
