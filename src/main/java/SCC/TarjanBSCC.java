package SCC;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to check out the bottom SCCs from a graph
 */

public class TarjanBSCC extends TarjanSCC {

    // the graph used to find bottom SCC
    private Digraph G;

    // the number of bottom SCC
    private int numBSCC;

    // one list to record all bottom SCCs for a graph, and
    // and each element represents one bottom SCC,
    // which is another list of node number in current bottom SCC.
    List<List<Integer>> bscc;

    public TarjanBSCC(Digraph G) {
        super(G);
        this.G = G;
    }

    /**
     * To check out all bottom SCC for this graph. Each SCC will be checked.
     * If there is no edge from one node in a SCC to another node in another SCC,
     * then this SCC should be recorded as bottom SCC.
     */
    public void checkBSCC() {

        // Recreated on each call, but numBSCC is not reset, so a second call makes numBSCC larger
        // than bscc.size().
        this.bscc = new ArrayList<List<Integer>>();

        int V = G.V();
        int M = this.count();

        // One list per SCC index; id(v) must lie in 0..count()-1 for the indexing below to hold.
        List[] components = new List[M];
        for (int i = 0; i < M; i++) {
            components[i] = new ArrayList<Integer>();
        }

        // Going through the graph to check out all SCC in TarjanSCC.
        for (int v = 0; v < V; v++) {
            components[id(v)].add(v);
        }

        // checking out each SCC
        for (int i = 0; i < M; i++) {
            List<Integer> currentSCC = components[i];
            boolean notBSCC = false;
            for (int v : currentSCC) {
                // Checking out each node in one SCC
                Iterable<Integer> children = G.adj(v);

                // Make sure all nodes that the current node's children
                // in same SCC as current node (v)
                for (int child : children) {
                    // A single edge leaving the SCC is enough to rule it out as bottom, so the
                    // scan stops at the first one.
                    if (!(currentSCC.contains(child))) {
                        // if one child of current node is not in same SCC with v,
                        // it must not be BSCC.
                        notBSCC = true;
                        break;
                    }
                }

                // if current SCC does not be BSCC, then jump to check next SCC
                if (notBSCC)
                    break;
            }

            // It is sure that current SCC must be a BSCC.
            if (!notBSCC) {
                bscc.add(currentSCC);
                numBSCC++;
            }
        }
    }

    /**
     * To get the total number of bottom SCCs in the graph
     * @return: the total number of BSCCs in the graph
     */
    public int getNumBSCC() {
        return numBSCC;
    }

    public static void main(String[] args) {

        In in = new In(args[0]);
        Digraph G = new Digraph(in);
        TarjanBSCC scc = new TarjanBSCC(G);

        scc.checkBSCC();

        for (int i = 0; i < scc.getNumBSCC(); i++) {
            for (int v : scc.bscc.get(i))
                StdOut.print(v + " ");
            StdOut.println();
        }
    }

    /**
     * Takes the graph file name as a single String instead of an array; this variant also writes
     * the bottom SCCs to the file named by bsccName.
     */
    public static void main(String args, String bsccName) {

        In in = new In(args);
        Digraph G = new Digraph(in);
        TarjanBSCC scc = new TarjanBSCC(G);

        File bsccFile = new File(bsccName);
        PrintWriter pw = null;
        try {
            // Autoflush is on, so each println is written through immediately.
            pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(bsccFile)), true);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }

        pw.println("For model" + bsccName + ", the bottom sccs are:");

        scc.checkBSCC();

        StdOut.println("The bottom SCCs are listed below.");
        for (int i = 0; i < scc.getNumBSCC(); i++) {
            for (int v : scc.bscc.get(i)) {
                StdOut.print(v + " ");
                pw.print(v + " ");
            }
            StdOut.println();
            pw.println();
        }
        pw.close();
    }
}
