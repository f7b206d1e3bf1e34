package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Canonicalization of expressions used in a PatternQuery. When deduplicating,
 * two equal expressions are canonicalized to the same instance.
 *
 */
class ExpressionSet {
	final boolean deduplicate;
	/**
	 * When deduplicating, maps each expression to the first equal instance seen, which relies on
	 * AbstractExpression's equals and hashCode; otherwise keeps every instance by identity.
	 */
	Map<AbstractExpression, AbstractExpression> canonical = new HashMap<>();

	/*
	 * Top-level parsed expressions, visited by clearValues().
	 */
	Set<AbstractExpression> parsed = Collections.newSetFromMap(new IdentityHashMap<>());

	ExpressionSet(boolean deduplicate) {
		this.deduplicate = deduplicate;
		if (!deduplicate)
			canonical = new IdentityHashMap<>();
	}

	/**
	 * Return the canonical instance of an expression in the set.
	 * 
	 * @param expression
	 *            the expression to be canonicalized
	 * @return the canonical instance with which this expression is ==
	 */
	AbstractExpression canonicalize(AbstractExpression expression) {
		// Without deduplication every instance is kept by identity, so accept() and toString()
		// see all expressions.
		if (!deduplicate) {
			canonical.put(expression, expression);
			return expression;
		}
		AbstractExpression existing = canonical.get(expression);
		if (existing == null) {
			canonical.put(expression, expression);
			return expression;
		}
		return existing;
	}

	/**
	 * Parse an expression, canonicalizing it against the set of expressions
	 * allowed, and record it as parsed.
	 * 
	 * @param expressionSource
	 *            an expression source string
	 * @return the parsed expression, equalized against the memory of
	 *         expressions seen before in this query
	 */
	AbstractExpression parse(String expressionSource, boolean strict)
			throws SyntaxException {
		try {
			ExpressionParser parser =
					new ExpressionParser(expressionSource, this);
			AbstractExpression expression = parser.parse(strict);
			// The uncanonicalized result is recorded, so clearValues() visits it even when an
			// earlier equal instance is returned.
			parsed.add(expression);
			return canonicalize(expression);
		} catch (IOException e) {
			// The IOException keeps only its message when rethrown.
			throw new SyntaxException(e.getMessage());
		}
	}

	/**
	 * Parse the expression of every reference in the given tree and store the
	 * canonical result back into the reference.
	 * 
	 * @param qSource
	 *            the tree whose expression references are bound
	 */
	void bindSymbols(NodeTree qSource, boolean strict)
			throws SyntaxException {
		Iterator<NodePath> paths = qSource.allPaths().iterator();
		while (paths.hasNext()) {
			NodePath path = paths.next();
			Iterator<ExpressionReference> refs =
					path.getReferences().iterator();
			while (refs.hasNext()) {
				ExpressionReference ref = refs.next();
				// Each reference's name is parsed as expression source, so references with equal
				// text can end up sharing one instance.
				ref.setExpression(parse(ref.getName(), strict));
			}
		}
	}

	/**
	 * Ensure that every reference to a symbol in the set uses the symbol table
	 * passed.
	 * 
	 * @param symbolTable
	 *            a symbol table to bind expression symbolic references to
	 */
	void accept(SymbolTable symbolTable) {
		for (AbstractExpression expr : canonical.keySet())
			expr.accept(symbolTable);
	}

	void clearValues() {
		for (AbstractExpression p : parsed) {
			p.transform(SymbolTypeSet.DEFAULT_SET);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("ExpressionSet[");
		boolean first = true;
		for (AbstractExpression expr : canonical.keySet()) {
			if (!first)
				sb.append(", ");
			first = false;
			sb.append(expr.toString());
		}
		return sb.append("]").toString();
	}
}
