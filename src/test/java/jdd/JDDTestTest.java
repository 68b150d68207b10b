package jdd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Runs JDDTest on model/highLevel.pbn and checks the reference-count rule it relies on. */
class JDDTestTest {
	@Test
	void runsToTheEndAndWritesDotFiles() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buf, true));
			JDDTest.main(new String[0]);
			System.setOut(old);
			String out = buf.toString();
			assertTrue(out.contains("Number nodes="), out);
			assertTrue(out.contains("Number terminals="), out);
			assertTrue(out.contains("Number path="), out);
			assertTrue(new File("Num_0.dot").isFile());
		} finally {
			System.setOut(old);
			File[] dots = new File(".").listFiles((d, name) -> name.matches("Num_\\d+\\.dot"));
			for (File f : dots) {
				f.delete();
			}
		}
	}

	@Test
	void operationsTakeOverTheirArguments() {
		JDD.InitialiseCUDD();
		JDDNode b = JDD.Var(0);
		JDDNode c = JDD.Var(1);
		JDD.Ref(c);
		JDDNode e = JDD.And(JDD.Not(b), c);
		assertEquals(0, DebugJDD.getRefCount(b));
		assertEquals(1, DebugJDD.getRefCount(c));
		assertEquals(1, DebugJDD.getRefCount(e));
		JDD.Deref(c);
		JDD.Deref(e);
		assertEquals(0, DebugJDD.getRefCount(e));
		JDD.CloseDownCUDD();
	}
}
