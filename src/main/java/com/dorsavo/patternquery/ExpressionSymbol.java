/*
 * Defines a symbol whose value comes from the expression bound to its first provider. The symbol
 * is typed either by that expression's own result or by the symbol's declared value kind.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

import java.util.Objects;

class ExpressionSymbol extends AbstractNamedSymbol {
    ReactiveExpression expression;

    enum ExpressionKind {
        EXPRESSION;
    }

    ExpressionSymbol(String name, SymbolDefinitions symbolTable, ExpressionSet expressionSet, String kind) throws SyntaxException {
        super(name, symbolTable, expressionSet, kind);
        Objects.nonNull(symbolTable);
        Objects.nonNull(expressionSet);
        Objects.nonNull(kind);
        // An unbound first provider is rejected here, before its provider is read.
        if (firstProvider.isUnbound()) throw new RuntimeException("Expression symbol "+name+" must have an expression for its from attribute");
        expression = firstProvider.getProvider();
        // The same expression object also serves as the symbol's value provider.
        valueProvider = expression;
    }

	@Override
	KeyLookupNode createNode(UniqueSymbol unique, int uniquePosition, ScopeNode parent, boolean output) {
		return new KeyLookupNode(this, uniquePosition, unique, parent);
	}

	@Override
	public SymbolTypeSet transform(SymbolTypeSet context) {
		if (valueType == ValueKind.DEFAULT) {
			return expression.transform(context);
		} else {
			SymbolTypeSet expectedTypeSet = SymbolTypeSet.forType(valueType);
			// With a declared kind, the expression is checked against that kind's set, and that
			// set (not the expression's) is what gets checked against the context.
			expression.transform(expectedTypeSet);
			return checkType("named expression", expectedTypeSet, context);
		}
	}
}
