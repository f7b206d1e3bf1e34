package com.dorsavo.map.db;

import com.dorsavo.Cu;

import java.io.IOException;
import java.util.Iterator;

/**
 * Walks items under base's prefix by reseeking from the last key on each advance. The flags choose
 * what becomes the key: the whole suffix, a composite, one primitive, or one component.
 */
abstract class PrefixIterator<K, V, X> implements Iterator<X> {
	final boolean keyOnly, composite, suffixOnly, primitive;
	final DorsaVoObjectBase base;
	K key = null;
	V value = null;
	K lastKey = null;
	/** The key and value that a lookahead of hasNext replaced, i.e. the ones last returned. */
	K returnedKey = null;
	V returnedValue = null;
	boolean found = false;
	int type = -1;

	PrefixIterator(DorsaVoObjectBase base, boolean keyOnly, boolean composite, boolean suffixOnly, boolean primitive) {
		this(base, keyOnly, composite, suffixOnly, primitive, -1);
	}
	
	PrefixIterator(DorsaVoObjectBase base, boolean keyOnly, boolean composite, boolean suffixOnly, boolean primitive, int type) {
		this.base = base;
		this.keyOnly = keyOnly;
		this.composite = composite;
		this.suffixOnly = suffixOnly;
		this.primitive = primitive;
		this.type = type;
	}
	
	@Override
	public boolean hasNext() {
		// found caches the lookahead, so repeated hasNext calls do not advance twice.
		return found || (found = advance());
	}

	/**
	 * Takes back a lookahead of hasNext, so that remove acts on the element last returned; the
	 * next advance finds the looked-ahead element again.
	 */
	void dropLookahead() {
		if (found) {
			key = returnedKey;
			value = returnedValue;
			found = false;
		}
	}
	
	protected boolean advance() {
		if (found)
			return true;
		try (Cu prefix = base.getPrefix()){
			int len = prefix.length();
			if (key != null) {
				prefix.append(key);
				if (value != null && !keyOnly)
					prefix.append(value);
				// Appended after the last key so the seek lands beyond it instead of returning the
				// same key again.
				if (composite)
					prefix.appendAfterAttributes();
				else if (!suffixOnly)
					prefix.appendInfinity();
			} else {
				// On the first call the seek starts at the given type.
				if (type != -1)
					prefix.appendBeforeType(type);
			}
			if (primitive)
				prefix.appendAfterAttributes();

			// The first len characters are held fixed, so iteration stays under base's prefix.
			if (!base.itemSpace.next(prefix, len))
				return false;
			
			// The first item of another type ends the iteration.
			if (type != -1 && prefix.typeAt(len) != type)
				return false;
			found = true;
			int end = suffixOnly ? prefix.length() : composite ? prefix.skipComposite(len) : primitive ? prefix.skipPrimitive(len) : prefix.skipComponent(len);
			if (end == len) {
				if (!composite && !suffixOnly && !primitive)
					throw new RuntimeException("next then skipComponent() failed");
				//TODO: we probably need to handle this positively, but not sure how
			}
			returnedKey = key;
			returnedValue = value;
			key = suffixOnly ? (K) prefix.suffixAt(len) : composite ? (K) prefix.compositeAt(len) : primitive ? (K) prefix.primitiveAt(len) : (K) prefix.componentAt(len);
			// The value is the component right after the key, or null when the key runs to the end
			// of the item.
			value = keyOnly ? null : (end == prefix.length() ? null : (V) prefix.componentAt(end));
			// In primitive mode a zero-length key counts as no element. hasNext stores this result
			// into found.
			return primitive ? end != len : true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
