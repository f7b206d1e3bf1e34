/*
 * Rewrites a pattern tree so that each leaf of a result tree can be mapped to the pattern nodes
 * that supply its names. transform is the entry point and must run first, because it sets the
 * pattern, result and closure fields that the other methods read. It first merges pattern paths
 * that share names after their common prefix (mergeAll). It then alternates between collecting
 * dependencies and merging paths for unmapped result leaves until no more merges apply. Finally it
 * inverts the dependencies, prunes pattern subtrees that nothing depends on, and hands the
 * inverted map to the outer mapper.
 */
package com.dorsavo.patternquery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Merges pattern paths that share symbols and maps each result node
// to the pattern nodes it depends on.
class PatternQueryOptimizer extends OuterMapper {
    /**
     * Maps each result leaf to the last node of every source path that covers the leaf's names;
     * entries accumulate across repeated addDependencies calls.
     */
    class DependencyClosure extends MultiMap<TreeNode, TreeNode> {
        final private NodeTree source;
        final private NodeTree result;

        DependencyClosure(final NodeTree source, final NodeTree result) {
            this.source = source;
            this.result = result;
        }

        /**
         * Only leaves with no entry yet are examined, so repeated calls after merges fill in just
         * the leaves that were still missing.
         */
        void addDependencies() {
            final Set<TreeNode> leaves = result.leafSet();
            leaves.removeAll(keys());
            final List<NodePath> paths = source.allPaths();
            for (final TreeNode leaf : leaves) {
                final NodePath resultPath = result.pathTo(leaf);
                final Set<String> suppliers = resultPath.collectAllNames();
                final Set<String> dbKinds = new HashSet<>();
                for (final String supplier : suppliers) {
                    if (symbolTable.isDatabaseKind(supplier)) dbKinds.add(supplier);
                }
                // Database-kind names are dropped from the required set, so a leaf whose names are
                // all database kinds has an empty requirement and matches every source path.
                suppliers.removeAll(dbKinds);
                // Find the set of required supplies
                for (final NodePath path : paths) {
                    // For example, a leaf needing {a, b} is mapped to the end of a source path
                    // named {a, b, c} but not to one named {a}.
                    if (path.collectNames().containsAll(suppliers)) {
                        put(resultPath.last(), path.last());
                    }
                }
            }
        }
    }

    /**
     * Inverts a dependency closure so that each source node maps to every result node that depends
     * on it.
     */
    static class ReverseMap extends MultiMap<TreeNode, TreeNode> {
        ReverseMap(final NodeTree source, final DependencyClosure closure) {
            for (final TreeNode dependent : closure) {
                final Set<TreeNode> dependencies = closure.valuesOf(dependent);
                for (final TreeNode dependency : dependencies) {
                    put(dependency, dependent);
                }
            }
        }
    }

    /**
     * These four fields hold the state of the current transform call and are overwritten on each
     * call.
     */
    private NodeTree pattern;
    private NodeTree result;
    private DependencyClosure closure;
    private ReverseMap reverse;

    /**
     * Read by DependencyClosure to tell database-kind names apart; the SymbolTable parameter of
     * transform has the same name but is a different value.
     */
    private final SymbolDefinitions symbolTable;

    public PatternQueryOptimizer(final SymbolDefinitions symbolTable) {
        this.symbolTable = symbolTable;
    }

    @Override
    public void transform(final SymbolTable symbolTable, final NodeTree source, final NodeTree result) {
        // Outer links are built before merging, because splice reads and updates them for every
        // copied node.
        this.pattern = source;
        this.result = result;
        setOuters(new OuterMap(source));
        mergeAll();
        closure = new DependencyClosure(source, result);
        // Each pass adds dependencies for the current paths. The loop stops when the closure size
        // equals the number of result paths, or when isSettled finds no further merge to make; a
        // merge changes the source paths that the next pass scans.
        for (; ; ) {
            closure.addDependencies();
            final int rpn = result.countPaths();
            if (closure.size() == rpn || isSettled()) {
                break;
            }
        }
        // Reversing and pruning run only once the closure has stopped changing, since pruning
        // removes source nodes that no result leaf depends on.
        reverse = new ReverseMap(source, closure);
        isRedundant(source.getRoot(), reverse);
        setOuterMultiMap(reverse);
    }

    boolean isSettled() {
        // Tries a merge for every result leaf that still has no dependency entry. It returns true
        // only when no such leaf found a pair to merge, so true means another pass would change
        // nothing.
        boolean hasSettled = true;
        final ArrayList<NodePath> sourcePaths = pattern.allPaths();
        final Set<TreeNode> itemSet = result.leafSet();
        itemSet.removeAll(closure.keys());
        for (final TreeNode item : itemSet) {
            if (!tryMerge(sourcePaths, item)) {
                hasSettled = false;
            }
        }
        return hasSettled;
    }

    boolean tryMerge(final ArrayList<NodePath> sourcePaths, final TreeNode item) {
        // Looks for the ordered pair of distinct source paths with the lowest mergeCost for this
        // leaf's result path, stopping early on a cost of 0.
        final NodePath resultPath = result.pathTo(item);
        int bestCost = Integer.MAX_VALUE;
        NodePath bestLeft = null;
        NodePath bestRight = null;
        for (final NodePath left : sourcePaths) {
            for (final NodePath right : sourcePaths) {
                if (left.equals(right)) continue;
                final int cost = mergeCost(resultPath, left, right);
                if (cost < bestCost) { // Find least cost
                    bestCost = cost;
                    bestLeft = left;
                    bestRight = right;
                }
                if (bestCost == 0) break;
            }
            if (bestCost == 0) break;
        }
        // MAX_VALUE means every pair had one path containing all names of the other, so nothing
        // useful can be merged and the leaf counts as settled.
        if (bestCost == Integer.MAX_VALUE) {
            return true;
        } else {
            // The merge is done without reduce, so trailing leaves are kept; returning false tells
            // isSettled that the tree changed.
            merge(bestLeft, bestRight, false);
            return false;
        }
    }

    void merge(final NodePath left, final NodePath right, final boolean reduce) {
        // The path with more named nodes is passed to splice as the one whose tail is copied under
        // the end of the other path.
        final int l = left.countNamed();
        final int rh = right.countNamed();
        NodePath first = left;
        NodePath second = right;
        if (l < rh) { // The path with more named nodes goes first
            final NodePath t = first;
            first = second;
            second = t;
        }
        splice(first, second);
        // With reduce set, removeTrailingLeaves is called on that first path after its tail has
        // been copied.
        if (reduce) first.removeTrailingLeaves();
    }

    private static boolean isRedundant(final TreeNode node, final ReverseMap reverse) {
        // Works bottom-up: a child is removed when neither it nor any descendant has an entry in
        // the reverse map. The return value is true when this node or a descendant is kept, so the
        // caller knows whether to keep this node.
        boolean isMapped = false;
        for (final TreeNode child : node.getChildren()) {
            if (isRedundant(child, reverse)) isMapped = true;
            else {
                node.removeChild(child);
            }
        }
        return isMapped || !reverse.valuesOf(node).isEmpty();
    }

    // The cost of merging two paths for a result path: when the two together cover
    // all names of the result path, the number of extra names; otherwise 1000 plus the
    // number of uncovered names. MAX_VALUE when one path already holds all names of the other.
    static int mergeCost(final NodePath resultPath, final NodePath left, final NodePath right) {
        // For example, with result names {a, b}, left {a, c} and right {b}, the union {a, b, c}
        // covers both result names and the cost is 3 - 2 = 1. With left {a} and right {c}, the
        // name b is missing and the cost is 1001.
        final Set<String> fnames = resultPath.collectNames();
        final Set<String> lnames = left.collectNames();
        final Set<String> rnames = right.collectNames();
        final Set<String> allnames = new HashSet<>(lnames);
        allnames.addAll(rnames);
        // If one path's names already include all of the other's, merging adds no names, so the
        // pair is ruled out.
        if (allnames.size() == lnames.size() || allnames.size() == rnames.size()) {
            return Integer.MAX_VALUE;
        }
        final Set<String> missing = new HashSet<>(fnames);
        missing.removeAll(allnames);
        if (missing.isEmpty()) {
            final int fj = fnames.size();
            final int m = allnames.size();
            // A union that covers every result name can never be smaller than that set of names,
            // so this exception only marks broken internal state.
            if (m < fj) throw new RuntimeException("Internal inconsistency in PatternQuery optimizer");
            return m - fj;
        }
        return 1000 + missing.size();
    }

    // Copies the nodes of left beyond the common prefix under the last node of right
    void splice(final NodePath left, final NodePath right) {
        // Copying starts under the final node of right; each copy becomes the new parent of the
        // next one, so the copied nodes form one chain.
        TreeNode last = right.getNode(right.size() - 1);
        // Nodes in the shared prefix already exist on both paths and are not copied; if the whole
        // of left is shared, nothing is copied.
        final int commonPrefix = left.commonPrefixLength(right);
        final Map<TreeNode, TreeNode> copyMap = new HashMap<>();
        for (int idx = commonPrefix; idx < left.size(); idx++) {
            final TreeNode item = left.getNode(idx);
            final TreeNode copy = item.newInstance();
            last.addChild(copy);
            last = copy;
            // Each copy inherits the outer of the node it was copied from. copyMap records
            // original-to-copy pairs so that resolveOuters can redirect outers that point at
            // copied nodes.
            final TreeNode outer = getOuters().getOuter(item);
            getOuters().put(copy, outer);
            copyMap.put(item, last);
        }
        final NodePath sourcePath = pattern.pathTo(last);
        getOuters().resolveOuters(copyMap, sourcePath);
    }

    void mergeAll() {
        // Merges the best pair that shares a key and repeats until findMergePair returns null.
        // Each merge runs with reduce set, which removes trailing leaves.
        for (; ; ) {
            final NodePath[] pair = findMergePair();
            if (pair == null) break;
            merge(pair[0], pair[1], true);
        }
    }

    static boolean sharesKey(final NodePath l, final NodePath rh) {
        // Only names that appear after the two paths' common prefix count. For example, paths
        // x/a/b and x/c/b share the key b, while paths x/a/c and x/a/d share none.
        final int skip = l.commonPrefixLength(rh);
        final NodePath lsupb = l.subPath(skip);
        final NodePath rsupb = rh.subPath(skip);
        final Set<String> lNames = lsupb.collectNames();
        final Set<String> rNames = rsupb.collectNames();
        lNames.retainAll(rNames);
        return !lNames.isEmpty();
    }

    NodePath[] findMergePair() {
        final List<NodePath> spaths = pattern.allPaths();
        NodePath bestl = null;
        NodePath bestr = null;
        int bestCost = Integer.MAX_VALUE;
        for (final NodePath left : spaths) {
            for (final NodePath right : spaths) {
                if (left.equals(right)) continue;
                // Pairs with no shared key after their common prefix are skipped, so a null result
                // means no two paths share such a name.
                if (!sharesKey(left, right)) continue;
                final int o = overlap(left, right);
                if (o < bestCost) { // Lower is better
                    bestCost = o;
                    bestl = left;
                    bestr = right;
                }
                if (bestCost == 0) {
                    break;
                }
            }
            if (bestCost == 0) {
                break;
            }
        }
        if (bestCost == Integer.MAX_VALUE) return null;
        return new NodePath[]{bestl, bestr};
    }

    static int overlap(final NodePath l, final NodePath r) {
        // Returns the number of names the two paths have in common. The set held in
        // commonPrefixLength is the intersection, and restricting the union to it leaves that same
        // intersection; for example, {a, b} and {b, c} give 1.
        final HashSet<String> lset = l.collectNames();
        final HashSet<String> rset = r.collectNames();
        final Set<String> lrmerge = new HashSet<>(lset);
        lrmerge.addAll(rset);
        final Set<String> commonPrefixLength = new HashSet<>(lset);
        commonPrefixLength.retainAll(rset);
        lrmerge.retainAll(commonPrefixLength);
        return lrmerge.size();
    }
}
