package com.dorsavo.patternquery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/*
 * Orders the nodes of the dependency graph into a linear list
 */
class LinearOrderer {
    final ArrayList<TreeNode> order = new ArrayList<>();
    final MultiMap<String, TreeNode> byName;
    final MultiMap<TreeNode, TreeNode> combined;
    final MultiMap<TreeNode, TreeNode> extra;
    final MultiMap<TreeNode, TreeNode> finalDeps;
    MultiMap<TreeNode, TreeNode> remaining;
    Set<TreeNode> ready;

    public LinearOrderer(MultiMap<TreeNode, TreeNode> chainMap,
            MultiMap<TreeNode, TreeNode> orderingMap,
            MultiMap<TreeNode, TreeNode> dependencyMap,
            MultiMap<TreeNode, TreeNode> valueDependencyMap) {
        // Chain edges minus ordering edges. The result and value dependency edges are removed as
        // well to form remaining.
        combined = new MultiMap<>(chainMap).minus(orderingMap);
        extra = dependencyMap;
        finalDeps = valueDependencyMap;

        // byName keeps only names used at least twice.
        byName = indexByName(combined.invert().keys());

        MultiMap<TreeNode, TreeNode> i3 = extra.invert();
        remaining = combined.minus(i3).minus(finalDeps.invert());
    }

    ArrayList<TreeNode> linearize() {
        // start with the roots and work up
        ready = remaining.roots(); // Constraints satisfied
        while (!ready.isEmpty()) {
            TreeNode n = selectNext();
            emit(n);
        }

        // Edges left after no node is ready mean a cycle.
        if (remaining.countEdges() != 0) {
            // There are dependencies that cannot all be satisfied
            // simultaneously.
            throw new RuntimeException("Loops exist in the dependency graph");
        }
        return order;
    }

    void emit(TreeNode n) {
        // Add the node to the output listing.
        order.add(0, n);
        // Now remove it as a dependency, making other nodes accessible
        Set<TreeNode> branches = remaining.valuesOf(n);
        ready.remove(n);
        // Iterates over a copy so that removing edges from remaining does not disturb the loop.
        for (TreeNode m : new HashSet<>(branches)) {
            remaining.remove(n, m);
            if (remaining.isRoot(m)) {
                ready.add(m);
            }
        }
    }

    /*
     * Select the next node to emit. Any ready node that is not a variable
     * usage, expression or literal is taken at once. Otherwise prefer a
     * variable whose usages are all ready and fewest in number, then the best
     * of the expressions, literals and single-use variables, then any other
     * variable usage.
     */
    TreeNode selectNext() {
        int lastUsage = Integer.MAX_VALUE;
        TreeNode candidate = null;
        int leastInvestment = Integer.MAX_VALUE;
        TreeNode possible = null;
        Set<TreeNode> unique = new HashSet<>();
        nodes: for (TreeNode n : ready) {
            if (n instanceof ExpressionReference
                    || n instanceof LiteralTerm) {
                unique.add(n);
                continue nodes;
            }
            if (!(n instanceof UniqueSymbol)) {
                return n;
            }
            String name = ((UniqueSymbol) n).getName();
            Set<TreeNode> bd;
            if (byName.containsKey(name)) {
                bd = byName.valuesOf(name);
            } else {
                unique.add(n);
                continue nodes;
            }
            int c = bd.size();
            if (ready.containsAll(bd)) {
                // With >=, ties go to the later node in ready's iteration order.
                if (lastUsage >= c) {
                    lastUsage = c;
                    candidate = n;
                }
            } else {
                if (leastInvestment >= c) {
                    leastInvestment = c;
                    possible = n;
                }
            }
        }
        if (candidate != null)
            return candidate;
        if (!unique.isEmpty()) {
            return selectBest(unique);
        }
        if (possible != null)
            return possible;
        throw new RuntimeException("can't find something to linearize");
    }

    /*
     * Invoked if none of the "ready" symbols is used in other uncompleted usage chains
     */
    TreeNode selectBest(Set<TreeNode> candidates) {
        int a = Integer.MAX_VALUE;
        TreeNode b = null;
        su: for (TreeNode n : candidates) {
            int c = costOf(n);
            if (c < a) {
                a = c;
                b = n;
            }
        }
        if (a == Integer.MAX_VALUE || b == null)
            throw new RuntimeException("can't find a best node");
        return b;

    }

    /**
     * Variables cost 1 and expressions and literals cost 0, so selectBest prefers expressions and
     * literals over single-use variables.
     */
    int costOf(TreeNode n) {
        if (n instanceof UniqueSymbol)
            return 1;
        return 0;
    }

    MultiMap<String, TreeNode> indexByName(Set<TreeNode> nodes) {
        // pick out all the nodes that have multiple uses, by name
        MultiMap<String, TreeNode> result = new MultiMap<>();
        su: for (TreeNode n : nodes) {
            if (n instanceof UniqueSymbol) {
                result.put(((UniqueSymbol) n).getName(), n);
            }
        }
        for (String k : new HashSet<>(result.keys())) {
            Set<TreeNode> s = result.valuesOf(k);
            if (s.size() < 2) {
                result.removeKey(k);
            }
        }

        return result;
    }
}
