/*
 * Builds the final pattern tree from the linear node order. The constructor first links each
 * result node to the latest node in the order that it depends on; these links are kept in
 * resultMap and returned by getResult. It then parents every other node under the nearest earlier
 * node whose dependencies cover its own. createFinalResultDependencies must run first, because
 * buildTree reads resultMap to skip result nodes.
 */
package com.dorsavo.patternquery;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Produce the proper map query NodeTree
 */
class PatternTreeBuilder {
    final List<TreeNode> linear;
    final MultiMap<TreeNode, TreeNode> dependsOn;
    final MultiMap<TreeNode, TreeNode> ordering;
    final MultiMap<TreeNode, TreeNode> resultDeps;
    final MultiMap<TreeNode, TreeNode> extraDeps;
    final MultiMap<TreeNode, TreeNode> resultMap = new MultiMap<>();

    public PatternTreeBuilder(NodeTree pattern, List<TreeNode> linear,
            MultiMap<TreeNode, TreeNode> dependsOn,
            MultiMap<TreeNode, TreeNode> ordering,
            MultiMap<TreeNode, TreeNode> extra) {
        this.linear = linear;
        this.dependsOn = dependsOn;
        this.ordering = ordering;
        this.extraDeps = extra;
        resultDeps = ordering.invert();
        createFinalResultDependencies();
        buildTree(pattern);
    }

    MultiMap<TreeNode, TreeNode> getResult() {
        return resultMap;
    }

    void buildTree(NodeTree pattern) {
        // Result nodes are placed through resultMap and take no part in the parent search.
        Set<TreeNode> finalResults = resultMap.allValues();
        MultiMap<TreeNode, TreeNode> expandedDeps = expandDependencies(pattern,
                extraDeps);

        MultiMap<TreeNode, TreeNode> result = new MultiMap<>();
        // Starting at 1 because 0 is the root
        for (int i = 1; i < linear.size(); i++) {
            TreeNode n = linear.get(i);
            if (!finalResults.contains(n)) {
                Set<TreeNode> naturalDeps = expandedDeps
                        .valuesOf(n);
                su:
                for (int j = i - 1; j >= 0; j--) {
                    TreeNode n2 = linear.get(j);
                    if (!finalResults.contains(n2)) {
                        Set<TreeNode> n2Deps = expandedDeps
                                .valuesOf(n2);
                        if (n2Deps.containsAll(naturalDeps)) {
                            result.put(n2, n);
                            break su;
                        }
                    }
                }
            }
        }
        result.validate(true);
        // The given pattern is rebuilt from the parent-to-child edges.
        pattern.buildFrom(result);
        System.out.println("patternNodeTree=" + pattern);
    }

    /**
     * Make every node in each path depend on whatever the path's last node
     * depends on.
     */
    static MultiMap<TreeNode, TreeNode> expandDependencies(
            NodeTree pattern, MultiMap<TreeNode, TreeNode> extraDeps) {
        // Example: on the path A, B, C, if the last node C maps to R, then A, B and C each map to
        // R.
        MultiMap<TreeNode, TreeNode> result = new MultiMap<>();
        for (NodePath path : pattern.allPaths()) {
            for (TreeNode n2 : path) {
                Set<TreeNode> deps = extraDeps.valuesOf(path
                        .last());
                for (TreeNode n : deps) {
                    result.put(n2, n);
                }
            }
        }
        return result;
    }

    void createFinalResultDependencies() {
        closeDependencies();
        MultiMap<TreeNode, TreeNode> invertedDeps = extraDeps
                .invert();
        for (TreeNode m : invertedDeps) {
            Set<TreeNode> deps = invertedDeps.valuesOf(m);
            TreeNode last = null;
            // The whole order is scanned, so the dependency that appears latest in linear wins; a
            // result with no dependency in the order is an error.
            for (int j = 0; j < linear.size(); j++) {
                TreeNode tn = linear.get(j);
                if (deps.contains(tn)) {
                    last = tn;
                }
            }
            if (last == null) {
                throw new RuntimeException("could not find linear node corresponding to result "
                        + "in createPatternFinalResultDependencies");
            }
            resultMap.put(last, m);
        }
    }

    void closeDependencies() {
        MultiMap<TreeNode, TreeNode> invertedDeps = extraDeps
                .invert();
        // Example: R1 depends on {X, Y} and R2 on {Y, Z}. Because they share Y, X and Y gain R2
        // while Y and Z gain R1, so both results come to depend on X, Y and Z.
        for (TreeNode m : invertedDeps) {
            Set<TreeNode> deps = invertedDeps.valuesOf(m);
            su2: for (TreeNode m2 : invertedDeps) {
                if (m == m2)
                    continue su2;
                Set<TreeNode> deps2 = invertedDeps
                        .valuesOf(m2);
                if (intersects(deps, deps2)) {
                    extraDeps.putToAll(deps, m2);
                    extraDeps.putToAll(deps2, m);
                }
            }
        }
    }

    static <E> boolean intersects(Set<E> a, Set<E> b) {
        // Works on a copy, so neither argument set is changed.
        Set<E> vnd = new HashSet<>(a);
        vnd.retainAll(b);
        boolean intersects = !vnd.isEmpty();
        return intersects;
    }
}
