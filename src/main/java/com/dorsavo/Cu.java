package com.dorsavo;

import com.jaltalio.parsing.Parser;
import com.jaltalio.parsing.SyntaxException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * A Cu holds an item: a length-prefixed char array (buf[0] is the length)
 * containing a sequence of encoded components. A length of 0x8000 marks a
 * Cu that has been disposed back into the pool.
 */

public class Cu implements CuAppendable, ItemHolder, AutoCloseable, Comparable {
  /**
   * Set by the second static block below. alloc and dispose need it to be non-null.
   */
  static CuPool cuPool = null;

  public boolean isComparableType(int type) {
    return (type >= Cu.DOUBLE_TYPE && type <= 121);
  }

  public boolean isNumericType(int type) {
    char intLim = Cu.negativeInfinityForType(Cu.FLOAT_TYPE);
    char longLim = Cu.positiveInfinityForType(Cu.LONG_TYPE);
    return type > intLim && type < longLim;
  }

  char[] buf;
  /**
   * 1658 is 0x67A, the value isMaximumSuffix tests for. Any valid length stays below the disposed
   * mark 0x8000.
   */
  public static final int MAX_ITEM_LENGTH = 1658;
  public static final int INVALID_COMPONENT_TYPE =
    -1;

  public static final int ENTITY_CLASS_TYPE =
    0;
  public static final int ATTRIBUTE_TYPE =
    1;
  public static final int STRING_TYPE =
    2;
  public static final int BOOLEAN_TYPE =
    3;
  public static final int FLOAT_TYPE =
    4;
  public static final int DOUBLE_TYPE =
    6; 
  public static final int LONG_TYPE =
    7;
  public static final int DATE_TYPE =
    8;
  public static final int BYTE_ARRAY_TYPE =
    9;
  public static final int CHAR_ARRAY_TYPE =
    10;
  public static final int INDEX_TYPE =
    11;
  public static final int INFINITY_TYPE =
    12;
  public static final int BYTE_STRING_TYPE =
    13;

  /**
   * Singleton marker for the infinity component. Appending it to a Cu appends
   * the infinity char.
   */
  public static final Object INFINITY = new CuAppendable() {

        @Override
        public void appendTo(Cu cu) {
          cu.appendInfinity();
        }

        @Override
        public String toString() {
          return "<INFINITY>";
        }

        @Override
        public boolean equals(Object object) {
          return object == this;
        }

        @Override
        public int hashCode() {
          return -1694618074;
        }
      };

  static final Cu emptyCursor = new Cu();

  static final Cu fullCursor = new Cu();

  static {
    // This block runs before the one that creates cuPool. It therefore builds its Cus with the
    // constructor and only appends raw chars.
    try {
      Cu.emptyCursor.append((char) 0x0);
      // fullCursor holds MAX_ITEM_LENGTH chars of 0xFFFF, the greatest possible item.
      // appendMaximumSuffix copies from it.
      for (int i = 0; i < Cu.MAX_ITEM_LENGTH; i++) {
        Cu.fullCursor.append((char) 0xFFFF);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  Cu() {
    // One extra slot because buf[0] holds the length. Item offset k lives at buf[1 + k].
    buf = new char[Cu.MAX_ITEM_LENGTH + 1];
    buf[0] = (char) 0;
  }

  /**
   * Allocates a pooled Cu and appends the given Cu to it.
   */
  public static Cu alloc(Cu other) {
    return Cu.alloc().append(other);
  }
  
  /**
   * Allocates a pooled Cu and appends the suffix of the given Cu after the
   * given offset to it.
   */
  public static Cu alloc(Cu other, int offset) {
    return Cu.alloc().append(other, offset);
  }
  
  /**
   * Allocates a pooled Cu and appends the given String to it.
   */
  public static Cu alloc(String string) {
    return Cu.alloc().append(string);
  }
  
  /**
   * Allocates a pooled Cu and appends the given long to it.
   */
  public static Cu alloc(long longValue) {
    return Cu.alloc().append(longValue);
  }

  /**
   * Allocates a pooled Cu and appends the given Object to it.
   */
  public static Cu alloc(Object object) {
    return Cu.alloc().append(object);
  }

    IndexPosition state = new IndexPosition();

    static FastSimpleLock lock;

  
  static {
	  try {
		  cuPool = new CuPool();
	  } catch (Throwable e) {
		  e.printStackTrace();
	  }

	  cursorPool = new Cu[1];
	  counter = new AtomicInteger();
	  lock = new FastSimpleLock.QueuedSyncLock();
  }
  /**
   * Takes a cleared Cu from the pool, or creates one if the pool is empty.
   * The caller should dispose it when finished.
   */
  public static Cu alloc() {
	// The Cu comes back empty. One that is never disposed is simply reclaimed by the garbage
	// collector.
	return cuPool.take();
  }

  /**
   * Returns the given Cu to the pool for re-use. Trimmed Cus are not pooled.
   */
  public static void dispose(Cu cursor) {
    if (cursor == null) {
      return;
    }

    // Only full-size buffers are pooled, because callers of alloc rely on MAX_ITEM_LENGTH chars of
    // room.
    if (cursor.buf.length != Cu.MAX_ITEM_LENGTH + 1) {
        return;
    }

    cuPool.give(cursor);
  }

  public void dispose() {
    Cu.dispose(this);
  }

  /**
   * Same as dispose(), for AutoCloseable.
   */
  @Override
  public void close() {
    // Lets a Cu from alloc be used in try-with-resources, as MultiClassComparator does.
    Cu.dispose(this);
  }

  
  /**
   * 29 slots, each holding at most 13 pooled Cus behind its own lock. Callers are spread over the
   * slots by one shared round-robin counter, so concurrent alloc and dispose calls seldom meet on
   * one lock. When every slot tried is full, a disposed Cu is left to the garbage collector. When
   * every slot tried is empty, a new Cu is made.
   */
  private static class CuPool {
	  
	  PoolSlot[] slots = new PoolSlot[29];
	  
	  AtomicInteger roundRobin = new AtomicInteger();
	  AtomicInteger createdCount = new AtomicInteger();
	  AtomicInteger unusedCount = new AtomicInteger();
	  AtomicInteger releasedCount = new AtomicInteger();
	  
	  CuPool() {
		  for(int i=0; i<slots.length; i++) {
			  slots[i] = new PoolSlot();
		  }
	  }
	  
	  Cu take() {
		  // Tries slots.length slots, each on a fresh counter value. Under contention a take can
		  // miss a slot that is not empty and make a new Cu.
		  for(int b=0; b<slots.length; b++) {
			// Masking the sign bit keeps the index non-negative after the counter wraps past
			// Integer.MAX_VALUE.
			int idx = (roundRobin.incrementAndGet() & 0x7fffffff) % slots.length;
			Cu inst = slots[idx].pop();
			if(inst != null) {
				return inst;
			}
		  }
		return new Cu();
	  }

	  void give(Cu inst) {
		  if(inst == null) {
			  throw new RuntimeException("Cu dispose: null");
		  }
		  // A length of 0x8000 exceeds MAX_ITEM_LENGTH, so it can only be the disposed mark.
		  // Disposing the same Cu twice throws here.
		  if(inst.buf[0] == (char)0x8000) {
			  throw new IllegalStateException("re-use of a disposed Cu");
		  }
		  for(int b=0; b<slots.length; b++) {
			int idx = (roundRobin.incrementAndGet() & 0x7fffffff) % slots.length;
			boolean accepted = slots[idx].push(inst);
			if(accepted) {
				return;
			}
		  }
		// if there's no room then just drop the instance
	  }

	  private class PoolSlot {
		  private Cu[] items = new Cu[1];
		  private AtomicInteger itemCount = new AtomicInteger();
		  private FastSimpleLock slotLock = FastSimpleLock.create(false);
		  PoolSlot() {
			 // Each slot starts with one spare Cu, already carrying the disposed mark that pop
			 // expects.
			 Cu g = new Cu();
			 items[itemCount.getAndIncrement()] = g;
			 g.buf[0] = (char) 0x8000;
		  }
		  
		  Cu pop() {
			  try {
				  slotLock.lock();
					if (itemCount.get() <= 0) {
						return null;
					}
					Cu ret = items[itemCount.decrementAndGet()];
					items[itemCount.get()] = null;
					// Every pooled Cu must still carry the mark. Anything else means it was
					// written to after being disposed.
					if (ret.buf[0] != (char) 0x8000) {
						throw new RuntimeException("Use of a disposed Cu: cu="
								+ ret);
					}
					// Setting the length to 0 both removes the mark and hands out an empty Cu.
					ret.buf[0] = (char) 0;
					return ret;
			  } finally {
				  slotLock.unlock();
			  }
		  }
		  
		  boolean push(Cu inst) {
			  try {
				  slotLock.lock();
					// The capacity is 13, and the array doubles from 1 to at most 16.
					if(itemCount.get() >= 13) {
						return false;
					}
					if(itemCount.get() == items.length) {
						Cu[] bigger = new Cu[items.length << 1];
						System.arraycopy(items, 0, bigger, 0, items.length);
						items = bigger;
					}
					items[itemCount.getAndIncrement()] = inst;
					// Once marked, every method that checks buf[0] throws if the former owner
					// keeps using this Cu.
					inst.buf[0] = (char)0x8000;
			  } finally {
				  slotLock.unlock();
			  }
			  return true;
		  }

	  }
	  
  }

	public static synchronized void setPoolSize(int newSize) {
		if (newSize < 0) {
			throw new RuntimeException("newPoolSize < 0");
		}
		// Keeps the first min(newSize, old size) entries, and a size of 0 is allowed. Synchronized
		// on the class, like fillCursorPool.
		int size = Math.min(newSize, cursorPool.length);
		Cu[] bigger = new Cu[newSize];
		System.arraycopy(cursorPool, 0, bigger, 0, size);
		cursorPool = bigger;
	}

	public static synchronized void fillCursorPool() {
		for (int i = 0; i < cursorPool.length; i++) {
			if (cursorPool[i] == null) {
				cursorPool[i] = new Cu();
			}
		}
	}

	public int getPoolSize() {
		return cursorPool.length;
	}

  /**
   * Get the length of this Cu in chars.
   */
  public int length() {
    return (int) buf[0];
  }

  /**
   * Sets the length of this Cu to zero.
   *
   * @return this, to allow chaining of method calls.
   */
  public Cu clear() {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    buf[0] = (char) 0;
    return this;
  }

  /**
   * Truncate this Cu to the given length.
   *
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   *          If the new length is negative or longer than the current length.
   * @return this, to allow chaining of method calls.
   */
  public Cu setLength(int newLength) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (newLength > buf[0] || newLength < 0) {
      throw new CursorIndexOutOfBoundsException("Bad new length: len=" + newLength
          + " cu=" + this);
    }
    buf[0] = (char) newLength;
    return this;
  }

  /**
   * Treats the item as plain text, not as components. For "  ab " the trailing space goes first,
   * leaving length 4, then the two leading spaces are shifted out, leaving "ab".
   */
  public void trimOffWhiteSpace() {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int length = length();
    char chr;
    while (length > 0
        && ((chr = charAt(length - 1)) == ' ' || chr == '\t' || chr == '\r' || chr == '\n')) {
      --length;
      setLength(length);
    }
    int start = 0;
    while (start < length
        && ((chr = charAt(start)) == ' ' || chr == '\t' || chr == '\r' || chr == '\n')) {
      ++start;
    }
    if (start == 0) {
      return;
    }
    System.arraycopy(buf, 1 + start, buf, 1, length - start);
    buf[0] = (char) (length - start);
  }

  /**
   * Shrink the buffer of this Cu to the minimum that can hold it.
   *
   * @return this, to allow chaining of method calls.
   */
  public Cu trimToLength() {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (buf[0] == (char) buf.length) {
      return this;
    }
    // The new buffer has no spare room. Later appends throw, and dispose will not pool this Cu.
    char[] newBuf = new char[1 + buf[0]];
    System.arraycopy(buf, 0, newBuf, 0, 1 + buf[0]);
    buf = newBuf;
    return (this);
  }

  /**
   * Returns true if this Cu no longer has a full-size buffer.
   */
  public boolean isTrimmedToLength() {
    return (buf.length != Cu.MAX_ITEM_LENGTH + 1);
  }

  /**
   * Copy another Cu onto this Cu, overwriting its previous content.
   *
   * @return this, to allow chaining of method calls.
   */
  public Cu copyFrom(Cu cursor) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    System.arraycopy(cursor.buf, 0, buf, 0, 1 + cursor.buf[0]);
    return (this);
  }

  /**
   * Copy a suffix of a given Cu onto this Cu, overwriting the previous
   * content of this Cu.
   *
   * @param cursor Source Cu to copy.
   * @param prefixLen The length of the prefix that is <em>NOT</em> copied. If
   * this goes beyond the end of the source Cu, this Cu becomes empty.
   * @return this, to allow chaining of method calls.
   */
  public Cu copyFrom(Cu cursor, int prefixLen) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    copySuffix(buf, cursor.buf, prefixLen);
    return (this);
  }

  /**
   * Copies a raw length-prefixed char buffer into this Cu.
   *
   * @param raw The buffer to copy.
   */
  Cu setRaw(char[] raw) {
    copyChars(buf, raw);
    return (this);
  }

  static void copyChars(char[] dest, char[] source) {
    System.arraycopy(source, 0, dest, 0, 1 + source[0]);
  }

  static void copySuffix(char[] dest, char[] source, int prefixLen) {
    if (prefixLen < 0) {
      dest[0] = 0;
      throw new CursorIndexOutOfBoundsException("prefixLen=" + prefixLen);
    }
    // For a source of length 10 and prefixLen 4, the 6 chars at offsets 4 to 9 are copied. A
    // prefixLen at or beyond the length empties dest.
    int suffixOff = 1 + prefixLen;
    int suffixLen = source[0] - prefixLen;
    if (suffixLen < 0) {
      suffixLen = 0;
    }
    System.arraycopy(source, suffixOff, dest, 1, suffixLen);
    dest[0] = (char) suffixLen;
  }

  /**
   * Turns the given buffer into the greatest item that sorts before it and
   * still has the given prefix, padding with 0xFFFF up to the maximum length.
   *
   * @return false if there is no such item.
   */
  static boolean predecessor(char[] chars, int prefixLen) {
    char len = chars[0];
    // With nothing after the prefix, no smaller item keeps the prefix.
    if (prefixLen >= len) {
      return false;
    }
    // If the last char is 0, the item without it is the predecessor. Anything between the two
    // would have to continue the shorter item with a char below 0.
    if (chars[len] == 0) {
      chars[0]--;
      return true;
    }
    // Otherwise the greatest smaller item lowers the last char by one and fills every later
    // position with 0xFFFF up to MAX_ITEM_LENGTH. For prefixLen 1 and chars a, b, 5, the result is
    // a, b, 4 followed by 0xFFFF chars to full length.
    chars[0] = (char) Cu.MAX_ITEM_LENGTH;
    int i = len;
    while (i < Cu.MAX_ITEM_LENGTH) {
      i++;
      chars[i] = (char) 0xFFFF;
    }
    for (int p = len; p > prefixLen; p--) {
      // The post-decrement tests the old value. A char that was 0 wraps to 0xFFFF, and the borrow
      // moves one place left.
      if (chars[p]-- > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * This appends the source Cu to this Cu.
   *
   * @return this, to allow chaining of method calls.
   */
  public Cu append(Cu other) {
    char otherLen = other.buf[0];
    // The sum is checked against this buffer's own size, so a trimmed destination accepts only
    // what fits.
    if (buf[0] + otherLen > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    System.arraycopy(other.buf, 1, buf, 1 + buf[0], otherLen);
    buf[0] += otherLen;
    return (this);
  }

  /**
   * This appends a suffix of the source Cu to this Cu.
   *
   * @param other Source of components.
   * @param srcPrefixLen Length of the prefix of the source Cu that does not
   * get appended. Passing zero appends the entire source Cu.
   * @return this, to allow chaining of method calls.
   */
  public Cu append(Cu other, int srcPrefixLen) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char otherLen = other.buf[0];
    if (srcPrefixLen < 0 || srcPrefixLen > otherLen) {
      throw new CursorIndexOutOfBoundsException("Bad srcPrefixLen=" + srcPrefixLen);
    }
    int approxSuffixLength =
      otherLen - srcPrefixLen;
    if (buf[0] + approxSuffixLength > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    System.arraycopy(other.buf, 1 + srcPrefixLen, buf, 1 + buf[0],
        approxSuffixLength);
    buf[0] += approxSuffixLength;
    return this;
  }

  /**
   * This appends a part of the source Cu to this Cu.
   *
   * @param other Source of components.
   * @param srcStartOff The start offset in the source Cu.
   * @param srcEndOff The end offset (one past the last included char) in the
   * source Cu.
   *
   * @return this, to allow chaining of method calls.
   */
  public Cu append(Cu other, int srcStartOff,
                       int srcEndOff) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char otherLen = other.buf[0];
    if (srcStartOff < 0 || srcStartOff > srcEndOff || srcEndOff > otherLen) {

      throw new CursorIndexOutOfBoundsException("Bad srcStartOff=" + srcStartOff + " or srcEndOff="
          + srcEndOff + " cu=" + this);
    }
    int approxSuffixLength =
      srcEndOff - srcStartOff;
    if (buf[0] + approxSuffixLength > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    System.arraycopy(other.buf, 1 + srcStartOff, buf, 1 + buf[0],
        approxSuffixLength);
    buf[0] += approxSuffixLength;
    return this;
  }

  /**
   * Get a new pooled Cu holding this Cu from off to the end.
   */
  public Cu cuAt(int off) {
    return Cu.alloc().append(this, off);
  }

  /**
   * Determine the type of the component at a given offset in this Cu.
   *
   * @param off Offset of the component to decode.
   * @return Integer constant indicating the type.
   */
  public final int typeAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 1 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    // The lead char fixes both the type and the order between types: entity class 0x2, attribute
    // 0x4, string 0x6, boolean 0x8 and 0xA, float 0xC, double 0xE, long 0x10 to 0x78, date 0x7A,
    // byte[] 0x7C, byte string 0x7D, char[] 0x7E, index 0x80, infinity 0xFFFF. Components of
    // different types at the same offset therefore compare by type first.
    int lead = buf[1 + off];

    switch (lead) {
      case 0x2: {
        return Cu.ENTITY_CLASS_TYPE;
      }
      case 0x4: {
        return Cu.ATTRIBUTE_TYPE;
      }
      case 0x6: {
        return Cu.STRING_TYPE;
      }
      case 0x8:
      case 0xA:
        return Cu.BOOLEAN_TYPE;
      case 0xC: {
        return Cu.FLOAT_TYPE;
      }
      case 0xE: {
        return Cu.DOUBLE_TYPE;
      }
      case 0x7A: {
        return Cu.DATE_TYPE;
      }
      case 0x7C: {
        return Cu.BYTE_ARRAY_TYPE;
      }
      case 0x7D:
        return Cu.BYTE_STRING_TYPE;
      case 0x7E: {
        return Cu.CHAR_ARRAY_TYPE;
      }
      case 0x80: {
        return Cu.INDEX_TYPE;
      }
      case 0xFFFF: {
        return Cu.INFINITY_TYPE;
      }
      default: {
        // Long fills a range: the markers 0x10 and 0x78, plus the one-char short values between
        // them.
        if (lead >= 0x10 && lead <= 0x78) {
          return Cu.LONG_TYPE;
        }
        throw new CursorDataTypeException("bad type at offset " + off + " type=" + new Long(buf[off + 1]));
      }
    }
  }

  /**
   * Appends the char that sorts at the bottom of the range of the given
   * component type.
   */
  public final void appendBeforeType(int type) {
    // Uses the same chars as negativeInfinityForType. Boolean uses 0x7, below both 0x8 and 0xA. An
    // item ending here sorts before every item that has a component of this type at this point.
    switch (type) {
      case Cu.ENTITY_CLASS_TYPE: {
        append((char) 0x2);
        return;
      }
      case Cu.ATTRIBUTE_TYPE: {
        append((char) 0x4);
        return;
      }
      case Cu.STRING_TYPE: {
        append((char) 0x6);
        return;
      }
      case Cu.BOOLEAN_TYPE: {
        append((char) 0x7);
        return;
      }
      case Cu.FLOAT_TYPE: {
        append((char) 0xC);
        return;
      }
      case Cu.DOUBLE_TYPE: {
        append((char) 0xE);
        return;
      }
      case Cu.DATE_TYPE: {
        append((char) 0x7A);
        return;
      }
      case Cu.BYTE_ARRAY_TYPE: {
        append((char) 0x7C);
        return;
      }
      case Cu.BYTE_STRING_TYPE: {
        append((char) 0x7D);
        return;
      }
      case Cu.CHAR_ARRAY_TYPE: {
        append((char) 0x7E);
        return;
      }
      case Cu.INDEX_TYPE: {
        append((char) 0x80);
        return;
      }
      case Cu.LONG_TYPE: {
        append((char) 0x10);
        return;
      }
      default: {
        throw new CursorDataTypeException("bad type: " + type);
      }
    }
  }

  /**
   * Get the char that sorts at or below all components of the given type.
   */
  public static final char negativeInfinityForType(int type) {
    // Each type's range is [negativeInfinityForType, positiveInfinityForType). Neighbouring types
    // can share a bound: string ends at 0x7 where boolean begins, byte[] ends at 0x7D where byte
    // string begins, and byte string ends at 0x7E where char[] begins.
    switch (type) {
      case Cu.ENTITY_CLASS_TYPE: {
        return (char) 0x2;
      }
      case Cu.ATTRIBUTE_TYPE: {
        return (char) 0x4;
      }
      case Cu.STRING_TYPE: {
        return (char) 0x6;

      }
      case Cu.BOOLEAN_TYPE: {
        return (char) 0x7;

      }
      case Cu.FLOAT_TYPE: {
        return (char) 0xC;

      }
      case Cu.DOUBLE_TYPE: {
        return (char) 0xE;

      }
      case Cu.DATE_TYPE: {
        return (char) 0x7A;

      }
      case Cu.BYTE_ARRAY_TYPE: {
        return (char) 0x7C;

      }
      case Cu.BYTE_STRING_TYPE: {
        return (char) 0x7D;
      }
      case Cu.CHAR_ARRAY_TYPE: {
        return (char) 0x7E;

      }
      case Cu.INDEX_TYPE: {
        return (char) 0x80;

      }
      case Cu.LONG_TYPE: {
        return (char) 0x10;

      }
      default: {
        throw new IllegalArgumentException("Invalid component type: " + type);
      }
    }
  }

  /**
   * Get the char that sorts above all components of the given type.
   */
  public static final char positiveInfinityForType(int type) {
    switch (type) {
      case Cu.ENTITY_CLASS_TYPE: {
        return (char) 0x3;
      }
      case Cu.ATTRIBUTE_TYPE: {
        return (char) 0x5;
      }
      case Cu.STRING_TYPE: {
        return (char) 0x7;

      }
      case Cu.BOOLEAN_TYPE: {
        // 0xB is one above true (0xA).
        return (char) 0xB;

      }
      case Cu.FLOAT_TYPE: {
        return (char) 0xD;

      }
      case Cu.DOUBLE_TYPE: {
        return (char) 0xF;

      }
      case Cu.DATE_TYPE: {
        return (char) 0x7B;

      }
      case Cu.BYTE_ARRAY_TYPE: {
        return (char) 0x7D;

      }
      case Cu.BYTE_STRING_TYPE: {
        return (char) 0x7E;
      }
      case Cu.CHAR_ARRAY_TYPE: {
        return (char) 0x7F;

      }
      case Cu.INDEX_TYPE: {
        return (char) 0x81;

      }
      case Cu.LONG_TYPE: {
        // 0x79 is one above the non-negative long marker 0x78.
        return (char) 0x79;

      }
      default: {
        throw new IllegalArgumentException("Invalid component type: " + type);
      }
    }
  }

  public Cu append(Object object) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (object == null) {
      // null appends nothing
    } else if (object instanceof Cu) {
      append((Cu) object);
    } else if (object instanceof CuAppendable) {
      ((CuAppendable) object).appendTo(this);
    } else if (object instanceof String) {
      append((String) object);
    } else if (object instanceof Long) {
      append(((Long) object).longValue());
    } else if (object instanceof Boolean) {
      append(((Boolean) object).booleanValue());
    } else if (object instanceof Float) {
      append(((Float) object).floatValue());
    } else if (object instanceof Double) {
      append(((Double) object).doubleValue());
    } else if (object instanceof Date) {
      append((Date) object);
    } else if (object instanceof byte[]) {
      append((byte[]) object);
    } else if (object instanceof char[]) {
      append((char[]) object);
    } else if (object instanceof Integer) {
      // Integer, Short and Byte are widened to long components, so componentAt later returns them
      // as Long.
      append((long) ((Integer) object).intValue());
    } else if (object instanceof Short) {
      append((long) ((Short) object).shortValue());
    } else if (object instanceof Byte) {
      append((long) ((Byte) object).byteValue());
    } else if (object instanceof Character) {
      // A Character becomes a one-char string component.
      append(((Character) object).toString());
    } else if (object instanceof Object[]) {
      Object[] array = (Object[]) object;
      // Elements are appended in order, and a nested array is flattened the same way.
      for (int i = 0; i < array.length; i++) {
        append(array[i]);
      }
    } else {
      throw new IllegalArgumentException("Cannot append class "
                                         + object.getClass() + " object=" + object
                                         + " cu=" + this);
    }
    return this;
  }
  
  /**
   * Returns the relative sort order of the class of the given component.
   */
  public static int getRelativeOrder(Object obj) {
	  // The numbers follow the lead-char order in typeAt, with null lowest and INFINITY highest.
	  // All integral boxes share 7 because they are appended as long components.
	  if (obj instanceof Long) {
		  return 7;
	  } else if (obj instanceof String) {
		  return 3;
	  } else if (obj == null) {
		  return 0;
	  } else if (obj == INFINITY) {
		  return 13;
	  } else if (obj instanceof EntityClass) {
		  return 1;
	  } else if (obj instanceof Attribute) {
		  return 2;
	  } else if (obj instanceof Boolean) {
		  return 4;
	  } else if (obj instanceof Float) {
		  return 5;
	  } else if (obj instanceof Double) {
		  return 6;
	  } else if (obj instanceof Integer) {
		  return 7;
	  } else if (obj instanceof Short) {
		  return 7;
	  } else if (obj instanceof Byte) {
		  return 7;
	  } else if (obj instanceof Date) {
		  return 8;
	  } else if (obj instanceof byte[]) {
		  return 9;
	  } else if (obj instanceof ByteString) {
		  return 10;
	  } else if (obj instanceof char[]) {
		  return 11;
	  } else if (obj instanceof Index) {
		  return 12;
	  }
	  
	  throw new IllegalArgumentException("Cannot append class "+ obj.getClass() + " object=" + obj);

	
  }
  
  /**
   * Orders values of mixed classes the way their encoded Cus sort. Two Longs compare directly.
   * Values of one Comparable class use their own compareTo. Any other pair (tuples and byte
   * arrays too) is encoded into pooled Cus and compared char by char, which orders by type first.
   */
  public static class MultiClassComparator<T> implements Serializable, Comparator<T> {
	  @Override
	  public int compare(T first, T second) {
		  if (first == null || second == null) {
			  throw new NullPointerException();
		  }
		  if (first instanceof Long && second instanceof Long) { 
			  long a = ((Long)first).longValue();
			  long b = ((Long)second).longValue();
			  return a == b ? 0 : (a < b ? -1 : 1);
		  } if (first.getClass() == second.getClass() && first instanceof Comparable) {
			  return ((Comparable<T>)first).compareTo(second);
		  } else {
			// try-with-resources returns both Cus to the pool even if the comparison throws.
			try (  Cu a = Cu.alloc(first);
				   Cu b = Cu.alloc(second);  ) {
				return a.compareTo(b);
		  }
		  }
		
	  }
  }

  public Object componentAt(int off) {
    switch (typeAt(off)) {
      case Cu.ENTITY_CLASS_TYPE:
        return entityClassAt(off);
      case Cu.ATTRIBUTE_TYPE:
        return attributeAt(off);
      case Cu.STRING_TYPE:
        return stringAt(off);
      case Cu.BOOLEAN_TYPE:
        return new Boolean(booleanAt(off));
      case Cu.FLOAT_TYPE:
        return new Float(floatAt(off));
      case Cu.DOUBLE_TYPE:
        return new Double(doubleAt(off));
      case Cu.LONG_TYPE:
        return new Long(longAt(off));
      case Cu.DATE_TYPE:
        return dateAt(off);
      case Cu.BYTE_ARRAY_TYPE:
        return byteArrayAt(off);
      case Cu.CHAR_ARRAY_TYPE:
        return charArrayAt(off);
      case Cu.BYTE_STRING_TYPE:
        return byteStringAt(off);

      case Cu.INDEX_TYPE:
        return indexAt(off);
      case Cu.INFINITY_TYPE:
        return Cu.INFINITY;
      default: {
        throw new CursorDataTypeException("Invalid component type: off=" + off + " cu=" + this);
      }
    }
  }

  public int skipComponent(int off) {
    switch (typeAt(off)) {
      case Cu.ENTITY_CLASS_TYPE:
        return skipEntityClass(off);
      case Cu.ATTRIBUTE_TYPE:
        return skipAttribute(off);
      case Cu.STRING_TYPE:
        return skipString(off);
      case Cu.BOOLEAN_TYPE:
        return skipBoolean(off);
      case Cu.FLOAT_TYPE:
        return skipFloat(off);
      case Cu.DOUBLE_TYPE:
        return skipDouble(off);
      case Cu.LONG_TYPE:
        return skipLong(off);
      case Cu.DATE_TYPE:
        return skipDate(off);
      case Cu.BYTE_ARRAY_TYPE:
        return skipByteArray(off);
      case Cu.CHAR_ARRAY_TYPE:
        return skipCharArray(off);
      case Cu.INDEX_TYPE:
        return skipIndex(off);
      case Cu.INFINITY_TYPE:
        // Infinity is a single char.
        return skipChar(off);
      case Cu.BYTE_STRING_TYPE:
        return skipByteString(off);

      default: {
        throw new CursorDataTypeException("Invalid component type: off=" + off + " cu=" + this);
      }
    }
  }

  boolean isAnyComponentAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    // True if any type's shape test passes at off. Several of those tests do not check for
    // disposal, so it is checked once here.
    return
      isEntityClassAt(off)
      || isAttributeAt(off)
      || isStringAt(off)
      || isBooleanAt(off)
      || isFloatAt(off)
      || isDoubleAt(off)
      || isLongAt(off)
      || isDateAt(off)
      || isByteArrayAt(off)
      || isByteStringAt(off)
      || isCharArrayAt(off)
      || isIndexAt(off)
      || isInfinityAt(off);
  }

  /**
   * This appends an object that self-describes how it encodes itself in a
   * Cu.
   *
   * @param component The object that wants to self-encode.
   */
  public Cu append(CuAppendable component) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    component.appendTo(this);

    return this;
  }

  /**
   * This appends each of the given objects in turn.
   *
   * @param objects The objects to append; null appends nothing.
   */
  public Cu append(Object... objects) {
    if (objects != null) {
      for (Object o : objects) {
        append(o);
      }
    }

    return this;
  }

  @Override
  public void appendTo(Cu cursor) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    // All chars of this Cu are spliced onto the other one as they are.
    cursor.append(this);
  }

  public boolean isPrimitiveAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off == buf[0]) {
      return false;
    }
    if (off < 0 || off + 1 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    // Leads above 0x4 cover every type except entity class (0x2) and attribute (0x4).
    return buf[1 + off] > (char) 0x4;
  }

  public int skipPrimitive(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off == buf[0]) {
      return off;
    }
    if (off < 0 || off + 1 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] > (char) 0x4) {
      return skipComponent(off);
    }
    return off;
  }

  public Object primitiveAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off == buf[0]) {
      return null;
    }
    if (off < 0 || off + 1 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] > (char) 0x4) {
      return componentAt(off);
    }
    return null;
  }

  public static boolean isPrimitive(Object o) {
    if (o == null) {
      return false;
    }
    if (o == Cu.INFINITY) {
      return false;
    }
    if (o instanceof Attribute) {
      return false;
    }
    if (o instanceof EntityClass) {
      return false;
    }
    return true;
  }

  public int skipComposite(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char len = buf[0];
    int end = off;
    // A composite is the run of components other than classes and attributes, up to the next
    // class, attribute or the item end. If off already faces one of those, off itself is returned.
    while (end < len && buf[1 + end] > (char) 0x4) {
      end = skipComponent(end);
    }
    return end;
  }

  public Object[] compositeAt(int off) {
    char len = buf[0];
    if (off < 0 || off > len) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    // Two passes, count then decode, so the array has exact size. An off equal to the length gives
    // an empty array.
    int compslen = 0;
    int end = off;
    while (end < len && buf[1 + end] > (char) 0x4) {
      ++compslen;
      end = skipComponent(end);
    }
    Object[] components = new Object[compslen];
    end = off;
    for (int c = 0; c < compslen; ++c) {
      components[c] = componentAt(end);
      end = skipComponent(end);
    }
    return components;
  }

  public Object[] suffixAt(int off) {
    int len;
    // Unlike compositeAt, off must be below the length, and the walk does not stop at a class or
    // attribute.
    if (off < 0 || off + 1 > (len = buf[0])) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    int compslen = 0;
    int end = off;
    while (end < len) {
      ++compslen;
      end = skipComponent(end);
    }
    Object[] components = new Object[compslen];
    end = off;
    for (int c = 0; c < compslen; ++c) {
      components[c] = componentAt(end);
      end = skipComponent(end);
    }
    return components;
  }
  

  /**
   * Appends a string component: type char 0x6, the chars with 0 escaped as
   * 1,2 and 1 escaped as 1,3, then a terminating 0.
   */
  public Cu append(String string) {
    if (this.buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    try {
      char initialLen = this.buf[0];
      int len = this.buf[0];
      // The chars are copied in unescaped first, then expanded in place.
      this.buf[++len] = (char) 0x6;
      int charLen = string.length();
      string.getChars(0, charLen, this.buf, 1 + len);
      len += charLen;
      int dup = 0;
      int base = 1 + initialLen + 1;
      int limit = base + charLen;
      // Counts the chars 0 and 1, each of which needs a second char.
      for (int i = 0; i < charLen; ++i) {
        if (this.buf[base + i] <= (char) 0x1) {
          ++dup;
        }
      }
      if (dup > 0) {
        int dest = limit + dup;
        // Walks right to left so each char is read before its slot is overwritten. dest starts dup
        // past the end and ends at base, always above i. For example, the chars a, 0 become a, 1,
        // 2.
        for (int i = limit; --i >= base;) {
          if (this.buf[i] > (char) 0x1) {
            this.buf[--dest] = this.buf[i];
          } else if (this.buf[i] == (char) 0x1) {
            this.buf[--dest] = (char) 0x3;
            this.buf[--dest] = (char) 0x1;
          } else {
            this.buf[--dest] = (char) 0x2;
            this.buf[--dest] = (char) 0x1;
          }
        }
      }
      len += dup;
      // The 0 terminator sorts below every plain or escaped char, so a string sorts before any
      // longer string that starts with it. The escapes keep order too: 1,2 for char 0 sorts below
      // 1,3 for char 1, and both sort below any char from 2 up.
      this.buf[++len] = (char) 0x0;
      this.buf[0] = (char) len;
      return (this);
    } catch (ArrayIndexOutOfBoundsException ae) {
      throw new CursorLengthException("cu=" + this);
    }
  }

 /**
   * Decodes a String from its packed form as it appears in this Cu.
   *
   * @param off Offset of the component in this Cu. An offset equal to the
   * length gives the empty String.
   *
   * @return String.
   */
  public String stringAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int len = buf[0];
    // An offset at the end of the item gives "" instead of an exception.
    if (off == len) {

      return new String("");

    }
    if (off < 0 || off + 1 > len) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    // From here on, off is the buffer index of the type char, and buf[1 + off] is the next content
    // char.
    ++off;
    if (buf[off] != (char) 0x6) {
      throw new CursorDataTypeException("Expecting string data type. off=" + (off - 1) + " cu=" + this);
    }
    // A lone type char at the end of the item also gives "".
    if (off == len) {

      return new String("");

    }
    // fast path when no escaped chars occur before the terminator
    int atOff = off;
    while (off < len) {
      char code = buf[1 + off];
      if (code > (char) 0x1) {
        ++off;
      } else if (code == (char) 0x0) {
        return new String(buf, 1 + atOff, off - atOff);
      } else {
        break;
      }
    }
    // escaped chars present: decode one by one
    off = atOff;
    // The capacity covers the rest of the item plus a little, so no escape-free tail forces a
    // resize.
    StringBuffer output = new StringBuffer(10 + len - off);
    while (off < len) {
      char code = buf[++off];
      if (code > (char) 0x1) {
        output.append(code);
      } else if (code == (char) 0x0) {
        return output.toString();
      } else {
        // After an escape char 1, the next char selects the value: 2 for char 0, 3 for char 1.
        if ((code = buf[++off]) == (char) 0x2) {
          output.append((char) 0);
        } else if (code == (char) 0x3) {
          output.append((char) 0x1);
        }
      }
    }
    return output.toString();
  }

  public int skipString(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char len = buf[0];
    int atOff = off;
    if (off < 0 || off + 2 > len) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    char type = buf[++off];
    if (type != (char) 0x6) {
      throw new CursorDataTypeException("Expecting string data type: type="
                                        + (int) type + " off=" + atOff + " STRING_ID=" + 6 + " cu=" + this);
    }
    // Returns the buffer index of the terminator. This equals the item offset just past it,
    // because item offset k is at buf[1 + k]. For example, "ab" at offset 0 is 6, a, b, 0 and
    // gives 4.
    while (true) {
      if (buf[++off] == (char) 0x0) {
        return off;
      }
      if (off >= len) {
        throw new CursorDataTypeException("Unterminated String: off=" + atOff + " cu=" + this);
      }
    }
  }

  boolean isStringAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char len = buf[0];
    if (off < 0 || off + 2 > len) {
      return false;
    }
    if (buf[++off] != (char) 0x6) {
      return false;
    }
    while (true) {
      if (buf[++off] == (char) 0x0) {
        return true;
      }
      if (off >= len) {
        return false;
      }
    }
  }

  /**
   * Append a string component to the end of this Cu without its terminator.
   */
  public Cu appendUnterminated(String string) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    append(string);
    // Dropping the terminator leaves 0x6 and the escaped chars. That is a prefix of the encoding
    // of every string that begins with the given chars.
    buf[0]--;
    return this;
  }

  /**
   * Append the chars of a string directly (no type char, no escaping) to the
   * end of this Cu.
   */
  public Cu appendAsPlainText(String string) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int len = buf[0];
    int charLen = string.length();
    if (len + charLen > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    string.getChars(0, charLen, buf, 1 + len);
    buf[0] += (char) charLen;
    return this;
  }

  /**
   * Append a string component whose chars are the raw chars of the given Cu.
   */
  public Cu appendStringFromPlainText(Cu cu) {
    return appendStringFromPlainText(cu.buf, 1, cu.buf[0]);
  }

  /**
   * Append a string component whose chars are the raw chars of the given Cu
   * from offset up to length.
   */
  public Cu appendStringFromPlainText(Cu cu, int offset, int length) {
    // length here is an end offset in cu. Offset 2 with length 5 takes the three chars at offsets
    // 2, 3 and 4.
    return appendStringFromPlainText(cu.buf, offset + 1, length - offset);
  }

  /**
   * Append a string component whose chars are the given plain chars.
   */
  public Cu appendStringFromPlainText(char[] plainText, int offset, int length) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    // Same escaping as append(String), done in one forward pass. buf[0] is set only after the
    // terminator is written.
    int i = offset;
    int o = buf[0];
    int lim = i + length;

    try {
      o++;
      buf[o] = (char) 0x6;
      while (i < lim) {
        char ch = plainText[i];
        i++;
        if (ch > (char) 0x1) {
          o++;
          buf[o] = ch;
        } else if (ch == (char) 0x1) {
          o++;
          buf[o] = (char) 0x1;
          o++;
          buf[o] = (char) 0x3;
        } else {
          o++;
          buf[o] = (char) 0x1;
          o++;
          buf[o] = (char) 0x2;
        }
      }
      o++;
      buf[o] = (char) 0x0;
    } catch (ArrayIndexOutOfBoundsException ex) {

      throw new CursorLengthException("offset=" + offset + " length=" + length + " cu=" + this);
    }

    buf[0] = (char) o;

    return this;
  }

  /**
   * Append a string component whose chars are the given bytes, each taken as
   * an unsigned value.
   */
  public Cu appendStringFromPlainText(byte[] plainText, int offset, int length) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int i = offset;
    int o = buf[0];
    int lim = i + length;

    try {
      o++;
      buf[o] = (char) 0x6;
    } catch (ArrayIndexOutOfBoundsException ex) {

      throw new CursorLengthException("offset=" + offset + " length=" + length + " cu=" + this);
    }

    byte[] source = plainText;
    char[] dst = buf;

    try {
      while (i < lim) {
        // Each byte is taken as 0 to 255, so bytes 0 and 1 are escaped like chars.
        char ch = (char) (((int) source[i]) & 0xff);
        i++;
        if (ch > (char) 0x1) {
          o++;
          dst[o] = ch;
        } else if (ch == (char) 0x1) {
          o++;
          dst[o] = (char) 0x1;
          o++;
          dst[o] = (char) 0x3;
        } else {
          o++;
          dst[o] = (char) 0x1;
          o++;
          dst[o] = (char) 0x2;
        }
      }
      o++;
      dst[o] = (char) 0x0;
    } catch (ArrayIndexOutOfBoundsException ex) {

      throw new CursorLengthException("offset=" + offset + " length=" + length + " cu=" + this);
    }

    buf[0] = (char) o;

    return this;
  }

  /**
   * Returns the raw chars of this Cu as a String.
   */
  public String toStringFromPlainText() {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    return new String(buf, 1, buf[0]);
  }

  /**
   * Decodes the string at the given offset into a new pooled Cu as raw chars.
   */
  public Cu stringAtAsPlainText(int off) {
    // The result comes from the pool, and the caller disposes it.
    Cu result = Cu.alloc();
    stringAtAsPlainText(off, result);
    return result;
  }

  /**
   * This decodes the string at the given offset by first clearing the
   * destination Cu, so its previous contents are overwritten.
   *
   * @param off The offset of the start of the string in this Cu. Must
   * actually be that of a string.
   * @param dst The Cu where to write the decoded string, as raw chars with
   * all escapes decoded.
   */
  public void stringAtAsPlainText(int off, Cu dst) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    // dst is cleared first, so it must be a different Cu from this. Clearing this would make the
    // offset check below fail.
    dst.setLength(0);
    int atOff = off;

    int len;
    try {
      if (off < 0 || off + 2 > (len = this.buf[0])) {
        throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
      }

      char type = this.buf[++off];
      if (type != (char) 0x6) {
        throw new CursorDataTypeException("Expecting string data type: off=" + atOff + " cu=" + this);
      }

      int dstOff = dst.buf[0];
      len = this.buf[0];
      while (true) {
        char code;
        // A read past the end of this buffer reports an unterminated string. A write past the end
        // of dst reaches the outer catch and reports a length error.
        try {
          code = this.buf[++off];
        } catch (ArrayIndexOutOfBoundsException ex) {
          throw new CursorDataTypeException("Unterminated String: off=" + atOff + " cu=" + this);
        }
        if (code > (char) 0x1) {
          dstOff++;
          dst.buf[dstOff] = code;
        } else if (code == (char) 0x0) {
          break;
        } else {
          try {
            code = this.buf[++off];
          } catch (ArrayIndexOutOfBoundsException ex) {
            throw new CursorDataTypeException("Unterminated String: off=" + atOff + " cu=" + this);
          }
          if (code == (char) 0x2) {
            dstOff++;
            dst.buf[dstOff] = (char) 0;
          } else if (code == (char) 0x3) {
            dstOff++;
            dst.buf[dstOff] = (char) 0x1;
          } else {
            throw new CursorDataTypeException("unrecognized escape in cu string");
          }
        }
      }
      // The terminator found must lie inside the current length, not among chars beyond it.
      if (off > len) {
        throw new CursorDataTypeException("Unterminated String: off=" + atOff + " cu=" + this);
      }

      dst.buf[0] = (char) dstOff;
    } catch (ArrayIndexOutOfBoundsException ae) {
      throw new CursorLengthException("off=" + atOff + " cu=" + this);
    }
  }

  /**
   * Decodes a String from its packed form as it appears in this Cu into the
   * given char array starting at resOff. Does not add a terminating zero
   * character.
   *
   * @param off Offset of the string as a component in this Cu.
   * @param res Character array in which the string's characters are to be
   * copied.
   * @param resOff The offset within the given character array at which the
   * string is to be put.
   *
   * @return The length of the string, which is the number of characters that
   * were added to the destination character array.
   */
  public int stringAtAsPlainText(int off, char[] res, int resOff) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int len;
    if (off < 0 || off + 2 > (len = buf[0])) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    int i = off;
    try {
      if (buf[++i] != (char) 0x6) {
        throw new CursorDataTypeException("Expecting string data type: off=" + off + " cu=" + this);
      }
    } catch (ArrayIndexOutOfBoundsException ae) {
      throw new CursorDataTypeException("Unterminated String: offOfString=" + off + " cu=" + this);
    }

    int stabRoof
      = resOff;
    len = buf[0];
    while (true) {
      char code;
      try {
        code = buf[++i];
      } catch (ArrayIndexOutOfBoundsException ae) {
        throw new CursorDataTypeException("Unterminated String: offOfString=" + off + " cu=" + this);
      }
      if (code > (char) 0x1) {
        res[stabRoof++] = code;
      } else if (code == (char) 0x0) {
        break;
      } else {
        try {
          code = buf[++i];
        } catch (ArrayIndexOutOfBoundsException ae) {
          throw new CursorDataTypeException("Unterminated String: offOfString=" + off + " cu=" + this);
        }
        if (code == (char) 0x2) {
          res[stabRoof++] = (char) 0;
        } else if (code == (char) 0x3) {
          res[stabRoof++] = (char) 0x1;
        }
      }
    }
    if (i > len) {
      throw new CursorDataTypeException("Unterminated String: offOfString=" + off + " cu=" + this);
    }
    return stabRoof - resOff;
  }

  /**
   * Decodes a String from its packed form as it appears in this Cu into the
   * given byte array starting at resOff, keeping the low byte of each char.
   * Does not add a terminating zero byte.
   *
   * @param off Offset of the string as a component in this Cu.
   * @param res Byte array in which the string's characters are to be
   * copied.
   * @param resOff The offset within the given byte array at which the
   * string is to be put.
   *
   * @return The length of the string, which is the number of bytes that
   * were added to the destination byte array.
   */
  public int stringAtAsPlainText(int off, byte[] res, int resOff) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int len;
    if (off < 0 || off + 2 > (len = buf[0])) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    int i = off;
    try {
      if (buf[++i] != (char) 0x6) {
        throw new CursorDataTypeException("Expecting string data type: off=" + off + " cu=" + this);
      }
    } catch (ArrayIndexOutOfBoundsException ae) {
      throw new CursorDataTypeException("Unterminated String: offOfString=" + off + " cu=" + this);
    }

    int stabRoof
      = resOff;
    len = buf[0];
    while (true) {
      char code;
      try {
        code = buf[++i];
      } catch (ArrayIndexOutOfBoundsException ae) {
        throw new CursorDataTypeException("Unterminated String: offOfString=" + off + " cu=" + this);
      }
      if (code > (char) 0x1) {
        // Only the low 8 bits of each char are kept.
        res[stabRoof++] = (byte) code;
      } else if (code == (char) 0x0) {
        break;
      } else {
        try {
          code = buf[++i];
        } catch (ArrayIndexOutOfBoundsException ae) {
          throw new CursorDataTypeException("Unterminated String: offOfString=" + off + " cu=" + this);
        }
        if (code == (char) 0x2) {
          res[stabRoof++] = (byte) 0;
        } else if (code == (char) 0x3) {
          res[stabRoof++] = (byte) 0x1;
        }
      }
    }
    if (i > len) {
      throw new CursorDataTypeException("Unterminated String: offOfString=" + off + " cu=" + this);
    }
    return stabRoof - resOff;
  }

  /**
   * Appends a single raw char.
   */
  public Cu append(char component) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char len = buf[0];
    if (len + 1 > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    // A raw char with no type char. The caller keeps the item well-formed.
    buf[1 + len] = component;
    buf[0] += 1;
    return this;
  }

  /**
   * Returns the raw char at the given offset.
   */
  public char charAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 1 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    return buf[1 + off];
  }

  /**
   * Skips a single raw char.
   */
  public int skipChar(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 1 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    return off + 1;
  }

  /**
   * Replaces the raw char at the given offset.
   */
  public Cu setCharAt(int off, char value) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 1 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    buf[1 + off] = value;
    return this;
  }

  /**
   * Appends a boolean component to this Cu.
   *
   * @param value boolean to be converted to a component and appended to this
   * Cu.
   * @return this, so that append() calls can be chained.
   */
  public Cu append(boolean value) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char len = buf[0];
    if (len + 1 > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    buf[1 + len] = value ? (char) 0xA : (char) 0x8;
    buf[0] += 1;
    return this;
  }

  /**
   * Decodes a boolean from its packed form as it appears in this Cu.
   *
   * @return the boolean value of the component.
   */
  public boolean booleanAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 1 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    char value = buf[1 + off];
    if (value == (char) 0x8) {
      return false;
    }
    if (value == (char) 0xA) {
      return true;
    }
    throw new CursorDataTypeException("Expecting boolean data type: off="
                                      + off + " cu=" + this);
  }

  /**
   * This skips past the boolean component at offset off.
   */
  public int skipBoolean(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 1 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    char value = buf[1 + off];
    if (value != (char) 0x8 && value != (char) 0xA) {
      throw new CursorDataTypeException("Expecting boolean data type: off="
                                        + off + " cu=" + this);
    }
    return off + 1;
  }

  boolean isBooleanAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 1 > buf[0]) {
      return false;
    }
    char value = buf[1 + off];
    if (value != (char) 0x8 && value != (char) 0xA) {
      return false;
    }
    return true;
  }

  /**
   * Appends a long component to this Cu so that comparing Cu chars orders
   * longs numerically. Values from -9 to 91 take a single char.
   *
   * @param value Long to be converted to a component and appended to this
   * Cu.
   * @return this, so that append() calls can be chained.
   */
  public Cu append(long value) {
	if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int vi = buf[0];
	// Values from -9 to 91 become one char, value + 27, in 0x12 to 0x76. For example -9 gives
	// 0x12, 0 gives 0x1B and 91 gives 0x76.
	if (value >= -9L
		&& value <= 91L) {
	    // The short form needs one free char, the long form five.
	    if (vi + 1 > buf.length - 1) {
	      throw new CursorLengthException("cu=" + this);
	    }
	    buf[++vi] = (char) (value + 27L);
	} else {
	    if (vi + 5 > buf.length - 1) {
	      throw new CursorLengthException("cu=" + this);
	  }
	    // Larger values take a marker plus four chars of the 64-bit value, high to low. The marker
	    // 0x10 for negatives sorts below the short range and 0x78 for the rest sorts above it, so
	    // chars compare in numeric order across both forms. For example 100 is 0x78, 0, 0, 0,
	    // 0x64, and -10 is 0x10, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFF6. Under one marker all values share
	    // a sign, so their two's complement chars compare unsigned in signed order.
	    if (value < 0) {
	        buf[++vi] = (char) 0x10;
	    } else {
	    	buf[++vi] = (char) 0x78;
	  	}
	    buf[++vi] = (char) (value >> 48);
	    buf[++vi] = (char) (value >> 32);
	    buf[++vi] = (char) (value >> 16);
	    buf[++vi] = (char) value;
	    buf[0] = (char) vi;
	}
    buf[0] = (char) vi;
    return this;
  }


  /**
   * Decodes a long from its packed form as it appears in this Cu.
   *
   * @param off Offset of the component in this Cu.
   *
   * @return long value.
   */
  public long longAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char len = buf[0];
    if (off < 0 || off + 1 > len) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    char type = buf[1 + off];
    // The short form decodes as the char minus 27, so 0x1B gives 0.
    if (type >= (char) 0x12
            && type <= (char) 0x76) {
        return ((long) type) - 27L;
    }
   // The long form is the marker plus four chars.
   if (off + 5 > len) {
      throw new CursorIndexOutOfBoundsException("off=" + off + " cu=" + this);
    }
   if (type != (char) 0x10
       && type != (char) 0x78) {
      throw new CursorDataTypeException("Expecting long type: off="
                                        + off + " cu=" + this);
    }
    return readPackedLong(off + 1);
  }

  /**
   * off is the buffer index just before the first data char, and the pre-increments read the four
   * chars after it. The top char shifted by 48 fills bits 48 to 63, so negative values come back
   * exact.
   */
  private final long readPackedLong(int off) {
    long bits = ((long) buf[++off] << 48) + ((long) buf[++off] << 32)
                + ((long) buf[++off] << 16) + (long) buf[++off];
    return bits;
  }

  /**
   * This skips a long component.
   *
   * @param off Offset in this Cu of a long component.
   *
   * @return The offset after the long component.
   */
  public int skipLong(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char len = buf[0];
    if (off < 0 || off >= len) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " len=" + (int) len + " cu=" + this);
    }
    char type = buf[1 + off];
    // The short form spans one char, the long form five.
    if ((type >= (char) 0x12
            && type <= (char) 0x76)) {
        return off + 1;
    }
    if (off + 5 > len) {
      throw new CursorIndexOutOfBoundsException("Long value runs off Cu end: off=" + off + " len=" + (int) len
                                                + " cu=" + this);
    }
    if (type != (char) 0x10
        && type != (char) 0x78) {
      throw new CursorDataTypeException("Expecting long data type: off="
                                        + off + " cu=" + this);
    }
    return off + 5;
  }

  boolean isLongAt(int off) {
    char len = buf[0];
    if (off < 0 || off >= len) {
      return false;
    }
    char type = buf[1 + off];
    if ((type >= (char) 0x12
            && type <= (char) 0x76)) {
      return true;
    }
    if (off + 5 > len) {
      return false;
    }
    if (type != (char) 0x10
        && type != (char) 0x78) {
      return false;
    }
    return true;
  }

  /**
   * Appends a float component to this Cu so that comparing Cu chars orders
   * floats numerically.
   *
   * @param value float to be converted to a component and appended to this
   * Cu.
   * @return this, so that append() calls can be chained.
   */
  public Cu append(float value) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int vi = buf[0];
    if (vi + 3 > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    // This makes the bits order like the values when compared as unsigned chars. A negative float
    // has all bits but the sign flipped, then every float has its sign bit flipped. So 1.0f
    // (0x3F800000) becomes 0xBF80, 0x0000, and -1.0f (0xBF800000) becomes 0x407F, 0xFFFF.
    // Negatives sort below positives, larger negative magnitudes sort lower, and -0.0f lands just
    // below 0.0f.
    int obj = Float.floatToIntBits(value);
    if ((obj & 0x80000000) != 0) {
      obj = obj ^ 0x7fffffff;
    }
    obj = obj ^ 0x80000000;
    buf[++vi] = (char) 0xC;
    buf[++vi] = (char) (obj >> 16);
    buf[++vi] = (char) obj;
    buf[0] = (char) vi;
    return this;
  }

  /**
   * Decodes a float from its packed form as it appears in this Cu.
   *
   * @param off Offset of the component in this Cu.
   *
   * @return float value.
   */
  public float floatAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char len;
    if (off < 0 || off + 3 > (len = buf[0])) {
      throw new CursorIndexOutOfBoundsException("off=" + off + " cu=" + this);
    }
    int loff = off;
    char type = buf[++loff];
    if (type != (char) 0xC) {
      throw new CursorDataTypeException("Expecting float data type: off="
                                        + off + " cu=" + this);
    }
    // Undoes append(float) in reverse order: the sign bit first, then, for a negative, the other
    // 31 bits. The first char shifted by 16 can set the int sign bit, but the sum still gives the
    // exact 32 bits.
    int obj = (buf[++loff] << 16) + buf[++loff];
    obj = obj ^ 0x80000000;
    if ((obj & 0x80000000) != 0) {
      obj = obj ^ 0x7fffffff;
    }

    return Float.intBitsToFloat(obj);
  }

  /**
   * This skips a float component.
   *
   * @param off Offset in this Cu of a float component.
   *
   * @return off + 3.
   */
  public int skipFloat(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 3 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] != (char) 0xC) {
      throw new CursorDataTypeException("Expecting float data type: off="
                                        + off + " cu=" + this);
    }
    return off + 3;
  }

  boolean isFloatAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 3 > buf[0]) {
      return false;
    }
    if (buf[1 + off] != (char) 0xC) {
      return false;
    }
    return true;
  }

  /**
   * Appends a double component to this Cu so that comparing Cu chars orders
   * doubles numerically.
   *
   * @param value double to be converted to a component and appended to this
   * Cu.
   * @return this, so that append() calls can be chained.
   */
  public Cu append(double value) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int vi = buf[0];
    if (vi + 5 > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    // The same transform as append(float), over 64 bits. It is stored as four chars, high to low,
    // after the type char 0xE.
    long obj = Double.doubleToLongBits(value);
    if ((obj & 0x8000000000000000L) != 0) {
      obj = obj ^ 0x7fffffffffffffffL;
    }
    obj = obj ^ 0x8000000000000000L;
    buf[++vi] = (char) 0xE;
    buf[++vi] = (char) (obj >> 48);
    buf[++vi] = (char) (obj >> 32);
    buf[++vi] = (char) (obj >> 16);
    buf[++vi] = (char) obj;
    buf[0] = (char) vi;
    return this;
  }

  /**
   * Decodes a double from its packed form as it appears in this Cu.
   *
   * @param off Offset of the component in this Cu.
   *
   * @return double value.
   */
  public double doubleAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 5 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    char type = buf[++off];
    if (type != (char) 0xE) {
      throw new CursorDataTypeException("Expecting double data type: off="
                                        + (off - 1) + " cu=" + this);
    }
    // off now indexes the type char in buf, so readPackedLong reads the four chars after it.
    long obj = readPackedLong(off) ^ 0x8000000000000000L;
    if ((obj & 0x8000000000000000L) != 0) {
      obj = obj ^ 0x7fffffffffffffffL;
    }

    return Double.longBitsToDouble(obj);
  }

  /**
   * This skips a double component.
   *
   * @param off Offset in this Cu of a double component.
   *
   * @return off + 5.
   */
  public int skipDouble(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 5 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] != (char) 0xE) {
      throw new CursorDataTypeException("Expecting double data type: off="
                                        + off + " cu=" + this);
    }
    return off + 5;
  }

  boolean isDoubleAt(int off) {
    if (off < 0 || off + 5 > buf[0]) {
      return false;
    }
    if (buf[1 + off] != (char) 0xE) {
      return false;
    }
    return true;
  }

  /**
   * A Date is stored as its time in milliseconds.
   */
  public Cu append(Date date) {
    return appendTime(date.getTime());
  }

  /**
   * Appends a date component holding the given time in milliseconds.
   */
  public Cu appendTime(long time) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int vi = buf[0];
    if (vi + 5 > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    // The time is stored as the four chars of its raw bits, high to low.
    buf[++vi] = (char) 0x7A;
    buf[++vi] = (char) (time >> 48);
    buf[++vi] = (char) (time >> 32);
    buf[++vi] = (char) (time >> 16);
    buf[++vi] = (char) time;
    buf[0] = (char) vi;
    return this;
  }

  /**
   * Decodes the date component at the given offset.
   */
  public Date dateAt(int off) {
    return new Date(timeAt(off));
  }

  /**
   * Decodes the time in milliseconds of the date component at the given
   * offset.
   */
  public long timeAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 5 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    char type = buf[++off];
    if (type != (char) 0x7A) {
      throw new CursorDataTypeException("Expecting date data type: off="
                                        + (off - 1) + " cu=" + this);
    }
    return ((long) buf[++off] << 48) + ((long) buf[++off] << 32)
           + ((long) buf[++off] << 16) + (long) buf[++off];
  }

  /**
   * This skips a date component.
   *
   * @param off Offset in this Cu of a date component.
   *
   * @return off + 5.
   */
  public int skipDate(int off) {
    return skipTime(off);
  }

  /**
   * This skips a date component.
   *
   * @param off Offset in this Cu of a date component.
   *
   * @return off + 5.
   */
  public int skipTime(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 5 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] != (char) 0x7A) {
      throw new CursorDataTypeException("Expecting date data type: off="
                                        + off + " cu=" + this);
    }
    return off + 5;
  }

  boolean isDateAt(int off) {
    if (off < 0 || off + 5 > buf[0]) {
      return false;
    }
    if (buf[1 + off] != (char) 0x7A) {
      return false;
    }
    return true;
  }

  /**
   * Appends a byte[] component to this Cu, one byte per char.
   *
   * @param bytes byte array of bytes to be converted to a component and
   * appended to this Cu.
   * @return this, so that append() calls can be chained.
   */
  public Cu append(byte[] bytes) {
    return append(bytes, 0, bytes.length);
  }

  /**
   * Appends a byte[] component to this Cu, one byte per char.
   *
   * @param bytes byte array of bytes to be converted to a component and
   * appended to this Cu.
   * @return this, so that append() calls can be chained.
   */
  public Cu append(byte[] bytes, int start, int length) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int vi = buf[0];
    // The component is the type char 0x7C, a length char, then one char per byte holding 0 to 255.
    // The length char comes first, so two byte[] components compare by length before content.
    if (vi + 2 + length > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    buf[++vi] = (char) 0x7C;
    buf[++vi] = (char) length;
    int src = start;
    for (int i = 0; i < length; i++) {
      buf[++vi] = (char) ((int) bytes[src++] & 0xff);
    }
    buf[0] = (char) vi;
    return this;
  }

  /**
   * This updates a byte[] component at off and offsetInArray with values from
   * the given byte array.
   *
   * @param off Offset in this Cu of a byte[] component.
   * @param offsetInArray The offset in the target byte[] component where
   * replacement begins.
   * @param bytes The byte array with the replacement values.
   * @param start The start of the replacement sequence.
   * @param length The length of the replacement sequence.
   */
  public void byteArrayOverwrite(int off, int offsetInArray, byte[] bytes, int start, int length) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    checkByteArrayOff(off, offsetInArray, length);

    int src = start;
    int i = 0;
    // vi starts just before the first data char, at buf index 1 + off + 2.
    int vi = 2 + off + offsetInArray;
    for (; i < length; ++i) {
      ++vi;
      buf[vi] = (char) ((int) bytes[src++] & 0xff);
    }
  }

  /**
   * This skips a byte[] component.
   *
   * @param off Offset in this Cu of a byte[] component.
   *
   * @return off + 2 + byte array length.
   */
  public int skipByteArray(int off) {
    return off + 2 + byteArrayLength(off);
  }

  /**
   * Determine the length, in bytes, of a byte[] component.
   *
   * @param off Offset in this Cu of a byte[] component.
   *
   * @return The length of the byte array component.
   */
  public int byteArrayLength(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 2 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    char type = buf[1 + off];
    if (type != (char) 0x7C) {
      throw new CursorDataTypeException("Expecting byte array type: type="
                                        + (int) type + " off=" + off
                                        + " BYTE_ARRAY_ID=" + 124 + " cu=" + this);
    }
    char arrayLen = buf[2 + off];
    if (arrayLen < (char) 0) {
      throw new CursorDataTypeException("Byte Array has negative length. arrayLen="
                                        + (int) arrayLen + " off=" + off
                                        + " BYTE_ARRAY_ID=" + 124 + " cu=" + this);
    }
    // The whole array must fit inside the current length.
    if (off + 2 + arrayLen > buf[0]) {
      throw new CursorDataTypeException("Byte Array extends off end of Cu: type="
                                        + (int) type + " off=" + off + " arrayLen="
                                        + (int) arrayLen
                                        + " BYTE_ARRAY_ID=" + 124 + " cu=" + this);
    }
    return arrayLen;
  }

  boolean isByteArrayAt(int off) {
    if (off < 0 || off + 2 > buf[0]) {
      return false;
    }
    char type = buf[1 + off];
    if (type != (char) 0x7C) {
      return false;
    }
    char arrayLen = buf[2 + off];
    if (arrayLen < (char) 0) {
      return false;
    }
    if (off + 2 + arrayLen > buf[0]) {
      return false;
    }
    return true;
  }

  /**
   * Get a single byte at the given offset and offsetInArray of a byte[]
   * component, as a value from 0 to 255.
   *
   * @param off Offset in this Cu of a byte[] component.
   * @param offsetInArray Offset within the byte[] component
   */
  public int byteArrayByteAt(int off, int offsetInArray) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    checkByteArrayOff(off, offsetInArray, 1);

    char byteAtOff =
      buf[1 + off + 2 + offsetInArray];
    // A char above 0xFF cannot come from append(byte[]). It means the chars here were written some
    // other way.
    if ((byteAtOff & 0xFF00) != 0) {
      throw new CursorDataTypeException("High byte not zero in byte array: off=" + off
                                        + " offInArray=" + offsetInArray + " cu=" + this);
    }
    return (int) byteAtOff & 0xFF;
  }

  /**
   * This decodes a byte[] component.
   *
   * @param off Offset in this Cu of a byte[] component.
   *
   * @return byte[] object.
   */
  public byte[] byteArrayAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int size = byteArrayLength(off);
    byte[] bytes = new byte[size];
    byteArrayAt(off, 0, bytes, 0, size);
    return bytes;
  }

  /**
   * This decodes a <em>sub-section</em> of a byte[] component.
   *
   * @param off Offset in this Cu of a byte[] component.
   * @param offsetInArray The start offset in the byte[] where extraction
   * begins.
   * @param size The number of bytes to extract and return.
   *
   * @return byte[] array object.
   */
  public byte[] byteArrayAt(int off, int offsetInArray, int size) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    checkByteArrayOff(off, offsetInArray, size);

    byte[] result = new byte[size];
    int i = 0;
    int vi = 2 + off + offsetInArray;
    for (; i < size;) {
      ++vi;
      // The byte cast keeps the low 8 bits, so 255 comes back as -1.
      result[i] = (byte) buf[vi];
      ++i;
    }
    return result;
  }

  /**
   * This copies part of the byte[] component at off into the given byte[].
   *
   * @param off Offset in this Cu of a byte[] component.
   * @param offsetInArray Offset within the byte[] component at which
   * copying begins.
   * @param resValue The byte array into which the values are copied.
   * @param start Offset in the result byte[] where the copy begins.
   * @param size The number of bytes to copy.
   */
  public void byteArrayAt(int off, int offsetInArray, byte[] resValue, int start, int size) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    checkByteArrayOff(off, offsetInArray, size);

    int i = start;
    int vi = 2 + off + offsetInArray;
    for (; i < start + size; ++i) {
      ++vi;
      resValue[i] = (byte) buf[vi];
    }
  }

  /**
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   */
  public void charArrayAt(int off, int offsetInArray, StringBuffer buffer, int size) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    checkCharArrayOff(off, offsetInArray, size);
    // The first array char sits at buf index 1 + off + 2.
    buffer.append(buf, 2 + 1 + off + offsetInArray, size);
  }

  public void checkByteArrayOff(int off, int offsetInArray, int size) {
    int len = byteArrayLength(off);
    if ((offsetInArray + size) > len) {
      throw new CursorIndexOutOfBoundsException(
        "offInArray + size > byte array component length: offInArray="
        + offsetInArray + " size =" + size + " byte array length=" + len + " cu=" + this);
    }
  }

  /**
   * Append a byte string component, which compares like the original byte
   * sequence.
   *
   * @return this, to allow chaining of method calls.
   */
  public Cu append(ByteString byteString) {
    return appendByteString(byteString.data, byteString.offset, byteString.length);
  }

  /**
   * Append a byte string component holding all of the given bytes.
   */
  public Cu appendByteString(byte[] byteString) {
    return appendByteString(byteString, 0, byteString.length);
  }

  /**
   * Append a byte string component. The first chars each hold one byte in the
   * high half and a flag in the low half; after that, groups of chars hold
   * two bytes each, with the group's flag in its last char.
   *
   * @param encoding The bytes to encode.
   * @param off The offset of the start of the bytes.
   * @param len The number of bytes.
   *
   */
  public Cu appendByteString(byte[] encoding, int off, int len) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off + len > encoding.length) {
      throw new IllegalArgumentException("off + len > buf.length: off=" + off + " len=" + len);
    }
    try {
      int bb = 1 + buf[0];
      buf[bb++] = (char) 0x7D;
      int xStart = off;
      int xEnd = off + len;
		// An empty byte string is a lone 0 char after the type char. It sorts below every
		// non-empty one, because each head char carries a flag of at least 1 in its low half.
		if (len == 0) {
			buf[bb++] = (char) 0x0;
			buf[0] = (char) (bb - 1);
			return this;
		}

      // Up to headSize bytes go one per char, with the byte in the high half and a flag in the low
      // half: 2 when more bytes follow, 1 on the last byte. A string of at most headSize bytes
      // ends here. For example, bytes b0, b1, b2 become 0x7D, b0<<8|2, b1<<8|2, b2<<8|1.
      for (int c = 0; c < headSize; ++c) {
        if (c >= len - 1) {
          // Shifting a negative byte left by 8 sign-extends the int, but the char cast keeps only
          // the low 16 bits. The high half therefore holds the byte as a value from 0 to 255.
          buf[bb++] = (char) ((encoding[xStart++] << 8)
                              | 1);
          buf[0] = (char) (bb - 1);
          return this;
        }
        buf[bb++] = (char) ((encoding[xStart++] << 8)
                            | 2);
      }
      // A full group takes 7 bytes: three chars of two bytes each, plus one byte in the high half
      // of the fourth char, whose low half holds the flag groupSize * 2 (8). The loop asks for 8
      // remaining bytes but takes only 7. So at least one byte is always left for the final group,
      // and the final group's flag is never 8.
      while (xEnd - xStart >= groupSize * 2) {
        // Java evaluates the left operand first, so the first byte read lands in the high half.
        buf[bb++] = (char) (encoding[xStart++] << 8 | (encoding[xStart++] & 0xFF));
        buf[bb++] = (char) (encoding[xStart++] << 8 | (encoding[xStart++] & 0xFF));
        buf[bb++] = (char) (encoding[xStart++] << 8 | (encoding[xStart++] & 0xFF));
        buf[bb++] = (char) ((encoding[xStart++] << 8) | (groupSize * 2));
      }
      // The final group holds the 1 to 7 leftover bytes, packed two per char, with an odd last
      // byte in a high half. It is padded with zero chars up to groupSize chars.
      int bbFullStart = bb;
      int xFullStart = xStart;
      while (xEnd - xStart > 1) {
        buf[bb++] = (char) (encoding[xStart++] << 8 | (encoding[xStart++] & 0xFF));
      }
      if (xEnd - xStart > 0) {
        buf[bb++] = (char) ((encoding[xStart++] << 8));
      }
      while (bb - bbFullStart < groupSize) {
        buf[bb++] = 0;
      }
      // The final group's byte count goes into the low half of its last char. That half is always
      // free, because at most 7 bytes fill three pairs and one high half. For 5 bytes the result
      // is four head chars with flag 2, then b4<<8, 0, 0, 1, which is 9 chars after the type char.
      buf[bb - 1] |= (char) (xStart - xFullStart);

      buf[0] = (char) (bb - 1);
    } catch (ArrayIndexOutOfBoundsException ae) {
      throw new CursorLengthException("length=" + buf[0] + " cu=" + this);
    }

    return this;
  }

  /**
   * Skip a byte string component.
   *
   * @param off Offset in this Cu of a byte string component.
   * @return The offset after the component.
   * @throws com.dorsavo.CursorDataTypeException
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   */
  public int skipByteString(int off) {
    int length = byteStringLength(off);
    // An empty byte string is the type char plus a single 0 char.
    if (length == 0) {
      return off + 2;
    }
    // Up to headSize bytes take one char each, with no groups after them.
    if (length <= headSize) {
      return off + 1 + length;
    }
    // Rounds the bytes after the head up to whole groups of 7. For 12 bytes, (12 - 4 + 6) / 7 = 2
    // groups, so the component spans 1 + 4 + 2 * 4 = 13 chars. This must match the layout
    // appendByteString writes.
    int groups = (length - headSize + groupSize * 2 - 2) / (groupSize * 2 - 1);
    return off + 1 + headSize + groups * groupSize;
  }

  /**
   * Determine the length, in bytes, of a byte string component.
   *
   * @param off Offset in this Cu of a byte string component.
   *
   * @return The number of bytes in the byte string.
   */
  public int byteStringLength(int off) {
    char len = buf[0];
    if (len == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 2 > len) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    int start;
    int contentStart;

    try {
      start = off + 1;
      if (buf[start++] != (char) 0x7D) {
        throw new CursorDataTypeException("Expecting byte string type: type="
                                          + (int) buf[1 + off] + " off=" + off
                                          + " BYTE_STRING_ID=" + 125 + " cu=" + this);
      }
      if (buf[start] == (char) 0x0) {
        return 0;
      }
      contentStart = start;
      int lim = start + headSize;
      // head chars hold one byte each; a flag of 1 ends the string in the head
      do {
        if (start >= lim) {
          // full groups carry the flag groupSize * 2; the first other flag is
          // the byte count of the last group
          int flagOff;
          for (flagOff = start + (groupSize - 1); (buf[flagOff] & 0xFF) == groupSize * 2; flagOff += groupSize) {
          }
          int flag = buf[flagOff++] & 0xFF;
          // flagOff is now one past the final flag char, as a buffer index. Item offset k sits at
          // buf[1 + k], so flagOff may not exceed 1 + len.
          if (flagOff > 1 + len) {
            throw new CursorDataTypeException("Unterminated ByteString: off=" + off + " cu=" + this);
          }
          // This counts every group, the final one included. For 12 bytes the final flag char is
          // 11 chars past contentStart, so flagOff ends 12 past it. That gives groups = (12 - 4) /
          // 4 = 2 and length = 4 + 1 * 7 + 1 = 12.
          int groups = (flagOff - contentStart - headSize) / groupSize;
          return headSize + (groups - 1) * (groupSize * 2 - 1) + flag;
        }
      } while ((buf[start++] & 0xFF) != 1);
      // The head ended on flag 1, and start is one past the last head char.
      if (start > 1 + len) {
        throw new CursorDataTypeException("Unterminated ByteString: off=" + off + " cu=" + this);
      }
    } catch (ArrayIndexOutOfBoundsException ae) {
      throw new CursorDataTypeException("Unterminated ByteString: off=" + off
                                        + " cu=" + this);
    }
    // For 3 bytes the head chars end 3 past contentStart, which gives 3.
    return start - contentStart;
  }

  /**
   * Only the type char, and that one more char exists, are checked. The body is not walked.
   */
  boolean isByteStringAt(int off) {
    if (off < 0 || off + 2 > buf[0]) {
      return false;
    }
    char type = buf[1 + off];
    if (type != (char) 0x7D) {
      return false;
    }
    return true;
  }

  /**
   * Decode the byte string component at the given offset into a new
   * ByteString.
   *
   * @param off Offset in this Cu of a byte string component.
   * @return The decoded ByteString.
   * @throws com.dorsavo.CursorDataTypeException
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   */
  public ByteString byteStringAt(int off) {
    // The array is sized by byteStringLength. If the decoder's own count differs, the two walks
    // disagree about the layout.
    int length = byteStringLength(off);
    ByteString bs = new ByteString(0, length);
    int lenRead = byteStringAt(off, bs.data, 0);
    if (length != lenRead) {
      throw new IllegalStateException("lenPredicted != lenReal");
    }

    return bs;
  }

  /**
   * Decode the byte string component at the given offset into the given
   * ByteString, replacing its data array if it is too small.
   *
   * @param off Offset in this Cu of a byte string component.
   * @param bs The ByteString that receives the bytes.
   * @return this.
   * @throws com.dorsavo.CursorDataTypeException
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   */
  public Cu byteStringAt(int off, ByteString bs) {
    int length = byteStringLength(off);
    // bs.data is reused when offset + length fits. Otherwise a new array replaces it and offset
    // resets to 0, so a reference kept to the old array does not see the result.
    if (length > bs.length) {
      if ((bs.offset + length) > bs.data.length) {
        bs.data = new byte[length];
        bs.offset = 0;
        bs.length = length;
      } else {
        bs.length = length;
      }
    } else {
      bs.length = length;
    }
    byteStringAt(off, bs.data, bs.offset);
    return this;
  }

  /**
   * Decode the byte string component at the given offset into the start of
   * the given array.
   *
   * @param off Offset in this Cu of a byte string component.
   * @param res The array that receives the bytes.
   * @return The number of bytes decoded.
   * @throws com.dorsavo.CursorDataTypeException
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   */
  public int byteStringAt(int off, byte[] res) {
    return byteStringAt(off, res, 0);
  }

  /**
   * Decode the byte string component at the given offset into the given
   * array starting at resOff.
   *
   * @param off Offset in this Cu of a byte string component.
   * @param res The array that receives the bytes.
   * @param resOff Where in the array the bytes begin.
   * @return The number of bytes decoded.
   * @throws com.dorsavo.CursorDataTypeException
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   */
  public int byteStringAt(int off, byte[] res, int resOff) {
    char len = buf[0];
    if (len == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 2 > len) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    int start = off + 1;
    if (buf[start++] != (char) 0x7D) {
      throw new CursorDataTypeException("Expecting byte string type: type="
                                        + (int) buf[1 + off] + " off=" + off
                                        + " BYTE_STRING_ID=" + 125 + " cu=" + this);
    }
    if (buf[start] == (char) 0x0) {
      return 0;
    }
    int lim = start + headSize;
    int resStart = resOff;
    while (start < lim) {
      char ch = buf[start++];
      res[resStart++] = (byte) (ch >> 8 & 0xFF);
      if ((ch & 0xFF) == 1) {
        if (start > 1 + len) {
          throw new CursorDataTypeException("Unterminated ByteString: off=" + off + " cu=" + this);
        }
        return resStart - resOff;
      }
    }
    // Looks ahead at the last char of the next group, whose flag tells a full group (8) from the
    // final one.
    int flag = buf[start + groupSize - 1] & 0xFF;
    // The loop below is unrolled for exactly four chars per group.
    if (groupSize != 4) {
      throw new IllegalArgumentException();
    }
    // A full group yields 7 bytes. The low half of its fourth char is the flag, not data.
    while (flag == groupSize * 2) {
      char ch = buf[start++];
      res[resStart++] = (byte) (ch >> 8);
      res[resStart++] = (byte) (ch);
      ch = buf[start++];
      res[resStart++] = (byte) (ch >> 8);
      res[resStart++] = (byte) (ch);
      ch = buf[start++];
      res[resStart++] = (byte) (ch >> 8);
      res[resStart++] = (byte) (ch);
      ch = buf[start++];
      res[resStart++] = (byte) (ch >> 8);

      flag = buf[start + groupSize - 1] & 0xFF;
    }

    // In the final group the flag counts bytes: pairs come first, then one more high half if the
    // count is odd. Six bytes read three whole chars and leave the padding char unread.
    while (flag >= 2) {
      char ch = buf[start++];

      res[resStart++] = (byte) (ch >> 8);
      res[resStart++] = (byte) (ch);
      flag -= 2;
    }
    if (flag == 1) {
      char ch = buf[start++];
      res[resStart++] = (byte) (ch >> 8);
      flag--;
    }
    return resStart - resOff;
  }

  /**
   * This skips a char[] component.
   *
   * @param off Offset of a char[] component.
   *
   * @return off + 2 + the array length.
   */
  public int skipCharArray(int off) {
    return off + 2 + charArrayLength(off);
  }

  /**
   * Determine the length, in chars, of a char[] component.
   *
   * @param off Offset in this Cu of a char[] component.
   *
   * @return The length of the char array component.
   */
  public int charArrayLength(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 2 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    char type = buf[1 + off];
    if (type != (char) 0x7E) {
      throw new CursorDataTypeException("Expecting char array type: type="
                                        + (int) type + " off=" + off
                                        + " CHAR_ARRAY_ID=" + 126 + " cu=" + this);
    }
    char arrayLen = buf[2 + off];
    if (arrayLen < (char) 0) {
      throw new CursorDataTypeException("Char Array has negative length. arrayLen="
                                        + (int) arrayLen + " off=" + off
                                        + " CHAR_ARRAY_ID=" + 126 + " cu=" + this);
    }
    if (off + 2 + arrayLen > buf[0]) {
      throw new CursorDataTypeException("Char Array extends off end of Cu: type="
                                        + (int) type + " off=" + off + " arrayLen="
                                        + (int) arrayLen
                                        + " CHAR_ARRAY_ID=" + 126 + " cu=" + this);
    }
    return arrayLen;
  }

  boolean isCharArrayAt(int off) {
    if (off < 0 || off + 2 > buf[0]) {
      return false;
    }
    char type = buf[1 + off];
    if (type != (char) 0x7E) {
      return false;
    }
    char arrayLen = buf[2 + off];
    if (arrayLen < (char) 0) {
      return false;
    }
    if (off + 2 + arrayLen > buf[0]) {
      return false;
    }
    return true;
  }

  /**
   * Gets one char at offsetInArray from a char array at offOfArray, inside
   * this Cu.
   *
   * @param offOfArray The offset of the target char[] component in this Cu.
   * @param offsetInArray The offset within the target char[] component.
   *
   * @return The character.
   */
  public int charArrayCharAt(int offOfArray, int offsetInArray) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    checkCharArrayOff(offOfArray, offsetInArray, 1);
    return buf[1 + offOfArray + 2 + offsetInArray];
  }

  /**
   * Append a char[] component to this Cu.
   *
   * @throws com.dorsavo.CursorLengthException
   */
  public Cu append(char[] chars) {
    return append(chars, 0, chars.length);
  }

  /**
   * Append a char[] component from an array segment to this Cu.
   *
   * @throws com.dorsavo.CursorLengthException
   */
  public Cu append(char[] chars, int start, int length) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char vi = buf[0];
    if (vi + 2 + length > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    buf[1 + vi] = (char) 0x7E;
    // Same layout as byte[], with raw chars and type 0x7E. The length comes before the content, so
    // a shorter array sorts first.
    buf[2 + vi] = (char) length;
    System.arraycopy(chars, start, buf, 3 + vi, length);
    buf[0] = (char) (vi + 2 + length);
    return this;
  }

  /**
   * Append a char[] component from part of a String to this Cu.
   *
   * @throws com.dorsavo.CursorLengthException
   */
  public Cu appendCharArray(String string, int start, int length) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char vi = buf[0];
    if (vi + 2 + length > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    buf[1 + vi] = (char) 0x7E;
    buf[2 + vi] = (char) length;
    string.getChars(start, start + length, buf, 3 + vi);
    buf[0] = (char) (vi + 2 + length);
    return this;
  }

  /**
   * This updates a char[] component at off and offsetInArray with values from
   * the given char array.
   *
   * @param off Offset in this Cu of a char[] component.
   * @param offsetInArray The offset within the char[] component where
   * replacement begins.
   * @param chars The source character array with the replacement characters.
   * @param start The start of the replacement sequence.
   * @param size The length of the replacement sequence.
   */
  public void charArrayOverwrite(int off, int offsetInArray, char[] chars, int start, int size) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    checkCharArrayOff(off, offsetInArray, size);
    System.arraycopy(chars, start, buf, 2 + 1 + off + offsetInArray, size);
  }

  /**
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   */
  public char[] charArrayAt(int off) {
    int size = charArrayLength(off);
    char[] result = new char[size];
    charArrayAt(off, 0, result, 0, size);
    return result;
  }

  /**
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   */
  public char[] charArrayAt(int off, int offsetInArray, int size) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    checkCharArrayOff(off, offsetInArray, size);
    char[] result = new char[size];
    System.arraycopy(buf, 2 + 1 + off + offsetInArray, result, 0, size);
    return result;
  }

  /**
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   */
  public void charArrayAt(int off, int offsetInArray, char[] resValue, int start, int size) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    checkCharArrayOff(off, offsetInArray, size);
    System.arraycopy(buf, 2 + 1 + off + offsetInArray, resValue, start, size);
  }

  public void checkCharArrayOff(int off, int offsetInArray, int size) {
    int len = charArrayLength(off);
    if ((offsetInArray + size) > len) {
      throw new CursorIndexOutOfBoundsException("offInArray + size > arrayLen: offInArray="
                                                + offsetInArray + " size =" + size + " arrayLen=" + len + " cu=" + this);
    }
  }

  /**
   * Appends an index component: the char 0x80 followed by a long.
   */
  public Cu appendIndex(long trueValue) {
    // An index is the char 0x80 followed by a long component in the forms of append(long).
    append((char) 0x80);
    append(trueValue);
    return (this);
  }

  /**
   * This skips an Index component.
   *
   * @param off Offset in this Cu of an Index component.
   *
   * @return The offset after the component.
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   */
  public int skipIndex(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 2 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] != (char) 0x80) {
      throw new CursorDataTypeException("Expecting index data type: off="
                                        + off + " cu=" + this);
    }
    // skipLong at off + 1 covers both the short and the long form.
    return skipLong(off + 1);
  }

  boolean isIndexAt(int off) {
    if (off < 0 || off + 2 > buf[0]) {
      return false;
    }
    if (buf[1 + off] != (char) 0x80) {
      return false;
    }
    return isLongAt(off + 1);
  }

  /**
   * This decodes an Index component.
   *
   * @param off Offset in this Cu of an Index component.
   *
   * @return Index object.
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   * @throws com.dorsavo.CursorDataTypeException
   */
  public Index indexAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 2 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] != (char) 0x80) {
      throw new CursorDataTypeException("Expecting index data type: off="
                                        + off + " cu=" + this);
    }
    return new Index(longAt(off + 1));
  }

  /**
   * This decodes an Index component's long value without creating an Index
   * object.
   *
   * @param off Offset in this Cu of an Index component.
   *
   * @return The long value from the Index component.
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   * @throws com.dorsavo.CursorDataTypeException
   */
  public long indexValueAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 2 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] != (char) 0x80) {
      throw new CursorDataTypeException("Expecting index data type: off="
                                        + off + " cu=" + this);
    }
    return longAt(off + 1);
  }

  /**
   * This decodes an Attribute component, named by either a long or a string.
   *
   * @param off Offset in this Cu of an Attribute component.
   *
   * @return Attribute object.
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   * @throws com.dorsavo.CursorDataTypeException
   */
  public Attribute attributeAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 2 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] != (char) 0x4) {
      throw new CursorDataTypeException("Expecting attribute data type: off="
                                        + off + " cu=" + this);
    }

    // The char after 0x4 picks the name form: 0x6 starts a string component, and anything else is
    // read as a long component.
    return (buf[1 + off + 1] != 0x6
            ? new Attribute(longAt(off + 1))
            : new Attribute(stringAt(off + 1)));
  }

  /**
   * This skips an Attribute component.
   *
   * @param off Offset in this Cu of an Attribute component.
   *
   * @return The offset after the component.
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   * @throws com.dorsavo.CursorDataTypeException
   */
  public int skipAttribute(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 2 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] != (char) 0x4) {
      throw new CursorDataTypeException("Expecting attribute data type: off="
                                        + off + " cu=" + this);
    }

    return (buf[1 + off + 1] != 0x6 ? skipLong(off + 1) : skipString(off + 1));
  }

  boolean isAttributeAt(int off) {
    if (off < 0 || off + 2 > buf[0]) {
      return false;
    }
    if (buf[1 + off] != (char) 0x4) {
      return false;
    }

    return (buf[1 + off + 1] != 0x6
            ? isLongAt(off + 1)
            : isStringAt(off + 1));
  }

  /**
   * This decodes an EntityClass component, named by either a long or a
   * string.
   *
   * @param off Offset in this Cu of an EntityClass component.
   *
   * @return EntityClass object.
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   * @throws com.dorsavo.CursorDataTypeException
   */
  public EntityClass entityClassAt(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 2 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] != (char) 0x2) {
      throw new CursorDataTypeException("Expecting EntityClass data type: off="
                                        + off + " cu=" + this);
    }

    return (buf[1 + off + 1] != 0x6
            ? new EntityClass(longAt(off + 1))
            : new EntityClass(stringAt(off + 1)));
  }

  /**
   * This skips an EntityClass component.
   *
   * @param off Offset in this Cu of an EntityClass component.
   *
   * @return The offset after the component.
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   * @throws com.dorsavo.CursorDataTypeException
   */
  public int skipEntityClass(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 2 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] != (char) 0x2) {
      throw new CursorDataTypeException("EntityClass attribute data type: off="
                                        + off + " cu=" + this);
    }

    return (buf[1 + off + 1] != 0x6 ? skipLong(off + 1) : skipString(off + 1));
  }

  boolean isEntityClassAt(int off) {
    if (off < 0 || off + 2 > buf[0]) {
      return false;
    }
    if (buf[1 + off] != (char) 0x2) {
      return false;
    }
    return (buf[1 + off + 1] != 0x6
            ? isLongAt(off + 1)
            : isStringAt(off + 1));
  }

  /**
   * Append the infinity char 0xFFFF at the end of this Cu.
   */
  public Cu appendInfinity() {
    append((char) 0xFFFF);
    return (this);
  }

  /**
   * This skips the infinity char at off in this Cu.
   *
   * @param off The offset in this Cu to check.
   *
   * @return off + 1.
   * @throws com.dorsavo.CursorIndexOutOfBoundsException
   * @throws com.dorsavo.CursorDataTypeException
   */
  public int skipInfinity(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off < 0 || off + 1 > buf[0]) {
      throw new CursorIndexOutOfBoundsException("Bad offset: off=" + off + " cu=" + this);
    }
    if (buf[1 + off] != 0xFFFF) {
      throw new CursorDataTypeException("Expected Infinity: off=" + off + " cu=" + this);
    }
    return off + 1;
  }

  /**
   * True if the infinity char is at the given offset.
   */
  boolean isInfinityAt(int off) {
    if (off < 0 || off + 1 > buf[0]) {
      return false;
    }
    if (buf[1 + off] != 0xFFFF) {
      return false;
    }
    return true;
  }

  /**
   * Appends the chars 0x5 and 0x8000, which sort after all attributes.
   *
   * @return this, to allow chaining of method calls.
   */
  public Cu appendAfterAttributes() {
    // 0x5 is above the attribute lead 0x4, so the result sorts after every attribute component at
    // this position.
    append((char) 0x5).append((char) 0x8000);
    return this;
  }

  /**
   * Directly append raw chars to this Cu, without any encoding.
   *
   * @param res The array of characters to append.
   * @param start Offset of where the characters to append begin in the given array.
   * @param size Number of characters to add.
   * @throws CursorLengthException If there is not space for the characters in this Cu.
   */
  public Cu appendDirect(char[] res, int start, int size) {
    char len = buf[0];
    if (len == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    // The same test as len + size > buf.length - 1.
    if (len + size >= buf.length) {
      throw new CursorLengthException("cu=" + this);
    }
    System.arraycopy(res, start, buf, 1 + len, size);
    buf[0] += (char) size;
    return this;
  }

  /**
   * Directly append bytes to this Cu, packed two per char, without any
   * other encoding.
   *
   * @param res The array of bytes to append.
   * @param start Offset of where the bytes to append begin in the given array.
   * @param size Number of bytes to add.
   * @throws CursorLengthException If there is not space for the bytes in this Cu.
   */
  public Cu appendDirect(byte[] res, int start, int size) {
    char len = buf[0];
    if (len == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    // The bytes fill ceil(size / 2) chars, high byte first. For example, 3 bytes take 2 chars, and
    // the last low half is 0.
    int ncv = (size + 1) >> 1;
    if (len + ncv > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    packBytes(res, start, buf, 1 + len, size);
    buf[0] = (char) (len + ncv);
    return this;
  }

  /**
   * Write raw chars into this Cu at the given offset, zero-filling any gap
   * and extending the length if needed.
   *
   * @param off The offset in this Cu where writing begins.
   * @param res The source chars.
   * @param start The offset of the first char to copy.
   * @param size The number of chars to copy.
   * @throws CursorLengthException If the chars would go past the end of the buffer.
   */
  public Cu putDirect(int off, char[] res, int start, int size) {
    int len = buf[0];
    if (len == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off + size > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    // Chars between the old length and off are zeroed. For length 3, off 5 and size 2, chars 3 and
    // 4 become 0 and the length becomes 7. The length only grows, so writing inside the item keeps
    // its length.
    while (len < off) {
      buf[++len] = 0;
    }
    System.arraycopy(res, start, buf, 1 + off, size);
    if ((off + size) > len) {
      len = off + size;
    }
    buf[0] = (char) len;
    return this;
  }

  /**
   * Write bytes, packed two per char, into this Cu at the given offset,
   * zero-filling any gap and extending the length if needed.
   *
   * @param off The offset in this Cu where writing begins.
   * @param res The source bytes.
   * @param start The offset of the first byte to copy.
   * @param size The number of bytes to copy.
   * @throws CursorLengthException If the chars would go past the end of the buffer.
   */
  public Cu putDirect(int off, byte[] res, int start, int size) {
    int len = buf[0];
    if (len == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int ncv = (size + 1) >> 1;
    if (off + ncv > buf.length - 1) {
      throw new CursorLengthException("cu=" + this);
    }
    while (len < off) {
      buf[++len] = 0;
    }
    packBytes(res, start, buf, 1 + off, size);
    if ((off + ncv) > len) {
      len = off + ncv;
    }
    buf[0] = (char) len;
    return this;
  }

  static final void packBytes(byte[] source, int start, char[] dst, int off, int len) {
    int lim = start + len;
    int indexSrc = start;
    int indexDst = off;
    // Eight bytes per pass into four chars, then pairs, then a lone trailing byte in a high half.
    // The low byte is masked so its sign extension does not spill into the high half.
    int groupLim = lim - 8;
    while (indexSrc <= groupLim) {
      dst[indexDst++] = (char) ((source[indexSrc++] << 8)
                                | (source[indexSrc++] & 0xFF));
      dst[indexDst++] = (char) ((source[indexSrc++] << 8)
                                | (source[indexSrc++] & 0xFF));
      dst[indexDst++] = (char) ((source[indexSrc++] << 8)
                                | (source[indexSrc++] & 0xFF));
      dst[indexDst++] = (char) ((source[indexSrc++] << 8)
                                | (source[indexSrc++] & 0xFF));
    }
    int pairLim = lim - 2;
    while (indexSrc <= pairLim) {
      dst[indexDst++] = (char) ((source[indexSrc++] << 8)
                                | (source[indexSrc++] & 0xFF));
    }
    if (indexSrc < lim) {
      dst[indexDst++] = (char) (source[indexSrc++] << 8);
    }
  }

  /**
   * Read bytes packed two per char from this Cu.
   *
   * @param off The offset in this Cu where reading begins.
   * @param res The array that receives the bytes.
   * @param start The start of the result in the array.
   * @param size The number of bytes to retrieve.
   * @throws ArrayIndexOutOfBoundsException If the chars go off the end of this Cu.
   * @return this.
   */
  public Cu getDirect(int off, byte[] res, int start, int size) {
    char len = buf[0];
    if (len == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    // size bytes need ceil(size / 2) chars starting at off.
    if (off + ((size + 1) >> 1) > len) {
      throw new ArrayIndexOutOfBoundsException("cu=" + this);
    }
    unpackChars(buf, 1 + off, res, start, size);
    return this;
  }

  static final void unpackChars(char[] source, int off, byte[] dst, int start, int len) {
    int lim = start + len;
    int indexSrc = off;
    int indexDst = start;
    // Mirrors packBytes. The bounds run on the destination index because size counts bytes.
    int groupLim = lim - 8;
    while (indexDst <= groupLim) {
      char c = source[indexSrc++];
      dst[indexDst++] = (byte) (c >> 8);
      dst[indexDst++] = (byte) c;
      c = source[indexSrc++];
      dst[indexDst++] = (byte) (c >> 8);
      dst[indexDst++] = (byte) c;
      c = source[indexSrc++];
      dst[indexDst++] = (byte) (c >> 8);
      dst[indexDst++] = (byte) c;
      c = source[indexSrc++];
      dst[indexDst++] = (byte) (c >> 8);
      dst[indexDst++] = (byte) c;
    }
    int pairLim = lim - 2;
    while (indexDst <= pairLim) {
      char c = source[indexSrc++];
      dst[indexDst++] = (byte) (c >> 8);
      dst[indexDst++] = (byte) c;
    }
    if (indexDst < lim) {
      dst[indexDst++] = (byte) (source[indexSrc++] >> 8);
    }
  }

  /**
   * Read raw chars from this Cu.
   *
   * @param off The offset in this Cu where reading begins.
   * @param res The array that receives the chars.
   * @param start The start of the result in the array.
   * @param size The number of chars to retrieve.
   * @throws ArrayIndexOutOfBoundsException If the chars go off the end of this Cu.
   * @return this.
   */
  public Cu getDirect(int off, char[] res, int start, int size) {
    char len = buf[0];
    if (len == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (off + size > len) {
      throw new ArrayIndexOutOfBoundsException("cu=" + this);
    }
    System.arraycopy(buf, 1 + off, res, start, size);
    return this;
  }

  /**
   * Fill the rest of this Cu with 0xFFFF chars up to the maximum length, so
   * it sorts after every item that has it as a prefix.
   *
   * @return this, to allow chaining of method calls.
   */
  public Cu appendMaximumSuffix() {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    // A trimmed buffer can never reach MAX_ITEM_LENGTH.
    if (buf.length < 1 + Cu.MAX_ITEM_LENGTH) {
      throw new CursorLengthException("cu=" + this);
    }
    int len = buf[0];
    if (len >= buf.length - 1) {
      throw new CursorLengthException(this.toString());
    }
    // No longer item can exist after this, so the result sorts after every item that has the old
    // content as a prefix.
    System.arraycopy(Cu.fullCursor.buf, 1 + len, buf, 1 + len, Cu.MAX_ITEM_LENGTH - len);
    buf[0] = (char) Cu.MAX_ITEM_LENGTH;
    return (this);
  }

  /**
   * Hash of the chars, computed like String.hashCode().
   */
  @Override
  public int hashCode() {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    // Same formula as String.hashCode over the item chars, so equal Cus hash equally.
    int result = 0;
    int len = buf[0];
    char[] tbuf = buf;
    for (int i = 1; i <= len; ++i) {
      result = 31 * result + (int) tbuf[i];
    }
    return result;
  }

  /**
   * Hash of the chars after the given offset, computed like String.hashCode().
   */
  public int hashCode(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int result = 0;
    int len = (int) buf[0];
    char[] tbuf = buf;
    for (int i = 1 + off; i <= len; ++i) {
      result = 31 * result + (int) tbuf[i];
    }
    return (result);
  }

  /**
   * True if the other object is a Cu with the same chars.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Cu)) {
      return false;
    }
    // Throws, rather than returning false, when either side is disposed.
    int otherLen = ((Cu) o).buf[0];
    if (otherLen == 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    int len = buf[0];
    if (len == 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    return (otherLen == len
            && Cu.compareChars(buf, ((Cu) o).buf) == 0);
  }

  boolean isMaximumSuffix() {
    // 0x67A equals MAX_ITEM_LENGTH, so this holds only for an item of MAX_ITEM_LENGTH chars that
    // are all 0xFFFF.
    return (buf[0] == 0x67A
            && compare(Cu.fullCursor) == 0);
  }
  
  /* c.f. strcmp(cux, cuy) */
  static int compareChars(char[] x, char[] y) {
    char xLen;
    char yLen;
    char lim;

    xLen = x[0];
    yLen = y[0];
    lim = (xLen < yLen ? xLen : yLen);
    // Chars compare unsigned, and a proper prefix sorts first: a, b is below a, b, 0.
    for (int p = 1; p <= lim; ++p) {
      if (x[p] != y[p]) {
        return (x[p] == y[p] ? 0
                : x[p] > y[p] ? 1 : -1);
      }
    }
    return (xLen == yLen ? 0
            : xLen > yLen ? 1 : -1);
  }
  
  /**
   * Compares the suffixes of two buffers after the given prefix lengths.
   *
   * @return 0 if equal, -1 if the first is less, 1 if it is greater.
   */
  static int compareFrom(char[] x, int xPos, char[] y, int yPos) {
    char xLen = x[0];
    char yLen = y[0];
    // xPos and yPos are prefix lengths, and x[xPos + 1] is the first suffix char. Both must lie
    // within their lengths.
    int xRemaining = xLen - xPos;
    int yRemaining = yLen - yPos;
    int lim = (xRemaining < yRemaining ? xRemaining : yRemaining);
    if (xPos > xLen || yPos > yLen) {
      throw new IllegalArgumentException("pl1 > cu1.length()|| pl2 > cu2.length()");
    }
    for (int p = 1; p < lim + 1; ++p) {
      if (x[p + xPos] != y[p + yPos]) {
        return (x[p + xPos] > y[p + yPos] ? 1 : -1);
      }
    }
    return (xRemaining == yRemaining ? 0
            : xRemaining > yRemaining ? 1 : -1);
  }

  /**
   * Compares this Cu with another by their chars.
   *
   * @return 0 if equal, -1 if this is less, 1 if this is greater.
   */
  public int compare(Cu other) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    return (Cu.compareChars(buf, other.buf));
  }

  /**
   * Compares the suffix of this Cu after thisOff with the suffix of the other
   * Cu after otherOff.
   */
  public int compare(int thisOff, Cu other, int otherOff) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    return Cu.compareFrom(buf, thisOff, other.buf, otherOff);
  }

  /**
   * Compare this Cu to another Cu.
   *
   * @return -1 if 'this' is less than the other Cu, 1 if it is greater, 0 if
   * the Cus are identical.
   */
  @Override
  public int compareTo(Object object) {
    Cu other = (Cu) object;
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    return (Cu.compareChars(buf, other.buf));
  }

  /**
   * Returns the length of the common prefix of this Cu and the other Cu.
   */
  public int compareForPrefixLength(Cu other) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    return Cu.commonPrefixLength(buf, other.buf);
  }

  static int commonPrefixLength(char[] x, char[] y) {
    char xLen;
    char yLen;
    char lim;
    int p;

    xLen = x[0];
    yLen = y[0];
    lim = (xLen < yLen ? xLen : yLen);
    // "abc" and "abd" give 2, and so do "ab" and "abc".
    for (p = 1; p <= lim; ++p) {
      if (x[p] != y[p]) {
        return (p - 1);
      }
    }
    return (p - 1);
  }

  /**
   * True if this is a proper prefix of the other Cu.
   */
  public boolean isPrefixOf(Cu other) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (other == null) {
      return false;
    }
    int sp = compareForPrefixLength(other);
    // A proper prefix only, so an equal Cu gives false. The empty Cu is a proper prefix of any
    // non-empty one.
    return (sp == length() && sp < other.length());
  }

  /**
   * True if this is equal to or a prefix of the other Cu.
   */
  public boolean isEqualToOrPrefixOf(Cu other) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    if (other == null) {
      return false;
    }
    if (length() > other.length()) {
      return false;
    }
    int sp = compareForPrefixLength(other);
    return (sp == length() && sp <= other.length());
  }

  /**
   * Increments the chars after the given prefix length as one number,
   * carrying from the end.
   *
   * @param off The prefix length that is left alone.
   *
   * @return false if every suffix char overflowed to zero.
   */
  public boolean incrementSuffix(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char len = buf[0];
    if (off < 0 || off > len) {
      throw new CursorIndexOutOfBoundsException("prefixLen=" + off + " cu="
                                                + this);
    }
    // Treats the chars from offset off to the end as one base-65536 number. For chars 0x41, 0xFFFF
    // after off, the result is 0x42, 0x0000. When false is returned, every one of those chars has
    // wrapped to 0.
    int i = len;
    while (i > off) {
      if (++buf[i] != 0) {
        return true;
      }
      --i;
    }
    return false;
  }

  /**
   * Decrements the chars from the end down to buf[off + 1] as one number,
   * borrowing from the end.
   *
   * @param off Where the decremented range ends.
   *
   * @return false if every char underflowed, in which case they are all set
   * to zero.
   */
  public boolean decrementSuffix(int off) {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    char len = buf[0];
    if (off < 0 || off > len) {
      throw new CursorIndexOutOfBoundsException("prefixLen=" + off + " cu="
                                                + this);
    }
    int i = len;
    while (i > off) {
      if (--buf[i] != 0xFFFF) {
        return true;
      }
      --i;
    }
    i = len;
    while (i > off) {
      buf[i] = 0;
      --i;
    }
    return false;
  }

  // Byte string layout: chars per group and number of single-byte head chars.
  private static int groupSize = 4;
  /**
   * Static initializers run in textual order, so this and groupSize are still 0 while the static
   * blocks above run. Nothing run from those blocks may encode or decode a byte string.
   */
  private static int headSize = 4;

  /**
   * Declared without an initializer, so the array set in the static block above is kept.
   */
  private static Cu[] cursorPool;
  private static AtomicInteger counter;

  @Override
  public int setItem(Cu cursor, int prefixLen) {
	// Copies only the suffix after prefixLen, but returns the full length of cursor.
	copyFrom(cursor, prefixLen);
	return cursor.length();
  }

  public int setItem(Cu cursor) {
	copyFrom(cursor);
	return cursor.length();
  }
  
  @Override
  public void setItem(Object ob) {
    clear().append(ob);
  }

  public void setItem(Object... ob) {
    // The cast makes the whole array a single argument to setItem(Object). That clears this Cu and
    // flattens the array into components.
    setItem((Object)ob);
  }

  public void getItem(Cu cursor) {
	cursor.copyFrom(this);
  }

  @Override
public String toString() {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    return FormattedItemFormatter.formatItemWithTokens(this);
  }
  
  public String toHtmlString() {
	  return Parser.htmlEscape(FormattedItemFormatter.formatItemWithTokens(this));
  }
  
  public String toUriString() {
	return Parser.encodeURIComponents(toComponentArrayAsStrings());
  }

  public static String toUriString(Object[] components) {
	return Parser.encodeURIComponents(toComponentArrayAsStrings(components));	
  }

  public String[] toComponentArrayAsStrings() {
	return toComponentArrayAsStrings(toComponentArray());
  }
  
  public static String[] toComponentArrayAsStrings(Object[] components) {
	String[] results = new String[components.length];
	for (int i = 0; i < components.length; i++) {
		results[i] = toComponentString(components[i]);
	}
	return results;
  }
  
  public static String toComponentString(Object component) {
	return FormattedItemFormatter.formatComponentAsToken(component);
  }
  
  public Object[] toComponentArray() {
    // Counts first so the array has exact size, then decodes. A malformed component throws from
    // skipComponent.
    Object[] cxs = new Object[getComponentCount()];
    int i = 0;
    for (int suffix = 0; suffix < length();) {
      cxs[i] = componentAt(suffix);
      suffix = skipComponent(suffix);
      ++i;
    }
    return cxs;
  }
  

  public Object[] toComponentArray(int offset) {
	    Object[] cxs = new Object[getComponentCount(offset)];
	    int i = 0;
	    for (int suffix = offset; suffix < length();) {
	      cxs[i] = componentAt(suffix);
	      suffix = skipComponent(suffix);
	      ++i;
	    }
	    return cxs;
  }

  public int getComponentCount() {
	int i = 0;
	for (int suffix = 0; suffix < length(); i++) {
		suffix = skipComponent(suffix);
	}
	return i;
  }

  public int getComponentCount(int offset) {
	int i = 0;
	for (int suffix = offset; suffix < length(); i++) {
		suffix = skipComponent(suffix);
	}
	return i;
  }
  
  public Object getLastComponent() {
	int offset = -1;
    for (int suffix = 0; suffix < length(); ) {
      offset = suffix;
      suffix = skipComponent(suffix);
    }	
    return offset == -1 ? null : componentAt(offset);
  }
  
  public int getLastComponentOff() {
	// An empty item and an item whose only component starts at 0 both give 0.
	int offset = 0;
    for (int suffix = 0; suffix < length(); ) {
      offset = suffix;
      suffix = skipComponent(suffix);
    }	
    return offset;
  }
  
  public Object[] getLastTuple() {
    return compositeAt(getLastTupleOff());
  }
  
  public int getLastTupleOff() {
	  int offset = 0;
	  for (int suffix = 0; suffix < length(); ) {
	      int typeAt = typeAt(suffix);
		// Records the offset just past each class or attribute component. The result is where the
		// final run of other components starts, or 0 when there is no class or attribute.
		if (typeAt == ATTRIBUTE_TYPE || typeAt == ENTITY_CLASS_TYPE) {
	    	  offset = skipComponent(suffix);	    	  
	      }
	      suffix = skipComponent(suffix);
	    }	
	  return offset;
  }
  
  public String toStringWithHex() {
    if (buf[0] == (char) 0x8000) {
      throw new RuntimeException("Use of a disposed Cu");
    }
    return Cu.describeChars(buf);
  }

  /**
   * Parse the given token text and append the resulting components to this Cu.
   */
  public Cu parseFromTokens(String string) throws SyntaxException {
    try {
		FormattedItemParser parser = new FormattedItemParser(string);
		parser.matchItemFormattedWithTokens(this);
	} catch (IOException e) {
	}
    return this;
  }

  static String describeChars(char[] path) {
    StringBuffer result = new StringBuffer();
    int len = path[0];
    // A disposed Cu's length of 0x8000 exceeds every buffer, so the length is clamped to the
    // buffer and a warning is added to the output.
    if (len > path.length - 1) {
      len = path.length - 1;
      result.append(
        "!Internal error: cu[0] > length - 1: Possible use of disposed cu!");
    }
    for (int i = 0; i < len; ++i) {
      char c = path[1 + i];
      result.append('<').append(Integer.toHexString((int) c)).append('>');
    }
    return result.toString();
  }

}
