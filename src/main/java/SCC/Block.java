package SCC;

import java.util.Comparator;
import java.util.List;

/**
 * This class is used in the TarjanBlock class.
 * It records the information of one SCC, which is include
 * this SCC's identification number ID,
 * this SCC's credit number credit,
 * the nodes in this SCC SCCNodes,
 * the control nodes of this SCC controlNodes.
 */

public class Block implements Comparator<Block>, Comparable<Block> {

    public int ID, credit;

    public List<Integer> SCCNodes;

    public List<Integer> controlNodes;

    /**
     * @param ID: the identification number of this SCC
     * @param credit: the credit number of this SCC
     * @param SCCNodes: the list of all nodes in this SCC
     * @param controlNodes: the list of all control nodes of this SCC
     */
    public Block(int ID, int credit, List<Integer> SCCNodes, List<Integer> controlNodes) {
        this.ID = ID;
        this.credit = credit;
        this.SCCNodes = SCCNodes;
        this.controlNodes = controlNodes;
    }

    /**
     * This function is to merge the SCC contained in the input block with the current block,
     * the credit number and control nodes of the merged block will be also adjusted.
     * @param toMerge: the block to be merged
     */
    public void mergeBlock(Block toMerge) {
        // The merged block keeps the smaller credit of the two; ordering by compare and compareTo
        // then places it at the lower of the two positions.
        if (credit > toMerge.credit) {
            credit = toMerge.credit;
        }
        for (int i = 0; i < toMerge.SCCNodes.size(); i++) {
            // contains() is a linear scan, so merging costs roughly the product of both list
            // sizes; duplicates are skipped so each node appears once.
            if (!SCCNodes.contains(toMerge.SCCNodes.get(i))) {
                SCCNodes.add(toMerge.SCCNodes.get(i));
            }
        }

        for (int i = 0; i < toMerge.controlNodes.size(); i++) {
            if (!controlNodes.contains(toMerge.controlNodes.get(i))) {
                controlNodes.add(toMerge.controlNodes.get(i));
            }
        }

        // After merging, a control node that now sits inside the merged SCC is no longer external
        // and is dropped.
        for (int i = 0; i < controlNodes.size(); i++) {
            if (SCCNodes.contains(controlNodes.get(i))) {
                // remove(int) removes by position, not by value, since i is a primitive int.
                controlNodes.remove(i);
                // Step back one index because remove(i) shifts the remaining elements left;
                // without it the next element would be skipped.
                i--;
            }
        }
    }

    /**
     * To update the ID and credit number of this current block
     * @param ID: updated identification number for current block
     * @param credit: updated credit number for current block
     */
    public void updateIDCredit(int ID, int credit) {
        this.ID = ID;
        this.credit = credit;
    }

    /**
     * To print out the SCC contained in this block, control nodes of this SCC and credit number of this SCC.
     */
    public void print() {
        System.out.print(ID + " : ");
        for (Integer i : SCCNodes)
            System.out.print(i + " ");
        System.out.print("- ");
        for (Integer i : controlNodes)
            System.out.print(i + " ");
        System.out.println("~~ " + credit);
    }

    /**
     * To get the total number of nodes in current block,
     * include all nodes in SCCs and number of control nodes.
     * @return: the total number of nodes in current block
     */
    public int getSize() {
        // Counts control nodes as well, so a block with 4 SCC nodes and 2 control nodes has size
        // 6.
        return SCCNodes.size() + controlNodes.size();
    }

    /**
     * Comparing the credit number two blocks and return one integer to explain which block got bigger,
     * whose credit number is less than the other,
     * and these two block are the input parameters.
     * @param o1: first Block,
     * @param o2: second Block
     * @return return a negative integer if o1 is less than o2,
     * return a positive integer if o1 is greater than o2
     * return 0 if o1 is equal to o2
     */
    public int compare(Block o1, Block o2) {
        if (o1.credit < o2.credit)
            return -1;
        if (o1.credit == o2.credit)
            return 0;
        return 1;
    }

    /**
     * Comparing the credit number of current block with
     * the credit number of the input parameter, another block.
     * @param o: another block will be compared
     * @return: return a negative integer if this block is less than o,
     * return a positive integer if this block is greater than o
     * return 0 if this block is equal to o
     */
    public int compareTo(Block o) {
        if (credit < o.credit)
            return -1;
        if (credit == o.credit)
            return 0;
        return 1;
    }
}
