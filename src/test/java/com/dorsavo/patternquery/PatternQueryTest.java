package com.dorsavo.patternquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavo.Attribute;
import com.dorsavo.Cu;
import com.dorsavo.EntityClass;
import com.dorsavo.Index;
import com.dorsavo.ItemSpace;
import com.dorsavo.VolatileItemSpace;
import com.dorsavo.map.db.DorsaVoMap;
import com.jaltalio.parsing.SyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PatternQueryTest {

	private static void assertRefusedByTrialCheck(RuntimeException e) {
		assertTrue(String.valueOf(e), e.getMessage() != null && e.getMessage().contains("trial license expired"));
	}

	/** A Where with no symbols in it; reading an empty space writes nothing. */
	private static SymbolDefinitions noWhere() throws SyntaxException {
		return new SymbolDefinitions(new DorsaVoMap<String, Attribute>(new VolatileItemSpace()));
	}

	/** The trees PatternQuery.buildTree makes of {Data: {a: {b}}} and {Out: {b: {a}}}. */
	private static NodeTree tree(String entityClass, String first, String second) {
		NodeTree tree = new NodeTree();
		TreeNode top = new LiteralTerm(new EntityClass(entityClass));
		TreeNode outer = new UniqueSymbol(first);
		tree.getRoot().addChild(top);
		top.addChild(outer);
		outer.addChild(new UniqueSymbol(second));
		return tree;
	}

	private static Object evaluate(ExpressionSet set, String expression) throws SyntaxException {
		return set.parse(expression, false).evaluate();
	}

	/** A JSON query is read into a volatile item space, whose first insert meets the trial check. */
	@Test
	public void jsonQueryIsRefusedByTheTrialCheck() throws Exception {
		try {
			new PatternQuery("{\"_definition\": {\"_pattern\": {\"_Data\": {\"a\": {\"b\": null}}},"
					+ " \"_result\": {\"_Out\": {\"b\": {\"a\": null}}}}}", true);
			fail("the query's item space passed the trial check");
		} catch (RuntimeException e) {
			assertRefusedByTrialCheck(e);
		}
	}

	/** The trigger runs before the insert under its prefix reaches the base space, which refuses it. */
	@Test
	public void triggerRunsOnAnInsertUnderItsPrefixOnly() throws IOException {
		TriggerItemSpace space = new TriggerItemSpace(new VolatileItemSpace());
		final List<String> seen = new ArrayList<>();
		space.addInsertTrigger(Cu.alloc().append(new EntityClass("Log")), true, new TriggerAction() {
			@Override
			public boolean executeMutation(Cu s, boolean isInsert, ItemSpace base, TriggerItemSpace out, Trigger trig) {
				seen.add(s + " " + isInsert);
				return true;
			}
		});
		for (String entityClass : new String[] { "Log", "Other" }) {
			try {
				space.insert(Cu.alloc().append(new EntityClass(entityClass)).append("x"));
				fail("the base space passed the trial check");
			} catch (RuntimeException e) {
				assertRefusedByTrialCheck(e);
			}
		}
		assertEquals(1, seen.size());
		assertTrue(seen.get(0), seen.get(0).endsWith("x\" true"));
	}

	/**
	 * Both compilers join the pattern to the reordered result; the scopes of the symbols the
	 * result names or reads go on past their first match (no "t"), so every row is written.
	 */
	@Test
	public void topoAndRobustCompileAReorderingQuery() throws SyntaxException {
		String expected = "(root) (_Data:0) (a:1) (b:2) [_Out:0] [b:1] [a:2] *:3 t ";
		assertEquals(expected, new PatternCompiler(tree("Data", "a", "b"), tree("Out", "b", "a"), noWhere(), false)
				.build().toString());
		assertEquals(expected, new RobustPatternQueryBuilder(tree("Data", "a", "b"), tree("Out", "b", "a"), noWhere())
				.build().toString());
		assertEquals("(root) (_Data:0) (a:1) (b:2t) [_Out:0] [=(a + 1):1=] *:3 t ",
				compileWithResult("a + 1").toString());
	}

	/** The possible-match filter reads a literal after another literal at its own offset in the key. */
	@Test
	public void literalAfterALiteralMatchesAtItsOffset() throws SyntaxException {
		NodeTree pattern = new NodeTree();
		TreeNode top = new LiteralTerm(new EntityClass("Data"));
		TreeNode literal = new LiteralTerm("x");
		pattern.getRoot().addChild(top);
		top.addChild(literal);
		literal.addChild(new UniqueSymbol("b"));
		NodeTree result = new NodeTree();
		TreeNode out = new LiteralTerm(new EntityClass("Out"));
		result.getRoot().addChild(out);
		out.addChild(new UniqueSymbol("b"));
		VisitorNodeList list = new PatternCompiler(pattern, result, noWhere(), false).build();
		list.linkParents();
		assertTrue(list.getRootNode().matches(Cu.alloc().append(new EntityClass("Data")).append("x").append("y"), 0));
		assertTrue(list.getRootNode().matches(Cu.alloc().append(new EntityClass("Data")).append("x"), 0));
		assertFalse(list.getRootNode().matches(Cu.alloc().append(new EntityClass("Data")).append("z").append("y"), 0));
	}

	/** A type error is refused with its message; an untyped symbol takes the types an operator allows. */
	@Test
	public void compilerRefusesATypeErrorAndPassesAnUntypedSymbol() throws SyntaxException {
		try {
			compileWithResult("-\"x\"");
			fail("a string was negated");
		} catch (PatternTypeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("x of type STRING is not compatible"));
		}
		for (String expression : new String[] { "a + 1", "a =~ \"x.*\"", "-a" })
			compileWithResult(expression);
	}

	/** A bare reference parsed a second time is the bound one, so typing it finds its symbol. */
	@Test
	public void compilerBindsARepeatedBareReference() throws SyntaxException {
		NodeTree result = new NodeTree();
		TreeNode out = new LiteralTerm(new EntityClass("Out"));
		TreeNode first = new ExpressionReference("(a)");
		result.getRoot().addChild(out);
		out.addChild(first);
		first.addChild(new ExpressionReference("(a)"));
		assertEquals("(root) (_Data:0) (a:1) (b:2t) [_Out:0] [=a:1=] [=a:2=] *:3 t ",
				new PatternCompiler(tree("Data", "a", "b"), result, noWhere(), false).build().toString());
	}

	/** Compiles {Data: {a: {b}}} with the result {Out: {expression}}. */
	private static VisitorNodeList compileWithResult(String expression) throws SyntaxException {
		NodeTree result = new NodeTree();
		TreeNode out = new LiteralTerm(new EntityClass("Out"));
		result.getRoot().addChild(out);
		out.addChild(new ExpressionReference(expression));
		return new PatternCompiler(tree("Data", "a", "b"), result, noWhere(), false).build();
	}

	@Test
	public void bitwiseAndLogicalOperators() throws SyntaxException {
		ExpressionSet set = new ExpressionSet(true);
		assertEquals(7L, evaluate(set, "6 | 3"));
		assertEquals(2L, evaluate(set, "6 & 3"));
		assertEquals(5L, evaluate(set, "6 ^ 3"));
		assertEquals(false, evaluate(set, "1 && 0"));
		assertEquals(true, evaluate(set, "1 && 2"));
		assertEquals(true, evaluate(set, "0 || 1"));
		assertEquals(false, evaluate(set, "(isdefined) (boolean)\"maybe\""));
	}

	/** bytes is a prefix of bytestring, so the longer keyword must be read whole. */
	@Test
	public void instanceofReadsTheBytestringKeyword() throws SyntaxException {
		assertEquals(false, evaluate(new ExpressionSet(true), "1 instanceof bytestring"));
	}

	@Test
	public void canonicalizationKeepsDifferentOperatorsApart() throws SyntaxException {
		ExpressionSet set = new ExpressionSet(true);
		assertEquals(5L, evaluate(set, "3 + 2"));
		assertEquals(1L, evaluate(set, "3 - 2"));
		assertEquals("1", evaluate(set, "(string)1"));
		assertEquals(1L, evaluate(set, "(long)1"));
		assertSame(set.parse("3 + 2", false), set.parse("3 + 2", false));
	}

	/** Counters advance from their start before anything has read them; a random keeps to its length. */
	@Test
	public void countersAndRandoms() throws SyntaxException {
		RangeSymbol symbol = new RangeSymbol("c", noWhere(), new ExpressionSet(true));
		RootPattern root = new RootPattern(new RootNode());
		LongCounterNode counter = new LongCounterNode(symbol, 0, root, new UniqueSymbol("c"), 2L,
				new ConstantValueProvider(5L), null);
		counter.refresh();
		assertEquals(7L, counter.evaluate());
		AddSymbol floatCounter = new AddSymbol(symbol, 0, root, new UniqueSymbol("c"), 0.5f,
				new ConstantValueProvider(1.0f), null);
		floatCounter.refresh();
		assertEquals(1.5f, floatCounter.evaluate());
		IndexLiteralNode index = new IndexLiteralNode(symbol, 0, root, new UniqueSymbol("c"), 1L,
				new ConstantValueProvider(3L), null);
		assertEquals(new Index(3), index.evaluate());
		RandomLongGenerator random = new RandomLongGenerator(symbol, 0, root, new UniqueSymbol("c"),
				new ConstantValueProvider(0L), new ConstantValueProvider(Long.MAX_VALUE), 8);
		for (int i = 0; i < 50; i++) {
			random.fire();
			long value = (Long) random.evaluate();
			assertTrue(String.valueOf(value), value >= 0 && value < 256);
		}
	}
}
