/*
 * Wraps a fixed Class as a constant expression whose evaluation returns that class and whose text
 * is its simple name. It binds no symbols, so accept and collectNames do nothing, and transform
 * throws if ever reached.
 */
package com.dorsavo.patternquery;

import java.util.Set;

/**
 * Evaluates to a Java Class object
 */
class LiteralClassExpression extends AbstractExpression
{
	final Class literalClass;
	
	LiteralClassExpression(Class c)
	{
		super(false);
		literalClass = c;
	}
	
	@Override
	public Object evaluate()
	{
		return literalClass;
	}
	
    @Override
	public String toString()
	{
		return literalClass.getSimpleName();
	}

	@Override
	public SymbolTypeSet transform(SymbolTypeSet allowedTypes)
	{
		throw new RuntimeException("impossible checkStrongTyping() of a LiteralClassExpression");
	}
	
	@Override
	void accept(SymbolTable symbolIndexTable)
	{
	}
	
	@Override
	public boolean isConstant()
	{
		return true;
	}
	
	@Override
	void collectNames(Set<String> names)
	{
	}
}
