/*
 * Writes diagnostic entries into profiles that are shared by name, and supplies static helpers for
 * escaping entry text, parsing numbers and pruning diagnostic files. The constructor looks a
 * profile up by name in a static table of ten slots and creates one when the name is absent,
 * starting a DiagnosticServer when its HTTP port is positive. close gives the reference back. Text
 * gathered by prependEntry plus the description is escaped and written by addEntry as one
 * '|'-separated line, then flushed, and the gathered text is emptied after each call.
 * adjustFileLength rotates an oversized file into numbered copies, and
 * adjustDiagnosticDateFileName deletes date-named files past a given age.
 */
package com.wn.retail.util.diagnostic;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostic class which supports several profiles. In a single JVM there can exist several instances of this class.
 * <p>
 * Instances created with the same profile name share one profile, which is reference counted and released by
 * {@link #close()}.
 * <p>
 * Each entry is written as one line whose fields are separated by '|': ID, program name, timestamp, category, error
 * code, error code text, extended error code, level and the message. Separator and '%' characters inside the message
 * are written as '%' followed by two hex digits.
 */
public class Diagnostic
{

    public static final String SVN_REVISION = "$Revision: 18499 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2014-10-23 14:35:47 #$";

    ////////////////////DEBUG///////////////////Starts here////////////////////

    /**
     * Maximum of profiles which are handled internal.
     */
    private static final int PROFILE_MAX = 10;


    /**
     * Name of the Diagnostic Object for debugging
     */
    protected final static String NAME = "WNJavaPOS-Diagnostic: ";


    /**
     * The string to separate the fields.
     */
    static final String FIELD_SEPARATOR_STRING = "|";


    /**
     * The char to separate the fields.
     */
    static final char FIELD_SEPARATOR_CHAR = 0x7C;


    /**
     * Escape character for message text; it is itself written as "%25", so
     * ConvertToSeparatorString can restore both it and '|'.
     */
    static final char CONVERT_SEPARATOR_CHAR = '%';


    /**
     * The string of the required file name
     */
    final static String FILENAME_STEM = "WNDiagnostic.out";


    /**
     * Debug variable, which is set by the <i>System.Property ("WNJavaPOS.debugd") == true</i>
     */
    protected static boolean debug = false;
    /**
     * Boolean.getBoolean is true only when the property's value is "true", ignoring case; a
     * SecurityException leaves debug false.
     */
    static
    {
        try
        {
            debug = Boolean.getBoolean("WNJavaPOS.debugd");
        }
        catch (SecurityException se)
        { // some error handling must exist
        }
    }

    ////////////////////DEBUG///////////////////Ends here////////////////////

    private static final AtomicLong itemCounter = new AtomicLong(1);

    /**
     * Fixed table of profiles guarded by synchronizing on the array itself; a null slot is free.
     */
    private final static DiagnosticProfile[] allProfiles = new DiagnosticProfile[PROFILE_MAX];

    /**
     * Stays null when no slot was free or the profile failed to build, and is reset to null once
     * close releases the last reference; every write checks it.
     */
    private DiagnosticProfile myProfile                  = null;

    /**
     * Lock that close and both addEntry methods take, so an entry is never written while close is
     * clearing the profile.
     */
    private final Object syncMyProfile = new Object();

    protected StringBuffer prependMessage                = new StringBuffer();

    private String category                              = null;


    /**
     * Constructor which creates a new Diagnostic profile, if not already created.
     */
    public Diagnostic(String profileName, String category)
    {
        // Lookup and creation run under one lock, so two instances created at once with the same
        // name end up sharing one profile.
        synchronized(allProfiles)
        {
            if (debug)
            {
                System.out.println(NAME+": Diagnostic(\""+profileName+"\", \""+category+"\" ) called, VERSION: " + SVN_DATE);
            }
            this.category = category;
            for (int i = 0; i < allProfiles.length; i++)
            {
                if ((allProfiles[i] != null) && allProfiles[i].getProfileName().equals(profileName))
                {
                    myProfile = allProfiles[i];
                    allProfiles[i].addRef();
                    if (debug)
                        System.out.println(NAME+": Diagnostic(\""+profileName+"\", ...) called, ref incremented.");
                    return;
                }
            }

            // Takes the first free slot. If all ten are occupied the loop ends with myProfile
            // still null, and isEnabled then reports false.
            for (int i = 0; i < allProfiles.length; i++)
            {
                if (allProfiles[i] != null)
                {
                    continue;
                }
                if (debug)
                    System.out.println(NAME+": Diagnostic(\""+profileName+"\", ...) called, creating new Profile.");
                try
                {
                    // The field and the slot are assigned only after the constructor returns, so a
                    // failed construction leaves both untouched.
                    myProfile =  new DiagnosticProfile(this, profileName);
                    allProfiles[i] = myProfile;
                }
                catch (Exception je)
                {
                    if (debug)
                        System.out.println(NAME+": cannot instanciate the profile '"+profileName+": "+je.getMessage());
                    return;
                }

                if (allProfiles[i].getHttpPort() > 0)
                {
                    allProfiles[i].setDiagnosticServer(new DiagnosticServer(myProfile));
                    allProfiles[i].getDiagnosticServer().start();
                    allProfiles[i].releaseRef();
                }
                return;
            }
        }
    }


    /**
     * Releases this instance's reference to its profile. The profile is removed from the list of profiles when it is
     * no longer referenced.
     */
    public void close()
    {
        // Takes syncMyProfile and then allProfiles, while the constructor takes only allProfiles,
        // so the two locks are never taken in opposite orders by the code shown here.
        synchronized(syncMyProfile)
        {
            if (myProfile != null)
            {
                if (debug)
                    System.out.println(NAME+": close called for profile="+myProfile.getProfileName()+", refcount="+myProfile.getRefCount());
                // When releaseRef returns true the slot is freed, so a later Diagnostic with the
                // same name builds a fresh profile; further close calls do nothing because
                // myProfile is then null.
                if (myProfile.releaseRef())
                {
                    synchronized(allProfiles)
                    {
                        for (int i = 0; i < allProfiles.length; i++)
                        {
                            if (allProfiles[i] == myProfile)
                            {
                                allProfiles[i] = null;
                                break;
                            }
                        }
                    }
                    myProfile = null;
                }
            }
        }
    }


    /**
     * This method checks, if a profile is enabled.
     *
     * @return true if this instance holds a profile
     */
    public boolean isEnabled()
    {
        return myProfile != null;
    }


    /** This method prepends the Message, but never writes into the Diagnostic file.
     * The main idea is to cumulate a string which is in principle written to the Diagnostic file.
     *
     * @param Message Message which is prepended to a cumulated string.
     */
    public void prependEntry( String Message )
    {
        if( !isEnabled())
            return;
        // Text builds up across calls and is consumed by the next addEntry.
        prependMessage.append( Message );
    }


    /**
     * Writes one entry with empty program-name and level fields. With counter 7, category "C",
     * errorCode 5, a null text, extended code 0 and message "a|b", the line is
     * "|7||<date>|C|5||0||a%7cb". The counter is static, so numbering runs across all instances
     * and profiles.
     */
    public void addEntry(int errorCode, String errorCodeText, int extendedErrorCode, String description)
    {
        synchronized(syncMyProfile)
        {
            if (myProfile  != null)
            {
                // the Message is given, so always append the string!
                if (description != null)
                    prependMessage.append( description );

                String printString = ConvertFromSeparatorString(prependMessage.toString());
                if (debug)
                {
                    System.out.println(NAME+": prepend='"+printString+"'");
                }
                myProfile.Diag_println(FIELD_SEPARATOR_STRING+itemCounter.getAndIncrement()+FIELD_SEPARATOR_STRING+""+FIELD_SEPARATOR_STRING+new Date()+FIELD_SEPARATOR_STRING+category+
                                       FIELD_SEPARATOR_STRING+errorCode+FIELD_SEPARATOR_STRING+((errorCodeText == null)?"":errorCodeText)+
                                       FIELD_SEPARATOR_STRING+extendedErrorCode+FIELD_SEPARATOR_STRING+""+FIELD_SEPARATOR_STRING+printString);

                myProfile.Diag_flush();
            }
            // Cleared even without a profile, so text from prependEntry never carries into a later
            // entry.
            prependMessage.setLength(0);
        }
    }


    /**
     * Same layout as the other addEntry, but the program-name and level fields are filled from the
     * arguments.
     */
    public void addEntry(String programName, int errorCode, String errorCodeText, int extendedErrorCode, int level, String description)
    {
        synchronized(syncMyProfile)
        {
            if (myProfile  != null)
            {
                // the Message is given, so always append the string!
                if (description != null)
                    prependMessage.append( description );

                String printString = ConvertFromSeparatorString(prependMessage.toString());
                if (debug)
                {
                    System.out.println(NAME+": prepend='"+printString+"'");
                }

                myProfile.Diag_println(FIELD_SEPARATOR_STRING+itemCounter.getAndIncrement()+FIELD_SEPARATOR_STRING+programName+FIELD_SEPARATOR_STRING+new Date()+FIELD_SEPARATOR_STRING+category+
                                       FIELD_SEPARATOR_STRING+errorCode+FIELD_SEPARATOR_STRING+((errorCodeText == null)?"":errorCodeText)+
                                       FIELD_SEPARATOR_STRING+extendedErrorCode+FIELD_SEPARATOR_STRING+level+FIELD_SEPARATOR_STRING+printString);

                myProfile.Diag_flush();
            }
            prependMessage.setLength(0);
        }
    }


    /**
     * Escapes '|' and '%' so message text cannot add fields: "a|b%c" becomes "a%7cb%25c". Strings
     * holding neither character are returned unchanged without copying.
     */
    static String ConvertFromSeparatorString(String s)
    {
        int i = s.indexOf(FIELD_SEPARATOR_CHAR);
        int i1 = s.indexOf(CONVERT_SEPARATOR_CHAR);
        if ((i < 0) && (i1 < 0))
        {
            return s;
        }
        StringBuffer SB = new StringBuffer();

        int len = s.length();
        for (i = 0; i < len; i++)
        {
            char ch = s.charAt(i);

            if (ch == FIELD_SEPARATOR_CHAR)
            {
                // '|' is 0x7C, so toHexString gives the two lower-case digits "7c"; the zero
                // padding matters only for values below 16.
                String s1 = Integer.toHexString(ch);
                if (s1.length() == 1)
                {
                    s1 = "0" + s1;
                }
                SB.append( CONVERT_SEPARATOR_CHAR + s1);
            }
            else
            if (ch == CONVERT_SEPARATOR_CHAR)
            {
                SB.append("%25");
            }
            else
            {
                SB.append(ch);
            }
        }

        return SB.toString();
    }

    /**
     * Reverses ConvertFromSeparatorString: "%7c" gives 7*16+12 = 124, which is '|', and "%25"
     * gives 37, which is '%'. A '%' in one of the last two positions is copied as is, and a
     * non-hex digit counts as 0.
     */
    static String ConvertToSeparatorString(String s)
    {
        int i = s.indexOf(CONVERT_SEPARATOR_CHAR);
        if (i < 0)
        {
            return s;
        }

        StringBuffer SB = new StringBuffer();

        int len = s.length();
        for (i = 0; i < len; i++)
        {
            char ch = s.charAt(i);
            if ((ch == CONVERT_SEPARATOR_CHAR) && (i < len-2))
            {
                int ch1 = s.charAt(i+1);
                int ch2 = s.charAt(i+2);
                int val = 0;
                if ((ch1 <= '9') && (ch1 >= '0'))
                    val += ch1-'0';
                else
                if ((ch1 <= 'Z') && (ch1 >= 'A'))
                    val += ch1-'A'+10;
                else
                if ((ch1 <= 'z') && (ch1 >= 'a'))
                    val += ch1-'a'+10;
                val *= 16;
                if ((ch2 <= '9') && (ch2 >= '0'))
                    val += ch2-'0';
                else
                if ((ch2 <= 'Z') && (ch2 >= 'A'))
                    val += ch2-'A'+10;
                else
                if ((ch2 <= 'z') && (ch2 >= 'a'))
                    val += ch2-'a'+10;
                SB.append((char )val);
                i += 2;
            }
            else
            {
                SB.append(ch);
            }
        }
        return SB.toString();
    }

    /**
     * Replaces each occurrence from left to right on the remaining text, e.g. "a.b.c" with "." to
     * "/" gives "a/b/c"; with no match the same string is returned.
     */
    static String ReplaceString(String givenString, String from, String to)
    {
        int i = givenString.indexOf( from );
        if( i < 0 )
            return givenString;

        String S = "";

        while( givenString.length( ) > 0 )
        {
            i = givenString.indexOf( from );
            if( i < 0 )
                break;
            S += ( givenString.substring( 0, i ) ).concat( to );
            givenString = givenString.substring( i + from.length( ) );
        }
        S += givenString;
        return S;
    }

    /**
     * A "0x" prefix selects base 16, so "0x1F" gives 31 and "12" gives 12. Null, "0X1F" and "abc"
     * all give defaultValue.
     */
    static int string2Int(String s, int defaultValue)
    {
        int val = defaultValue;
        if (s == null)
        {
            return val;
        }
        try
        {
            if (s.startsWith("0x"))
            {
                val = Integer.parseInt( s.substring(2), 16 );
            }
            else
            {
                val = Integer.parseInt( s, 10 );
            }
        }
        catch (NumberFormatException e)
        {
            // ignore
        }
        return val;
    }

    /**
     * Once the file reaches max KB it is renamed to name.N, where N is in 0..99, and older
     * numbered copies are deleted so that num copies remain.
     */
    static void adjustFileLength(String name, int max, int num)
    {
        // we don't want to destroy the debug flah, though, we can find out, whats going on.
        boolean debug = Diagnostic.debug;
        File f = new File(name);
        if (!f.exists())
        {
            return;
        }
        // check for the file length
        if (f.length() < max*1024)
        {
            return;
        }

        if (debug)
        {
            System.out.println("adjustFileLength(): File Length limit "+max+" KB reached.");
        }
        int idx = -1;
        int mod = 100;

        // a name without a directory part lies in the working directory
        String p = f.getAbsoluteFile().getParent();
        if (debug)
        {
            System.out.println("adjustFileLength(): File path is '"+p+"'");
        }
        // list returns null when the parent cannot be listed; every extension then counts as
        // unused.
        String ll[] = new File(p).list();

        byte exts[] = new byte[mod+1];
        int i;
        for (i = 0; i < mod; i++)
        {
            exts[i] = 0;
        }

        if (ll != null)
        {
            String n  = f.getName()+".";
            int len;
            int ln = n.length();
            for (i = 0; i < ll.length; i++)
            {
                len = ll[i].length();
                if (len >= ln && n.equals(ll[i].substring( 0, ln )) )
                {
                    String s = ll[i].substring(ln);
                    // A suffix that does not parse gets the default 101, which lies outside 0..99
                    // and is ignored; "0x05" parses as 5.
                    int no = string2Int( s, mod+1 );
                    if (no >= 0 && no < mod)
                    {
                        exts[no] = 1;
                    }
                }
            }

        }

        if (debug)
        {
            System.out.println("adjustFileLength(): Exts:");
            for (i = 0; i < exts.length; i++)
            {
                System.out.print(" "+exts[i]);
            }
            System.out.println( "" );
        }

        // Looks for the first unused extension whose cyclic predecessor is used; with 0..4 used
        // this gives 5. When none or all 100 are used, idx stays -1.
        for (i = 0; i < mod; i++)
        {
            // find the first free extension following a used one
            int ilast = (i+mod-1)%mod;
            if (exts[i] == 0 && exts[ilast] != 0)
            {
                idx = i;
                break;
            }
        }
        if (debug)
        {
            System.out.println("adjustFileLength(), idx="+idx+", num="+num+", max ="+max+"KB");
        }

        if (idx >= 0)
        {
            // Deletes used copies from idx up to (idx-num) mod 100. With idx 5 and num 3 that is
            // 5..99 and then 0..2, leaving 3 and 4 plus the new 5, which makes three copies.
            int ilast = (idx+mod-num)%mod;
            int cnt = 0;

            i = idx;
            do
            {

                if (exts[i] != 0)
                {
                    if (debug)
                    {
                        System.out.println("adjustFileLength(ilast="+ilast+"): delete '"+name+"."+i+"'");
                    }
                    try
                    {
                        new File(name+"."+i).delete();
                    }
                    catch (SecurityException se)
                    {
                        System.out.println("JavaCIMAdapter.adjustFileLength(): :ERROR in removing file:"+se.getMessage());
                    }
                }
                if (i == ilast)
                {
                    break;
                }
                i = (i+1)%mod;
            } while (cnt++ < 2*mod);

            File F1  = new File(name+"."+idx);
            try
            {
                if (F1.exists())
                {
                    F1.delete();
                }
                // The current file moves into the freed slot; a later write to name starts a new
                // file.
                f.renameTo(F1);
            }
            catch (SecurityException se)
            {
                System.out.println("JavaCIMAdapter.adjustFileLength(): :ERROR in accessing file:"+se.getMessage());
            }
        }
        else
        {
            // no numbered file yet: start with extension 0
            try
            {
                // The file becomes .0 and .99 is deleted, so a full set of 100 copies is broken
                // and the next rotation finds a gap.
                File F1  = new File(name+"."+0);
                if (F1.exists())
                {
                    F1.delete();
                }
                f.renameTo(F1);
                F1  = new File(name+"."+(mod-1));
                if (F1.exists())
                {
                    F1.delete();
                }
            }
            catch (SecurityException se)
            {
                System.out.println("Diagnostic.adjustFileLength(): :ERROR in removing file:"+se.getMessage());
            }
        }
    }


    /**
     * Deletes files in dirName whose names contain nameStem and begin with a date on or before the
     * day removeTime days ago; a negative removeTime does nothing.
     */
    static void adjustDiagnosticDateFileName(int removeTime, String dirName, String nameStem)
    {
        boolean debug = Diagnostic.debug;
        if (removeTime < 0)
        {
            return;
        }

        if (debug)
            System.out.println(NAME+": Removing diagnostic files older than "+removeTime+" days...");

        Date theRemoveDate = new Date();
        long t = theRemoveDate.getTime();
        // One day is 86,400,000 ms, so removeTime 7 moves the cutoff back 604,800,000 ms.
        t -= 1000L* 24*60*60 * removeTime;
        theRemoveDate.setTime(t);
        if (debug)
        {
            System.out.println(NAME+": Removing diagnostic files  older than '"+theRemoveDate+"'");
        }

        // we now perform the removal
        File fdir = new File(dirName);

        if (!fdir.isDirectory())
        {
            if (debug)
            {
                System.out.println(NAME+": diagnostic directory is not a directory.");
            }
        }
        else
        {
            String fileNames[] = fdir.list();

            File theFile;
            // the precondition is "theRemoveDate >= theFileDate", to erase it

            int yRef, mRef, dRef;
            int y, m, d;
            Calendar Cref    = Calendar.getInstance();
            Cref.setTime(theRemoveDate);

            yRef = Cref.get(Calendar.YEAR);
            mRef = Cref.get(Calendar.MONTH)+1;
            dRef = Cref.get(Calendar.DAY_OF_MONTH);

            int i;
            for (i = 0; i < fileNames.length; i++)
            {
                if (fileNames[i].indexOf(nameStem) < 0)
                {
                    continue;
                }
                d = 0;
                m = 0;
                y = 0;
                try
                {
                    // The year is read from characters 0-3, the month from 5-6 and the day from
                    // 7-8; character 4 is skipped.
                    y = Integer.parseInt(fileNames[i].substring(0, 4));
                    m = Integer.parseInt(fileNames[i].substring(5, 7));
                    d = Integer.parseInt(fileNames[i].substring(7, 9));
                }
                catch (Exception e)
                {
                    // ignore
                }

                // A name whose date fields do not parse keeps a zero and is left alone.
                if (y == 0 || m == 0 || d == 0)
                {
                    // the file name is ignored
                    continue;
                }
                // The comparison is by calendar day only, so a file dated on the cutoff day itself
                // is deleted.
                if ((y > yRef) ||
                        ((y == yRef) && (m > mRef)) ||
                        ((y == yRef) && (m == mRef) && (d > dRef)))
                {
                    // dont touch that one
                }
                else
                {
                    theFile = new File(dirName+"/"+fileNames[i]);
                    if (debug)
                        System.out.println(NAME+": diagnostic removing file '"+fileNames[i]+"'");
                    try
                    {
                        theFile.delete();
                    }
                    catch (SecurityException se)
                    {
                        if (debug)
                            System.out.println("Diagnostic.adjustDiagnosticDateFileName():ERROR in removing file:"+theFile+", SecurityException:"+se.getMessage());
                    }
                }
            }
        }
    }
}
