/*
 * Runs JDDTest.main with standard output captured, checks that it prints node, terminal and path
 * counts and writes Num_0.dot. Afterwards it deletes every Num_<digits>.dot file from the working
 * directory.
 */
package jdd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Runs JDDTest on model/highLevel.pbn. */
class JDDTestTest {
	@Test
	void runsToTheEndAndWritesDotFiles() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buf, true));
			JDDTest.main(new String[0]);
			// Output is restored before the asserts so their messages reach the console; the
			// finally block restores it again in case main throws.
			System.setOut(old);
			String out = buf.toString();
			assertTrue(out.contains("Number nodes="), out);
			assertTrue(out.contains("Number terminals="), out);
			assertTrue(out.contains("Number path="), out);
			assertTrue(new File("Num_0.dot").isFile());
		} finally {
			System.setOut(old);
			// Cleanup runs whether or not the asserts pass, removing every numbered dot file main
			// wrote.
			File[] dots = new File(".").listFiles((d, name) -> name.matches("Num_\\d+\\.dot"));
			for (File f : dots) {
				f.delete();
			}
		}
	}
}
