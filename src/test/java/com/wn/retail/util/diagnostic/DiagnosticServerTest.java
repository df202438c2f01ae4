/*
 * Starts one profile named "web" with its HTTP server on a free port, writes one entry, and then
 * checks the server's answers over plain sockets. The tests cover the overview page and the log
 * file it links to, the status of refused requests, a request that ends before its blank line, and
 * the JposConfig pages built from the loader's entries. All tests share the one server and
 * Diagnostic, which are set up once for the class and closed after the last test. The settings
 * name no config level, and the tests expect the server to treat that as level 0.
 */
package com.wn.retail.util.diagnostic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The HTTP server of a read-only profile that is not named "jpos". */
public class DiagnosticServerTest
{
    /**
     * The port picked at start-up; every request of the tests goes to it.
     */
    static int port;
    static Diagnostic diagnostic;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The log folder is emptied first, so the overview lists only files that this run writes.
        File dir = TestSupport.emptyDir("server-log");
        port = TestSupport.freePort();
        // Each key starts with the profile name "web", the first argument given to the Diagnostic
        // below.
        TestSupport.writeSettings("web.enabled=true\nweb.diagnostics.directory=" + dir.getPath()
                + "\nweb.diagnostics.httpport=" + port + "\n");
        // Printer2 is a shortcut to Printer1, which the JposConfig overview must show as a
        // reference.
        TestSupport.setEntries(new String[][] {
                { "Printer1", "deviceCategory", "POSPrinter", "vendorName", "Acme", "productDescription", "Receipt printer" },
                { "Printer2", "deviceCategory", "POSPrinter", "shortCut", "Printer1" } });
        diagnostic = new Diagnostic("web", "server test");
        // This entry is the line that the file test looks for in the served text.
        diagnostic.addEntry(1, "E_ONE", 2, "served line");
    }

    @AfterClass
    public static void stopServer()
    {
        diagnostic.close();
    }

    @Test
    public void overviewListsTheLogFileWhichIsServedAsText() throws Exception
    {
        // Only the name of today's file is used here, so the folder given to todaysFile does not
        // matter.
        String name = DiagnosticTest.todaysFile(new File("x")).getName();
        String overview = TestSupport.get(port, "/");
        assertTrue(overview, overview.startsWith("HTTP/1.0 200 OK") && overview.contains("Diagnostic profile web"));
        assertTrue(overview, overview.contains("<A HREF=\"/diagnostic/" + name + "\">"));

        String file = TestSupport.get(port, "/diagnostic/" + name);
        // The plain-text header comes first, then the file's first byte, the '|' that starts each
        // entry line.
        assertTrue(file, file.startsWith("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n|"));
        assertTrue(file, file.contains("|server test|1|E_ONE|2||served line"));
    }

    @Test
    public void refusedRequestsGetTheirStatus() throws Exception
    {
        assertTrue(TestSupport.get(port, "/diagnostic/missing.out").startsWith("HTTP/1.0 404"));
        // The same parent-folder path, once plain and once percent-encoded, must both be refused
        // with 403.
        assertTrue(TestSupport.get(port, "/diagnostic/../pom.xml").startsWith("HTTP/1.0 403"));
        assertTrue(TestSupport.get(port, "/diagnostic/%2e%2e/pom.xml").startsWith("HTTP/1.0 403"));
        assertTrue(TestSupport.get(port, "/elsewhere").startsWith("HTTP/1.0 501"));
        // POST gets a bare text reply with no status line.
        assertTrue(TestSupport.request(port, "POST /x").startsWith("CGI scripts are not implemented!!"));
        assertTrue(TestSupport.request(port, "PUT /x").startsWith("HTTP/1.0 501"));
        // level 0: no edit page
        assertTrue(TestSupport.get(port, "/diagnostic/modifyentry2.Printer1.html").startsWith("HTTP/1.0 403"));
        assertTrue(TestSupport.get(port, "/diagnostic/saveall2.0?cmd=2").startsWith("HTTP/1.0 403"));
    }

    @Test
    public void requestEndedBeforeItsBlankLineIsClosed() throws Exception
    {
        // A raw socket is used because TestSupport.request always sends the blank line.
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        socket.getOutputStream().write("GET / HTTP/1.0\r\n".getBytes("ISO-8859-1"));
        // Only the request line is sent before output is shut. The server must close without
        // answering, so the first read gives -1 and does not wait out the 10-second timeout.
        socket.shutdownOutput();
        assertTrue(socket.getInputStream().read() == -1);
        socket.close();
    }

    @Test
    public void jposConfigPagesShowTheLoadersEntries() throws Exception
    {
        String overview = TestSupport.get(port, "/diagnostic/showoverview.html");
        assertTrue(overview, overview.contains("<H3>Printer1</H3>") && overview.contains("Printer2</B> refers to"));
        // At level 0 the overview must carry no modify links and no shortcut form.
        assertFalse(overview, overview.contains("[MODIFY]") || overview.contains("shortcut2.0"));

        String all = TestSupport.get(port, "/diagnostic/showall.html");
        assertTrue(all, all.contains("<TD>Receipt printer</TD>") && all.contains("name is <I>Printer2</I>"));
    }
}
