/*
 * Helpers shared by the tests: a settings file for the diagnostics profiles, emptied working
 * folders, a free port, and raw HTTP requests read to the end of the answer. They also fill the
 * JavaPOS loader's registry from string tables and capture what Main or another job prints. The
 * settings and the registry are process-wide, so each call replaces what an earlier test set up.
 */
package com.wn.retail.util.diagnostic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

/** Shared set-up of the tests: settings files, loader entries, HTTP requests. */
class TestSupport
{
    /**
     * Writes the diagnostics settings into a folder under target/ and points
     * WNJavaPOS.PropertiesFiles.dir at it.
     */
    static void writeSettings(String settings) throws Exception
    {
        // The folder is fixed, so each call overwrites the one settings file.
        File dir = new File("target/test-settings");
        dir.mkdirs();
        OutputStream out = new FileOutputStream(new File(dir, "com.wn.retail.util.diagnostics.properties"));
        out.write(settings.getBytes("ISO-8859-1"));
        out.close();
        // The property is set only after the file is complete, so a Diagnostic created next finds
        // the new settings.
        System.setProperty("WNJavaPOS.PropertiesFiles.dir", dir.getPath());
    }

    /** @return a new, empty folder under target/ */
    static File emptyDir(String name)
    {
        File dir = new File("target/" + name);
        File[] files = dir.listFiles();
        // listFiles gives null when the folder does not exist yet, which skips the loop.
        for (int i = 0; files != null && i < files.length; i++)
        {
            files[i].delete();
        }
        dir.mkdirs();
        return dir;
    }

    static int freePort() throws Exception
    {
        // Port 0 lets the system choose a free port, which is closed again so the server can bind
        // it.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Sends one request line and returns all that the server answers. */
    static String request(int port, String requestLine) throws Exception
    {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        // The blank line after the request line ends the request header.
        socket.getOutputStream().write((requestLine + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The loop reads until the server closes the connection and read returns -1. Each byte
        // maps to one character under ISO-8859-1.
        while ((n = in.read(buffer)) > 0)
        {
            answer.write(buffer, 0, n);
        }
        socket.close();
        return answer.toString("ISO-8859-1");
    }

    static String get(int port, String path) throws Exception
    {
        return request(port, "GET " + path);
    }

    static JposEntryRegistry registry()
    {
        return JposServiceLoader.getManager().getEntryRegistry();
    }

    /** Empties the loader's registry, then adds entries of name, then property/value pairs. */
    static void setEntries(String[][] entries)
    {
        JposEntryRegistry registry = registry();
        // The entries are collected first, so the registry is not changed while its enumeration is
        // still in use.
        Vector all = new Vector();
        for (Enumeration e = registry.getEntries(); e.hasMoreElements();)
        {
            all.addElement(e.nextElement());
        }
        for (int i = 0; i < all.size(); i++)
        {
            registry.removeJposEntry((JposEntry) all.elementAt(i));
        }
        for (int i = 0; i < entries.length; i++)
        {
            JposEntry entry = new SimpleEntry();
            // The first string is both the logical name and the registry key, and the rest are
            // property/value pairs. For example, { "B" } gives an entry holding only logicalName.
            entry.addProperty("logicalName", entries[i][0]);
            for (int j = 1; j < entries[i].length; j += 2)
            {
                entry.addProperty(entries[i][j], entries[i][j + 1]);
            }
            registry.addJposEntry(entries[i][0], entry);
        }
    }

    static Object property(String entryName, String propertyName)
    {
        return registry().getJposEntry(entryName).getPropertyValue(propertyName);
    }

    /** Runs Main with these arguments and returns what it printed. */
    static String runMain(final String... args) throws Exception
    {
        // args must be final for the anonymous Runnable to use it.
        return printedBy(new Runnable()
        {
            public void run()
            {
                Main.main(args);
            }
        });
    }

    /** @return what the job printed to System.out */
    static String printedBy(Runnable job) throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before the job returns.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try
        {
            job.run();
        }
        finally
        {
            // System.out is restored even when the job throws.
            System.setOut(old);
        }
        return printed.toString("UTF-8");
    }
}
