/*
 * Tests two tracing helpers by capturing what they print to standard output. The first test steps
 * a Debug instance through setting and clearing categories. It checks that a message or a byte
 * dump appears only while its category is on, and that OPTS_OFF turns tracing off. The second test
 * does the same for Krb5Debug levels and checks that the constructor's prefix appears in the
 * output. It clears the levels in a finally block, because Krb5Debug.on is queried statically.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Krb5Debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

    /**
     * System.out is swapped for a buffer and restored in finally even if the action throws, so
     * later tests print normally.
     */
    static String captureOut(Runnable action) {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            action.run();
        } finally {
            System.setOut(saved);
        }
        return buf.toString();
    }

    @Test
    void jgssDebugTracesTheCategoriesSet() {
        Debug debug = new Debug();
        // no property: the application category only
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(debug.on(Debug.OPTS_CAT_MARSHAL));
        assertEquals("", captureOut(() -> debug.out(Debug.OPTS_CAT_MARSHAL, "hidden")));

        debug.set(Debug.OPTS_CAT_MARSHAL);
        assertTrue(debug.on(Debug.OPTS_CAT_MARSHAL));
        assertTrue(captureOut(() -> debug.out(Debug.OPTS_CAT_MARSHAL, "wrapping")).contains("wrapping"));
        // A byte dump is expected to start with an offset and then the bytes in spaced hex.
        assertTrue(captureOut(() -> debug.out(Debug.OPTS_CAT_MARSHAL, new byte[] {0x41, 0x0F}))
                .contains("0000: 41 0F"));

        debug.unset(Debug.OPTS_CAT_MARSHAL);
        assertFalse(debug.on(Debug.OPTS_CAT_MARSHAL));
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        assertTrue(debug.toString().startsWith(Debug.class.getName()));
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
    }

    @Test
    void krb5DebugTracesTheLevelsSet() {
        Krb5Debug debug = new Krb5Debug("[test]");
        // no property: every level off
        assertFalse(Krb5Debug.on());
        assertEquals("", captureOut(() -> debug.out(Krb5Debug.KDC, "hidden")));
        try {
            // Levels are set through an instance but read through the static on(), so they outlive
            // this object. The finally block clears them so other tests start with tracing off.
            debug.set(Krb5Debug.KDC);
            assertTrue(Krb5Debug.on(Krb5Debug.KDC));
            String text = captureOut(() -> debug.out(Krb5Debug.KDC, "sending"));
            assertTrue(text.contains("[test]") && text.contains("sending"), text);
            assertTrue(captureOut(() -> debug.out(Krb5Debug.KDC, new byte[] {1, 2})).contains("01 02"));
            // An unknown level is expected to be ignored rather than switching tracing on.
            debug.set(99);
            assertFalse(Krb5Debug.on(99));
        } finally {
            debug.unset(Krb5Debug.ALL);
        }
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));
        // With no level left on, toString is expected to give an empty string.
        assertEquals("", debug.toString());
    }
}
