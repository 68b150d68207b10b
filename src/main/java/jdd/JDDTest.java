/*
 * Exercises the JDD decision-diagram bindings over CUDD: it loads a PBN model and builds one
 * diagram per function expression. For each diagram it forms a cube from not-variable-0, variable
 * 1 and variable 2, restricts the diagram by that cube and prints the result. Reference counts are
 * printed after each operation. CUDD is closed down on both the normal path and the load-failure
 * path.
 */
package jdd;

import functionLib.AssaException;

import parser.Expression;
import parser.Model;

import userInterface.AssaConsoleLog;
import userInterface.AssaLog;

public class JDDTest {
	public static void main(String[] args) {

		System.out.println("\nTest program for JDD\n====================");

		JDD.InitialiseCUDD();
		JDDVars vars = new JDDVars();
		AssaLog assalog = new AssaConsoleLog();

		Model m = new Model(assalog);
		try {
			m.loadModel("model/highLevel.pbn");
		} catch (AssaException | parser.Error ee) {
			ee.printStackTrace();
			// nothing to build without the model
			JDD.CloseDownCUDD();
			return;
		}

		for (Expression ee : m.getFunctions()) {
			vars.addVar(JDD.DD_CreateFromExpression(ee));
		}

		JDDNode a = null;
		JDDNode b = null;
		JDDNode c = null;
		JDDNode cube = null;
		JDDNode d = null;
		JDDNode e = null;

		// The cube is rebuilt from the same variables in every iteration, so the printed counts
		// show how each And, Not and Restrict changes them.
		for (int i = 0; i < vars.getNumVars(); i++) {
			b = JDD.Var(0);
			c = JDD.Var(1);
			System.out.println("b=" + DebugJDD.getRefCount(b) + ", c=" + DebugJDD.getRefCount(c));
			d = JDD.Not(b);
			System.out.println(
					"b=" + DebugJDD.getRefCount(b) + ", c=" + DebugJDD.getRefCount(c) + ", d=" + DebugJDD.getRefCount(d));
			e = JDD.And(d, c);
			System.out.println("e=" + DebugJDD.getRefCount(e) + ", d=" + DebugJDD.getRefCount(d) + ", c=" + DebugJDD.getRefCount(c));
			b = JDD.Var(2);
			System.out.println("b=" + DebugJDD.getRefCount(b));
			cube = JDD.And(e, b);
			System.out.println("e=" + DebugJDD.getRefCount(e) + ", b=" + DebugJDD.getRefCount(b) + ", cube=" + DebugJDD.getRefCount(cube) + ", c="
					+ DebugJDD.getRefCount(c));
			a = vars.getVar(i);
			// a gets one extra reference in each iteration before Restrict, and the printed count
			// shows it next to the reference held by vars.
			JDD.Ref(a);
			System.out.println("a=" + DebugJDD.getRefCount(a));
			System.out.println("Number nodes=" + JDD.GetNumNodes(a) + ", Number terminals=" + JDD.GetNumTerminals(a)
					+ ", Number path=" + JDD.GetNumPaths(a));
			// Writes one dot file per function, named Num_i.dot, to the working directory.
			JDD.ExportDDToDotFile(a, "Num_" + i + ".dot");
			b = JDD.Restrict(a, cube);
			System.out.println("b=" + DebugJDD.getRefCount(b) + ", a=" + DebugJDD.getRefCount(a) + ", cube=" + DebugJDD.getRefCount(cube));
			System.out.println(b.isConstant() + " " + b.getValue());
			JDD.Deref(b);
			System.out.println("b=" + DebugJDD.getRefCount(b) + ", a=" + DebugJDD.getRefCount(a) + ", cube=" + DebugJDD.getRefCount(cube));
		}
		vars.derefAll();
		// These counts are read after derefAll and refer to the nodes left from the last
		// iteration.
		System.out.println("a=" + DebugJDD.getRefCount(a) + ", b=" + DebugJDD.getRefCount(b) + "c=" + DebugJDD.getRefCount(c) + "cube="
				+ DebugJDD.getRefCount(cube));
		JDD.CloseDownCUDD();

		System.out.println();
	}
}
