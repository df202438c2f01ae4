/*
 * Runs a profile named "edit" with its HTTP server and an allowed config level of 2. There are
 * three loader entries: a printer whose port property names a port entry, that port entry, and a
 * shortcut to the printer. The tests drive the JposConfig pages through GET requests: the modify
 * form and its submit, refusals by level and by path, the two-step save of the registry, and
 * adding, changing and removing shortcuts. A shortcut name holding markup must come back escaped.
 * All tests share one server and one registry, so changes that one test makes stay visible to the
 * others.
 */
package com.wn.retail.util.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The JposConfig edit pages of a profile at config level 2. */
public class JposConfigTest
{
    static int port;
    static Diagnostic diagnostic;

    @BeforeClass
    public static void startServer() throws Exception
    {
        port = TestSupport.freePort();
        // allowconfiglevel=2 allows the level-2 pages below, and a request at level 3 is refused.
        TestSupport.writeSettings("edit.enabled=true\nedit.diagnostics.directory=" + TestSupport.emptyDir("edit-log").getPath()
                + "\nedit.diagnostics.httpport=" + port + "\nedit.diagnostics.allowconfiglevel=2\n");
        // The printer's port value COM1 matches the entry WN.Ports.COM1. The form shows that
        // entry's fields under the prefix "port.", and the submit writes them back there.
        TestSupport.setEntries(new String[][] {
                { "POSPrinter1", "deviceCategory", "POSPrinter", "vendorName", "Acme", "productDescription", "Receipt printer", "port", "COM1" },
                { "WN.Ports.COM1", "port", "/dev/ttyS0", "baudrate", "9600", "parity", "none" },
                { "Receipt", "deviceCategory", "POSPrinter", "shortCut", "POSPrinter1" } });
        diagnostic = new Diagnostic("edit", "config test");
    }

    @AfterClass
    public static void stopServer()
    {
        diagnostic.close();
    }

    static String page(String name) throws Exception
    {
        // WebPager strips the /diagnostic/ prefix before it looks for a file or a JposConfig page.
        return TestSupport.get(port, "/diagnostic/" + name);
    }

    @Test
    public void modifyFormShowsEditableFieldsAndItsSubmitChangesEntryAndPortEntry() throws Exception
    {
        // The name holds "modifyentry", the level, the entry name and ".html". With ".html" the
        // form comes back; without it, the request is the submit.
        String form = page("modifyentry2.POSPrinter1.html");
        assertTrue(form, form.contains("action=\"modifyentry2.POSPrinter1\""));
        assertTrue(form, form.contains("<input type=\"text\" name=\"productDescription\" size=\"40\" maxlength=\"80\" value=\"Receipt printer\">"));
        assertTrue(form, form.contains("<select name=\"port.baudrate\">") && form.contains("<option value=\"9600\" selected>"));
        // vendorName is not offered for editing, and its submitted value must be ignored, as the
        // check of "Acme" shows.
        assertFalse(form, form.contains("name=\"vendorName\""));
        // The entry name may hold dots; everything between the level and ".html" is taken as the
        // name.
        assertTrue("a dotted name is found", page("modifyentry2.WN.Ports.COM1.html").contains("action=\"modifyentry2.WN.Ports.COM1\""));

        // "+" must decode to a space and %7c to '|'. stopbits is not a property of the port entry,
        // and the test expects it not to be added.
        String answer = page("modifyentry2.POSPrinter1?productDescription=Kitchen+printer%7c2&vendorName=Other"
                + "&port.baudrate=19200&port.stopbits=2");
        assertTrue(answer, answer.contains("The entry has been changed"));
        assertEquals("Kitchen printer|2", TestSupport.property("POSPrinter1", "productDescription"));
        assertEquals("Acme", TestSupport.property("POSPrinter1", "vendorName"));
        assertEquals("19200", TestSupport.property("WN.Ports.COM1", "baudrate"));
        assertFalse(TestSupport.registry().getJposEntry("WN.Ports.COM1").hasPropertyWithName("stopbits"));
        // After a change, the page must offer the save form.
        assertTrue("the changed flag carries to the next request", page("showall.html").contains("action=\"saveall2.0\""));
    }

    @Test
    public void levelAboveTheProfilesAndPathWithoutDotAreRefused() throws Exception
    {
        assertTrue(page("modifyentry3.POSPrinter1.html").startsWith("HTTP/1.0 403"));
        // "modifyentry" with no dot and no level is not found at all, while a level that is too
        // high gets 403.
        assertTrue(page("modifyentry").startsWith("HTTP/1.0 404"));
    }

    @Test
    public void saveAllConfirmsThenWritesTheRegistry() throws Exception
    {
        // cmd=1 only asks for confirmation, and the hidden field carries cmd=2 for the real save.
        assertTrue(page("saveall2.0?cmd=1").contains("<input type=\"hidden\" name=\"cmd\" value=\"2\">"));
        // The test expects the save to write this file. It is deleted first, so its length proves
        // that this save wrote it.
        File file = new File("target/test-jpos.cfg");
        file.delete();
        assertTrue(page("saveall2.0?cmd=2").contains("OK, saving data was successful."));
        assertTrue(file.length() > 0);
    }

    @Test
    public void shortCutsAreAddedChangedAndRemoved() throws Exception
    {
        String overview = page("showoverview.html");
        assertTrue(overview, overview.contains("action=\"shortcut2.0\"") && overview.contains("<option value=\"Receipt\">"));

        // The field numbers follow the command in these requests: name1/newvalue1 for add, name2
        // for remove and name3/newvalue3 for change.
        assertTrue(page("shortcut2.0?category=POSPrinter&cmd=add&name1=Kitchen&newvalue1=POSPrinter1").contains("OK:"));
        assertEquals("POSPrinter1", TestSupport.property("Kitchen", JposConfig.SHORT_CUT_PROP_NAME));
        // Adding the same name a second time must be refused.
        assertTrue(page("shortcut2.0?category=POSPrinter&cmd=add&name1=Kitchen&newvalue1=POSPrinter1").contains("already exists"));

        page("shortcut2.0?category=POSPrinter&cmd=change&name3=Kitchen&newvalue3=---disabled---");
        assertEquals("---disabled---", TestSupport.property("Kitchen", JposConfig.SHORT_CUT_PROP_NAME));

        page("shortcut2.0?category=POSPrinter&cmd=remove&name2=Kitchen");
        assertFalse(TestSupport.registry().hasJposEntry("Kitchen"));

        // The percent-encoded name is <b>Hand</b>. Both the answer and the overview must show it
        // with &lt; and &gt;, never as live markup.
        String marked = "name1=%3Cb%3EHand%3C%2Fb%3E&newvalue1=POSPrinter1";
        assertTrue(page("shortcut2.0?category=POSPrinter&cmd=add&" + marked).contains("<I>&lt;b&gt;Hand&lt;/b&gt;</I>"));
        overview = page("showoverview.html");
        assertTrue(overview, overview.contains("&lt;b&gt;Hand&lt;/b&gt;") && !overview.contains("<b>Hand</b>"));
        // Removing the name leaves the registry as it was for the other tests.
        page("shortcut2.0?category=POSPrinter&cmd=remove&name2=%3Cb%3EHand%3C%2Fb%3E");
    }
}
