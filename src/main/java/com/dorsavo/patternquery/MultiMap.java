/*
 * Set-valued map that doubles as a directed graph: each key maps to a HashSet of values, read as
 * edges key→value. A key mapped to null is present but has no value set. Iteration runs over keys
 * only, in HashMap order. Root and incoming-edge tests scan every value set, so each such test
 * costs time proportional to the whole map. On top of this the class offers inversion, transitive
 * closure, single-root tree validation and two topological sorts.
 */
package com.dorsavo.patternquery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is a multiset of ordered
 * pairs.
 * 
 */
class MultiMap<K, V>
        implements Iterable<K>
{
    /**
     * A null set marks a key with no values. remove drops a key once its last value goes, so no
     * empty set is left behind by it.
     */
    protected final Map<K, Set<V>> adjacency = new HashMap<K, Set<V>>();

    MultiMap()
    {
    }

    /**
     * Value sets are copied, so later edits to either map leave the other alone. Null entries are
     * kept as null.
     */
    MultiMap(MultiMap<K, V> original)
    {
        for (K key : original)
        {
            Set<V> values = original.adjacency.get(key);
            if (values == null)
                adjacency.put(key, null);
            else
                adjacency.put(key, new HashSet<V>(values));
        }
    }

    /**
     * An existing set is returned live, so adding to it changes this map. An absent or null entry
     * yields a fresh detached empty set instead.
     */
    public Set<V> valuesOf(K k)
    {
        Set<V> set = adjacency.get(k);
        if (set == null)
            return new HashSet<V>();
        return set;
    }

    public Set<V> valuesOfAll(Set<K> ks)
    {
        Set<V> result = new HashSet<V>();
        for (K k : ks)
        {
            result.addAll(valuesOf(k));
        }
        return result;
    }

    private Set<V> getOrCreate(K k)
    {
        Set<V> set = adjacency.get(k);
        if (set == null)
        {
            set = new HashSet<V>();
            adjacency.put(k, set);
        }
        return set;
    }

    boolean containsKey(K k)
    {
        return adjacency.containsKey(k);
    }

    /**
     * Checks every key's set in turn. The cost grows with the total number of keys.
     */
    boolean containsValueAnywhere(V v)
    {
        for (K k : this)
        {
            Set<V> set = adjacency.get(k);
            if (set != null && set.contains(v))
                return true;
        }
        return false;
    }

    /**
     * put(k, null) replaces any existing set with null and discards its values. A later put(k, v)
     * then creates a new set through getOrCreate.
     */
    void put(K k, V v)
    {
        if (v == null)
            adjacency.put(k, null);
        else
            getOrCreate(k).add(v);
    }

    /**
     * Does nothing for a missing or null entry. Removing the last value also removes the key, so
     * containsKey turns false and iteration skips it.
     */
    void remove(K k, V v)
    {
        Set<V> set = adjacency.get(k);
        if (set == null)
            return;
        set.remove(v);
        if (set.size() == 0)
        {
            adjacency.remove(k);
        }
    }

    Set<K> keys()
    {
        return adjacency.keySet();
    }

    void removeKey(K k)
    {
        adjacency.remove(k);
    }

    /**
     * An empty set is ignored so that no empty key is created. putToAll, by contrast, always
     * creates its keys.
     */
    void putAll(K k, Set<V> vs)
    {
        if (vs.isEmpty())
            return;
        getOrCreate(k).addAll(vs);
    }

    /*
     * This adds an edge from every node in ks to v. 
     */
    void putToAll(Set<K> ks, V v)
    {
        for (K k : ks)
        {
            getOrCreate(k).add(v);
        }
    }

    @Override
    public Iterator<K> iterator()
    {
        return adjacency.keySet().iterator();
    }

    /*
     * This is the number of keys.
     */
    int size()
    {
        return adjacency.size();
    }
    
    /**
     * Counts key/value pairs. A null set counts as zero.
     */
    int countEdges()
    {
        int c=0;
        for (K k : this)
        {
            
            Set<V> set = adjacency.get(k);
            if (set != null)
            {
                c+=set.size();
            }
        }
        return c;
    }
    /**
     * Return a MultiMap of the adjacency relationship upside down.
     * 
     * @return MultiMap<V, K>
     */
    MultiMap<V, K> invert()
    {
        // For example, a→{b,c} becomes b→{a} and c→{a}. A key with a null set ends up as a value
        // under the null key.
        MultiMap<V, K> r = new MultiMap<V, K>();
        for (K k : this)
        {
            Set<V> set = adjacency.get(k);
            if (set == null)
            {
                r.put((V) null, k);
                continue;
            }
            for (V v : set)
            {
                r.put(v, k);
            }
        }
        return r;
    }

    /**
     * Returns the union of all value sets.
     * 
     * @return HashSet<V>
     */
    Set<V> allValues()
    {
        Set<V> values = new HashSet<V>();
        for (K k : this)
        {
            Set<V> set = adjacency.get(k);
            if (set == null)
            {
                continue;
            }
            values.addAll(set);
        }
        return values;
    }


    /**
     * A key that appears in no value set is a root.
     * @return Set - the roots of the graph
     */
    Set<K> roots()
    {
        // Only keys are candidates, and a root is one found in no value set. For a→b and b→c the
        // roots are {a}. Each test scans the whole map, so the cost is quadratic in the number of
        // keys.
        Set<K> rootSet = new HashSet<K>();
        for (K x : this)
        {
            if (!isRoot(x))
                continue;
            rootSet.add(x);
        }
        return rootSet;
    }

    /**
     * Returns whichever root HashMap order yields first, or null when no key qualifies, for
     * example when every key lies on a cycle.
     */
    K firstRoot()
    {
        for (K x : this)
        {
            if (!isRoot(x))
                continue;
            return x;
        }
        return null;
    }

    /**
     * This tests that the node is the target of no edge.
     * @param k K
     * @return boolean
     */
    boolean isRoot(K k)
    {
        // The unchecked cast is only meaningful when keys and values are the same kind of node.
        return !containsValueAnywhere((V) k);
    }

    MultiMap<K, V> minus(MultiMap<K, V> rhs)
    {
        MultiMap<K, V> r = new MultiMap<K, V>(this);
        r.addAll2(rhs);
        return r;
    }

    /**
     * Merges rhs's pairs into this map through putAll, so existing values are kept. Null entries
     * in rhs are skipped.
     */
    void addAll2(MultiMap<K, V> rhs)
    {
        for (K k : rhs)
        {
            Set<V> set = rhs.adjacency.get(k);
            if (set == null)
            {
                continue;
            }
            putAll(k, set);
        }
    }

    /**
     * Return a set of all of the nodes.
     */
    <E> Set<E> allNodes()
    {
        // Collects keys and values into one set through unchecked casts to E.
        Set<E> nodes = new HashSet<E>();
        for (K k : this)
        {
            nodes.add((E) k);
            Set<V> set = adjacency.get(k);
            if (set == null)
                continue;
            for (V elem : set)
            {
                nodes.add((E) elem);
            }
        }
        return nodes;
    }

    /**
     * This calculates the transitive closure of the MultiMap 
     * using the Floyd-Warshall algorithm
     * 
     * @return MultiMap<E, E>
     */
    <E> MultiMap<E, E> transitiveClosure()
    {
        Set<E> nodeSet = allNodes();
        int size = nodeSet.size();
        Map<E, Integer> index = new HashMap<E, Integer>();
        // Each node gets a row and column number in the grid. nodes[] maps a number back to its
        // node.
        E[] nodes = (E[]) new Object[size];
        int i = 0;
        for (E k : nodeSet)
        {
            index.put(k, i);
            nodes[i++] = k;
        }

        // grid[i][j] starts true exactly when there is a direct edge i→j.
        boolean[][] grid = new boolean[size][size];
        for (K v : this)
        {
            for (V elem : valuesOf(v))
            {
                int vPos = index.get(v);
                int elemPos = index.get(elem);
                grid[vPos][elemPos] = true;
            }
        }
        // k must be the outermost loop: after pass k, grid holds paths whose intermediate nodes
        // lie among the first k+1. With a→b and b→c, the pass for b sets a→c.
        for (int k = 0; k < grid.length; k++)
        {
            for (int i1 = 0; i1 < grid.length; i1++)
            {
                for (int j = 0; j < grid.length; j++)
                {
                    grid[i1][j] |= (grid[i1][k] & grid[k][j]);
                }
            }
        }
        // A node appears paired with itself only if it lies on a cycle. Nodes with no edges are
        // absent from the result.
        MultiMap<E, E> result = new MultiMap<E, E>();
        for (int x = 0; x < grid.length; x++)
        {
            for (int y = 0; y < grid.length; y++)
            {
                if (grid[x][y])
                    result.put(nodes[x], nodes[y]);
            }
        }
        return result;
    }

    /**
     * Throws when condition holds. Otherwise it returns false, so callers can return its result
     * directly as a failure.
     */
    private static boolean failIf(boolean condition, String message)
    {
        if(condition)
            throw new RuntimeException(message);
        return false;
    }

    /**
     * Succeeds only for a tree: exactly one root, a depth-first walk from it that never meets a
     * node twice, and that walk reaching all nodes. If assertVersion is true a failure throws with
     * a message; otherwise it returns false. For a→b, a→c, b→c the node c is reached twice, so the
     * check fails.
     */
    boolean validate(boolean assertVersion)
    {
        Set<K> roots = roots();
        if(roots.size()>1)
        {
            return failIf(assertVersion,"Graph has multiple roots");
        }
        if(roots.size()==0)
        {
            return failIf(assertVersion,"Graph has no root");
        }
        K root=null;
        for(K first : roots)
        {
            root=first;
            break;
        }
        Set<K> unvisitedSet = allNodes();
        if(!visit(root,new HashSet<K>(),unvisitedSet, assertVersion))
            return false;
        if(unvisitedSet.isEmpty())
            return true;
        return failIf(assertVersion,"Graph is disjoint");
    }

    /**
     * Marks the node and recurses into its values cast to K. Meeting a visited node again also
     * stops the walk round a cycle.
     */
    private boolean visit(K root,Set<K> visited, Set<K> notVisited, boolean fail)
    {
        if(visited.contains(root))
        {
            return failIf(fail,"Graph contains a twice-visited element at "+root);
        }
            
        visited.add(root);
        notVisited.remove(root);
        Set<V> tos = adjacency.get(root);
        if(tos==null)
            return true;
        for(V to : tos)
        {
            if(!visit((K) to,visited,notVisited,fail))
                return false;
        }
        return true;
    }
    

    
    /**
     * Kahn's topological sort; throws if the graph contains a loop.
     */
    public static class KahnTopologicalSort<E>
    {
        /**
         * order receives nodes in output order. ready holds nodes with no remaining incoming edge.
         * graph is consumed as edges are removed.
         */
        final ArrayList<E> order = new ArrayList<E>();
        final Set<E> ready = new HashSet<E>();
        MultiMap<E, E> graph;

        public KahnTopologicalSort(MultiMap<E, E> aGraph)
        {
            /* A copy of the graph, whose edges are removed as they are processed */
            this.graph = new MultiMap<E, E>(aGraph);
        }

        /**
         * Call sort once per instance: it consumes the copy and appends to order. Only keys seed
         * ready. Nodes that appear only as values join once their last incoming edge is removed.
         */
        public List<E> sort()
        {

            /* Find all nodes with no incoming edges and add them to the ready set. */
            for (E elem : graph)
            {
                if (hasNoIncoming(elem))
                    ready.add(elem);
            }
            while (!ready.isEmpty())
            {
                /* This can pick any of the elements... */
                E current = pollReady();
                order.add(current);
                /*
                 * This gets the OUT set and then removes them from the copy
                 * and then checks for readyness...
                 */
                Set<E> outSet = graph.valuesOf(current);
                // The loop iterates a copy because remove changes the live set returned by
                // valuesOf and may delete the key.
                for (E adjacent : new HashSet<E>(outSet))
                {
                    graph.remove(current, adjacent);
                    /*
                     * Since the OUT may now have just no INs, we'll add them to
                     * the ready set.
                     */
                    if (hasNoIncoming(adjacent))
                        ready.add(adjacent);
                }
            }
            /*
             * Any remaining edge means a loop.
             */
            if (graph.countEdges() != 0)
                throw new RuntimeException("Loops exist in the dependency graph");
            return order;
        }

        boolean hasNoIncoming(E currentState)
        {
            return !graph.containsValueAnywhere(currentState);
        }

        /**
         * Takes the first element the iterator yields. Returning straight after the removal means
         * iteration never continues over the modified set.
         */
        E pollReady()
        {
            for (E elem : ready)
            {
                ready.remove(elem);
                return elem;
            }
            throw new RuntimeException("E not present");
        }
    }

    /**
     * Depth-first topological sort that reads the given graph without copying or changing it. A
     * node is prepended once all its successors are finished, so it precedes everything reachable
     * from it. Meeting a node that is still in progress means a back edge and throws.
     */
    public static class TarjanTopologicalSort<E>
    {
        final ArrayList<E> order = new ArrayList<E>();
        final Set<E> inProgress = new HashSet<E>();
        final Set<E> done = new HashSet<E>();
        final MultiMap<E, E> graph;

        Set<E> nodes;

        public TarjanTopologicalSort(MultiMap<E, E> g)
        {
            graph = g;
        }

        public List<E> sort()
        {
            nodes = graph.allNodes();
            // pickUnvisited only offers keys. A node that appears only as a value is reached
            // through a key that points to it, so this loop ends.
            while (!done.containsAll(nodes))
            {
                /* This picks any key not yet visited */
                E currentState = pickUnvisited();
                visit(currentState);
            }
            return order;
        }

        E pickUnvisited()
        {
            for (E n : graph.keys())
            {
                if (done.contains(n))
                    continue;
                return n;
            }
            throw new RuntimeException("Element not present");
        }

        void visit(E n)
        {
            if(done.contains(n))
                return;
            if (inProgress.contains(n))
            {
                throw new RuntimeException("not a DAG");
            }
            inProgress.add(n);
            for (E in : graph.valuesOf(n))
            {
                visit(in);
            }
            inProgress.remove(n);
            done.add(n);
            // For a→b, b finishes first giving [b], then a is prepended giving [a, b].
            order.add(0, n);
        }
    }

    /**
     * Produces, for example, MultiMap[a={b, c}, d={null}], with keys and values in hash order.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer("MultiMap[");
        boolean first=true;
        for(Iterator<K> i = iterator(); i.hasNext();)
        {
            K k= i.next();
            Set<V> vs = adjacency.get(k);
            if(!first)
                sb.append(", ");
            first=false;
            sb.append(k).append("={");
            if(vs==null)
                sb.append("null");
            else
            {
                boolean first2=true;
                for (V v : vs)
                {
                    if(!first2)
                        sb.append(", ");
                    first2=false;
                    sb.append(v);
                }
            }
            sb.append("}");
        }
        return sb.append("]").toString();
    }
}
