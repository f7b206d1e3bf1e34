/*
 * Recursive-descent parser that turns a query expression string into a tree of expression nodes,
 * with one method per precedence level from ternary down to primary. Each parse method returns
 * false when no construct starts at the cursor, reports an error with err when a construct starts
 * but is malformed, and on success leaves the built node in the current field for its caller to
 * read. Binary levels loop to build left-associative chains, and nearly every node is passed
 * through intern so that equal subexpressions share one instance within the owning ExpressionSet.
 * Operators are matched with matchOperator, which refuses a match unless the next character passes
 * isOperatorBoundary.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.Parser;
import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Attribute;
import com.dorsavo.ByteString;
import com.dorsavo.EntityClass;
import com.dorsavo.Index;

import java.io.IOException;
import java.util.Date;

class ExpressionParser extends Parser {
	// The value of an empty pair of parentheses '()'.
	static final LiteralExpression NULL_CONSTANT = 
		new LiteralExpression(EmptyArray.EMPTY);

	/**
	 * Owning set; intern delegates to it, so canonical instances are shared by every expression
	 * parsed into the same set.
	 */
	final ExpressionSet expressions;
	/**
	 * Result slot shared by all parse methods: each successful rule leaves its node here, and
	 * callers copy it into a local such as left or trueExpr before the next rule call overwrites
	 * it.
	 */
	private AbstractExpression current;
	boolean strict;
	
	/**
	 * transient state used for type reference parsing.
	 */
	Class type;

	ExpressionParser(String expression, ExpressionSet expressions) {
		super(expression);
		this.expressions = expressions;
	}

	/**
	 * Input starting with '#' is taken as a raw string literal, with every remaining character
	 * copied, so "#a + b" yields the literal "a + b"; this path returns before interning or
	 * MemoizedNode wrapping. Otherwise the whole input must form one expression with nothing left
	 * over.
	 */
	AbstractExpression parse(boolean strict) throws SyntaxException, IOException {
		if (match("#")) {
			StringBuffer sb = new StringBuffer();
			while (!matchEOF())
				sb.append((char) matchAnyChar());
			current = new LiteralExpression(sb.toString());
			return current;

		} else {
			if (!parseExpression(strict))
				err("expected expression");
			if (!matchEOF())
				err("extra characters after expression");
		}
		if (this.strict)
			current = new MemoizedNode(current);
		return current;
	}

	/**
	 * Intern an expression into the set in which it will be used.
	 * 
	 * @param expression the expression to be interned
	 * @return the canonical expression instance for this value
	 */
	AbstractExpression intern(AbstractExpression expression) {
		return expressions.canonicalize(expression);
	}
	
	// EXPR
	// : TERNARY
	//
	// TERNARY
	// : LOGICAL_OR (? LOGICAL_OR : LOGICAL_OR)?
	//
	// LOGICAL_OR
	// : LOGICAL_AND (|| LOGICAL_AND)*
	//
	// LOGICAL_AND
	// : BOOLEAN_OR (&& BOOLEAN_OR)*
	//
	// BOOLEAN_OR
	// : BITWISE_XOR (| BITWISE_XOR)*
	//
	// BITWISE_XOR
	// : BITWISE_OR (^ BITWISE_OR)*
	//
	// BITWISE_OR
	// : EQUALITY (| EQUALITY)*
	//
	// EQUALITY
	// : COMPARISON (== COMPARISON)*
	// | COMPARISON (!= COMPARISON)*
	//
	// COMPARISON
	// : SHIFT (> SHIFT)*
	// | SHIFT (< SHIFT)*
	// | SHIFT (>= SHIFT)*
	// | SHIFT (<= SHIFT)*
	// | SHIFT (instanceof TYPE)*
	// | SHIFT (=~ STRING)*
	//
	// SHIFT
	// : ADDITIVE (<< ADDITIVE)*
	// | ADDITIVE (>> ADDITIVE)*
	// | ADDITIVE (>>> ADDITIVE)*
	//
	// ADDITIVE
	// : MULTIPLICATIVE (+ MULTIPLICATIVE)*
	// | MULTIPLICATIVE (- MULTIPLICATIVE)*
	//
	// MULTIPLICATIVE
	// : UNARY (* UNARY)*
	// | UNARY (/ UNARY)*
	// | UNARY (% UNARY)*
	//
	// UNARY
	// : CAST
	// | + PRIMARY
	// | - PRIMARY
	// | ~ PRIMARY
	// | ! PRIMARY
	// | PRIMARY
	//
	// CAST
	// : (type) UNARY
	//
	// PRIMARY
	// : ()
	// | (EXPR)
	// | (EXPR, EXPR ...)
	// | SYMBOL
	// | LITERAL
	
	/**
	 * Grammar rule for expression
	 */
	boolean parseExpression(boolean strict) throws IOException, SyntaxException {
		// Leading whitespace is skipped first, so input of only spaces is reported as empty rather
		// than as a missing expression; return true is reached only after parseTernary succeeded.
		matchWhiteSpace();
		if (matchEOF())
			err("empty expression");
		if (!parseTernary(strict))
			err("Expected an expression");
		return true;
	}

	/**
	 * Condition and both branches are parsed at the logical-or level, so a nested conditional must
	 * be parenthesized: "a ? b : c" builds ConditionalNode(a, b, c), while "a ? b : c ? d : e"
	 * stops before the second '?'.
	 */
	boolean parseTernary(boolean strict) throws IOException, SyntaxException {
		if (!parseLogicalOr(strict))
			return false;
		// The condition is interned and written back to current, so when no '?' follows, the
		// caller receives the interned form.
		AbstractExpression e = current = intern(current);
		if (matchOperator("?")) {
			if (!parseLogicalOr(strict))
				err("missing expression after ?");
			AbstractExpression trueExpr = current;
			if (!matchOperator(":"))
				err("missing ':' in ternary expression");
			if (!parseLogicalOr(strict))
				err("missing expression after :");
			AbstractExpression falseExpr = current;
			current = intern(
					new ConditionalNode(e, trueExpr, falseExpr, strict));
		}
		return true;
	}

	boolean parseLogicalOr(boolean strict) throws IOException, SyntaxException {
		if (!parseLogicalAnd(strict))
			return false;
		AbstractExpression left = current;
		// Repetition to implement left associativity.
		while (matchOperator("||")) {
			if (!parseLogicalAnd(strict))
				err("missing expression after ||");
			// The right operand is interned again before the node is built; the chain grows
			// leftwards, so "a || b || c" becomes Or(Or(a, b), c).
			current = intern(new OrExpression(left, intern(current), strict));
			left = current;
		}
		return true;
	}

	boolean parseLogicalAnd(boolean strict) throws IOException, SyntaxException {
		if (!parseBooleanOr(strict))
			return false;
		AbstractExpression left = current;
		// Repetition to implement left associativity.
		while (matchOperator("&&")) {
			if (!parseBooleanOr(strict))
				err("missing boolean expression after &&");
			// Operands come from the single-'|' level, so "a | b && c" groups as (a | b) && c.
			current = intern(new AndExpression(left, current, strict));
			left = current;
		}
		return true;
	}

	// Right now it defers to a bitwise OR
	boolean parseBooleanOr(boolean strict) throws IOException, SyntaxException {
		if (!parseBitwiseXor(strict))
			return false;
		AbstractExpression left = current;
		// Repetition to implement left associativity.
		while (matchOperator("|")) {
			if (!parseBitwiseXor(strict))
				err("missing expression after |");
			// This level handles the single '|' operator; the '|' of a "||" is refused here
			// because the following '|' is not a boundary character, which leaves it for
			// parseLogicalOr.
			current = intern(new BitwiseOrNode(left, current, strict));
			left = current;
		}
		return true;
	}

	boolean parseBitwiseXor(boolean strict) throws IOException, SyntaxException {
		if (!parseBitwiseOr(strict))
			return false;
		AbstractExpression left = current;
		// Repetition to implement left associativity.
		while (matchOperator("^")) {
			if (!parseBitwiseOr(strict))
				err("missing expression after ^");
			current = intern(new BitwiseXorNode(left, current, strict));
			left = current;
		}
		return true;
	}

	boolean parseBitwiseOr(boolean strict) throws IOException, SyntaxException {
		if (!parseEquality(strict))
			return false;
		AbstractExpression left = current;
		// Repetition to implement left associativity.
		while (matchOperator("&")) {
			if (!parseEquality(strict))
				err("missing expression after &");
			// This level matches '&' and builds BitwiseAndNode; "&&" is refused here for the same
			// boundary reason. With the levels above, "a | b ^ c & d" groups as a | (b ^ (c & d)).
			current = intern(new BitwiseAndNode(left, current, strict));
			left = current;
		}
		return true;
	}

	boolean parseEquality(boolean strict) throws IOException, SyntaxException {
		if (!parseComparison(strict))
			return false;
		AbstractExpression left = current;
		// Repetition to implement left associativity.
		while (true) {
			// '==' passes true and '!=' passes false as the third EqualsExpression argument; both
			// share one loop, so "a == b != c" groups as (a == b) != c.
			if (matchOperator("==")) {
				if (!parseComparison(strict))
					err("missing expression after ==");
				current = intern(
						new EqualsExpression(left, current, true, strict));
			} else if (matchOperator("!=")) {
				if (!parseComparison(strict))
					err("missing expression after !=");
				current = intern(
						new EqualsExpression(left, current, false, strict));
			} else {
				break;
			}
			left = current;
		}
		return true;
	}

	boolean parseComparison(boolean strict) throws IOException, SyntaxException {
		if (!parseShift(strict))
			return false;
		AbstractExpression left = current;
		// Repetition to implement left associativity.
		while (true) {
			// '>' is tried before '>=' and still works, because matchOperator rejects '>' when '='
			// follows, leaving ">=" to its own branch; the same holds for '<' and "<=". The two
			// Comparison flags are (false, true) for '>', (false, false) for '<', (true, true) for
			// '>=' and (true, false) for '<='. The first flag is set for the inclusive forms and
			// the second for the forms with '>'.
			if (matchOperator(">")) {
				if (!parseShift(strict))
					err("missing arithmetic expression after >");
				current = intern(
						new Comparison(left, current, false, true, strict));

			} else if (matchOperator("<")) {
				if (!parseShift(strict))
					err("missing arithmetic expression after <");
				current = intern(
						new Comparison(left, current, false, false, strict));
			} else if (matchOperator(">=")) {
				if (!parseShift(strict))
					err("missing arithmetic expression after >=");
				current = intern(
						new Comparison(left, current, true, true, strict));
			} else if (matchOperator("<=")) {
				if (!parseShift(strict))
					err("missing arithmetic expression after <=");
				current = 
					intern(new Comparison(left, current, true, false, strict));

			} else if (matchOperator("instanceof")) {
				// fillBuffer reads a type keyword and stores its class in the type field, which is
				// read right after to build the class literal operand; InstanceOfNode takes no
				// strict flag.
				if (!fillBuffer()) // sets the type field
					err("missing type name after 'instanceof'");
				current = 
					intern(new InstanceOfNode(left, new LiteralClassExpression(type)));
			} else if (matchOperator("=~")) {

				// The pattern must be a quoted string literal, not an arbitrary expression;
				// whitespace after it is skipped explicitly at the end of this branch.
				if (!matchJsonQuotedString())
					err("regex operator =~ requires a literal string on the right for the pattern");
				current = intern(new RegexMatch(left, 
						new LiteralExpression(getMatchedJsonQuotedString()), strict));
				matchWhiteSpace();	

			} else
				break;
			left = current;
		}
		return true;
	}
	
	boolean fillBuffer() throws SyntaxException, IOException {
		// Maps a type keyword to a Java class in the type field, and returns false with type
		// untouched when no keyword matches. Keywords are tried in this order with matchToken,
		// which also consumes trailing whitespace; "bytestring" is tested before "bytes" so that
		// the longer keyword is tried first.
		if(matchToken("long")) 
			type = Long.class;
		
		else if (matchToken("boolean"))
			type = Boolean.class;
		
		else if (matchToken("string"))
			type = String.class;
		
		else if (matchToken("double"))
			type = Double.class;
		
		else if (matchToken("float"))
			type = Float.class;
		
		else if (matchToken("date"))
			type = Date.class;
		
		else if (matchToken("index"))
			type = Index.class;
		
		else if (matchToken("chars"))
			type = char[].class;
		
		else if (matchToken("bytestring"))
			type = ByteString.class;
		
		else if (matchToken("bytes"))
			type = byte[].class;
		
		else if (matchToken("class"))
			type = EntityClass.class;
		
		else if (matchToken("attribute"))
			type = Attribute.class;
		
		else if (matchToken("number"))
			type = Number.class;
		
		else if(matchToken("tuple"))
			type = Object[].class;
		
		else if(matchToken("component"))
			type = InstanceOfNode.ComponentMarker.class;
		
		else if(matchToken("primitive"))
			type = InstanceOfNode.PrimitiveMarker.class;
		
		else if (matchToken("undefined"))
			type = Undefined.class;
		
		else
			return false;
		
		return true;
	}

	boolean parseShift(boolean strict) throws IOException, SyntaxException {
		if (!parseAdditive(strict))
			return false;
		AbstractExpression left = current;
		// Repetition to implement left associativity.
		while (true) {
			// ">>>" is tested before ">>" so that the three-character operator is tried first; the
			// chain grows leftwards, so "a << 2 >> 1" becomes ShiftRight(LeftShift(a, 2), 1).
			if (matchOperator("<<")) {
				if (!parseAdditive(strict))
					err("missing expression after <<");
				current = intern(new LeftShiftNode(left, current, strict));
			} else if (matchOperator(">>>")) {
				if (!parseAdditive(strict))
					err("missing expression after >>>");
				current = intern(new UnsignedShiftRightNode(left, current, strict));
			} else if (matchOperator(">>")) {
				if (!parseAdditive(strict))
					err("missing expression after >>");
				current = intern(new ShiftRight(left, current, strict));
			} else
				break;
			left = current;
		}
		return true;
	}

	boolean parseAdditive(boolean strict) throws IOException, SyntaxException {
		if (!parseMultiplicative(strict))
			return false;
		AbstractExpression left = current;
		// Repetition to implement left associativity.
		while (true) {
			// '+' and '-' are reached only after a full multiplicative operand, so "a - b * c" is
			// a - (b * c) and "a - b - c" is (a - b) - c.
			if (matchOperator("+")) {
				if (!parseMultiplicative(strict))
					err("Addition missing right operand");
				current = intern(new AddExpression(left, current, strict));
			} else if (matchOperator("-")) {
				if (!parseMultiplicative(strict))
					err("Subtraction missing right operand");
				current = intern(new SubtractExpression(left, 
						current, strict));
			} else
				break;
			left = current;
		}
		return true;
	}

	boolean parseMultiplicative(boolean strict) throws IOException, SyntaxException {
		if (!parseUnary(strict))
			return false;
		AbstractExpression left = current;
		// Repetition to implement left associativity.
		while (true) {
			// '*', '/' and '%' share one precedence and associate to the left, so "a / b * c" is
			// (a / b) * c.
			if (matchOperator("*")) {
				if (!parseUnary(strict))
					err("Multiply missing right operand");
				current = intern(new MultiplyExpression(left, 
						current, strict));
			} else if (matchOperator("/")) {
				if (!parseUnary(strict))
					err("Division missing right operand");
				current = intern(new DivideExpression(left, 
						current, strict));
			} else if (matchOperator("%")) {
				if (!parseUnary(strict))
					err("Modulus operator missing right operand");
				current = intern(new ModulusExpression(left, current, strict));
			} else
				break;
			left = current;
		}
		return true;
	}

	boolean parseUnary(boolean strict) throws IOException, SyntaxException {
		// Casts are tried first and take a full unary operand, so "(long) -x" casts the negation.
		// The prefix operators ~, !, - and + take only a primary, so "-a * b" parses as (-a) * b,
		// and "-5" becomes a NegateExpression around the literal 5.
		if (parseCast(strict))
			return true;
		if (matchOperator("~")) {
			if (!parsePrimary(strict))
				err("missing expression after '~'");
			current = intern(new BitwiseNotNode(current, strict));
		} else if (matchOperator("!")) {
			if (!parsePrimary(strict))
				err("missing expression after '!'");
			current = intern(new NotExpression(current, strict));
		} else if (matchOperator("-")) {
			if (!parsePrimary(strict))
				err("missing expression after '-'");
			current = intern(new NegateExpression(current, strict));
		} else if (matchOperator("+")) {
			// Ignore, no-op.
			if (!parsePrimary(strict))
				err("missing expression after '+'");
		} else if (!parsePrimary(strict)) {
			return false;
		}
		return true;
	}

	boolean parseCast(boolean strict) throws IOException, SyntaxException {
		// lookahead only peeks, so a '(' that starts no cast stays unconsumed for parsePrimary.
		// Each cast keyword includes its parentheses and goes through matchOperator, so it counts
		// as a cast only when a boundary character follows; before ')' or '!' it is read as
		// parenthesized grouping instead.
		if (!lookahead("("))
			return false;
		if (matchOperator("(string)")) {
			if (!parseUnary(strict))
				err("missing expression after (string) cast");
			current = intern(new StringCast(current, strict));
		} else if (matchOperator("(long)")) {
			if (!parseUnary(strict))
				err("missing expression after (long) cast");
			current = intern(new LongCastExpression(current, strict));
		} else if (matchOperator("(boolean)")) {
			if (!parseUnary(strict))
				err("missing expression after (boolean) cast");
			current = intern(new BooleanCastNode(current, strict));
		} else if (matchOperator("(date)")) {
			if (!parseUnary(strict))
				err("missing expression after (date) cast");
			current = intern(new DateCast(current, strict));
		} else if (matchOperator("(double)")) {
			if (!parseUnary(strict))
				err("missing expression after (double) cast");
			current = intern(new DoubleCast(current, strict));
		} else if (matchOperator("(float)")) {
			if (!parseUnary(strict))
				err("missing expression after (Float) cast");
			current = intern(new FloatCastExpression(current, strict));
		} else if (matchOperator("(index)")) {
			if (!parseUnary(strict))
				err("missing expression after (index) cast");
			current = intern(new IndexCastNode(current, strict));
		} else if (matchOperator("(tuple)")) {
			if (!parseUnary(strict))
				err("missing expression after (tuple) cast");
			current = intern(new TupleNode(current, strict));
		} else if (matchOperator("(component)")) {
			if (!parseUnary(strict))
				err("missing expression after (component) cast");
			current = intern(new ComponentNode(current, strict));
		} else if (matchOperator("(primitive)")) {
			if (!parseUnary(strict))
				err("missing expression after (primitive) cast");
			current = intern(new PrimitiveCast(current, strict));
		} else if (matchOperator("(tail)")) {
			if (!parseUnary(strict))
				err("missing expression after (tail) cast");
			current = intern(new TailNode(current, strict));
		} else if (matchOperator("(fromtokens)")) {
			if (!parseUnary(strict))
				err("missing expression after (fromtokens) cast");
			current = intern(new FromTokensCastExpression(current, strict));
		} else if (matchOperator("(totokens)")) {
			if (!parseUnary(strict))
				err("missing expression after (totokens) cast");
			current = intern(new TokenizeNode(current, strict));
		} else if (matchOperator("(typeof)")) {
			// (typeof), (isdefined) and (unstrict) parse their operand non-strict, and (length)
			// and (strict) parse it strict, whatever the caller's flag.
			if (!parseUnary(false))
				err("missing expression after (typeof) cast");
			// (typeof) and (isdefined) build nodes that take no strict flag at all.
			current = intern(new TypeOfNode(current));
		} else if (matchOperator("(isdefined)")) {
			if (!parseUnary(false))
				err("missing expression after (isdefined) cast");
			current = intern(new IsDefinedNode(current));
		} else if (matchOperator("(length)")) {
			if (!parseUnary(true))
				err("missing expression after (length) cast");
			current = intern(new LengthExpression(current, strict));
		} else if (matchOperator("(strict)")) {
			if (!parseUnary(true))
				err("missing expression after (strict) cast");
			// StrictCast receives the forced flag (true here, false for (unstrict)) rather than
			// the caller's.
			current = intern(new StrictCast(current, true));
		} else if (matchOperator("(unstrict)")) {
			if (!parseUnary(false))
				err("missing expression after (unstrict) cast");
			current = intern(new StrictCast(current, false));
		} else
			return false;
		return true;
	}

	boolean parsePrimary(boolean strict) throws IOException, SyntaxException {
		// Alternatives are tried in a fixed order and the first match wins: parentheses,
		// identifiers (with true and false as boolean literals), quoted strings, date-times,
		// decimals, 0x hex longs, then plain longs. An identifier other than true or false becomes
		// a SymbolReference that is not interned at this step. Trailing whitespace is consumed at
		// the end for every alternative.
		if (parseParenthesized(strict))
			;
		else if (matchJavaIdentifier()) {
			matchWhiteSpace();
			if (getMatchedJavaIdentifier().equals("true"))
				current = intern(new LiteralExpression(Boolean.valueOf(true)));
			else if (getMatchedJavaIdentifier().equals("false"))
				current = intern(new LiteralExpression(Boolean.valueOf(false)));
			else {
				current = new SymbolReference(getMatchedJavaIdentifier(), strict);
			}
		} else if (matchJsonQuotedString()) {
			current = intern(new LiteralExpression(getMatchedJsonQuotedString()));
		} else if (matchFlexibleISODateTime()) {
			Date matchedDate = getMatchedDate();
			current = intern(new LiteralExpression(matchedDate));
		} else if (matchFloatOrDouble()) {
			double matchedDouble = getMatchedDouble();
			// getMatchedDoubleNotFloat decides the literal's boxed type: a Double when true,
			// otherwise a Float built from the same parsed double.
			if (getMatchedDoubleNotFloat())
				current = intern(new LiteralExpression(new Double(matchedDouble)));
			else
				current = intern(new LiteralExpression(new Float(matchedDouble)));
		} else if (matchIgnoreCase("0x")) {
			// Once "0x" is consumed the digits are mandatory; the prefix is matched ignoring case,
			// so "0X1F" is accepted too.
			if (!matchHexLong())
				err("Missing hex digits after '0x'");
			Long longValue = getMatchedLong();
			current = intern(new LiteralExpression(longValue));
		} else if (matchLong()) {
			Long longValue = getMatchedLong();
			current = intern(new LiteralExpression(longValue));
		} else
			return false;
		matchWhiteSpace();
		return true;
	}

	/**
	 * "()" yields the shared NULL_CONSTANT, "(e)" yields e itself with no wrapper, and "(a, b)"
	 * yields a TupleExpression. "(a,)" is a one-element tuple, distinct from "(a)", but "(a, b,)" is a
	 * syntax error.
	 */
	boolean parseParenthesized(boolean strict) throws SyntaxException, IOException {
		if (matchToken("(")) {
			if (matchToken(")")) {
				current = NULL_CONSTANT;
				return true;
			}
			if (!parseTernary(strict))
				err("Expecting an  expression after '('");
			// With no comma this is plain grouping: the inner node, already interned by
			// parseTernary, is returned as is.
			if (!matchToken(",")) {
				if (!matchToken(")"))
					err("Missing ')' after expression");
				return true;
			}
			// We match a (multi-element) tuple
			TupleExpression tupleNode = new TupleExpression(strict);
			tupleNode.addChild(current);
			// A ')' directly after the first comma makes a one-element tuple.
			if (lookahead(")")) {
				matchToken(")");
				current = intern(tupleNode);
				return true;
			}
			// Each further element must be followed by ',' or ')'. After "(a, b," parseTernary
			// meets ')', fails and ends the loop, so a missing expression is reported.
			while (parseTernary(strict)) {
				tupleNode.addChild(current);
				if (!matchToken(",")) {
					if (matchToken(")")) {
						current = intern(tupleNode);
						return true;
					}
					err("Missing ')' in a tuple expression");
				}
			}
			err("Missing expression in a tuple expression");
			// Should be unreachable.
			return true;
		}
		return false;
	}
	
	// Tokens or operators
	
	/**
	 * Used to match tokens with an add trailing whitespace matcher
	 */	
	boolean matchToken(String token) throws IOException, SyntaxException {
		// Unlike matchOperator, nothing after the token is checked, so "(" or "," matches whatever
		// character follows.
		if (match(token)) {
			matchWhiteSpace();
			return true;
		} else
			return false;
	}
	
	/**
	 * Scans the matching string but will refuse if the string terminates an expression and an operator
	 * follows immediately.
	 */	
	boolean matchOperator(String token) throws IOException, SyntaxException {
		// The position is marked so that a literal match rejected by the boundary test can be
		// undone; on success the mark is released and trailing whitespace is consumed.
		int mark = markForBackup();
		if (match(token) && isOperatorBoundary()) {
			unmarkForBackup(mark);
			matchWhiteSpace();
			return true;
		} else {
			backup(mark);
			return false;
			
		}
	} 
	
	/**
	 * This entails looking for an operator scanner after the matched token. Allowed boundaries
	 * include whitespace, quotes, digits, letters, open brackets, dashes, plus signs and commas.
	 *
	 */
	boolean isOperatorBoundary() throws IOException, SyntaxException {
		// Only peeks: the cursor is always restored, so the next character is checked but never
		// consumed. Characters such as '=', '|', '&', '<', '>', ')', '!' and '~' are not
		// boundaries, which keeps '>' from matching the start of ">=" and '|' from matching inside
		// "||". It also means an operator written directly before '!' or ')' is refused unless a
		// space separates them.
		int mark = markForBackup();
		
		boolean boundary = matchWhiteSpace() ||  match('(') || matchLetter() || matchDigit() || match('"') || match('\'')
				|| match('-') || match('+') || match(',');
		backup(mark);
		
		return boundary;
	}
};
