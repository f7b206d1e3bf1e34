/*
 * Turns a query definition map into a list of PatternSteps. The Where entries seed a
 * SymbolDefinitions table shared by all steps. Each step's pattern and result maps become
 * NodeTrees through buildTree and toNode. compile binds every step to a checked VisitorNodeList
 * built by the chosen compiler, and execute then runs the bindings in list order over a source and
 * target map. Root maps live in the shared table and are read or replaced through getRootMaps and
 * setRootMaps. passesFilter uses the first step's root pattern as a quick pre-check.
 */
package com.dorsavo.patternquery;

import com.jaltalio.parsing.SyntaxException;
import com.dorsavo.Attribute;
import com.dorsavo.ConstantSet;
import com.dorsavo.Cu;
import com.dorsavo.EntityClass;
import com.dorsavo.ItemSpace;
import com.dorsavo.VolatileItemSpace;
import com.dorsavo.json.JsonParser;
import com.dorsavo.map.db.DorsaVoMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * The PatternQuery represents the microlanguage used to do the pattern-driven
 * transformation.
 * <p>
 * It can either import an ItemSpace, compile the patterns into a visitor tree
 * and return steps that it can execute to produce an output
 */
public class PatternQuery
{
    /**
     * Static, so changing it affects compile() on every instance.
     */
    static CompilerType defaultCompiler = CompilerType.TOPO;

    public static final Attribute DEFINITION_ATTRIBUTE=new Attribute("definition");
    public static final Attribute PATTERN_ATTRIBUTE=new Attribute("pattern");
    public static final Attribute RESULT_ATTRIBUTE=new Attribute("result");
    public static final EntityClass WHERE_ENTITY_CLASS=new EntityClass("Where");
    public static final EntityClass STEPS_ENTITY_CLASS=new EntityClass("Steps");
    final static ConstantSet<Object>patternResultWhereAttributes = 
            new ConstantSet<Object>(PATTERN_ATTRIBUTE,RESULT_ATTRIBUTE,WHERE_ENTITY_CLASS);
    final static ConstantSet<Object>patternResultAttributes = 
            new ConstantSet<Object>(PATTERN_ATTRIBUTE,RESULT_ATTRIBUTE);
    private SymbolDefinitions rootMapState;
    private boolean doOptimization = true;
    private boolean usePossibleMatchFiltering = true;
    private boolean testMode=false;
    /**
     * Holds one step per Steps key, or a single step. Bindings are filled in only by compile.
     */
    ArrayList<PatternStep> steps = new ArrayList<PatternStep>();

    /**
     * Builds the query steps from a query definition.
     * 
     * @param queryDefinition DorsaVoMap
     * @throws SyntaxException Invalid query.
     */
    public PatternQuery(DorsaVoMap<Object, Object> queryDefinition)
            throws SyntaxException
    {
        if(!queryDefinition.containsKey(DEFINITION_ATTRIBUTE))
            throw new RuntimeException(queryDefinition.getPrefix()+" is missing a 'definition' attribute, so it is not a valid query.");
        DorsaVoMap<Object, Object> objects = queryDefinition.getMap(DEFINITION_ATTRIBUTE);
        // The Where entries map strings to attributes and become the symbol table used when
        // compiling every step.
        DorsaVoMap<String, Attribute> valueMap = objects.getStringMap(WHERE_ENTITY_CLASS);
        rootMapState = new SymbolDefinitions(valueMap);

        /*
         * Use the Steps map when present, else the definition itself
         */
        DorsaVoMap<Object, Object> stepsMap = objects.getMap(STEPS_ENTITY_CLASS);
        // Without a Steps map, the definition itself holds pattern and result, looked up with one
        // empty key tuple. With a Steps map, each key tuple selects one step's map.
        DorsaVoMap<Object, Object> stepsDefinitionsMap = stepsMap.isEmpty()?objects:stepsMap;
        for (Object[] key : stepsMap.isEmpty() ? java.util.Collections.singleton(new Object[0]) : stepsMap.keyTupleSet())
        {
            DorsaVoMap<Object, Object> stepMap = stepsDefinitionsMap.getMap(key);
            DorsaVoMap<Object, Object> stepPatternMap = stepMap.getMap(PATTERN_ATTRIBUTE);
            // A step with no pattern attribute is rejected. No such check is made for result.
            if(!stepMap.containsKey(PATTERN_ATTRIBUTE))
                throw new RuntimeException(queryDefinition.getPrefix()+" is missing a 'pattern' attribute under the 'definition' attribute");
            DorsaVoMap<Object, Object> stepResultMap = stepMap.getMap(RESULT_ATTRIBUTE);
            // Pattern and result get separate trees, whose roots hold the top-level keys.
            NodeTree treeNodes = new NodeTree();
            buildTree(stepPatternMap, treeNodes.getRoot());
            NodeTree resultTree = new NodeTree();
            buildTree(stepResultMap, resultTree.getRoot());
            // The step's key tuple is kept as its args.
            PatternStep step = new PatternStep(treeNodes,resultTree,key);
            System.out.println(step+" pattern="+treeNodes);
            System.out.println(step+" result="+resultTree);
            steps.add(step);
        }
    }
    
    /**
     * @param work ItemSpace
     * @throws SyntaxException
     */
    public PatternQuery(ItemSpace work) throws SyntaxException
    {
        this(new DorsaVoMap<Object, Object>(work));
    }

    public PatternQuery(String string,boolean hasNulls) throws SyntaxException, IOException
    {
        // The JSON text is parsed into an item space, with hasNulls passed to the parser.
        this(new JsonParser(string).getItemSpace(hasNulls));
    }

    /**
     * This is a copy that shares the query definition and the steps of another query
     * 
     * @param pq PatternQuery
     */
    PatternQuery(PatternQuery pq)
    {
        // The symbol table is shared, not copied, so setRootMaps on either query writes into the
        // same table. The steps are copied, so compiling one query leaves the other's bindings
        // alone. testMode is not copied.
        this.rootMapState = pq. rootMapState;
        this.doOptimization = pq.doOptimization;
        this.usePossibleMatchFiltering = pq.usePossibleMatchFiltering;
        
        Objects.nonNull(pq);
        Objects.nonNull(this.rootMapState);
        this.steps.clear();
        // Steps are rebuilt from their trees and args without bindings, so the copy needs compile
        // before execute.
        for (PatternStep step : pq.steps)
            this.steps.add(new PatternStep(step.fromState, step.toState, step.args));
        setRootMaps(pq.getRootMaps());
    }
    
    
    /**
     * Yields one step whose pattern and result trees are empty.
     */
    public PatternQuery() throws SyntaxException
    {
        this(createEmptySpace());
    }
    
    /**
     * Returns the live list, so changes made by callers affect this query.
     */
    public ArrayList<PatternStep>getSteps()
    {
        return steps;
    }
    
    /*
     * An item space with an empty pattern and result
     */
    private static ItemSpace createEmptySpace()
            {
        ItemSpace space=new VolatileItemSpace();
        try
        {
            space.insert(DEFINITION_ATTRIBUTE, PATTERN_ATTRIBUTE);
            space.insert(DEFINITION_ATTRIBUTE, RESULT_ATTRIBUTE);
        }
        catch (IOException e)
        {
            //It's volatile so this won't happen
        }
        return space;
            }
    /**
     * Use the default compiler
     * @throws SyntaxException
     */
    public void compile() throws SyntaxException
    {
        compile(defaultCompiler);
    }
    /**
     * Replaces each step's binding with a freshly compiled one.
     */
    public void compile(CompilerType compilerType) throws SyntaxException
    {
        for (PatternStep step : steps)
        {
            step.setBinding(compile(step.fromState, step.toState,compilerType));
        }
    }
    public VisitorNodeList compile(NodeTree patternTree, NodeTree replacementTree,
            CompilerType compiler) throws SyntaxException
    {
        try
        {
        VisitorNodeList list = new VisitorNodeList();
        
        // SIMPLE always throws. A value with no case leaves the empty list, which still goes
        // through the checks below.
        switch (compiler)
        {
            case SIMPLE:
                throw new RuntimeException("Simple compiler needs repair");
            case ROBUST:
                list=new RobustPatternQueryBuilder(patternTree, replacementTree,rootMapState).build();
                break;
            case TOPO:
                list=new PatternCompiler(patternTree,replacementTree,rootMapState,testMode).build();
                break;
            default:
        }
            list.checkOrder();
            list.checkDepths();
            list.linkParents();
        System.out.println("query visitor list="+list.toString());
        System.out.println("query child list="+list.describeTree());
        return list;
        }
        catch(RuntimeException ex)
        {
            // The stack trace is printed and the same exception is rethrown unchanged.
            ex.printStackTrace();
            throw ex;
        }
    }

    public void setDoOptimization(boolean doAnnotate)
    {
        this.doOptimization = doAnnotate;
    }

    /**
     * Read only when the TOPO compiler is built, so it must be set before compile.
     */
    public void setTestMode(boolean doAnnotate)
    {
        this.testMode = doAnnotate;
    }

    /**
     * Read by passesFilter. When false, every state passes.
     */
    public void setUsePossibleMatchFiltering(boolean usePossibleMatchFiltering)
    {
        this.usePossibleMatchFiltering = usePossibleMatchFiltering;
    }

    public RootMaps getRootMaps()
    {
        return rootMapState.getRootMaps();
    }
    /**
     * Copies into the symbol table, which a query made by the copy constructor shares with its
     * source.
     */
    public void setRootMaps(RootMaps rootMaps)
    {
        rootMapState.copyRootMaps(rootMaps);
    }
    
    /**
     * Uses NONE for incoming defaults and INSERT for orphans.
     */
    public void execute(DorsaVoMap<Object, Object> source, DorsaVoMap<Object, Object> target)
    {
        execute(source, target, InsertDeleteMode.NONE, InsertDeleteMode.INSERT);
    }
    public void execute(DorsaVoMap<Object, Object> source, DorsaVoMap<Object, Object> target,
            InsertDeleteMode defaultIncoming, InsertDeleteMode orphanIncoming)
    {
            if(steps.size()==0)
                throw new RuntimeException("compile() pattern query before executing.");
                // Root maps are checked once, before the first step runs.
                getRootMaps().checkAllRootMapsAreDefined();
                for (PatternStep step:steps)
                {
                    // Bindings are set only by compile, so compile must have run. Steps run in
                    // list order against the same source and target.
                    step.getBinding().run(
                            source, 
                            target, 
                            defaultIncoming, 
                            orphanIncoming,
                            null);
                }
    }



    
    /**
     * Each key becomes a child of visitorNodes, and its sub-map is built recursively beneath that
     * child.
     */
    private void buildTree(DorsaVoMap<Object, Object> definition, TreeNode visitorNodes)
    {
        for (Object key : definition.keySet())
        {
            TreeNode currentNode=toNode(key);
            visitorNodes.addChild(currentNode);
            buildTree(definition.getMap(key), currentNode);
        }
    }

    /**
     * "" and "#name" become literals ("" and "name"). "count" becomes a UniqueSymbol. "a+b"
     * becomes an ExpressionReference. Non-strings are literals.
     */
    private TreeNode toNode(Object key)
    {
        if(key instanceof String)
        {
            String keyString=(String)key;
            if(keyString.length()==0)
                return new LiteralTerm("");
            if(keyString.startsWith("#"))
                return new LiteralTerm(keyString.substring(1));
            if(isIdentifier(keyString))
                return new UniqueSymbol(keyString);
            return new ExpressionReference(keyString);
        } 
        return new LiteralTerm(key);
    }
    /**
     * Trims first, then requires a non-digit start and only ASCII letters, digits, $ or _. " x1 "
     * passes, while "1x" and "a-b" fail.
     */
    boolean isIdentifier(String keyString)
    {
        String trimmed = keyString.trim();
        if(trimmed.length()==0)
            return false;
        if(isDigit(trimmed.charAt(0)))
            return false;
        for(int i=0;i<trimmed.length();i++)
        {
            char currentC=trimmed.charAt(i);
            if(!(isLetter(currentC)||isDigit(currentC)||
                    currentC == '$'||currentC=='_'))
            return false;
        }
        return true;
    }
    
    boolean isLetter(char c)
    {
        return (c>='a' && c<='z') ||(c>='A'&&c<='Z');
    }
    boolean isDigit(char c)
    {
        return (c>='0' && c<='9');
    }

    /**
     * With no steps, nothing passes. Otherwise only the first step's root pattern is tested, at
     * position 0.
     */
    boolean passesFilter(Cu state)
    {
        if(!usePossibleMatchFiltering)
            return true;
        if(steps.size()==0)
            return false;
        RootPattern rootNode=steps.get(0).getBinding().getRootNode();
        return rootNode.matches(state,0);
    }
}
