/*
 * Holds an ordered list of primitive values, stored in a subclass sized to the element count:
 * none, one, two, three or more. tupleAt decodes a tuple from a Cu, create builds one from
 * objects, and appendTo writes it back into a Cu. append joins two tuples by writing both into a
 * temporary Cu and decoding the result. equals and hashCode compare elements through size and get,
 * so tuples of different subclasses with the same elements match.
 */
package com.dorsavo.map.db;

import com.dorsavo.Cu;
import com.dorsavo.CuAppendable;

/**
 * While DorsaVo supports hierarchical ids as first class citizens, its simple to convert from arrays
 * of primitives to make an DorsaVo id and back again. A Tuple is simply an ordered list of
 * values that each satisfy Cu.isPrimitive(value).  
 */
public abstract class Tuple implements CuAppendable {
	/**
	 * tupleAt and create return this shared instance whenever there are zero elements.
	 */
	public static Tuple EMPTY_TUPLE = new EmptyTuple();

	/**
	 * Skip forward over the components of a Tuple in cursor starting at pos
	 * @param cursor
	 * @param pos
	 * @return the position after the skipped components
	 */
	public abstract int skip(Cu cursor, int pos);
	
	public abstract Object get(int i);

	/**
	 * get returns null for an index out of range, so ifNone also covers missing positions.
	 */
	public Object get(int i, Object ifNone) {
		Object ret = get(i);
		return ret == null ? ifNone : ret;
	}
	
	public abstract int size();
	
	/**
	 * Encodes the element into a temporary Cu to read its type code at position 0. A match returns
	 * the decoded primitive; a mismatch returns null rather than ifNone. The Cu is disposed in
	 * both cases.
	 */
	public Object getByType(int i, Object ifNone, int typ) {
		Object o = get(i);
		if (o == null)
			return ifNone;
		Cu c = Cu.alloc();
		try {
			c.append(o);
			return typ == c.typeAt(0) ? c.primitiveAt(0) : null;
		} finally {
			c.dispose();
		}
	}

	/**
	 * Only a boxed Long qualifies; an Integer at that index still yields ifNone.
	 */
	public long getLong(int i, long ifNone) {
		Object o = get(i);
		if (o == null)
			return ifNone;
		if (o instanceof Long)
			return (Long)o;
		return ifNone;
	}

	public String getString(int i, String ifNone) {
		Object o = get(i);
		if (o == null)
			return ifNone;
		if (o instanceof String)
			return (String)o;
		return ifNone;
	}

	/**
	 * Counts consecutive primitives from pos until a non-primitive or the end of the Cu. For
	 * example, "a" and 3L followed by a non-primitive give nComps 2 and a PairTuple. With one
	 * component, the type code at pos decides between LongTuple and SingleTuple.
	 */
	public static Tuple tupleAt(Cu c, int pos) {
		final int len = c.length();
		int nComps = 0;
		for (int i = pos;i < len && c.isPrimitiveAt(i);nComps++, i = c.skipPrimitive(i))
			;
		switch (nComps) {
			case 0 : return EMPTY_TUPLE;
			case 1 : return c.typeAt(pos) == 7 ? new LongTuple(c, pos) : new SingleTuple(c, pos);
			case 2 : return new PairTuple(c, pos);
			case 3 : return new TripleTuple(c, pos);
			default : return new ArrayTuple(c, pos, nComps);
		}
	}
	
	/**
	 * A single Long becomes a LongTuple. With four or more elements, the varargs array itself is
	 * kept by ArrayTuple.
	 */
	public static Tuple create(Object ... os) {
		switch(os.length) {
			case 0 :
				return EMPTY_TUPLE;
			case 1 : 
				Object o = os[0];
				return o instanceof Long ? new LongTuple((Long)o) : new SingleTuple(o);
			case 2 :
				return new PairTuple(os[0], os[1]);
			case 3 :
				return new TripleTuple(os[0], os[1], os[2]);
			default :
				return new ArrayTuple(os);
		}
	}
	
	/**
	 * Keeps skipping primitives until skipPrimitive stops advancing, then returns that position.
	 */
	public static int skipTupleAt(Cu c, int pos) {
		int len = c.length();
		for (int i = c.skipPrimitive(pos);i != pos;pos = i, i = c.skipPrimitive(pos))
			;
		return pos;
	}
	
	public Object[] toArray() {
		int n = size();
		Object[] os = new Object[n];
		for (int i = 0; i < n; i++)
			os[i] = get(i);
		return os;
	}

	/**
	 * The subclasses spell out this same formula by hand, so equal tuples hash alike. For example,
	 * LongTuple's 31 + (value ^ value>>>32) equals 31*1 + Long.hashCode(value).
	 */
	public int hashCode() {
		int ret = 1;
		for (int i = 0, n = size(); i < n; i++)
			ret = 31 * ret + get(i).hashCode();
		return ret;
	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null || !(o instanceof Tuple) || ((Tuple) o).size() != size())
			return false;
		for (int i = 0, n = size(); i < n; i++) {
			Object o1 = ((Tuple) o).get(i);
			Object o2 = get(i);
			if (o1 != o2 && !o2.equals(o1))
				return false;
		}
		return true;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder().append("Tuple(");
		boolean first = true;
		for (int i = 0; i < size(); i++) {
			if (!first)
				sb.append(", ");
			first = false;
			sb.append(get(i));
		}
		return sb.append(')').toString();
	}

	static class EmptyTuple extends Tuple {

		/**
		 * Any Tuple of size 0 counts as equal to the empty tuple.
		 */
		public boolean equals(Object o) {
			return o == EMPTY_TUPLE || o instanceof Tuple && ((Tuple) o).size() == 0;
		}

		public int hashCode() {
			return 1;
		}

		@Override
		public void appendTo(Cu cursor) {
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public int skip(Cu cursor, int pos) {
			return pos;
		}

		@Override
		public Object get(int i) {
			return null;
		}

		@Override
		public long getLong(int i, long ifNone) {
			return ifNone;
		}

		@Override
		public Object[] toArray() {
			return new Object[0];
		}
		
	}

	/**
	 * Stores the long unboxed and boxes it only when get is called.
	 */
	static class LongTuple extends Tuple {
		long value;
		
		LongTuple(long l) {
			this.value = l;
		}
		
		LongTuple(Cu cursor, int pos) {
			this.value = cursor.longAt(pos);
		}
		
		public boolean equals(Object o) {
			// Falls back to the generic element comparison, so a LongTuple can equal another Tuple
			// of size 1 holding an equal Long.
			return o == this || o instanceof LongTuple && ((LongTuple)o).value == value || super.equals(o);
		}

		public int hashCode() {
			return 31 + (int) (value ^ (value >>> 32));
		}

		@Override
		public int size() {
			return 1;
		}

		@Override
		public void appendTo(Cu cursor) {
			cursor.append(value);
		}

		@Override
		public int skip(Cu cursor, int pos) {
			return cursor.skipLong(pos);
		}

		public Long boxedAt(int i) {
			return i == 0 ? new Long(value) : null;
		}
		
		@Override
		public long getLong(int i, long ifNone) {
			return i == 0 ? value : ifNone;
		}

		@Override
		public Object get(int i) {
			return boxedAt(i);
		}
		
	}
	
	static class SingleTuple extends Tuple {
		Object value;
		
		@Override
		public boolean equals(Object o) {
			return o == this || o instanceof SingleTuple && ((SingleTuple)o).value.equals(value) ||
				   o instanceof Tuple && ((Tuple)o).size() == 1 && ((Tuple)o).get(0).equals(value);
		}

		public int hashCode() {
			return 31 * 1 + value.hashCode();
		}

		@Override
		public int size() {
			return 1;
		}

		/**
		 * Reads exactly one primitive; a null result throws at once.
		 */
		SingleTuple(Cu cursor, int pos) {
			this.value = cursor.primitiveAt(pos);
			if (value == null)
				throw new NullPointerException();
		}

		SingleTuple(Object value) {
			this.value = value;
			checkPrimitive(value);
		}
		
		@Override
		public void appendTo(Cu cursor) {
			cursor.append(value);
		}

		@Override
		public int skip(Cu cursor, int pos) {
			return cursor.skipPrimitive(pos);
		}

		@Override
		public Object get(int i) {
			return i == 0 ? value : null;
		}
		
		@Override
		public long getLong(int i, long ifNone) {
			return ifNone;
		}

		@Override
		public Object[] toArray() {
			Object[] ret = new Object[1];
			ret[0] = value;
			return ret;
		}

	}
	
	static class PairTuple extends Tuple {
		Object first, second;

		@Override
		public int size() {
			return 2;
		}

		/**
		 * The second value is read at the position just after the first.
		 */
		PairTuple(Cu cursor, int pos) {
			this.first = cursor.primitiveAt(pos);
			this.second = cursor.primitiveAt(cursor.skipPrimitive(pos));
			if (first == null || second == null)
				throw new NullPointerException();
		}
		
		PairTuple(Object first, Object second) {
			this.first = first;
			this.second = second;
			checkPrimitive(first);
			checkPrimitive(second);
		}

		public int hashCode() {
			return 31 * (31 * 1 + first.hashCode()) + second.hashCode();
		}

		@Override
		public void appendTo(Cu cursor) {
			cursor.append(first).append(second);
		}

		@Override
		public int skip(Cu cursor, int pos) {
			return cursor.skipPrimitive(cursor.skipPrimitive(pos));
		}

		@Override
		public Object get(int i) {
			return i == 0 ? first : i == 1 ? second : null;
		}

	}
	
	static class TripleTuple extends Tuple {
		Object first, second, third;
				
		@Override
		public int size() {
			return 3;
		}
		
		TripleTuple(Cu cursor, int pos) {
			this.first = cursor.primitiveAt(pos);
			// pos is reused to step past the first value.
			pos = cursor.skipPrimitive(pos);
			this.second = cursor.primitiveAt(pos);
			this.third = cursor.primitiveAt(cursor.skipPrimitive(pos));
			if (first == null || second == null || third == null)
				throw new NullPointerException();
		}
		
		TripleTuple(Object first, Object second, Object third) {
			this.first = first;
			this.second = second;
			this.third = third;
			checkPrimitive(first);
			checkPrimitive(second);
			checkPrimitive(third);
		}
		
		public int hashCode() {
			return 31 * (31 * (31 * 1 + first.hashCode()) + second.hashCode()) + third.hashCode();
		}

		@Override
		public void appendTo(Cu cursor) {
			cursor.append(first).append(second).append(third);
		}

		@Override
		public int skip(Cu cursor, int pos) {
			return cursor.skipPrimitive(cursor.skipPrimitive(cursor.skipPrimitive(pos)));
		}

		@Override
		public Object get(int i) {
			return i == 0 ? first : i == 1 ? second : i == 2 ? third : null;
		}

	}
	
	static class ArrayTuple extends Tuple {
		Object[] elements;

		@Override
		public int size() {
			return elements.length;
		}
		
		/**
		 * nElements comes from tupleAt's count, so the loop stays within the run of primitives.
		 */
		ArrayTuple(Cu cursor, int pos, int nElements) {
			this.elements = new Object[nElements];
			for (int i = 0; i < nElements; i++) {
				elements[i] = cursor.primitiveAt(pos);
				pos = cursor.skipPrimitive(pos);
			}
		}
		
		/**
		 * Every element is checked before the array is kept.
		 */
		ArrayTuple(Object[] elements) {
			for (int i = 0; i < elements.length; i++)
				checkPrimitive(elements[i]);
			this.elements = elements;
		}
		
		@Override
		public void appendTo(Cu cursor) {
			for (int i = 0; i < elements.length; i++)
				cursor.append(elements[i]);
		}

		@Override
		public int skip(Cu cursor, int pos) {
			return cursor.skipComposite(pos);
		}

		@Override
		public Object get(int i) {
			return i >= elements.length ? null : elements[i];
		}

		@Override
		public Object[] toArray() {
			// Returns a copy, so callers cannot change the tuple's own array.
			Object[] ret = new Object[elements.length];
			System.arraycopy(elements, 0, ret, 0, ret.length);
			return ret;
		}

	}

	/**
	 * For example, Tuple(1L) appended with Tuple("x") puts 1L and "x" into a Cu, which tupleAt
	 * decodes as a PairTuple. The decoding constructors copy values out of the Cu, so closing it
	 * afterwards leaves the result intact.
	 */
	public Tuple append(Tuple second) {
		try (Cu c = Cu.alloc().append(this).append(second);) {
			return tupleAt(c, 0);
		}
	}
	
	/**
	 * Rejects any value that Cu.isPrimitive refuses, and the exception message names that value.
	 */
	public void checkPrimitive(Object o) {
		if (!Cu.isPrimitive(o))
			throw new RuntimeException("A Tuple must contain only primitives: " + o);
	}
}
