package com.dorsavo.patternquery;

import com.dorsavo.ByteString;
import com.dorsavo.Index;

import java.util.Set;

/**
 * Base implementation for expressions, holding the listeners that are
 * notified when the expression fires.
 */

abstract class AbstractExpression implements Callback,
		ReactiveExpression {

	private ListenerList observers = new ListenerList();

	/**
	 * When set, undefined or non-numeric values raise errors instead of
	 * yielding undefined
	 */
	protected final boolean definedOnly;

	/**
	 * The flag is fixed at construction and chooses, for the expression's whole life, between
	 * throwing and yielding undefined.
	 */
	AbstractExpression(boolean definedOnly) {
		this.definedOnly = definedOnly;
	}

	
	boolean isDefinedOnly() {
		return definedOnly;
	}

	/**
	 * @return the value of the expression in the present context
	 */
	@Override
	public abstract Object evaluate();

	/**
	 * The given listener will be notified when this expression fires
	 */
	@Override
	public void addListener(Callback listener) {
		observers.addListener(listener);
	}

	/**
	 * Fire the listeners
	 */
	@Override
	public void fire() {
		observers.fire();
	}

	/**
	 * Evaluate, checking for an undefined result
	 */
	Object evaluateLeft() {
		// The value is not unwrapped here, so a singleton array that holds undefined is not
		// caught.
		Object ret = evaluate();
		return checkUndefined(ret);
	}

	/**
	 * Evaluate and unwrap a singleton array
	 */
	Object evaluateRight() {
		Object ret = evaluate();
		return unwrapSingleton(ret);
	}

	/**
	 * Evaluate, unwrap a singleton array and check for an undefined result
	 */
	Object evaluateLeftValue() {
		// Unwrapping comes first, so a singleton array that holds undefined is caught as well.
		Object ret = evaluateRight();
		return checkUndefined(ret);
	}

	/**
	 * As evaluateLeftValue, additionally checking for a numeric result
	 */
	Object evaluateRightValue() {
		// The undefined check runs before the numeric one, so in definedOnly mode an undefined
		// value is reported as undefined, not as non-numeric.
		Object ret = evaluateLeftValue();
		return checkNumeric(ret);
	}

	
	/**
	 * UNDEFINED is matched by identity and returned unchanged unless definedOnly is set.
	 */
	Object checkUndefined(Object ret) {
		if (ret != Undefined.UNDEFINED)
			return ret;
		if (definedOnly)
			throw new RuntimeException("Error undefined in " + this);
		else
			return Undefined.UNDEFINED;
	}

	/**
	 * This does nothing unless definedOnly is set.
	 */
	void checkUndefinedPair(Object left, Object right) {
		if (definedOnly && (left == Undefined.UNDEFINED|| right == Undefined.UNDEFINED))
			throw new RuntimeException("Error undefined: left=" + left
					+ " right=" + right + " in " + this);
	}

	/**
	 * Any non-number, UNDEFINED included, becomes UNDEFINED unless definedOnly is set.
	 */
	Object checkNumeric(Object ret) {
		if (ret instanceof Number)
			return ret;
		if (definedOnly)
			throw new RuntimeException("Error not numeric: " + ret + " in " + this);
		return Undefined.UNDEFINED;
	}

	static boolean isArray(Object a) {
		return (a instanceof Object[]);
	}

	/**
	 * A scalar becomes a one-element array, which agrees with arrayLength counting a scalar as 1.
	 */
	static Object[] toArray(Object a) {
		return (isArray(a) ? (Object[]) a : new Object[] { a });
	}

	// e.g. ('a') but NOT ('a','b')
	static boolean isSingleton(Object a) {
		return isArray(a) && arrayLength(a) == 1;
	}

	/**
	 * Unwrap a singleton array, i.e. ('a') becomes 'a', but ('a','b') is unchanged
	 */
	static Object unwrapSingleton(Object a) {
		return (isSingleton(a) ? ((Object[]) a)[0] : a);
	}

	static int arrayLength(Object a) {
		return (isArray(a) ? ((Object[]) a).length : 1);
	}

	/**
	 * Unlike checkUndefined, this throws whatever the definedOnly setting.
	 */
	static void assertDefined(Object left, Object right) {
		if (left != Undefined.UNDEFINED && right != Undefined.UNDEFINED)
			return;
		else
			throw new RuntimeException("Internal error: Undefined value: "
					+ left + " " + right);
	}

	abstract void accept(SymbolTable st);

	/**
	 * Get an explanation of the function of this expression
	 */
	String describe() {
		return "";
	}

	
	/**
	 * The value is unwrapped first, so (0) is false, but (0, 0) is a two-element array and counts
	 * as true.
	 */
	boolean isTrue() {
		return isTrue(evaluateRight());
	}

	/**
	 * Returns true on all values except undefined, false, zero, and empty
	 * strings or arrays
	 */
	static boolean isTrue(Object right) {
		// Values of any type not listed below count as true.
		if (right == Undefined.UNDEFINED)
			return false;
		else if (right instanceof Object[]) {
			return ((Object[]) right).length > 0;
		} else if (right instanceof Boolean)
			return (Boolean) right;
		else if (right instanceof Long)
			return (Long) right != 0;
		else if (right instanceof Double)
			return (Double) right != 0.0;
		else if (right instanceof Float)
			return (Float) right != 0.0f;
		else if (right instanceof String)
			return ((String) right).length() > 0;
		else if (right instanceof Index)
			return (((Index) right).getIndex()) != 0;
		else if (right instanceof char[])
			return ((char[]) right).length > 0;
		else if (right instanceof byte[])
			return ((byte[]) right).length > 0;
		else if (right instanceof ByteString)
			return ((ByteString) right).length() > 0;
		else
			return true;
	}

	@Override
	public abstract SymbolTypeSet transform(SymbolTypeSet given);

	@Override
	public abstract boolean isConstant();

	
	
	/**
	 * Are two expressions the same.
	 */
	@Override
	public boolean equals(Object arg0) {
		// At this level only identity and the definedOnly flag are compared.
		return (this == arg0 || (arg0 instanceof AbstractExpression
				&& definedOnly == ((AbstractExpression) arg0).definedOnly));
	}

	
	SymbolTypeSet checkReturnType(SymbolTypeSet returnType, SymbolTypeSet in) {
		// The return types must be a subset of the allowed types; otherwise this throws.
		if (!in.containsAll(returnType)) // subset
			throw new PatternTypeException("Return types: " + returnType
					+ " are not compatible with allowed types: " + in + " in "
					+ this);
		return returnType;
	}

	/**
	 * The produced types that are allowed; a PatternTypeException when there are none.
	 */
	SymbolTypeSet narrowType(SymbolTypeSet produced, SymbolTypeSet allowed) {
		SymbolTypeSet result = new SymbolTypeSet(produced);
		result.types.retainAll(allowed.types);
		if (result.types.isEmpty())
			throw new PatternTypeException("Return types: " + produced
					+ " are not compatible with allowed types: " + allowed + " in "
					+ this);
		return result;
	}

	SymbolTypeSet checkValueType(Object arg0, SymbolTypeSet in) {
		// A null kind means the value's class is not recognized. On success the result holds only
		// that one kind.
		ValueKind val = SymbolBase.kindOf(arg0);
		if (val == null)
			throw new PatternTypeException("The type of " + arg0
					+ " is not recognized: " + arg0.getClass() + " in "
					+ this);
		else if (!in.contains(val))
			throw new PatternTypeException("Value " + arg0 + " of type "
					+ val + " is not compatible with: " + in
					+ " in expression: " + this);
		return new SymbolTypeSet(val);
	}

	/**
	 * Adds the symbol names used by this expression to the given set
	 */
	abstract void collectNames(Set<String> result);
}
