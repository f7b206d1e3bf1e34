/*
 * Wraps a constant value as an expression. The constructor records the value's kind and rejects
 * any value that SymbolBase.kindOf cannot classify, and evaluate returns the value unchanged.
 * accept and collectNames do nothing, because a literal holds no symbols or names.
 */
package com.dorsavo.patternquery;

import com.dorsavo.Cu;

import java.util.Set;

/**
 * An expression with a constant literal value.
 */
class LiteralExpression extends AbstractExpression
{
    final ValueKind symbolType;
    final Object value;

    LiteralExpression(final Object value)
    {
        super(false);
        this.value = value;
        symbolType = SymbolBase.kindOf(value);
        if (symbolType == null) throw new RuntimeException(
                "Bad symbolType for value in LiteralExpression: " + value);
    }

    @Override
    public Object evaluate()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // The Cu is built from the value and released by try-with-resources; an Object[] value is
        // wrapped in "(=" and "=)".
        try (Cu k = Cu.alloc(value))
        {
            if (value instanceof Object[])
                return "(=" + k.toString() + "=)";
            else
                return k.toString();
        }
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet set)
    {
        return checkValueType(value, set);
    }

    @Override
    public boolean isConstant()
    {
        return true;
    }

    @Override
    void accept(SymbolTable symbols)
    {
    }

    @Override
    void collectNames(Set<String> vars)
    {
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two literals are equal only if they share the same definedOnly flag and
        // EqualsExpression.valuesEqual accepts their values; hashCode depends on the value alone.
        return this == obj ||
                (obj instanceof LiteralExpression &&
                definedOnly == ((LiteralExpression) obj).definedOnly &&
                EqualsExpression.valuesEqual(value, ((LiteralExpression) obj).value, definedOnly));
    }

    @Override
    public int hashCode()
    {
        return value.hashCode();
    }
}
