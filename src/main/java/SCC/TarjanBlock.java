package SCC;

import PBN.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TarjanBlock extends TarjanSCC {

    // Limits on the size of each SCC and on the number of control nodes of an SCC.
    private final int maxSCCSize = 30;
    private final int minSCCSize = 10;
    private final int ignoreSize = 2;

    private int MAX_EXTERNAL_NODES = 3;

    // List for saving the SCCs, the control nodes
    protected List<List> controlNodes, components;
    protected List<Integer> credits;
    protected List<List> parents;
    protected List<Integer> leaves,firstOrderLeaves;
    protected List<List> orderedLeaves;

    private Digraph G;

    /**
     * The order matters: control nodes are looked up by SCC index, so components must be filled
     * first.
     */
    public TarjanBlock(Digraph G) {
        super(G);
        this.G = G;
        this.computeSCCs();
        this.computeControlNode();
    }

    public Digraph getG() {
        return G;
    }

    public List<Integer> getLeaves(){
        return leaves;
    }

    public List<Integer> getFirstOrderLeaves(){
        return firstOrderLeaves;
    }

    public List<List> getOrderedLeaves(){
        return orderedLeaves;
    }

    /**
     * Compute the control nodes
     */
    private void computeControlNode() {


        int M = components.size();
        // List for saving the control nodes of each scc
        controlNodes = new ArrayList<List>();

        parents = new ArrayList<List>();

        for (int i = 0; i < M; i++) {
            List<Integer> element = new ArrayList<Integer>();
            controlNodes.add(element);
            parents.add(new ArrayList<Integer>());
        }

        // each node
        for (int i = 0; i < G.V(); i++) {

            // children
            for (int w : G.adj(i)) {
                // idd is the scc index that the node w belongs to.
                int idd = id(w);

                List<Integer> element = components.get(idd);
                List<Integer> controlList = controlNodes.get(idd);

                // parent node
                if (!element.contains(i)&&!controlList.contains(i)) {
                    controlNodes.get(idd).add(i);
                    //record the parent Strongly Connected Component ID
                    parents.get(idd).add(id(i));
                }

            }

        }
        // saving memory.
        // request garbage collection of unused elements
        System.gc();
    }

    /**
     * Credit is the depth in the SCC DAG: an SCC with no control nodes gets 0, any other gets 1
     * plus the highest credit among its parents. With parents of credit 0 and 2, the result is 3.
     */
    public void computeCredit(){

        credits = new ArrayList<Integer>();

        int M = components.size();

        for (int i=0;i<M;i++){
            if (controlNodes.get(i).isEmpty())
                credits.add(0);
            else credits.add(-1);
        }

        boolean notDone = true;
        // Repeats until no SCC is still waiting on an uncomputed parent. If a parent cycle
        // remained, as can happen after merging, this would never end.
        while (notDone){
            notDone = false;
            for (int i=0;i<M;i++){
                if (credits.get(i)==-1){
                    List<Integer> element = parents.get(i);
                    int max = 0;
                    for (int p: element) {
                        if(credits.get(p)==-1){
                            // if the credit of one parent SCC
                            // has not been computed yet,
                            // the credit of current SCC cannot be computed,
                            // we need to shift to compute next SCC.
                            notDone = true;
                            // -2 marks the entry as skipped for this pass; a real maximum is never
                            // negative, because credits start at 0.
                            max = - 2;
                            break;
                        }
                        if (max < credits.get(p)){
                            max = credits.get(p);
                        }
                    }
                    if (max!=-2){
                        // Replaces the entry at position i; the remove and add pair keeps the list
                        // positions aligned with the SCC indices.
                        credits.remove(i);
                        credits.add(i,max+1);
                    }
                }
            }
        }
    }

    public List<List> getControlnodes() {
        return controlNodes;
    }

    public List<List> getSCCs() {
        return components;
    }

    public List<Integer> getCredits() {
        return credits;
    }

    private void computeSCCs() {
        int V = G.V();
        int M = this.count();

        // List for saving the SCC
        components = new ArrayList<List>();


        for (int i = 0; i < M; i++) {
            List<Integer> element = new ArrayList<Integer>();
            components.add(element);
        }

        for (int v = 0; v < V; v++)
            components.get(id(v)).add(v);

    }

    /**
     * Splitting and merging turn the groups into size-bounded blocks that need not be strongly
     * connected; id[] is rewritten to match afterwards.
     */
    public void reArrangeSCCs() {
        int size = 0;
        int half = 0;

        // split large scc
        int sccl = components.size();
        for (int i=0;i<sccl;i++) {
            List<Integer> element = components.get(i);
            half = element.size();

            // Moves the first half into a new group at the end, then rechecks the same index,
            // because the remaining half may still be above maxSCCSize. For example, 70 nodes
            // leave 35, and that is split again into 18 and 17.
            if (half > maxSCCSize) {
                half = half /2;
                List<Integer> partial = new ArrayList<Integer>();
                for (int j=0; j< half;j++) {
                    partial.add(element.get(0));
                    element.remove(0);
                }
                components.add(partial);
                i--;
                sccl++;
            }
        }

        // merge small scc
        int secondS = - 1;
        sccl = components.size();
        for (int i=0;i<sccl;i++) {
            List<Integer> element = components.get(i);
            size = element.size();

            // Small groups are paired: the first one found is remembered in secondS, and the next
            // small one takes its nodes in.
            if (size < minSCCSize){
                if (secondS!=-1) {
                    List<Integer> second = components.get(secondS);
                    for (int j = 0; j < second.size(); j++) {
                        element.add(second.get(j));
                    }
                    components.remove(secondS);
                    secondS = -1;
                    // Moving back by two covers the index shift caused by the removal and
                    // re-examines the merged group, which may still be small.
                    i=i-2;
                    sccl--;
                }else {
                    secondS = i;
                }
            }
        }

        for (int i = 0; i < components.size(); i++) {
            List<Integer> element = components.get(i);
            for (int j = 0; j < element.size(); j++) {
                // Groups are renumbered by list position, so the node-to-group map must be rebuilt
                // before control nodes are recomputed.
                id[element.get(j)] = i;
            }
        }
        computeControlNode();
    }

    /**
     * Returns 1 if the two groups were merged and 0 otherwise. The indices above id2 shift down by
     * one, and id[] is not updated here.
     */
    public int mergeComponents(int id1, int id2) {

        int credit1 = credits.get(id1);
        int credit2 = credits.get(id2);

        int diff = Math.abs(credit1 - credit2);

        // Only distinct groups whose credits differ by at most 1 are merged.
        if ((id1 != id2)&&diff<=1) {
            List compo1 = components.get(id1);
            List compo2 = components.get(id2);
            compo1.addAll(compo2);

            components.remove(id2);

            compo1 = parents.get(id1);
            compo2 = parents.get(id2);
            compo1.addAll(compo2);

            parents.remove(id2);

            compo1 = controlNodes.get(id1);
            compo2 = controlNodes.get(id2);
            compo1.addAll(compo2);

            controlNodes.remove(id2);

            // The merged group keeps the smaller of the two credits.
            if (credit1 > credit2) {
                credits.remove(id1);
                credits.add(id1, credit2);
            }
            credits.remove(id2);

            return 1;
        }

        return 0;
    }

    /**
     * Any group bigger than ignoreSize with more than MAX_EXTERNAL_NODES control nodes takes in
     * every group those control nodes belong to.
     */
    public void checkExternalNodes(){
        for (int i=0;i<components.size();i++){
            if (components.get(i).size()>ignoreSize){
                List<Integer> element = controlNodes.get(i);
                if (element.size()>MAX_EXTERNAL_NODES){
                    List<Integer> externalSCC = new ArrayList<>();
                    for (int w:element){
                        if (!externalSCC.contains(id[w]))
                            externalSCC.add(id[w]);
                    }
                    Collections.sort(externalSCC);

                    element = components.get(i);
                    // Removal goes from the highest index down so that earlier indices stay valid.
                    // If i is among those indices, the group is removed after absorbing itself.
                    for (int j=externalSCC.size()-1;j>=0;j--){
                        element.addAll(components.get(externalSCC.get(j)));
                        components.remove((int)externalSCC.get(j));
                    }
                    // update the id[] value for each node in each new scc
                    for (int j = 0; j < components.size(); j++) {
                        element = components.get(j);
                        for (int k = 0; k < element.size(); k++) {
                            id[element.get(k)] = j;
                        }
                    }
                    computeControlNode();
                    // After a merge, the scan restarts from 0, because indices and control nodes
                    // have all changed.
                    i=-1;
                }
            }
        }
    }

    /**
     * Collects the control nodes plus every node in the groups those nodes belong to, going only
     * one level up.
     */
    public List<Integer> getAncestors(int SCCID){
        List<Integer> ancestors = new ArrayList<Integer>();
        List<Integer> newID = new ArrayList<Integer>();
        ancestors.addAll(controlNodes.get(SCCID));
        newID.addAll(controlNodes.get(SCCID));


        while(newID.size()>0){
            int currentNode = newID.get(0);
            int newComponent = id(currentNode);
            List<Integer> element = components.get(newComponent);
            for (int e:element) {
                if (!ancestors.contains(e)){
                    ancestors.add(e);
                    newID.add(e);
                }
            }
            newID.remove(0);
        }
        return ancestors;
    }

    /**
     * Like getAncestors, but it also follows each group's own control nodes, so it collects the
     * full upstream closure.
     */
    public List<Integer> getAllAncestors(int SCCID){
        List<Integer> ancestors = new ArrayList<Integer>();
        List<Integer> newID = new ArrayList<Integer>();
        ancestors.addAll(controlNodes.get(SCCID));
        newID.addAll(controlNodes.get(SCCID));

        while(newID.size()>0){
            int currentNode = newID.get(0);
            int newComponent = id(currentNode);
            List<Integer> element = components.get(newComponent);
            for (int e:element) {
                if (!ancestors.contains(e)){
                    ancestors.add(e);
                    newID.add(e);
                }
            }
            List<Integer> parent = controlNodes.get(newComponent);
            for (int e:parent) {
                if (!ancestors.contains(e)){
                    ancestors.add(e);
                    newID.add(e);
                }
            }
            newID.remove(0);
        }
        return ancestors;
    }


    /**
     * @param property: the property to be checked; its positive and negative nodes are never treated as leaves
     * @return: the total number of removed leaf nodes
     */
    public int removingLeaves(Property property) {
        List<Integer> positiveIndex = property.getPositiveIndex();
        List<Integer> negativeIndex = property.getNegativeIndex();

        // Lists to record the detected leaves
        leaves = new ArrayList<>();
        firstOrderLeaves = new ArrayList<>();
        orderedLeaves = new ArrayList<>();

        int V = G.V();

        // list to record the list of child for each node
        List<List> children = new ArrayList<>();

        // A boolean variable,
        // if there is no more new leaves can be recorded from the graph,
        // this variable will equal to be false.
        // Otherwise, when one or more new leaves being recorded,
        // it will be true
        boolean newLeave = true;

        for (int v = 0; v < V; v++) {
            List<Integer> child = new ArrayList<Integer>();
            // adding each children node of the current node (v) into the list
            Bag<Integer> adj = (Bag<Integer>) G.adj(v);
            for (int w : adj)
                child.add(w);
            if (child.isEmpty() && !positiveIndex.contains(v) && !negativeIndex.contains(v)) {
                leaves.add(v);
                firstOrderLeaves.add(v);
            }
            children.add(child);
        }
        orderedLeaves.add(firstOrderLeaves);

        while (newLeave) {
            // always setting the boolean value to be false at first.
            // if there are one or more new leaves can be detected,
            // we need to check it again.
            newLeave = false;
            List<Integer> element = new ArrayList<Integer>();
            // This step is quadratic in graph size per pass: each known leaf is removed from every
            // child list.
            for (int i = 0; i < leaves.size(); i++) {
                for (int v = 0; v < V; v++) {
                    List<Integer> child = children.get(v);
                    if (child.contains(leaves.get(i))) {
                        // every copy of a duplicate edge goes
                        child.removeAll(List.of(leaves.get(i)));
                    }
                }
            }
            for (int v = 0; v < V; v++) {
                List<Integer> child = children.get(v);
                if (!leaves.contains(v) && child.isEmpty() && !positiveIndex.contains(v) && !negativeIndex.contains(v)) {
                    leaves.add(v);
                    element.add(v);
                    newLeave = true;
                }
            }

            // Each pass that finds new leaves adds one layer, so orderedLeaves.get(k) holds the
            // nodes that became leaves in pass k.
            if (newLeave)
                orderedLeaves.add(element);

        }

        Collections.sort(leaves);

        return leaves.size();
    }

    /**
     * Same peeling as the Property version, without exempting any nodes, and it prints a summary.
     */
    public int removingLeaves() {

        // Lists to record the detected leaves
        leaves = new ArrayList<Integer>();
        firstOrderLeaves = new ArrayList<>();
        orderedLeaves = new ArrayList<>();

        int V = G.V();

        // List to record the list of child for each node
        List<List> children = new ArrayList<List>();

        // A boolean variable,
        // if there is no more new leaves can be recorded from the graph,
        // this variable will equal to be false.
        // Otherwise, when one or more new leaves being recorded,
        // it will be true
        boolean newLeave = true;

        for (int v = 0; v < V; v++) {
            List<Integer> child = new ArrayList<Integer>();
            // adding each children node of the current node (v) into the list
            Bag<Integer> adj = (Bag<Integer>) G.adj(v);
            for (int w : adj)
                child.add(w);
            if (child.isEmpty()){
                leaves.add(v);
                firstOrderLeaves.add(v);
            }

            children.add(child);
        }

        orderedLeaves.add(firstOrderLeaves);

        while (newLeave) {
            // always setting the boolean value to be false at first.
            // if there are one or more new leaves can be detected,
            // we need to check it again.
            newLeave = false;
            List<Integer> element = new ArrayList<Integer>();
            for (int i = 0; i < leaves.size(); i++) {
                for (int v = 0; v < V; v++) {
                    List<Integer> child = children.get(v);
                    if (child.contains(leaves.get(i))) {
                        child.removeAll(List.of(leaves.get(i)));
                    }
                }
            }
            for (int v = 0; v < V; v++) {
                List<Integer> child = children.get(v);
                if (!leaves.contains(v) && child.isEmpty()) {
                    leaves.add(v);
                    element.add(v);
                    newLeave = true;
                }
            }

            if (newLeave)
                orderedLeaves.add(element);
        }
        Collections.sort(leaves);

        System.out.print("Finish detecting leaves. "+ leaves.size()+" leaves are detected. "+firstOrderLeaves.size()+" first order leaves are detected.\nThe detected leaves are:\t");
        for (int w:leaves)
            System.out.print(w+" ");

        System.out.println();

        return leaves.size();
    }

    /**
     * Prints the graph of groups in DOT form: one edge from each distinct parent group into group
     * i.
     */
    public void exportGraph() {
        System.out.println("digraph {");
        List<Integer> myElement = new ArrayList<Integer>();
        for (int i = 0; i < controlNodes.size(); i++) {
            List<Integer> element = controlNodes.get(i);
            for (int w : element) {
                if (!myElement.contains(id(w))) {
                    myElement.add(id(w));
                }
            }

            for (int w : myElement) {
                System.out.println(w + "->" + i + ";");
            }
            myElement.clear();
        }
        System.out.println("}");
    }


    public static void main(String[] args) {
        String graphFile = "PBN_97_V7_number.gra";
        In in = new In(graphFile);
        Digraph G = new Digraph(in);
        TarjanBlock block = new TarjanBlock(G);

        block.computeCredit();

        List<List> controlNodes = block.getControlnodes();

        List<List> SCCs = block.getSCCs();

        List<Block> blocks = new ArrayList<Block>();


        System.out.println("SCC ID : nodes in this SCC - control nodes of this SCC --credit.");
        for (int i = 0; i < controlNodes.size(); i++) {
            List<Integer> element = SCCs.get(i);
            System.out.print("SCC " + i + ": ");
            for (int w : element)
                System.out.print(w + " ");
            System.out.print("- ");
            element = controlNodes.get(i);
            for (int w : element) {
                System.out.print(w + " ");
            }
            System.out.print("- " + block.credits.get(i));
            System.out.println();
            Block blockElement = new Block(i, block.credits.get(i), SCCs.get(i), element);
            blocks.add(blockElement);
        }

        Collections.sort(blocks);

        for (Block b : blocks)
            b.print();
    }
}
