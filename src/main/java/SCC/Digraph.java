package SCC;

/**
 * A directed graph on vertices 0..V-1, kept as one Bag of successors per vertex. Parallel edges and
 * self-loops are allowed.
 */
public class Digraph {

    private final int V;
    private final Bag<Integer>[] adj;

    /**
     * An empty graph.
     *
     * @param V
     *            number of vertices
     */
    @SuppressWarnings("unchecked")
    public Digraph(int V) {
        if (V < 0) {
            throw new IllegalArgumentException("number of vertices is negative: " + V);
        }
        this.V = V;
        // Java cannot create an array of a generic type, so a raw Bag array is cast, hence the
        // unchecked suppression.
        adj = (Bag<Integer>[]) new Bag[V];
        for (int v = 0; v < V; v++) {
            adj[v] = new Bag<Integer>();
        }
    }

    /**
     * Reads a graph file: V, E, then E pairs v w, each an edge from v to w.
     *
     * @param in
     *            the file
     */
    public Digraph(In in) {
        // The vertex count has to come first, because this(...) must be the first statement and
        // reads it as an argument.
        this(in.readInt());
        int edges = in.readInt();
        if (edges < 0) {
            throw new IllegalArgumentException("number of edges is negative: " + edges);
        }
        for (int i = 0; i < edges; i++) {
            // Java evaluates arguments left to right, so the first integer read is the tail v and
            // the second the head w.
            addEdge(in.readInt(), in.readInt());
        }
    }

    /**
     * @return the number of vertices
     */
    public int V() {
        return V;
    }

    /**
     * @param v
     *            tail
     * @param w
     *            head
     */
    public void addEdge(int v, int w) {
        check(v);
        check(w);
        // Only the tail's bag grows, and a repeated pair is kept as a parallel edge.
        adj[v].add(w);
    }

    private void check(int v) {
        if (v < 0 || v >= V) {
            throw new IllegalArgumentException("vertex " + v + " is not in 0.." + (V - 1));
        }
    }

    /**
     * @param v
     *            a vertex
     * @return the heads of v's edges; the object is v's Bag
     */
    public Iterable<Integer> adj(int v) {
        check(v);
        // The live Bag is returned, so edges added later appear in an iterator taken afterwards.
        return adj[v];
    }
}
