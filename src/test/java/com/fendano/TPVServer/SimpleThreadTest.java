/*
 * Tests SimpleThread from the outside: a thread made with (1, 100) must end by itself, and one
 * interrupted right after it starts must print the interrupt message and end.
 */
package com.fendano.TPVServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SimpleThreadTest {

	@Test
	public void endsAfterItsPause() throws Exception {
		long start = System.nanoTime();
		SimpleThread thread = new SimpleThread(1, 100);
		thread.start();
		thread.join(5000);
		assertFalse(thread.isAlive());
		// 100_000_000 ns is 100 ms, so the thread must not end before that pause passes.
		assertTrue(System.nanoTime() - start >= 100_000_000L);
	}

	@Test
	public void printsAndEndsWhenInterruptedWhileSleeping() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			SimpleThread thread = new SimpleThread(2);
			thread.start();
			thread.interrupt();
			thread.join(1000);
			assertFalse(thread.isAlive());
		} finally {
			// Restored in finally so a failed assertion does not leave System.out captured for
			// later tests.
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("First Thread is interrupted when it is  sleepingjava.lang.InterruptedException"));
	}
}
