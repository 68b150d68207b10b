// Stand-in: replaces the native decision-diagram library (a CUDD binding) named by jdd.JDDTest and
// PBN.OptimizeGPUPBN. It keeps only the members called there and hands the BDD work to JavaBDD's
// pure-Java factory; reference counts are kept per JDDNode handle.
package jdd;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.github.javabdd.BDD;
import com.github.javabdd.BDDFactory;

import parser.Expression;

/**
 * Decision-diagram operations on reference-counted nodes. As in the native library, an operation
 * takes over (releases) one reference of each node argument and returns a node with one new
 * reference; the caller calls {@link #Ref(JDDNode)} first to keep using an argument.
 */
public class JDD {
	private static BDDFactory factory;

	/** Starts the BDD factory; must come before any other call. */
	public static void InitialiseCUDD() {
		factory = BDDFactory.init("java", 10000, 1000);
	}

	/** Shuts the BDD factory down; every node should have been released before. */
	public static void CloseDownCUDD() {
		factory.done();
		factory = null;
	}

	/**
	 * The BDD of one variable.
	 * @param i variable index, from 0
	 * @return a new node with one reference
	 */
	public static JDDNode Var(int i) {
		return new JDDNode(var(i));
	}

	/**
	 * Negation; releases b.
	 * @param b the node
	 * @return a new node with one reference
	 */
	public static JDDNode Not(JDDNode b) {
		JDDNode r = new JDDNode(live(b).bdd.not());
		Deref(b);
		return r;
	}

	/**
	 * Conjunction; releases both arguments.
	 * @param a first node
	 * @param b second node
	 * @return a new node with one reference
	 */
	public static JDDNode And(JDDNode a, JDDNode b) {
		JDDNode r = new JDDNode(live(a).bdd.and(live(b).bdd));
		Deref(a);
		Deref(b);
		return r;
	}

	/**
	 * Restricts a to the assignment given by a cube; releases both arguments.
	 * @param a the node
	 * @param cube a conjunction of variables and negated variables
	 * @return a new node with one reference
	 */
	public static JDDNode Restrict(JDDNode a, JDDNode cube) {
		JDDNode r = new JDDNode(live(a).bdd.restrict(live(cube).bdd));
		Deref(a);
		Deref(cube);
		return r;
	}

	/**
	 * Adds one reference.
	 * @param n the node
	 */
	public static void Ref(JDDNode n) {
		live(n).refs++;
	}

	/**
	 * Releases one reference; the BDD is freed with the last one.
	 * @param n the node
	 */
	public static void Deref(JDDNode n) {
		if (--live(n).refs == 0) {
			n.bdd.free();
		}
	}

	/**
	 * The number of nodes of the diagram, terminals included.
	 * @param n the node
	 * @return the count
	 */
	public static int GetNumNodes(JDDNode n) {
		return live(n).bdd.nodeCount() + GetNumTerminals(n);
	}

	/**
	 * The number of terminals of the diagram: 1 for a constant, else 2 (a reduced BDD that is not
	 * constant reaches both).
	 * @param n the node
	 * @return the count
	 */
	public static int GetNumTerminals(JDDNode n) {
		return live(n).isConstant() ? 1 : 2;
	}

	/**
	 * The number of paths from the root to any terminal.
	 * @param n the node
	 * @return the count
	 */
	public static double GetNumPaths(JDDNode n) {
		// JavaBDD counts paths to 1 only; the paths to 0 are the paths to 1 of the negation.
		BDD neg = live(n).bdd.not();
		double paths = n.bdd.pathCount() + neg.pathCount();
		neg.free();
		return paths;
	}

	/**
	 * Writes the diagram in Graphviz dot format: inner nodes labelled with their variable, solid
	 * edges for 1, dashed for 0.
	 * @param n the node
	 * @param file output file
	 */
	public static void ExportDDToDotFile(JDDNode n, String file) {
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(file)))) {
			Map<BDD, Integer> ids = new HashMap<>();
			out.println("digraph \"DD\" {");
			writeDot(live(n).bdd.id(), out, ids);
			out.println("}");
			for (BDD b : ids.keySet()) {
				b.free();
			}
		} catch (IOException ex) {
			System.err.println("Could not write " + file + ": " + ex.getMessage());
		}
	}

	/**
	 * The BDD of an expression over node-index variables (variable i is node i), built by Shannon
	 * expansion over the expression's variables.
	 * @param e the expression
	 * @return a new node with one reference
	 */
	public static JDDNode DD_CreateFromExpression(Expression e) {
		return new JDDNode(expand(e, e.getVariables(), 0, new BitSet()));
	}

	/** The cofactor of e for the values of vars[0..k-1] set in state, expanded on vars[k..]. */
	private static BDD expand(Expression e, List<Integer> vars, int k, BitSet state) {
		if (k == vars.size()) {
			return e.evaluate(state) ? factory.one() : factory.zero();
		}
		int v = vars.get(k);
		state.set(v);
		BDD high = expand(e, vars, k + 1, state);
		state.clear(v);
		BDD low = expand(e, vars, k + 1, state);
		BDD x = var(v);
		BDD r = x.ite(high, low);
		x.free();
		high.free();
		low.free();
		return r;
	}

	/**
	 * Writes the node and, once each, its descendants. A BDD seen before is freed here, a new one is
	 * kept in ids (the caller frees those).
	 */
	private static int writeDot(BDD b, PrintWriter out, Map<BDD, Integer> ids) {
		Integer id = ids.get(b);
		if (id != null) {
			b.free();
			return id;
		}
		id = ids.size();
		ids.put(b, id);
		if (b.isZero() || b.isOne()) {
			out.println(" n" + id + " [shape=box, label=\"" + (b.isOne() ? 1 : 0) + "\"];");
		} else {
			out.println(" n" + id + " [label=\"x" + b.var() + "\"];");
			out.println(" n" + id + " -> n" + writeDot(b.high(), out, ids) + ";");
			out.println(" n" + id + " -> n" + writeDot(b.low(), out, ids) + " [style=dashed];");
		}
		return id;
	}

	/** The variable's BDD, adding variables to the factory as needed. */
	private static BDD var(int i) {
		if (i >= factory.varNum()) {
			factory.setVarNum(i + 1);
		}
		return factory.ithVar(i);
	}

	/** Fails on a node already released, as the native library would misbehave there. */
	private static JDDNode live(JDDNode n) {
		if (n.refs <= 0) {
			throw new IllegalStateException("JDD node used after its last reference was released");
		}
		return n;
	}
}
