/*
 * Runs What.main with standard output sent to a buffer and expects exactly two printed lines, each
 * starting with @(#).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class WhatTest {

    @Test
    public void printsItsTwoIdentificationLines() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            What.main(new String[0]);
        } finally {
            // Restored in finally so that output from later tests still reaches the console even
            // if main throws.
            System.setOut(out);
        }
        String[] lines = printed.toString().trim().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("@(#)") && lines[1].startsWith("@(#)"));
    }
}
