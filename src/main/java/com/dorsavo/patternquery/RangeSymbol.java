package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

class RangeSymbol extends SymbolBase {
    RangeSymbol(String name, SymbolDefinitions table, ExpressionSet expressionSet) throws SyntaxException {
        super(name, table, expressionSet);
    }

	@Override
	KeyLookupNode createNode(UniqueSymbol unique, int uniquePosition, ScopeNode parent, boolean output) {
		return new KeyLookupNode(this, uniquePosition, unique, parent);
	}
    
	/**
	 * The four bounds are checked only when a type is declared. DEFAULT leaves them unrestricted.
	 */
	@Override
	public void init() {
		if (valueType != ValueKind.DEFAULT) {
			SymbolTypeSet set = SymbolTypeSet.forType(valueType);
			firstProvider.validate(set, "from");
			secondProvider.validate(set, "fromExclusive");
			thirdProvider.validate(set, "to");
			fourthProvider.validate(set, "toExclusive");
		}
	}

	/**
	 * forType throws for kinds that have no set, such as the wrapper kinds it does not list. An
	 * untyped symbol may hold any kind, so it takes the kinds its context allows.
	 */
	@Override public SymbolTypeSet transform(SymbolTypeSet context) { return valueType == ValueKind.DEFAULT ? context : checkType(getName(), SymbolTypeSet.forType(getValueType()), context);}
}
