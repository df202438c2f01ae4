/*
 * Command-line tool that picks one action from its first argument. `runserver` keeps a
 * `Diagnostic` open until RETURN is pressed. `readjcl` serializes the JposConfig registry entries
 * to a file. `writejcl` and `importser` load such a file back into the registry and save it. The
 * remaining options print converted strings or write sample entries. The file format is just a
 * sequence of `JposEntry` objects written one after another with no count or header, so readers
 * stop when they hit end of file.
 */
package com.wn.retail.util.diagnostic;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;

public class Main
{
    public static final String SVN_REVISION = "$Revision: 155 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2008-12-11 11:27:18 +#$";
    
    private static void showHelp() {
        System.out.println( "error: call java ...Diagnostic <arg>");
        System.out.println( "       arg=runserver to just start the Jpos Diagnostic and Config Server");
        System.out.println( "       arg=readjcl   <serfilename>  to read the JposConfig data from ");
        System.out.println( "                               JCL and write into SER file");
        System.out.println( "       arg=writejcl  <serfilename> to read the JposConfig data from ");
        System.out.println( "                               a SER file and write to JCL");
        System.out.println( "       arg=importser <serfilename> to import the JposConfig data from ");
        System.out.println( "                               a SER file and add to JCL");
        System.out.println( "-------------------------------------------------" );
        System.out.println( "Some intenal options:" );
        System.out.println( "       arg=test to test the StackTrace printing in Diagnostic file");
        System.out.println( "       arg=convert1  <String> to test the conversion to %XX ");
        System.out.println( "       arg=convert2  <String> to test the conversion from %XX ");
    }


     public static void main(String[] args) {
        // With no argument, help is printed and the JVM exits with status 1; since `System.exit`
        // does not return, every later use of `args[0]` is guarded.
        if ( args.length < 1 ) {
            showHelp();
            System.exit( 1 );
        }

        // Each handled command returns right away, so the if/else chain further down only sees the
        // remaining options.
        if ( args[0].equals("runserver") ) {
            runServer();
            return;
        }
        
        if ( args[0].equals("readjcl") ) {
            if ( args.length < 2 ) {
                System.out.println( "error: call java ...Diagnostic readjcl <serFilename>");
                System.exit( 1 );
            }
            readJCLToSerFile(args[1]);
            return;
        }
        if ( args[0].equals("writejcl") ) {
            if ( args.length < 2 ) {
                System.out.println( "error: call java ...Diagnostic writejcl <serFilename>");
                System.exit( 1 );
            }
            writeJCLFromSerFile(args[1], false);
            return;
        }
        if ( args[0].equals("importser") ) {
            if ( args.length < 2 ) {
                System.out.println( "error: call java ...Diagnostic importser <serFilename>");
                System.exit( 1 );
            }
            writeJCLFromSerFile(args[1], true);
            return;
        }
        
        // Both conversion options need a second argument; checking it once here lets both branches
        // below read `args[1]` directly.
        if ( (args[0].equals("convert1") || args[0].equals("convert2")) && args.length < 2 ) {
            showHelp();
            System.exit( 1 );
        }

        if ( args[0].equals("convert1") ) {
                System.out.println("Converting '"+args[1]+"' to %XX \nresults in:'"+Diagnostic.ConvertFromSeparatorString(args[1])+"'");
        }
        else
        if ( args[0].equals("convert2") ) {
                System.out.println("Converting '"+args[1]+"' from %XX \nresults in:'"+Diagnostic.ConvertToSeparatorString(args[1])+"'");
        }
        else
        if ( args[0].equals("test") ) {
            Diagnostic diagnostic = new Diagnostic("jpos", "myApplication GUI layer");
            diagnostic.prependEntry(" This is the first entry. ");
            diagnostic.addEntry(106, "E_ILLEGAL", 10232, "This error is not usual");
            diagnostic.prependEntry(" BUSY because of waiting for a net connection.");
            diagnostic.addEntry(113, "E_BUSY", 4711, "this module is very busy but it should not be.");
            try {
                // Dereferencing null on purpose raises a `NullPointerException`, so a real stack
                // trace is available to store as an entry.
                String s = null;
                // provokes a NullPointerException
                s.indexOf(',');
            }catch (Exception je){
                // The stack trace is printed into a `StringWriter` so it can be passed on as a
                // single string.
                StringWriter w  = new StringWriter();
                je.printStackTrace( new PrintWriter( w ) );
                diagnostic.prependEntry( w.toString() );
                diagnostic.addEntry(111, "E_NULL", 0, "this is a null pointer exception when using String.indexOf()");
            }
            diagnostic.close();
        }
        else{
            System.out.println( "    error... wrong argument");
            showHelp();
            System.exit( 1 );
        }
     }


     static void runServer() {
       System.out.println( "Trying to start the Jpos Config Server for remote configuration...");
       // `diagnostic` stays null only if the constructor throws, and that path exits, so the calls
       // after the RETURN wait never see null.
       Diagnostic diagnostic = null;
       try {
            diagnostic = new Diagnostic("jpos", "runserver");
            diagnostic.addEntry(0, "MESSAGE", 0, "starting the Diagnostic server\n");
       }catch (Exception e) {
            System.out.println( "Error when starting the Server:"+e.getMessage() );
            e.printStackTrace(System.out);
            System.exit(1);
       }
        
        // end the Server after <RETURN> is pressed....
        System.out.println("-------------------");
        System.out.println("press <RETURN> to stop the server");
        try {
            // This blocks until one byte, such as the RETURN key, arrives on standard input; an
            // `IOException` ends the wait the same way.
            System.in.read();
        }catch (java.io.IOException ie){}
        diagnostic.addEntry(0, "MESSAGE", 0, "stopping the Diagnostic server\n");
        diagnostic.close();
     }



     /**
      * Reads every registry entry, keeps those with a `logicalName` property and writes them one
      * after another to `fileName`; the registry itself is left unchanged.
      */
     static void readJCLToSerFile(String fileName) {
        System.out.println("loading entries from JCL...");
        JposServiceManager jposServiceManager =  JposServiceLoader.getManager();
        JposEntryRegistry registry = jposServiceManager.getEntryRegistry();
        Vector entryList = new Vector();
        System.out.println("loading entries from JCL...");
        Enumeration entries = registry.getEntries();
        System.out.println("getting entries ...");
        while (entries.hasMoreElements()) {
            JposEntry e = (JposEntry) entries.nextElement();
            // Entries without a `logicalName` are dropped, because `writeJCLFromSerFile` keys each
            // entry by that property and would skip them anyway.
            if (e.hasPropertyWithName("logicalName")) {
                entryList.addElement(e) ;
            }
        }
        System.out.println("saving entries to SER file "+fileName);
        ObjectOutputStream oos = null;
        try {
            // If the file cannot be opened, the method prints the error and returns before
            // anything is written.
            oos = new ObjectOutputStream( new FileOutputStream(fileName) );
        } catch (IOException ioe) {
            System.out.println("ERROR:"+ioe.getMessage());
            return;
        }
        int num = entryList.size();
        try {
            for (int i=0; i<num; i++) {
                oos.writeObject(entryList.elementAt(i));
            }
            oos.close();
        }catch (Exception e) {
            System.out.println("ERROR:"+e.getMessage());
            try{
                oos.close();
            } catch (Exception e2) {
            }
            return;
        }
        // The noun form follows the count: 1 gives "1 entry saved", while 0 or 3 give "0 entries"
        // and "3 entries".
        System.out.println("OK, "+num+" entr"+((num==1) ? "y":"ies")+" saved.");
     } // readJCLToSerFile()


     /**
      * When `doImport` is false, all registry entries are removed before loading, so the file
      * replaces the configuration. When it is true, existing entries stay, entries whose
      * `logicalName` already exists are modified, and new names are added. In both cases the
      * registry is saved only if the whole file was read without error.
      */
     static void writeJCLFromSerFile(String fileName, boolean doImport) {
        System.out.println("loading entries from JCL...");
        JposServiceManager jposServiceManager =  JposServiceLoader.getManager();
        JposEntryRegistry registry = jposServiceManager.getEntryRegistry();
        Vector entryList = new Vector();
        Enumeration entries = registry.getEntries();
        
        if (!doImport) {
            System.out.println("getting entries ...");
            // The entries are first copied into a list, so the removals below do not run while the
            // registry's enumeration is still being walked.
            while (entries.hasMoreElements()) {
                JposEntry e2 = (JposEntry) entries.nextElement();
                entryList.addElement(e2);
            }

            System.out.println("removing entries...");
            int len = entryList.size();
            for (int i=0; i<len; i++) {
                registry.removeJposEntry((JposEntry) entryList.elementAt(i));
            }
            entryList.removeAllElements();            
        }
        // If the file cannot be opened here, the method returns before `registry.save()`, so the
        // removals above are never saved.
        System.out.println("loading entries from SER file "+fileName);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(fileName) );
        } catch (IOException ioe) {
            System.out.println("ERROR:"+ioe.getMessage());
            return;
        }
        int num = 0;
        int numModify = 0;
        try {
            // The loop has no exit condition of its own; an `EOFException` ends it after the last
            // object, which is the normal end of the file.
            while (true) {
                JposEntry e = (JposEntry) ois.readObject();
                String name = null;
                if (e.hasPropertyWithName("logicalName")) {
                     name = (String) e.getPropertyValue("logicalName");
                }
                // Objects without a `logicalName` are read but ignored and not counted.
                if (name != null) {
                    // Entries whose name already exists are modified rather than added and are
                    // counted in `numModify`, separately from `num`.
                    if (registry.hasJposEntry(name)) {
                        registry.modifyJposEntry(name, e);
                        numModify++;
                    }
                    else {
                        registry.addJposEntry(name, e);
                        num++;
                    }                    
                }
            }
        } catch (EOFException eof) {
            // end of the SER file reached
        }catch (Exception e) {
            System.out.println("ERROR:"+e.getMessage());
            try{
                ois.close();
            } catch (Exception e2) {
            }
            return;
        }
        
        try{
            ois.close();
        } catch (Exception e2) {
        }
        System.out.println("OK, "+num+" entr"+((num==1) ? "y":"ies")+" loaded.");
        if (numModify > 0)
            System.out.println("OK, "+numModify+" entr"+((numModify==1) ? "y":"ies")+" modified.");        
        System.out.println("saving  entries to JCL populator...");        
        try {
            // `save()` writes the changed registry back; a failure is only printed, and the
            // entries loaded into the registry are kept.
            registry.save();
            System.out.println("OK..");
        } catch (Exception e) {
            System.out.println("Saving data creates an error:"+e.getMessage());            
        }
     } // writeJCLFromSerFile()


} // Main
