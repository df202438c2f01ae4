/*
 * Runs Main's commands through TestSupport.runMain and checks what they print and write. The
 * checks cover the three entries of the test command in the dated file of the "jpos" profile and
 * the two conversions to and from %XX escapes. They also cover moving loader entries out to a .ser
 * file, merging them back in, and replacing the whole registry with them.
 */
package com.wn.retail.util.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class MainTest
{
    @Test
    public void testCommandWritesItsThreeEntries() throws Exception
    {
        File dir = TestSupport.emptyDir("main-test");
        // The test command writes to the "jpos" profile, so that profile is enabled here.
        TestSupport.writeSettings("jpos.enabled=true\njpos.diagnostics.directory=" + dir.getPath() + "\n");
        TestSupport.runMain("test");
        String text = new String(Files.readAllBytes(DiagnosticTest.todaysFile(dir).toPath()), "UTF-8");
        assertTrue(text.contains("|106|E_ILLEGAL|10232|| This is the first entry. This error is not usual"));
        assertTrue(text.contains("|113|E_BUSY|4711|| BUSY because of waiting"));
        assertTrue(text.contains("|111|E_NULL|0||java.lang.NullPointerException"));
    }

    @Test
    public void convertCommandsEscapeAndRestore() throws Exception
    {
        assertTrue(TestSupport.runMain("convert1", "a|b%c").contains("to %XX \nresults in:'a%7cb%25c'"));
        // Both %7C in upper case and %25 must decode, while the incomplete %4 at the end is kept
        // as it is.
        assertTrue(TestSupport.runMain("convert2", "a%7Cb%25c%4").contains("from %XX \nresults in:'a|b%c%4'"));
    }

    @Test
    public void readjclWritejclAndImportserMoveEntriesThroughTheSerFile() throws Exception
    {
        String ser = "target/main-entries.ser";
        TestSupport.setEntries(new String[][] { { "A", "productName", "a1" }, { "B" } });
        // A and B are saved, with A holding a1.
        assertTrue(TestSupport.runMain("readjcl", ser).contains("OK, 2 entries saved."));

        TestSupport.setEntries(new String[][] { { "A", "productName", "a2" }, { "C" } });
        // The registry now holds A (a2) and C. Importing adds B as new and sets A back to a1,
        // while C stays, which gives 3 entries.
        String printed = TestSupport.runMain("importser", ser);
        assertTrue(printed, printed.contains("OK, 1 entry loaded.") && printed.contains("OK, 1 entry modified."));
        assertEquals(3, TestSupport.registry().getSize());
        assertEquals("a1", TestSupport.property("A", "productName"));

        // writejcl replaces the registry with the saved A and B, so C is gone, and it writes the
        // config file.
        TestSupport.runMain("writejcl", ser);
        assertEquals(2, TestSupport.registry().getSize());
        assertFalse(TestSupport.registry().hasJposEntry("C"));
        assertTrue(TestSupport.registry().hasJposEntry("B"));
        assertTrue(new File("target/test-jpos.cfg").length() > 0);
    }
}
