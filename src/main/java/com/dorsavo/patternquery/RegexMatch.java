/*
 * Matches the whole string value of the left operand against a regular expression compiled once,
 * at construction, from the literal on the right. An undefined input stays undefined. A non-string
 * input throws when definedOnly is set and is otherwise undefined.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

// Tests whether a string operand fully matches a regular expression given as a literal.
class RegexMatch extends BooleanBinaryNode {
    final Pattern pattern;
    public RegexMatch(final AbstractExpression lvalue,
                      final LiteralExpression p,
                      final boolean strict)
            throws SyntaxException
    {
        super(lvalue, p, strict);
        // The literal is evaluated when the node is built, so a bad pattern is reported as a
        // SyntaxException at parse time and not during evaluation.
        final String regexString = (String)p.evaluate();
        try {
            pattern = Pattern.compile(regexString);
        } catch (PatternSyntaxException e) {
            throw new SyntaxException("Pattern syntax error for regex: " + e.getMessage() + " in " + this);
        }
    }

    @Override
    public Object evaluate() {
        return matches2();
    }

    Object matches2() {
        final Object s = left.evaluateLeftValue();
        if (s == Undefined.UNDEFINED) return Undefined.UNDEFINED;
        // Type checking asks for strings, but values are still checked here because evaluation can
        // produce other types.
        if (!(s instanceof String)) {
            if (definedOnly) throw new RuntimeException("Non-string for regex input: " + s + " in " + this);
            return Undefined.UNDEFINED;
        }
        // matches requires the whole string to fit the pattern, so "a+" matches "aaa" but not
        // "baa".
        return pattern.matcher((String) s).matches();
    }

    @Override
    public String describe() {
        return "=~";
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet c) {
        left.transform(SymbolTypeSet.STRING_SET);
        right.transform(SymbolTypeSet.STRING_SET);
        return narrowType(SymbolTypeSet.BOOLEAN_SET, c);
    }
}
