/*
 * Parses a string operand written in the token item format into a component array, using
 * FormattedItemParser and a Cu cursor. UNDEFINED passes through; a non-string or malformed string
 * yields UNDEFINED, or a RuntimeException when definedOnly is set.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Cu;
import com.dorsavo.FormattedItemParser;

import java.io.IOException;

class FromTokensCastExpression extends CastNode {
	FromTokensCastExpression(AbstractExpression operand, boolean strict) {
		super(operand, strict);
	}

	@Override
	public Object evaluate() {
		Object value = operand.evaluateLeftValue();
		
		if(value == Undefined.UNDEFINED)
			return value;
		
		else if (!(value instanceof String)) {
			if(definedOnly)
				throw new RuntimeException("A (fromtokens) cast requires a string: " + value + " in " + this);
			else
				return Undefined.UNDEFINED;
			
		} else {
			try {
				FormattedItemParser p = 
					new FormattedItemParser((String) value);
				// try-with-resources closes the allocated cursor on both the return and any
				// exception path; the component array is built before the close runs.
				try (Cu cursor = Cu.alloc();) {
					p.matchItemFormattedWithTokens(cursor);
					return cursor.toComponentArray();
				}
			} catch (SyntaxException | IOException ex) {
				if(definedOnly)
					throw new RuntimeException("Syntax error in (fromtokens) cast: " + ex.getMessage() + " in " + this);
				else
					return Undefined.UNDEFINED;
			}
		}
	}

	@Override
	public String describe() {
		return "(fromtokens)";
	}

	@Override
	public SymbolTypeSet transform(SymbolTypeSet y) {
		operand.transform(SymbolTypeSet.STRING_SET);
		return checkReturnType(SymbolTypeSet.DEFAULT_SET, y);
	}
}
