/*
 * Checks Diagnostic without its HTTP server. The tests cover how entries of both forms are escaped
 * into today's dated file, which settings leave an instance disabled, and how a log file rotates
 * at its size limit. They also cover how Java frames are dropped from a stack trace and how dated
 * files up to a cut-off day are deleted. Each test writes the settings it needs and works in its
 * own emptied folder under target/. The helpers rebuild the dated file names from the current day,
 * in the form the tests expect Diagnostic to use.
 */
package com.wn.retail.util.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class DiagnosticTest
{
    static File todaysFile(File dir)
    {
        // The name is the year, then the month and day, each followed by an underscore, then the
        // stem WNDiagnostic.out.
        return new File(dir, new SimpleDateFormat("yyyy_MMdd_").format(new Date()) + "WNDiagnostic.out");
    }

    static String daysAgo(int days)
    {
        // The L makes the product a long, so large day counts cannot overflow an int; for example,
        // 3 days is 259200000 ms back from now.
        return new SimpleDateFormat("yyyy_MMdd_").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    static void touch(File file, int bytes) throws Exception
    {
        // Only the length matters, so the file is filled with zero bytes.
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
    }

    @Test
    public void entriesOfBothFormsLandEscapedInTheDatedFile() throws Exception
    {
        File dir = TestSupport.emptyDir("diag-entries");
        TestSupport.writeSettings("lib.enabled=true\nlib.diagnostics.directory=" + dir.getPath() + "\n");
        Diagnostic diagnostic = new Diagnostic("lib", "category1");
        assertTrue(diagnostic.isEnabled());
        // The test expects this text to be put in front of the next entry's message, which gives
        // "first a%7cb%25c" below.
        diagnostic.prependEntry("first ");
        // A '|' in the message becomes %7c and a '%' becomes %25, so '|' stays a field separator
        // only.
        diagnostic.addEntry(106, "E_ILLEGAL", 10232, "a|b%c");
        // The second form adds a program name and an extra number field. The null error name must
        // leave its field empty.
        diagnostic.addEntry("prog", 113, null, 4711, 3, "plain");
        diagnostic.close();
        assertFalse(diagnostic.isEnabled());

        List<String> lines = Files.readAllLines(todaysFile(dir).toPath());
        assertEquals(2, lines.size());
        // Expected fields: an empty first field, a number, an empty program field, one field
        // without '|', then the category and the caller's values.
        assertTrue(lines.get(0), lines.get(0).matches("\\|\\d+\\|\\|[^|]+\\|category1\\|106\\|E_ILLEGAL\\|10232\\|\\|first a%7cb%25c"));
        assertTrue(lines.get(1), lines.get(1).matches("\\|\\d+\\|prog\\|[^|]+\\|category1\\|113\\|\\|4711\\|3\\|plain"));
    }

    @Test
    public void profileWithoutExactTrueOrDirectoryLeavesInstanceDisabled() throws Exception
    {
        // "TRUE" in upper case must not enable a profile, "nodir" has no directory, and "absent"
        // is not in the settings at all.
        TestSupport.writeSettings("upper.enabled=TRUE\nupper.diagnostics.directory=target/diag-off\n"
                + "nodir.enabled=true\n");
        Diagnostic[] disabled = { new Diagnostic("upper", "c"), new Diagnostic("nodir", "c"), new Diagnostic("absent", "c") };
        for (int i = 0; i < disabled.length; i++)
        {
            assertFalse(disabled[i].isEnabled());
            // Entries given to a disabled instance must be dropped without an error and without
            // creating the folder, as the next assertion checks.
            disabled[i].addEntry(1, null, 0, "dropped");
        }
        assertFalse(new File("target/diag-off").exists());

        // This folder has no settings file, so the constructor is expected to print a notice and
        // carry on disabled.
        System.setProperty("WNJavaPOS.PropertiesFiles.dir", TestSupport.emptyDir("diag-nosettings").getPath());
        String printed = TestSupport.printedBy(new Runnable()
        {
            public void run()
            {
                assertFalse(new Diagnostic("upper", "c").isEnabled());
            }
        });
        assertTrue(printed, printed.contains("com.wn.retail.util.diagnostics.properties' has not been found; ignored."));
    }

    @Test
    public void adjustFileLengthRotatesAtLimitAndKeepsNumberedFiles() throws Exception
    {
        File dir = TestSupport.emptyDir("diag-rotate");
        String name = new File(dir, "x.out").getPath();
        touch(new File(name), 1023);
        touch(new File(name + ".3"), 1);
        touch(new File(name + ".4"), 1);
        // With the arguments 1 and 2, a 1023-byte file must stay where it is.
        Diagnostic.adjustFileLength(name, 1, 2);
        assertTrue("below the limit nothing moves", new File(name).exists());

        // At 1024 bytes the file rotates. It becomes .5, one above the highest number, and the
        // oldest file, .3, is deleted, so two numbered files remain.
        touch(new File(name), 1024);
        Diagnostic.adjustFileLength(name, 1, 2);
        String[] left = dir.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("x.out.4", "x.out.5"), Arrays.asList(left));

        File first = TestSupport.emptyDir("diag-rotate-first");
        String name2 = new File(first, "y.out").getPath();
        touch(new File(name2), 2048);
        Diagnostic.adjustFileLength(name2, 1, 2);
        // With no numbered file present, the first rotation uses the number 0.
        assertEquals(Arrays.asList("y.out.0"), Arrays.asList(first.list()));

        // A name with no folder part; the test deletes the rotated file itself, because it lands
        // in the working folder.
        File here = new File("diag-rotate-here.out");
        touch(here, 2048);
        Diagnostic.adjustFileLength(here.getPath(), 1, 2);
        File rotated = new File(here.getPath() + ".0");
        assertTrue("a name without a folder rotates in the working folder", rotated.delete() && !here.exists());
    }

    @Test
    public void removeStackTraceJavaXDropsOnlyJavaFramesAndSkipsBlankLines()
    {
        // Only the "at java." frame must go. The whitespace-only line, the bare "at" and the
        // com.example frame are expected back unchanged.
        String trace = "java.lang.Error: x\n\tat java.lang.Thread.run\n  \t\n\tat\n\tat com.example.A.b\n";
        assertEquals("java.lang.Error: x\n  \t\n\tat\n\tat com.example.A.b\n",
                new com.wn.retail.util.diagnostic.Test().removeStackTraceJavaX(trace));
    }

    @Test
    public void adjustDiagnosticDateFileNameDeletesUpToTheCutOffDay() throws Exception
    {
        File dir = TestSupport.emptyDir("diag-remove");
        // The six files are dated 3, 2 (numbered .1), 1 and 0 days ago, plus one undated file and
        // one with another stem dated 5 days ago.
        String[] names = { daysAgo(3) + "WNDiagnostic.out", daysAgo(2) + "WNDiagnostic.out.1",
                daysAgo(1) + "WNDiagnostic.out", daysAgo(0) + "WNDiagnostic.out", "old_WNDiagnostic.out",
                daysAgo(5) + "other.txt" };
        for (int i = 0; i < names.length; i++)
        {
            touch(new File(dir, names[i]), 1);
        }
        // With a cut-off of 2 days, the files from 3 and 2 days ago go, including the numbered
        // one. Yesterday's and today's files stay, and so do the undated file and the file with
        // the other stem.
        Diagnostic.adjustDiagnosticDateFileName(2, dir.getPath(), Diagnostic.FILENAME_STEM);
        String[] left = dir.list();
        Arrays.sort(left);
        // In sorted order the older date of the other stem comes first, and "old_" sorts after the
        // digit-led names.
        assertEquals(Arrays.asList(names[5], names[2], names[3], names[4]), Arrays.asList(left));

        // A negative cut-off must delete nothing.
        Diagnostic.adjustDiagnosticDateFileName(-1, dir.getPath(), Diagnostic.FILENAME_STEM);
        assertEquals(4, dir.list().length);
    }
}
