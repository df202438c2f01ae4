package com.wn.retail.util.diagnostic;

import com.wn.retail.jpos113base.PropertyFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * The goal of a diagnostic profile is to hold all information about a
 * diagnostic which are independent of the current UPOS class.
 * This includes the name of the profile, the HTTP port, the output
 * directory and the log file settings.
 *
 * @see Diagnostic
 */
public class DiagnosticProfile
{
    /**
     * Source repository file status. 
     */
    public static final String SVN_REVISION = "$Revision: 10124 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2012-10-08 11:19:42 +#$";

    private static final String NAME = "WNJavaPOS-Diagnostic: ";
    
    private PrintWriter theWriter = null;
    private Object syncTheWriterAccess = new Object();
    
    private String profileName = null;
    private int refCount = 1;
    private int httpPort = 0;
    private String directoryName = null;
    private int removeTime = -1;
    private int outFileSizeKB = 1024;
    private int outFileNum = 10;
    private int allowConfigLevel = 0;
    
    /**
     * The Diagnostic Http Server, if one has been set.
     */
    DiagnosticServer ds = null;

    /**
     * Constructs a diagnostic profile from the diagnostics properties file.
     * Output is done via a PrintWriter object.
     * @param diagnostic the diagnostic which uses this profile.
     * @param profileName the name of the profile; prefix of its properties.
     * @throws Exception if the properties cannot be read, the profile is disabled,
     *      no directory is specified or the output file cannot be opened.
     */
    protected DiagnosticProfile(Diagnostic diagnostic, String profileName) throws Exception {
        this.profileName = profileName;
        
          // Holding the all Attributes (Properties).
        Properties props = null;
        
        try {
            String propertiesFileName = "com.wn.retail.util.diagnostics.properties";
            // When this system property is set, the file is read only from that directory. A
            // missing file leaves props empty, and the enabled check below then throws.
            String configDir = System.getProperty("WNJavaPOS.PropertiesFiles.dir", null);
            if (configDir!=null) {
                boolean found = false;
                FileInputStream input = null;
                String configFilePath = configDir + "/" + propertiesFileName;
                props = new Properties();
                try {
                	// laden der Property-Liste
                    input = new FileInputStream(configFilePath);
                    props.load(input);
                    input.close();
                    found = true;
                    System.out.println("WNJavaPOS-DiagnosticProfile: file '" + configFilePath + "' found.");
                } catch (java.io.IOException e) {
                }
                if (!found) {
                    // kein Fehler, wenn diese Datei nicht gefunden wird; die Property-Liste bleibt leer.
                    System.out.println("WNJavaPOS-Trace: the file '" + configFilePath + "' has not been found; ignored.");
                }
            }
            else {
                // kein Property-Dir-Name definiert. Also Default-Weg beschreiten:
                if (Diagnostic.debug)
                    System.out.println("WNJavaPOS-Diagnostic: : reading property file '" + propertiesFileName + "' ...");
                props = PropertyFileReader.readProperties(propertiesFileName);
            }
        } catch (Exception e) {
            if (Diagnostic.debug)
                System.out.println("WNJavaPOS-Diagnostic: : ERROR: property file not found: " + e.getMessage());
            throw e;
        }

            // check if profile is active and write to trace
        String isEnabled = (String) props.get(profileName + ".enabled");
        if (Diagnostic.debug)
            System.out.println("WNJavaPOS-Diagnostic: : Enabled property is " + isEnabled);
        // Only the exact text "true" after trimming enables the profile. "TRUE" or "yes" counts as
        // disabled.
        if (isEnabled == null)
            throw new Exception(" is disabled.");
        else if (!isEnabled.trim().equals("true")) 
            throw new Exception(" is disabled.");
        
            //  get the HTTP port from the properties.
        String portID = (String) props.get(profileName + ".diagnostics.httpport");
        // Without this property the port stays 0. string2Int is given -1 as its fallback.
        if (portID != null)
            httpPort = Diagnostic.string2Int(portID, -1);
        if (Diagnostic.debug)
            System.out.println("WNJavaPOS-Diagnostic: : portID is " + httpPort);

            //  get the directory from the properties.
        String dirName = PropertyFileReader.getPropertyNameForOS(props, profileName + ".diagnostics.directory");
        if (Diagnostic.debug)
            System.out.println("WNJavaPOS-Diagnostic: : Directory is " + dirName);
        // The directory is mandatory. Without it the profile cannot be created.
        if (dirName == null) {
            throw new Exception(" directory name is not specified.");
        }
        directoryName = dirName;

            // max. filesize in KB and number of log files
        outFileSizeKB = Diagnostic.string2Int((String) props.get(profileName+".diagnostics.logfilesize"),1024);
        outFileNum = Diagnostic.string2Int((String) props.get(profileName+".diagnostics.logfilenum"),10);
        allowConfigLevel = Diagnostic.string2Int((String) props.get(profileName+".diagnostics.allowconfiglevel"),0);
        if (Diagnostic.debug)
            System.out.println("WNJavaPOS-Diagnostic: : logfilesize is " + outFileSizeKB+",  logfilenum is " + outFileNum);
            
        // make the directory if not existend...
        try {
            File dir = new File(directoryName);
            if (Diagnostic.debug)
                System.out.println("WNJavaPOS-Diagnostic: : trying to create directory '" + directoryName + "' for diagnostics...");
            // A failure here is only logged. Opening the output file below then fails and the
            // constructor throws.
            if (!dir.isDirectory())
                if (! dir.mkdirs())
                    System.out.println("WNJavaPOS-Diagnostic: : Error creating directory '" + directoryName + "' for diagnostics...");
        }catch (SecurityException se) {
            System.out.println("WNJavaPOS-Diagnostic: : Error creating directory '" + directoryName + "' for diagnostics., security exception"+se.getMessage());
        }

        // call the onceScript
        try {
            if (Diagnostic.debug)
               System.out.println("WNJavaPOS-Diagnostic: : check for : '" + profileName+".diagnostics.onceScript ...");
            String onceScript = PropertyFileReader.getPropertyNameForOS(props , profileName+".diagnostics.onceScript");
            if (Diagnostic.debug)
               System.out.println("WNJavaPOS-Diagnostic: : executing command: '" + onceScript + "' for diagnostics...");
            // The script is started and never waited for. Its exit code and output are ignored,
            // and failures to start it are swallowed. Runtime.exec(String) splits the command at
            // whitespace.
            if (onceScript != null){
                Runtime.getRuntime().exec(onceScript);
                if (Diagnostic.debug)
                   System.out.println("WNJavaPOS-Diagnostic: : executing command: '" + onceScript + "' for diagnostics...");
            }
        }catch (SecurityException se) {
                //do not bother.
        }catch (java.io.IOException ioe) {
                // do not bother.
        }

        // removeTime,   the number of days to remove older files.
        String removeTimeS = (String) props.get(profileName + ".diagnostics.removetime");
        if (Diagnostic.debug)
            System.out.println("WNJavaPOS-Diagnostic: : RemoveTime is " + removeTimeS);
        // A value that cannot be parsed leaves -1, which skips the cleanup. Zero or more deletes
        // older files before today's file is opened.
        if (removeTimeS!=null)
            try {
                removeTime = Integer.parseInt( removeTimeS.trim() );
            } catch ( NumberFormatException ignore) {
            }
        if (removeTime >= 0) {
            // delete older diagnostic files
            Diagnostic.adjustDiagnosticDateFileName(removeTime, dirName, Diagnostic.FILENAME_STEM);
		}

            // Open the Output file.
        String outputFileName = dirName + "/" + getDatePrefix(null) + Diagnostic.FILENAME_STEM;
        if (Diagnostic.debug)
            System.out.println("WNJavaPOS-Diagnostic: : opening output file '" + outputFileName + "'");

        synchronized (syncTheWriterAccess) {
            try {
                // The file is opened in append mode, so output from several profile instances on
                // the same day accumulates. Autoflush is on.
                OutputStream outStream = new FileOutputStream( outputFileName, true );
                theWriter = new PrintWriter( outStream, true );
            } catch ( IOException ie ) {
                if ( theWriter != null ) {
                    theWriter.close();
                }
                theWriter = null;
                throw new Exception( "cannot open Diagnostic output file:" + ie.getMessage() );
            }
        } // synchronized
      
    } // constructor

    /**
     * Diagnostic to error-log file: println to it!
     */
    protected void Diag_println(String line) {
        synchronized (syncTheWriterAccess) {
            // Diag_flush closes the writer after every flush, so the next line reopens the file
            // for the current date here. Day changes and the size check therefore take effect only
            // at this point.
            if (theWriter == null) {
                // the writer has been closed; reopen today's file
                String fileName = directoryName + "/" + getDatePrefix(null) + Diagnostic.FILENAME_STEM;
                Diagnostic.adjustFileLength(fileName, outFileSizeKB, outFileNum);
                try {
                    OutputStream outStream = new FileOutputStream(fileName, true);
                    theWriter = new PrintWriter(outStream, true);
                } catch (IOException ie) {
                    if (theWriter!=null) {
                        theWriter.close();
                    }
                    theWriter = null;
                    if (Diagnostic.debug)
                        System.out.println("WNJavaPOS-Diagnostic: cannot open Diagnostic output file:" + ie.getMessage());
                    // On failure the line is dropped and the writer stays null, so the next call
                    // tries to open the file again.
                    return;
                }
                // drop through:
            } // if (theWriter == null)
            if ( theWriter != null ) {
                theWriter.println( line );
            }
        } // synchronized
    }

    /**
     * This does more than flush: it closes the writer and sets it to null, so the next
     * Diag_println reopens a file and runs the size check first.
     */
    protected void Diag_flush() {
        synchronized (syncTheWriterAccess) {
            if (theWriter == null) {
               // is already closed or unable to open, so no flush needed
               return ;
            }
            theWriter.flush();
            theWriter.close();
            theWriter = null;
        } // synchronized
        return;
    }

    /** Creates a prefix "yyyy_MMdd_" from the given date, or from now if it is null.
    */
    private String getDatePrefix(Date givenDate) {
        Date date = givenDate;
        if (date == null) {
            date = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to it.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String prefix = "" + year + "_";

        // The month and day are padded to two digits: month 3 and day 5 give "0305_".
        if (month < 10)
            prefix += "0" + month;
        else
            prefix += month;
        if (day < 10)
            prefix += "0" + day + "_";
        else
            prefix += day + "_";
        return prefix;
    } // getDatePrefix()



    /**
     * refCount starts at 1 for the creator. Each addRef needs a matching releaseRef, or the
     * resources are never freed.
     */
    protected void addRef() {
        refCount++;
    }


    /**
     * @return true, falls die Profile nicht mehr verwendet wird.
     */
    protected boolean releaseRef() {
        // The writer is closed and the HTTP server stopped once the count drops to zero or below.
        // True tells the caller that the profile can be discarded.
        refCount--;

        if ( refCount <= 0 ) {
            // Free all associated resources
            synchronized ( syncTheWriterAccess ) {
                if ( theWriter != null ) {
                    theWriter.close();
                    theWriter = null;
                }
            }
            if (ds != null)
                ds.makeDone();
            return true;
        }
        return false;
    }
    
    protected int getRefCount() {
        return refCount;
    }
    
    /**
     * @return der konfigurierte HTTP Port, 0 wenn keiner konfiguriert ist.
     */
    protected int getHttpPort() {
        return httpPort;
    }
    
    protected String getDirectory() {
        return directoryName;
    }

    protected String getProfileName() {
        return profileName;
    }

    /**
     * @return the level up to which the JposConfig pages may edit the configuration, 0 if none is configured.
     */
    protected int getAllowConfigLevel() {
        return allowConfigLevel;
    }

    protected DiagnosticServer getDiagnosticServer() {
        return ds;
    }

    protected void setDiagnosticServer(DiagnosticServer ds ) {
        this.ds = ds;
    }
} //  class DiagnosticProfile
