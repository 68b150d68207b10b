package SCC;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The strongly connected components of a digraph by Tarjan's algorithm. Components get ids
 * 0..count()-1 in the order they are completed, so a component's id is below the ids of the
 * components that reach it.
 */
public class TarjanSCC {

    /** Component id of each vertex; subclasses regroup vertices by rewriting it. */
    protected int[] id;

    private int count;

    /**
     * Finds the components.
     *
     * @param G
     *            the graph
     */
    @SuppressWarnings("unchecked")
    public TarjanSCC(Digraph G) {
        int V = G.V();
        id = new int[V];
        // pre[v] is the visit number of v (-1 not yet visited); low[v] the least visit number
        // reachable from v's subtree through vertices still on the component stack.
        int[] pre = new int[V], low = new int[V];
        Arrays.fill(pre, -1);
        boolean[] onStack = new boolean[V];
        // Each vertex is pushed once, when pre marks it visited, so V slots are enough.
        int[] stack = new int[V];
        int sp = 0, visited = 0;
        // An explicit call stack, because state graphs can have paths longer than the thread stack
        // allows for recursion.
        int[] calls = new int[V];
        // edges[v] is v's iterator while v is on the call stack, so returning to v continues with
        // its next successor.
        Iterator<Integer>[] edges = (Iterator<Integer>[]) new Iterator[V];
        for (int s = 0; s < V; s++) {
            // Vertices reached from an earlier start already have their component.
            if (pre[s] >= 0) {
                continue;
            }
            int depth = 0;
            calls[depth++] = s;
            pre[s] = low[s] = visited++;
            stack[sp++] = s;
            onStack[s] = true;
            edges[s] = G.adj(s).iterator();
            while (depth > 0) {
                int v = calls[depth - 1];
                if (edges[v].hasNext()) {
                    int w = edges[v].next();
                    // Only one edge is taken per turn of the loop; an unvisited head becomes the
                    // new top of the call stack, like a recursive call.
                    if (pre[w] < 0) {
                        calls[depth++] = w;
                        pre[w] = low[w] = visited++;
                        stack[sp++] = w;
                        onStack[w] = true;
                        edges[w] = G.adj(w).iterator();
                    } else if (onStack[w]) {
                        // The visit number of w, not its low, is used; a self-loop leaves low[v]
                        // unchanged.
                        low[v] = Math.min(low[v], pre[w]);
                    }
                    continue;
                }
                depth--;
                // Drops the finished vertex's iterator.
                edges[v] = null;
                // Example: edges 0->1, 1->0, 1->2. Vertex 2 finishes first and gets id 0, then
                // {0,1} gets id 1.
                if (low[v] == pre[v]) {
                    // v is the root of a component: everything above it on the stack belongs to it.
                    int w;
                    do {
                        w = stack[--sp];
                        onStack[w] = false;
                        id[w] = count;
                    } while (w != v);
                    count++;
                }
                // Passes the finished child's low to its parent, as a recursive call would on
                // return.
                if (depth > 0) {
                    int parent = calls[depth - 1];
                    low[parent] = Math.min(low[parent], low[v]);
                }
            }
        }
    }

    /**
     * @return the number of strongly connected components
     */
    public int count() {
        return count;
    }

    /**
     * @param v
     *            a vertex
     * @return the id of v's component, in 0..count()-1
     */
    public int id(int v) {
        return id[v];
    }
}
