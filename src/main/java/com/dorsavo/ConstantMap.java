/*
 * Copies alternating key and value arguments once into an insertion-ordered map, wraps it
 * read-only, and answers lookups and iteration from that copy.
 */
package com.dorsavo;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A read-only map built from alternating keys and values.
 */
public class ConstantMap<K, V> extends AbstractMap<K, V> {
	private final Map<K, V> map;

	@SuppressWarnings("unchecked")
	public ConstantMap(Object... keysAndValues) {
		if (keysAndValues.length % 2 != 0)
			throw new IllegalArgumentException("keys and values must alternate");
		Map<K, V> m = new LinkedHashMap<K, V>();
		// A repeated key keeps its first position but takes its last value: ("a", 1, "b", 2, "a",
		// 3) gives {a=3, b=2}.
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		map = Collections.unmodifiableMap(m);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}
}
