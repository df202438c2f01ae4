/*
 * Serves one accepted socket connection as a minimal HTTP responder. run reads the request header
 * lines up to the blank line and takes the method and path from the first line. It then answers
 * with the overview page, a diagnostic page, a 403, or a plain status message through the static
 * send helpers. The thread belongs to the ConnectionManager group, and a set endThread flag in
 * that group makes it close the connection without answering. On the normal and exception paths
 * the socket and both streams are closed before run returns.
 */
package com.wn.retail.util.diagnostic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

/**
 * This class is forking a client's request
 *
 */
public class ConnectionThread extends Thread
{

    public static final String SVN_REVISION = "$Revision: 155 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2008-12-11 11:27:18 +#$";


    /**
     * Prefix of the only paths besides "/" that GET serves; such paths go to
     * WebPager.sendDiagnosticFile once leavesDiagnosticDir has rejected any ".." segment.
     */
    static final String dirDiagnostic = "/diagnostic/";
    private Socket       connection;
    private DiagnosticServer theDiagnosticServer;
    /**
     * The same group is passed to the Thread constructor; it is also kept here so run can read its
     * endThread flag.
     */
    private ConnectionManager tg = null;


    /**
     * Constructor for the Connection Thread Handler.
     */
    ConnectionThread(ConnectionManager tg, DiagnosticServer aDiagnosticServer, Socket connection, String threadName)
    {
        super(tg, threadName);
        this.tg                  = tg;
        this.theDiagnosticServer = aDiagnosticServer;
        this.connection          = connection;
    }


    /**
     * Fork the client's request
     */
    public void run()
    {
        DataInputStream in = null;
        DataOutputStream out = null;

        try
        {
            theDiagnosticServer.debugMessage("ConnectionThread started creatin in/out");
            in  = new DataInputStream(connection.getInputStream());
            out = new DataOutputStream(connection.getOutputStream());

            theDiagnosticServer.debugMessage("ConnectionThread started; client is "+connection.getInetAddress().getHostAddress());

            // Null means the stream ended or failed before a blank line arrived, and then no
            // response is sent and the connection is closed.
            String[] commands   = readCommands(in);
            if (commands == null)
            {
                connection.close();
                return;
            }

            // This is checked only after the request is read, so a shutdown during the read closes
            // the connection without an answer.
            if (tg.endThread)
            {
                connection.close();
                return;
            }

            // Splits the request line on spaces, e.g. "GET /diagnostic/a HTTP/1.0" gives method
            // "GET" and path "/diagnostic/a"; a line with fewer than two tokens gets a 501 below.
            StringTokenizer st = new StringTokenizer(commands[0], " ");

            if (Diagnostic.debug)
            {
                for (int i = 0; i < commands.length; i++)
                {
                    theDiagnosticServer.debugMessage("'"+commands[i]+"'");
                }
                theDiagnosticServer.debugMessage( "" );
            }

            if (st.countTokens() < 2)
            {
                theDiagnosticServer.debugMessage("Command  not implemented");
                sendNotImplemented(out);
            }
            else
            {
                String cmdString  = st.nextToken();
                String fileString = st.nextToken();
                if (cmdString.equals("GET"))
                {
                    // accept only the overview and diagnostic pages.
                    if (fileString.equals("/"))
                    {
                        WebPager.sendOverviewFile(out, theDiagnosticServer.getProfile());
                    }
                    else
                    if (fileString.startsWith(dirDiagnostic))
                    {
                        // A path such as "/diagnostic/../x", or its encoded form
                        // "/diagnostic/%2e%2e/x", gets a 403 instead of being handed to WebPager.
                        if (leavesDiagnosticDir(fileString))
                        {
                            sendForbidden(out);
                        }
                        else
                        {
                            WebPager.sendDiagnosticFile(out, theDiagnosticServer.getProfile(), fileString);
                        }
                    }

                    else
                    {
                        sendNotImplemented(out);
                    }
                }
                else
                if (cmdString.equals("POST"))
                {
                    // accept no CGI scripts.
                    sendMessage(out, "CGI scripts are not implemented!!");
                    if (Diagnostic.debug)
                    {
                        System.out.println("ConnectionThread: POST:"+fileString);
                    }

                }
                else
                {
                    sendNotImplemented(out);
                }
            }
            connection.close();
        }
        catch (Exception e)
        {
            // Any exception lands here, including one thrown while WebPager writes a page, so the
            // client may receive a partial response before the socket is closed.
            System.out.println("Exception found in ConnectionThread: "+e.getMessage());
            e.printStackTrace(System.out);
            try
            {
                connection.close();
            }
            catch (Exception e1)
            {
                // nothing is done
            }
        }
        // The streams are closed after the socket, and any IOException from that close is ignored.
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {

            }
        }
        if (out != null)
        {
            try
            {
                out.close();
            }
            catch (IOException e)
            {

            }
        }

        theDiagnosticServer.debugMessage("ConnectionThread ended");
    }


    /**
     * Sends a 404 status line in the same form as the other helpers, followed by the HTML body
     * that sendMessage writes.
     */
    static void sendNotFound(DataOutputStream out, File f)
    {
        sendMessage(out, WebPager.getHTTPVersion() + " 404 Object Not Found");
    }


    /**
     * Checks both the raw path and its UTF-8 URL-decoded form, splitting on both '/' and '\' so
     * either separator style is caught. If decoding fails, the raw path is checked twice. Only a
     * segment exactly equal to ".." counts, so "..." or "a..b" pass.
     */
    private static boolean leavesDiagnosticDir(String path)
    {
        String p = path;
        try
        {
            p = URLDecoder.decode(path, "UTF-8");
        }
        catch (Exception e)
        {
            // use the path as given
        }
        String[] paths = { path, p };
        for (int k = 0; k < paths.length; k++)
        {
            StringTokenizer st = new StringTokenizer(paths[k], "/\\");
            while (st.hasMoreTokens())
            {
                if (st.nextToken().equals(".."))
                {
                    return true;
                }
            }
        }
        return false;
    }


    static void sendNotImplemented(DataOutputStream out)
    {
        sendMessage(out, WebPager.getHTTPVersion() + " 501 Not Implemented");
    }


    static void sendForbidden(DataOutputStream out)
    {
        sendMessage(out, WebPager.getHTTPVersion() + " 403 Forbidden");
    }


    /**
     * Writes the message as a header line ended by a blank line, then a one-line HTML body
     * repeating it. writeBytes keeps only the low byte of each char. Write errors are swallowed,
     * so callers cannot tell whether anything reached the client.
     */
    static void sendMessage(DataOutputStream out, String message)
    {
        try
        {
            out.writeBytes(message + "\r\n\r\n");
            out.writeBytes("<html><body><h1>" + message + "</h1></body></html>\r\n");
        }
        catch (Exception e)
        {
            // no response
        }
    }


    /**
     * Reads one byte at a time until the last four characters read are CR LF CR LF, then returns
     * the non-empty lines before that point. Returns null if the stream ends first or any
     * exception occurs.
     */
    private String[] readCommands(InputStream in)
    {
        try
        {
            StringBuffer B = new StringBuffer(100);

            // read the request up to the empty line
            int dataLength = 0;
            boolean done = false;
            while(!done)
            {
                Thread.yield();
                // Read the message
                int c = in.read();
                char cc = (char)c;
                if (Diagnostic.debug)
                {
                    System.out.print(""+cc);
                }

                // end of stream reached
                if (c == -1)
                {
                    if (Diagnostic.debug)
                    {
                        System.out.println("ERROR: ConnectionThread.readCommand(): Connection Thread stop");
                    }
                    return null;
                }
                B.append(cc);
                dataLength++;
                if (dataLength >= 4)
                {
                    // Checked only from the fourth character on, so the index dataLength-4 never
                    // goes negative.
                    done = B.charAt(dataLength-4) == '\r'
                        && B.charAt(dataLength-3) == '\n'
                        && B.charAt(dataLength-2) == '\r'
                        && B.charAt(dataLength-1) == '\n';
                }
            }

            // split the request into its lines
            StringTokenizer st       = new StringTokenizer(B.toString(), "\r\n");
            // StringTokenizer drops empty tokens, so the terminating blank line never appears in
            // the result; "GET / HTTP/1.0\r\nHost: h\r\n\r\n" yields two entries, and a request of
            // blank lines only yields an empty array.
            int numOfLines           = st.countTokens();
            String[] commands        = new String[numOfLines];

            for (int n = numOfLines; n > 0; n--)
            {
                commands[numOfLines - n] = st.nextToken();
            }
            return commands;
        }
        catch (Exception e)
        {
            if (Diagnostic.debug)
            {
                System.out.println("JavaPOS-DiagnosticServer ERROR: ConnectionThread.readCommand(): Connection Thread stop");
            }
            return null;
        }
    }
}
