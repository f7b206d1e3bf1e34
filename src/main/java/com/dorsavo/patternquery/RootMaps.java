package com.dorsavo.patternquery;

import com.dorsavo.map.db.DorsaVoMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * <p>Maps symbols onto root map ids and onto the actual DorsaVoMap
 * objects that hold the values of the symbols.</p>
 *<p>
 * A RootMaps instance contains a set of <i>pairs</i>, i.e.
 * references between symbols and DorsaVoMap objects
 * which hold the value of the symbols</p>
 * <p>A <i>pair</i> contains 
 * <ol>
 * <li>a <i>symbol</i> name</li>
 * <li>a root map id, giving the root map type and the name of the database, if any</li>
 * <li>a reference to an DorsaVoMap, such a reference can be used multiple times</li>
 * </ol></p>
 */
public class RootMaps implements Iterable<String>
{
	/**
	 * Each symbol's RootMapSymbol carries one of these types; the lookups by type below compare
	 * with ==.
	 */
	public static enum Type
	{
		DATABASE,
		STREAM_INPUT,
		QUERY_DEFINITION,
		REQUEST_PARAMETERS, 
		REQUEST_HEADER, 
		RESPONSE_HEADER, 
		REQUEST_CONTENT, 
		RESPONSE_CONTENT, 
		SESSION
	}
	
	/**
	 * <p>Constructor, starts with an empty collection of pairs.</p>
	 */
	public RootMaps()
	{
	}
	
	/**
	 * <p>Copy constructor</p>
	 */
	public RootMaps(RootMaps rootMaps)
	{
		// The new instance shares the source's DorsaVoMap objects; it does not copy them.
		copyFrom(rootMaps);
	}

	/**
	 * <p>Copy method, performs a copy</p>
	 * <p>Only copies references to/between ROOTMAPs, but does not actually copy ROOTMAPs</p>
	 */
	public void copyFrom(RootMaps rootMaps)
	{
		// Without this check, clearing both maps first would empty the source as well, leaving
		// nothing to copy.
		if (rootMaps == this)
			return;
		symbolRootMapIds.clear();
		symbolRootMaps.clear();
		addRootMaps(rootMaps);
	}

	/**
	 * <p>Add all ROOTMAPs references from a RootMaps object to another RootMaps
	 * object.</p>
	 * <p>Only copies references to ROOTMAPs, but does not actually copy ROOTMAPs</p>
	 */
	public void addRootMaps(RootMaps rootMaps)
	{
		if (rootMaps == this)
			return;
		// putAll overwrites pairs with the same symbol. A symbol that has an id in the source but
		// no map there keeps any map already bound here.
		symbolRootMapIds.putAll(rootMaps.symbolRootMapIds);
		symbolRootMaps.putAll(rootMaps.symbolRootMaps);
	}
	
	/** store ROOTMAP reference by ROOTMAP type */
	public void setRootMapByType(RootMaps.Type type, DorsaVoMap<Object, Object> rootMap)
	{
		// The loop iterates the keys of symbolRootMapIds but writes only symbolRootMaps, so
		// iteration never sees a modified key set.
		Iterator<String> i = iterator();
		String symbol;
		while (i.hasNext())
			if ( getRootMapsType(symbol = i.next()) == type )
				setSymbolRootMap(symbol, rootMap);
	}
	
	/** get symbol by ROOTMAP type */
	public Set<String> getSymbolNamesByType(RootMaps.Type type)
	{
		Set<String> set = new HashSet<String>();
		Iterator<String> i = iterator();
		String symbol;
		while (i.hasNext())
		{
			symbol = i.next();
			// Every iterated symbol has an id, so getRootMapsType cannot throw here.
			if (type == getRootMapsType(symbol))
				set.add(symbol);
		}
		return set;
	}
	
	/** return true if ROOTMAP type is referenced in current root maps */
	public boolean isReferenced(RootMaps.Type type)
	{
		Iterator<String> i = iterator();
		String symbol;
		while (i.hasNext())
			if (type == getRootMapsType(symbol = i.next()))
				return true;
		return false;
	}
	
	/** returns the ROOTMAP type corresponding to a symbol */
	public RootMaps.Type getRootMapsType(String symbol)
	{
		// An unknown symbol raises an exception rather than returning null.
		RootMapSymbol rootMapId = symbolRootMapIds.get(symbol);
		if (rootMapId != null)
			return rootMapId.getType();
		else
			throw new RuntimeException("Symbol not found in root map: '" + symbol + "'");
	}

	
	/**
	 * <p>Returns an iterator over the database names.</p>
	 */
	public Iterator<String> dataBaseNameIterator()
	{
		// The names come from a fresh set, so the iterator does not reflect later changes.
		return getDataBaseNames().iterator();
	}

	/**
	 * <p>Returns an iterator over the symbol names.</p>
	 */
	public Iterator<String> iterator()
	{
		// Symbols are taken from the id map. A symbol with an id but no bound map is still
		// iterated.
		return symbolRootMapIds.keySet().iterator();
	}
	
	/**
	 * <p>Returns the ROOTMAP id object for a symbol</p>
	 */
	public RootMapSymbol getSymbolRootMapId(String symbolName)
	{
		// Returns null for an unknown symbol; no check is done here.
		return symbolRootMapIds.get(symbolName);
	}
	
	/**
	 * <p>Returns the ROOTMAP for a symbol or null if the symbol does not
	 * exist in the ROOTMAP definition.</p>
	 */
	public DorsaVoMap<Object, Object> getSymbolRootMap(String symbolName)
	{
		return symbolRootMaps.get(symbolName);
	}
	
	/**
	 * <p>Stores a ROOTMAP id object</p>
	 * <p>This method just adds a new ROOTMAP id, to completely define an new pair
	 * and set the ROOTMAP itself, one must use
	 * setSymbolRootMap(String symbolName, DorsaVoMap)</p>
	 */
	public void setSymbolRootMapId(String symbolName, RootMapSymbol rootMapId)
	{
		// This leaves symbolRootMaps untouched. Replacing an existing id keeps the map previously
		// bound to the symbol.
		symbolRootMapIds.put(symbolName, rootMapId);
	}
	/**
	 * <p>Stores a ROOTMAP (root map of a database file) against a symbol name</p>
	 */
	public void setSymbolRootMap(String symbolName, DorsaVoMap<Object, Object> rootMap)
	{
		// A map can be bound only to a symbol whose id was stored first.
		checkSymbolExists(symbolName);
		Objects.nonNull(rootMap);
		symbolRootMaps.put(symbolName, rootMap);
	}

	/**
	 * <p>Return the database name of the ROOTMAP defined by symbolName or
	 * null if it has none.</p>
	 */
	public String getSymbolDataBaseName(String symbolName)
	{
		checkSymbolExists(symbolName);
		// getName may be null for root maps that are not databases, such as streams.
		return symbolRootMapIds.get(symbolName).getName();
	}
	
	/**
	 * Return the set of non-null database names in the current rootmaps
	 */
	public Set<String> getDataBaseNames()
	{
		Set<String> set = new HashSet<String>();
		Iterator<String> i = iterator();
		String symbol;
		while (i.hasNext())
		{
			symbol = i.next();
			String dataBaseName = getSymbolDataBaseName(symbol);
			if (dataBaseName != null)
				set.add(dataBaseName);
		}
		return set;
	}
	
	/**
	 * <p>Return the set of ROOTMAPs belonging to the database.</p>
	 */
	public Set<DorsaVoMap<Object, Object>> getRootMapsByDataBaseName(String dbName)
	{
		Set<DorsaVoMap<Object, Object>> set = new HashSet<DorsaVoMap<Object, Object>>();
		Iterator<String> symIt = getSymbolNamesByDataBaseName(dbName).iterator();
		while (symIt.hasNext())
			set.add(getSymbolRootMap(symIt.next()));
		return set;
	}

	/**
	 * <p>Return the set of symbol names belonging to the database.</p>
	 */
	public Set<String> getSymbolNamesByDataBaseName(String dbName)
	{
		Set<String> set = new HashSet<String>();
		Iterator<String> i = iterator();
		String symbol;
		while (i.hasNext())
		{
			symbol = i.next();
			// dbName must be non-null. Symbols whose database name is null never match.
			if (dbName.equals(getSymbolDataBaseName(symbol)))
				set.add(symbol);
		}
		return set;
	}

	/**
	 * <p>Stores a ROOTMAP (root map of a database file) for all symbols
	 * belonging to a database</p>
	 */
	public boolean setRootMapByDataBaseName(String dbName, DorsaVoMap<Object, Object> rootMap)
	{
		Iterator<String> symIt = getSymbolNamesByDataBaseName(dbName).iterator();
		boolean returnValue = false;
		while (symIt.hasNext())
		{
			setSymbolRootMap(symIt.next(), rootMap);
			// The result is false only when no symbol belongs to dbName; in that case nothing is
			// bound.
			returnValue = true;
		}
		return returnValue;
	}
	
	/** check that a symbol exists and throw RuntimeException if not */
	public void checkSymbolExists(String symbol)
	{
		if (!symbolRootMapIds.containsKey(symbol))
			throw new RuntimeException("Symbol '" + symbol + "' is not defined");
	}

	/**
	 * <p>Check that all symbols are loaded, throw a RuntimeException otherwise</p>
	 */
	public void checkAllRootMapsAreDefined()
	{
		Iterator<String> i = iterator();
		String symbol;
		while (i.hasNext())
		{
			symbol = i.next();
			// Passes trivially when there are no symbols.
			if (symbolRootMaps.get(symbol) == null)
				throw new RuntimeException("Symbol '" + symbol + "' " +
						"was not bound to a map " +
						"before query execution");
		}
	}
	
	/**
	 * Return contents as a String. Useful for debugging
	 */
	public String toString()
	{
		String s = "RootMaps[";
		Iterator<String> symbolIterator = symbolRootMapIds.keySet().iterator();
		while (symbolIterator.hasNext()) {
			String key = symbolIterator.next() ;
			// The order follows the HashMap and is not stable.
			s += "(" + key + ":" +  symbolRootMapIds.get(key).getType() + "," + symbolRootMaps.get(key) + ") ";
		}
		return s + "]";
	}
	
	/* ================= DataBaseOpener ====================== */

	/**
	 * <p >This class represents a strategy for checking information
	 * about databases listed in a RootMaps object and to open them if necessary.</p>
	 */
	public abstract static class DataBaseOpener
	{
		/**
		 * <p>Verify the databases and opens them if necessary. If a required
		 * database cannot be opened, an exception should be thrown.
		 */
		public abstract void openDataBases(RootMaps rootMaps);
	}
	
	public static class NoOpDataBaseOpener extends DataBaseOpener
	{
		/**
		 * <p>Method does nothing except throwing an exception
		 * if there are databases different from null in the list.</p>
		 */
		public void openDataBases(RootMaps rootMaps)
		{
			Iterator<String> i = rootMaps.getDataBaseNames().iterator();
			// Only the first name found is reported, and the order of the HashSet is arbitrary.
			if (i.hasNext())
				throw new RuntimeException("Opening databases is currently not implemented in PaternQueries: " + 
											" '" + i.next() + "'");
		}
	}

	/* ============== Private Member Variables =============== */
	
	private final Map<String, RootMapSymbol> symbolRootMapIds =
			new HashMap<String, RootMapSymbol>();
	private final Map<String, DorsaVoMap<Object, Object>> symbolRootMaps =
			new HashMap<String, DorsaVoMap<Object, Object>>();
}
