/*
 * Keeps the query's symbols by name and builds them from SymbolDefinitions. A symbol's kind string
 * selects which SymbolBase subclass is created. After registration, bindAllSymbols canonicalizes
 * each symbol's expressions, initAll runs each symbol's init hook, and dependencyMap combines the
 * names each symbol reads. Every loop walks a HashMap, so the order in which symbols are visited
 * is not fixed.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The collection of SymbolBase's of a query, by name.
 */
class SymbolTable {
	private final Map<String,SymbolBase> symbolsByName = new HashMap<>();
	private final MultiMap<String,SymbolBase> symbolsByKind = new MultiMap<>();

	void register(final SymbolBase symbol) {
		// A second symbol with the same name replaces the first one.
		symbolsByName.put(symbol.name, symbol);
	}

	SymbolBase lookup(final String name) {
		return symbolsByName.get(name);
	}

	boolean contains(final String nodeKey) {
		return lookup(nodeKey) != null;
	}

	void addSymbols(final NodeTree nodeTree, final SymbolDefinitions context, final ExpressionSet expressions) throws SyntaxException {
		for (final Iterator<String> i = nodeTree.allNames().iterator(); i.hasNext();) {
			final String name = i.next();
			// Names already registered are skipped, so the first symbol created for a name is kept
			// even when a later tree or definition repeats it.
			if (! contains(name)) {
				register(createSymbol(name, context, expressions));
			}
		}
	}

	void addAllSymbols(final SymbolDefinitions context, final ExpressionSet expressions) throws SyntaxException {
		// Creates a symbol for every name in the context's attribute map, not just the names used
		// in a tree.
		for (final Iterator<String> i = context.getAttributeMap().keySet().iterator(); i.hasNext();) {
			final String name = i.next();
			if (! contains(name)) {
				register(createSymbol(name, context, expressions));
			}
		}
	}

	private SymbolBase createSymbol(final String name, final SymbolDefinitions context, final ExpressionSet expressions) throws SyntaxException {
		SymbolBase symbol;
		final String kind = context.getKind(name);
		// A missing kind gives a RangeSymbol. Otherwise the kind tables are checked in this fixed
		// order, and the first table containing the kind decides the class; an unknown kind
		// throws.
		if (kind == null) {
			symbol = new RangeSymbol(name, context, expressions);
		} else if (SymbolDefinitions.filterKinds.get(kind) != null) {
			symbol = new FilterSymbol(name, context, expressions, kind);
		} else if (SymbolDefinitions.expressionKinds.get(kind) != null) {
			symbol = new ExpressionSymbol(name, context, expressions, kind);
		} else if (SymbolDefinitions.counterKinds.get(kind) != null) {
			symbol = new CounterElement(name, context, expressions, kind);
		} else if (SymbolDefinitions.randomKinds.get(kind) != null) {
			symbol = new RandomSymbol(name, context, expressions, kind);
		} else if (SymbolDefinitions.timeKinds.get(kind) != null) {
			symbol = new DateTimeFactory(name, context, expressions, kind);
		} else if (SymbolDefinitions.rootTypes.get(kind) != null) {
			symbol = new DatabaseSymbolNode(name, context, expressions, kind);
		} else {
			throw new RuntimeException("Unrecognized symbol kind: " + kind);
		}
		return symbol;
	}

	void bindAllSymbols(final ExpressionSet expressions) {
		final Iterator<String> i = symbolsByName.keySet().iterator();
		while (i.hasNext()) {
			final String symbolName = i.next();
			final SymbolBase symbol = symbolsByName.get(symbolName);
			symbol.bindAll(this);
		}
	}

	void initAll() {
		final Iterator<String> i = symbolsByName.keySet().iterator();
		while (i.hasNext()) {
			final String symbolName = i.next();
			final SymbolBase symbol = symbolsByName.get(symbolName);
			symbol.init();
		}
	}

	MultiMap<String,String> dependencyMap() {
		final MultiMap dependencyMap = new MultiMap<String,String>();
		final Iterator<String> i = symbolsByName.keySet().iterator();
		while (i.hasNext()) {
			final String symbolName = i.next();
			final SymbolBase symbol = symbolsByName.get(symbolName);
			final HashSet<String> names = new HashSet<>();
			symbol.collectNames(names);
			dependencyMap.putAll(symbolName, names);
			// The self entry makes every symbol a key, even one whose expressions read no names.
			// Before the closure, a symbol a reading b holds {b, a}.
			dependencyMap.put(symbolName, symbolName);
		}
		return dependencyMap.transitiveClosure();
	}

	@Override
	public String toString() {
		// Produces entries such as name=provider, separated by commas and wrapped in braces; a
		// symbol whose provider is not yet set prints null.
		final StringBuffer b = new StringBuffer("{");
		boolean firstTime = true;
		final Iterator<String> i = symbolsByName.keySet().iterator();
		while (i.hasNext()) {
			final String symbolName = i.next();
			if (!firstTime) {
				b.append(", ");
			}
			firstTime = false;
			final SymbolBase symbol = symbolsByName.get(symbolName);
			b.append(symbolName).append("=").append(symbol.getValueProvider());
		}
		b.append("}");
		return b.toString();
	}

}
