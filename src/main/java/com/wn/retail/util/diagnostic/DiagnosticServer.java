package com.wn.retail.util.diagnostic;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;

/**
    The goal of this class is to implement the Access to the
    diagnostic via an embedded HTTP server.
    Each accepted connection is handled by its own ConnectionThread.
    The port is taken from the given DiagnosticProfile.
*/
public class DiagnosticServer extends Thread
{
    public static final String SVN_REVISION = "$Revision: 155 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2008-12-11 11:27:18#$";

    public static final String NAME = "JavaPOS-DiagnosticServer";
   
        /**
         * The Connection list for the active connections.
         */
    private ConnectionManager connectionList;

        /**
         * the backlog of the ServerSocket: the maximum queue length
         * of incoming connections.
         */
    private static final int CONNECTION_MAX = 10;
    
    /**
     * The Diagnostic object for this class.
     */
    private Diagnostic diagnostic = null;
    
    /**
     * The profile information for this DiagnosticServer.
     * The HTTPPort etc!
     */
    private DiagnosticProfile theDiagnosticProfile = null;        
    
        /**
         * The ServerSocket for this server.
         */
    private ServerSocket theServerSocket = null;

        /**
         * The Ready Value.
         * Set to true if we're finished.
         */
    private volatile boolean done = false;

        /**
         * The directory name.
         */
    private String directoryName = null;
    
    
    
    
    
    /**
     * If the port cannot be opened, theServerSocket stays null and run() ends at once. A port of 0
     * lets the system choose a free port.
     */
    protected DiagnosticServer(DiagnosticProfile theDiagnosticProfile) {
        this.diagnostic = new Diagnostic(theDiagnosticProfile.getProfileName(), "HTTP-access");
        this.theDiagnosticProfile = theDiagnosticProfile;
        connectionList = new ConnectionManager();

        if ( Diagnostic.debug )
            System.out.println(NAME+": Diagnostic HTTP-Server async Thread started. ");

        // Open the Socket.
        try {
            theServerSocket = new ServerSocket(theDiagnosticProfile.getHttpPort(), CONNECTION_MAX);
        }catch (java.lang.SecurityException se) {
            System.out.println(NAME+": Unable to open TCP/IP port " + theDiagnosticProfile.getHttpPort() + ".  Security Exception,  no embedded HTTP server started; "+se.getMessage()+"; ignored.");
            return ;
        }catch (java.lang.Exception e) {
            System.out.println(NAME+": Unable to open TCP/IP port " + theDiagnosticProfile.getHttpPort() + ".  No embedded HTTP server started;"+e.getMessage()+"; ignored.");
            return ;
        }

        debugMessage("Diagnostic HTTP-Server started at port " + theDiagnosticProfile.getHttpPort());
    } // Constructor


    /**
     * Erfragen des Profils.
     * @return das Profil dieses Servers.
     */
    public DiagnosticProfile getProfile() {
        return theDiagnosticProfile;
    }
     
    /**
     * Accepts connections and waits for them.
     */
    @Override
    public void run() {
        Socket connection;
        int connectionNumber = 0;
        ConnectionThread t;
        
        try {
            // accept() blocks, so makeDone closes the socket to end the loop. The exception this
            // causes is not reported because done is already true.
            while (!done && theServerSocket != null) {
                // Accept a connection.
                connection = theServerSocket.accept();
                debugMessage("connection accepted...");
                
                // Start a thread to handle a request from it.
                t = new ConnectionThread(connectionList, this, connection,
                                             "http:" + theDiagnosticProfile.getHttpPort() + ",no" + connectionNumber);
                t.start();
                debugMessage("connection thread started...");
            
                // Another connection accepted.
                connectionNumber++;
                    
                Thread.yield();                    
            }
        } catch( Exception e ) {
            if (!done) {
                errorMessage("An error has occured while making a connection. HTTP server disabled.");
                // free the port, since no thread accepts on it any more
                try { theServerSocket.close(); } catch (IOException e1) {}
            }
        }
    
        if ( Diagnostic.debug )
            System.out.println( NAME+": Diagnostic HTTP-Server async Thread ended ");
    } // run()
    
    
        /**
         * Can be called from other methods to end this Web server 
         * and all associated Web server threads.
         */
    protected void makeDone() {
        debugMessage( "makeDone called." );
        // done is set before the socket is closed, so run() treats the resulting accept failure as
        // a normal stop.
        done = true;
        try {
            if ( theServerSocket!=null ){
                // close() is allowed to throw an exception
                theServerSocket.close();
            }
        } catch ( java.io.IOException e ) {
        }

        // Get rid of any remaining connection threads.
        if (connectionList != null && connectionList.activeCount() > 0) {
            debugMessage("DiagnosticServer:" + connectionList.activeCount() + " Connections active");
            debugMessage("DiagnosticServer:Waiting for connections to finish.");
            debugMessage("DiagnosticServer:Webserver will automatically exit in 1 minute.");
            // The wait for open connections lasts about one minute, polling once a second. After
            // that the remaining threads are ended anyway.
            Calendar cal = Calendar.getInstance();            
            cal.add(Calendar.MINUTE, 1);
            boolean timedOut = false;
            while (!timedOut && connectionList.activeCount() > 0) {
                Thread.yield();                    
                // An interrupt does not stop the wait. Only the timeout or the connections
                // finishing does.
                try { Thread.sleep(1000); } catch (InterruptedException ie) {}
                timedOut = cal.before(Calendar.getInstance());
            }
            connectionList.endThreadsAsynchronously();
        } // if (connectionList != null && connectionList.activeCount() > 0) 
    } // makeDone()
    

    protected void errorMessage(String m) {
        if (Diagnostic.debug) {
            System.out.println(NAME+": "+m);
        }
        // Errors go to the diagnostic file whether debug is on or not.
        diagnostic.addEntry(0, null, 0, m);
    }

    /**
     * Print a debug message.
     */
    protected void debugMessage(String message) {
        if (Diagnostic.debug) {
            System.out.println(NAME+": "+message);
        }
    }
}
