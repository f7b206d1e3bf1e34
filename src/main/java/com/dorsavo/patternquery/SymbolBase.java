/*
 * Holds one named query symbol together with the properties read for that name from
 * SymbolDefinitions. The constructor wraps each property in a slot: OptionalSlot parses strings
 * into expressions, and ConstantSlot and its subclasses hold plain values. Parsed ExpressionSlots
 * register themselves as dependents of the symbol. bindAll canonicalizes the dependents'
 * expressions, and collectNames gathers every symbol name they read, so SymbolTable can build its
 * dependency map.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Attribute;
import com.dorsavo.ByteString;
import com.dorsavo.EntityClass;
import com.dorsavo.Index;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A named query symbol holding its strictness, value type, value
 * providers and other properties read from the symbol table.
 */
abstract class SymbolBase implements TypeTransform {
	final String name;
	final SymbolDefinitions context;
	/**
	 * Set from the context before any slot is built, because every OptionalSlot parses with this
	 * strictness.
	 */
	final boolean strict;
	ValueKind valueType;
	BooleanSlot typeProperty;
	KindSlot kindProperty;
	ValueSlot firstProvider;
	ValueSlot secondProvider;
	ValueSlot thirdProvider;
	ValueSlot fourthProvider;
	BooleanSlot flagProvider;
	BooleanSlot nullableProvider;
	StringSlot pathProvider;
	LongSlot longProvider;
	private final ExpressionSet expressions;
	/**
	 * Holds only ExpressionSlots whose parse produced an expression; a slot created with a null
	 * path never registers itself here.
	 */
	private Set<ExpressionSlot> dependents = new HashSet<>();

	void addDependent(final ExpressionSlot expressionBinding) {
		dependents.add(expressionBinding);
	}

	/**
	 * Read by SymbolReference.evaluate; it is null until a subclass sets it, and evaluating a
	 * reference before then throws.
	 */
	ReactiveExpression valueProvider;

	ReactiveExpression getValueProvider() {
		return valueProvider;
	}

	SymbolBase(final String name, final SymbolDefinitions context, final ExpressionSet expressions) throws SyntaxException  {
		this.name = name;
		this.context = context;
		this.expressions = expressions;
		// The order matters: strict is needed by the four OptionalSlots below, and valueType is
		// taken from the KindSlot just built.
		typeProperty = new BooleanSlot(context.isStrict(name));
		strict = typeProperty.getBoolean();
		kindProperty = new KindSlot(context.getTypeOf(name));
		valueType = kindProperty.getValueKind();
		// Each provider reads its own context entry for this name; getFrom, getFromExclusive,
		// getTo and getToExclusive feed the first through fourth providers in turn.
		firstProvider = new OptionalSlot(this, context.getFrom(name), expressions, strict);
		secondProvider = new OptionalSlot(this, context.getFromExclusive(name), expressions, strict);
		thirdProvider = new OptionalSlot(this, context.getTo(name), expressions, strict);
		fourthProvider = new OptionalSlot(this, context.getToExclusive(name), expressions, strict);
		flagProvider = new BooleanSlot(context.isFirst(name));
		nullableProvider = new BooleanSlot(context.isLast(name));
		longProvider = new LongSlot(context.getLength(name));
		pathProvider = new StringSlot(context.getDependsOn(name));
	}

	String getName() {
		return name;
	}

	ValueKind getValueType() {
		return valueType;
	}

	/**
	 * Descendents override this.
	 */
	abstract KeyLookupNode createNode(final UniqueSymbol key, final int previousEnd,
			final ScopeNode parent, final boolean provideAll);

	void init() {
		// descendents override
	}

	/**
	 * Canonicalizes each bound dependent expression in the shared ExpressionSet; unbound slots are
	 * skipped.
	 */
	void bindAll(final SymbolTable w) {
		for (final ExpressionSlot b : dependents) {
			if (!b.isUnbound()) {
				final AbstractExpression exp = b.getExpression();
				expressions.canonicalize(exp);
			}
		}
	}

	/**
	 * Collect the names depended upon by this symbol.
	 */
	void collectNames(final Set<String> names) {
		// Adds the names read by every bound dependent expression, without recursing into the
		// symbols those names refer to.
		for (final ExpressionSlot b : dependents) {
			if (!b.isUnbound()) {
				b.getExpression().collectNames(names);
			}
		}
	}

	/**
	 * If the type is not within the given type set then an exception occurs.
	 */
	SymbolTypeSet checkType(final String contextLabel, final SymbolTypeSet myTypes, final SymbolTypeSet allowedTypes) {
		// The check is a subset test: myTypes {LONG} passes against {LONG, DOUBLE}, but {LONG,
		// STRING} throws.
		if (!allowedTypes.containsAll(myTypes)) {
			throw new PatternTypeException(contextLabel + " " + name + " has unallowed type: " + myTypes
					+ " but allowed was: " + allowedTypes);
		}
		return myTypes;
	}

	/**
	 * A symbol value representation. A value is either a constant or provided by
	 * a reactive expression.  If null, the value is not provided.
	 */
	static abstract class ValueSlot {
		ReactiveExpression provider;

		ReactiveExpression getProvider() {
			return provider;
		}

		boolean isUnbound() {
			return provider == null;
		}

		/**
		 * An unbound slot becomes a constant provider of previousValue. A bound slot is wrapped
		 * for positive longs, for general numbers, or returned as is, and isPositive takes
		 * precedence over isLong.
		 */
		ReactiveExpression wrap(final Object previousValue, final boolean isLong, final boolean isPositive, final String name) {
			if (isUnbound()) {
				return new ConstantValueProvider(previousValue);
			} else {
				final ReactiveExpression base = getProvider();
				if (isPositive) {
					return new PositiveLongValueProvider(base, name);
				} else if (isLong) {
					return new NumericValueProvider(base, name);
				} else {
					return base;
				}
			}
		}

		/**
		 * If bound, restricts the provider to the given types and, when the
		 * provider is constant, checks that its value is defined and of one
		 * of those types.
		 */
		void validate(final SymbolTypeSet valueType, final String propertyName) {
			if (!isUnbound()) {
				if (provider == null) {
					throw new RuntimeException(propertyName + " null valueProvider");
				}
				// Narrows the provider to the allowed types before any constant is inspected.
				provider.transform(valueType);
				// Only constant providers are evaluated here; non-constant ones are checked only
				// through transform.
				if (provider.isConstant()) {
					final Object value = provider.evaluate();
					if (value == Undefined.UNDEFINED) {
						throw new RuntimeException(propertyName + " value " + value
								+ " is undefined in " + provider);
					}
					// kindOf returns null for unlisted classes such as Integer, which is reported
					// separately from a type outside the set.
					final ValueKind type = SymbolBase.kindOf(value);
					if (type == null) {
						throw new RuntimeException(propertyName + " value " + value
								+ " has unrecognized type in " + provider);
					}
					// For example, the constant "abc" checked against {LONG} has kind STRING and
					// is rejected.
					if (!valueType.contains(type)) {
						throw new RuntimeException(propertyName + " value " + value
								+ " must be of a type in " + valueType + " in " + provider);
					}
				}
			}
		}
	}

	static class OptionalSlot extends ValueSlot {
		final boolean strict;

		/**
		 * A null binding leaves the slot unbound. An empty string becomes the constant "". A
		 * leading # marks a literal, so "#abc" becomes the constant "abc". Any other string is
		 * parsed as an expression. A non-String binding is used as a constant directly.
		 */
		OptionalSlot(final SymbolBase symbol, final Object expressionBinding,
				final ExpressionSet expressions, final boolean strict) throws SyntaxException {
			this.strict = strict;
			if (expressionBinding != null) {
				if (expressionBinding instanceof String) {
					final String expressionString = (String)expressionBinding;
					if (expressionString.length() == 0) {
						provider = new ConstantValueProvider("");
					} else if (expressionString.startsWith("#")) {
						provider = new ConstantValueProvider(expressionString.substring(1));
					} else {
						// Parsing through ExpressionSlot registers the slot as a dependent of the
						// symbol, so bindAll and collectNames see this expression.
						provider = new ExpressionSlot(symbol, expressionString, expressions, strict).getProvider();
					}
				} else {
					provider = new ConstantValueProvider(expressionBinding);
				}
			}
		}

		@Override
		boolean isUnbound() {
			return provider == null;
		}

	}

	static class ExpressionSlot extends ValueSlot {
		final AbstractExpression expression;
		ExpressionSlot(final SymbolBase symbol, final String path, final ExpressionSet expressions, final boolean strict) throws SyntaxException {
			// A null path yields no expression, so the slot stays unbound and is not added to the
			// symbol's dependents.
			expression = path == null ? null : expressions.parse(path, strict);
			if (expression != null) {
				symbol.addDependent(this);
			}
		}

		@Override
		ReactiveExpression getProvider() {
			// Returns the parsed expression rather than the inherited provider field.
			return expression;
		}

		AbstractExpression getExpression() {
			return expression;
		}

		@Override
		boolean isUnbound() {
			return expression == null;
		}

	}

	static class ConstantSlot extends ValueSlot {
		private final Object value;

		ConstantSlot(final Object value) {
			this.value = value;
		}

		protected Object getValue() {
			return value;
		}

		@Override
		boolean isUnbound() {
			// A constant slot counts as unbound only when its value is null.
			return value == null;
		}

		@Override
		void validate(final SymbolTypeSet valueType, final String propertyName) {
			if (!isUnbound()) {
				final Object value = getValue();
				if (!(valueType.contains(SymbolBase.kindOf(value)))) {
					throw new RuntimeException(propertyName + " value " + value
							+ " must be of a type in " + valueType + " in " + provider);
				}
			}
		}
	}

	static class LongSlot extends ConstantSlot {
		LongSlot(final Object value) {
			super(value);
		}

		long getLong() {
			// Unboxes the stored Long, so calling it on an unbound slot throws
			// NullPointerException; check isUnbound first.
			return ((Long)getValue()).longValue();
		}
	}

	static class NumberSlot extends ConstantSlot {
		NumberSlot(final Object value) {
			super(value);
		}

		Number getNumber() {
			return (Number) getValue();
		}
	}

	static class StringSlot extends ConstantSlot {
		StringSlot(final Object value) {
			super(value);
		}

		String getString() {
			return (String) getValue();
		}
	}

	static class KindSlot extends ConstantSlot {
		KindSlot(final Object value) {
			super(value);
		}

		@Override
		boolean isUnbound() {
			// DEFAULT counts as no declared kind, so it reads as unbound even though a value is
			// stored.
			return (ValueKind) getValue() == ValueKind.DEFAULT;
		}

		ValueKind getValueKind() {
			return (ValueKind) getValue();
		}
	}

	static class BooleanSlot extends ConstantSlot {
		BooleanSlot(final Object value) {
			super(value);
		}

		boolean getBoolean() {
			return ((Boolean) getValue()).booleanValue();
		}
	}

	/**
	 * Determine the type of the given object. Or null if not recognized.
	 */
	static ValueKind kindOf(final Object obj) {
		// The checks run in this order, and the first match wins. Any object array, such as a
		// String[], is a TUPLE. Boxed types not listed, such as Integer, give null.
		if (obj instanceof EntityClass) {
			return ValueKind.ENTITY_CLASS;
		} else if (obj instanceof Attribute) {
			return ValueKind.ATTRIBUTE;
		} else if (obj instanceof String) {
			return ValueKind.STRING;
		} else if (obj instanceof Long) {
			return ValueKind.LONG;
		} else if (obj instanceof Float) {
			return ValueKind.FLOAT;
		} else if (obj instanceof Double) {
			return ValueKind.DOUBLE;
		} else if (obj instanceof Boolean) {
			return ValueKind.BOOLEAN;
		} else if (obj instanceof Date) {
			return ValueKind.DATE;
		} else if (obj instanceof byte[]) {
			return ValueKind.BYTE_ARRAY;
		} else if (obj instanceof char[]) {
			return ValueKind.CHAR_ARRAY;
		} else if (obj instanceof ByteString) {
			return ValueKind.BYTE_STRING;
		} else if (obj instanceof Index) {
			return ValueKind.INDEX;
		} else if (obj instanceof Object[]) {
			return ValueKind.TUPLE;
		} else {
			return null;
		}
	}

}
