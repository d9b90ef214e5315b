/*
 * Checks that Logger.trace prints its caller's class, method and line, then " | " and the message.
 */
package lm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LoggerTest {

	@Test
	void traceNamesItsCaller() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// The expected line is two below this one, where Logger.trace is called, so these lines
		// must keep their spacing.
		int line = new Throwable().getStackTrace()[0].getLineNumber() + 2;
		try {
			Logger.trace("hello");
		} finally {
			System.setOut(out);
		}
		assertEquals("lm.LoggerTest.traceNamesItsCaller(" + line + ") | hello" + System.lineSeparator(), printed.toString());
	}
}
