package com.dorsavo.patternquery;

import com.dorsavo.map.db.DorsaVoMap;
import com.dorsavo.map.db.DorsaVoSet;

/**
 * Builds a result row from the bound values and inserts it into or deletes it
 * from the target map according to the output modes.
 * 
 */
class OutputNode extends ScopeNode {

    final VisitorNodeList output;
    /**
     * The OutputScope chain whose bound values form the row, or null.
     */
    final OutputScope bindings;

    /**
     * Must equal bindings.getDepth() + 1 whenever bindings is non-null, or isTerminal throws.
     */
    final int depth;

    /**
     * Initialize an OutputNode.
     */
    public OutputNode(int position, ScopeNode parent, OutputScope bindings,
            int depth, VisitorNodeList output) {
        super(position, parent, null);
        this.output = output;
        this.bindings = bindings;
        this.depth = depth;
    }

    // Primary behaviour -- what it does when a node is reached.

    @Override
    boolean isTerminal() {
        // collect the values of the bound scopes into a row
        Object[] outputValues = collectValues(bindings);

        if (bindings != null) {
            if (bindings.getDepth() + 1 != depth)
                throw new RuntimeException("inconsistent output depths");
            // A null store on the bindings falls back to the output's target map.
            DorsaVoMap where = bindings.getStore();
            if (where == null) {
                where = output.getMap();
            }

            DorsaVoSet set = where.getSet();
            InsertDeleteMode mode = output.getInsertMode();
            if (mode == InsertDeleteMode.INSERT) {
                set.insert(outputValues);
            } else if (mode == InsertDeleteMode.DELETE) {
                set.delete(outputValues);
            } else if (mode == InsertDeleteMode.DELETE_SUFFIXES) {
                set.remove(outputValues);
            }
        }

        InsertDeleteMode mode = output.getDeleteMode();
        if (mode != InsertDeleteMode.NONE) {
            // This operation targets the parent's inherited store. It falls back to the output map
            // when there is no parent or it inherits none.
            DorsaVoMap where =
                    getParent() == null ? null : getParent().getInheritedStore();
            if (where == null) {
                where = output.getMap();
            }
            DorsaVoSet set = where.getSet();
            if (mode == InsertDeleteMode.INSERT) {
                set.insert(outputValues);
            } else if (mode == InsertDeleteMode.DELETE) {
                set.delete(outputValues);
            } else if (mode == InsertDeleteMode.DELETE_SUFFIXES) {
                set.remove(outputValues);
            }
        }
        return isActive();
    }

   
    /**
     * Walks from the innermost scope outward and fills from the end, so the row lists the
     * outermost value first. A bound chain c to b to a gives [a, b, c]. Unbound scopes are
     * skipped, and null bindings give an empty array.
     */
    Object[] collectValues(OutputScope bindings) {
        // count the bound scope values
        int count = 0;
        
        for (OutputScope n = bindings; n != null; n = n.getParent())
            if (n.isBound())
                count++;
        // build array of the bound scope values, filled from the end
        
        Object[] result = new Object[count];
      
        int i = count;
      
        for (OutputScope n = bindings; n != null; n = n.getParent())
      
            if (n.isBound()) {
                --i;
                result[i] = n.evaluate();
            }
        return result;
    }

    @Override
    public Object evaluate() {
        // An output node has no value to evaluate.
        throw new RuntimeException();
    }

    @Override
    boolean isBound() {
        return false;
    }

    OutputScope getBindings() {
        return bindings;
    }

    @Override
    public String toString() {
        return "*" + ":" + getPosition() + (isEnabled() ? " t" : "");
    }
}
