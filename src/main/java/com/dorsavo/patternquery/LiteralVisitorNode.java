package com.dorsavo.patternquery;

import com.dorsavo.Attribute;
import com.dorsavo.Cu;
import com.dorsavo.EntityClass;
import com.dorsavo.map.db.DorsaVoMap;

/**
 * A visitor node that matches a constant literal value.
 */
class LiteralVisitorNode extends ScopeNode
{
    private final ValueKind symbolType;
    private final Object value;

    LiteralVisitorNode(Object value, int subTreeNumber, ScopeNode parent, TreeNode symbol)
    {
        super(subTreeNumber, parent, symbol);
        this.value = value;
        symbolType = SymbolBase.kindOf(value);
        if (symbolType == null) throw new RuntimeException(
                "The constant value in LiteralVisitorNode has an unrecognized type: " + value);
    }

    @Override
    public Object evaluate()
    {
        return value;
    }

    @Override
    public boolean isConstant()
    {
        return true;
    }

    @Override
    public SymbolTypeSet transform(SymbolTypeSet set)
    {
        return checkType("LiteralVisitorNode", value, set);
    }

    @Override
    boolean isTerminal()
    {
        ScopeNode p = getParent();
        DorsaVoMap map = p.getStore();
        
        // A missing literal leaves this node's store unchanged and reports not terminal.
        if (!map.containsKey(value)) return false;
        
        map = map.getMap(value);

        // Attach to the map under the literal, then report whether this node is active
        setStore(map);

       return isActive();
    }

    @Override
    public String toString()
    {
        boolean needUnderscore = value instanceof EntityClass  ||  value instanceof Attribute;
        boolean needQuote = value instanceof String;
        
        String v = needUnderscore? "_" + value :
            needQuote? '"' + value.toString() + '"' :
                value.toString();
        return "(" + v + ':' + getPosition() + (isEnabled()? " t" : "") + ")";
    }

    @Override
    boolean matches(Cu key, int from)
    {
        // With no chars left after from, there is nothing for the literal to match.
        if (key.length() == from) return false;

        // k is the key up to from followed by the literal, so the lengths below count from the
        // key's start.
        try (Cu k = Cu.alloc(key).setLength(from).append(value))
        {
            // A literal longer than the rest of the key cannot be its prefix.
            if (k.length() > key.length()) return false;
            
            int match = k.compareForPrefixLength(key);
            // The literal must match in full; a shorter shared length rejects the key.
            if (match < k.length()) return false;
            
            // If the literal uses up the rest of the key, this node matches. Otherwise some child
            // must match what follows, starting at match.
            if (match == key.length()) return true;
            
            for (int i = 0, count = childCount(); i < count; i++)
            {
                if (getChild(i).matches(key, match)) return true;
            }
            return false;
        }
    }

}
