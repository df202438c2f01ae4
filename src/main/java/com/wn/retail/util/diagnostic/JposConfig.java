/*
 * Serves the JavaPOS configuration pages of the diagnostic web server. It reads entries from the
 * JavaPOS loader's registry and writes them as html, either as an overview grouped by device
 * category or as a full listing. It also builds and handles the forms that edit entry properties,
 * add, remove or change short-cut entries, and save the registry. dispatchRequest parses the
 * request path and hands it to one send or receive method. Those methods share the cached sorted
 * array theEntries, the entriesAreChanged flag that makes the overview offer a save button, and
 * configProperties, which decides which properties may be edited at which level. Each method that
 * shows or applies a change answers forbidden when the profile's allowed config level is below 2.
 */
package com.wn.retail.util.diagnostic;

import com.wn.retail.jpos113base.PropertyFileReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;

/**
 * Handling requests concerning the show all Jpos Config page and its subpages.
 * 
 */
public class JposConfig
{
    /** SVN revision of this file. */
    public static final String SVN_REVISION = "$Revision: 635 $";

    /** SVN date of this file. */
    public static final String SVN_DATE = "$LastChangedDate:: 2009-02-27 11:53:03 +#$";

    /** Property to check if short cut entry. */
    public static final String SHORT_CUT_PROP_NAME = "shortCut";

    /** Line end used in the html output. */
    private static final String CR = "\r\n";

    /** @return the text with '&', '<', '>' and '"' written as html entities */
    static String escapeHtml(String s)
    {
        // String.valueOf turns a null argument into the text "null" instead of throwing. '&' is
        // replaced first so the ampersands of the entities added afterwards are not escaped again;
        // for example a<b&c becomes a&lt;b&amp;c.
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Java Object for handling the JposEntryRegistry. */
    JposServiceManager jposServiceManager = null;

    /** Java Object for handling the JposEntryRegistry. */
    JposEntryRegistry jposEntryRegistry = null;

    /** List of all JposEntries, sorted by device category and logical name. */
    JposEntry[] theEntries = null;

    /** Properties read from the config file. */
    Properties configProperties = null;

    /**
     * Flag whether entries are changed since start of server (i.e. need to be
     * saved).
     */
    boolean entriesAreChanged = false;

    /** Diagnistic Profile */
    DiagnosticProfile theProfile = null;

    /**
     * Constructor.
     * 
     * @param theProfile
     *            Diagnostic Profile
     */
    JposConfig(DiagnosticProfile theProfile)
    {
        // The JavaPOS loader supplies the service manager, and its entry registry is the one every
        // page of this class reads and modifies.
        if ( jposServiceManager == null )
        {
            jposServiceManager = JposServiceLoader.getManager();
        }

        jposEntryRegistry = jposServiceManager.getEntryRegistry();

        this.theProfile = theProfile;

        // The config property file is read only when the profile allows modification, that is
        // level 2 or more. Otherwise configProperties stays null: the modify form then reports an
        // internal error, and receiveModifyEntry accepts no field.
        if ( theProfile.getAllowConfigLevel() > 1 )
        {
            // read property file
            try
            {
                String N = "com.wn.retail.jpos.config.properties";
                if ( Diagnostic.debug )
                {
                    System.out
                            .println("JposConfig.sendModifyEntryForm: : reading property file:" + N + " ...");
                }
                // Any exception while reading leaves configProperties null, and the constructor
                // carries on, so a missing file never stops the server from showing the read-only
                // pages.
                configProperties = PropertyFileReader.readProperties(N);
            }
            catch ( Exception e )
            {
                // configProperties stays null
            }

        }
    }

    /** Name of the html file of the overview page. */
    static final String fileShowJposConfigOverview = "showoverview.html";

    /** Name of the html file of the page showing all data. */
    static final String fileShowJposConfig = "showall.html";

    /**
     * Handle the GET request from the client for the different JposConfig
     * pages.
     * 
     * @param out
     *            Stream connecting to the client socket.
     * @param fileString
     *            The request string from the client.
     * @exception IOException
     *                Thrown if there is a problem with the server socket.
     */
    void dispatchRequest(DataOutputStream out, String fileString)
            throws IOException
    {
        // Request paths have the form keyword, level digit, '.', entry name, then either ".html"
        // or '?' with form fields. For example "/modifyentry2.Printer.html" shows the level-2 form
        // for entry Printer.
        int pos = 0;
        if ( Diagnostic.debug )
        {
            System.out.println("JposConfig.dispatchRequest('" + fileString + "')");
        }

        // #if ... overview ...
        if ( fileString.endsWith(fileShowJposConfig) )
        {
            sendShowAll(out, false);
        }

        // "showoverview.html" gives the non-expert overview grouped by category. The
        // "showall.html" test above gives the full listing.
        if ( fileString.endsWith(fileShowJposConfigOverview) )
        {
            sendShowAll(out, true);
        }
        else
        // #elseif... modify ...
        if ( ((pos = fileString.indexOf("modifyentry")) > 0)
                || ((pos = fileString.indexOf("saveall")) > 0)
                || ((pos = fileString.indexOf("shortcut")) > 0) )
        {
            // get experts flag
            int posPoint = fileString.indexOf('.', pos);
            // indexOf must return more than 0, so the keyword cannot stand at the very start of
            // the string; it normally follows a leading '/'. posPoint is the first '.' after the
            // keyword, and without one the request is answered as not found.
            if ( posPoint < 0 )
            {
                ConnectionThread.sendNotFound(out, null);
                return;
            }
            // The character just before the dot is the level digit, and & 15 keeps its low four
            // bits, which maps the ASCII digits '0' to '9' onto 0 to 9. For example
            // "modifyentry3." gives '3' and so level 3.
            int expLevel = fileString.charAt(posPoint - 1) & 15;
            if ( Diagnostic.debug )
            {
                System.out.println("JposConfig.dispatchRequest:ExpLevel = "
                        + expLevel + ", char is '" + fileString.charAt(posPoint-1) + "'");
            }
            // A request for a higher level than the profile allows is refused before any entry is
            // looked at.
            if ( expLevel > theProfile.getAllowConfigLevel() )
            {
                ConnectionThread.sendForbidden(out);
                return;
            }

            // get entry name
            int posEq = fileString.indexOf('?', posPoint + 1);
            // The entry name ends at the '?' of a submitted form or, failing that, at the last
            // '.', which drops the ".html" suffix. Dots inside the name survive:
            // "modifyentry2.a.b.html" gives the name "a.b".
            if ( posEq < 0 )
            {
                posEq = fileString.lastIndexOf('.');
            }
            // With no '?' and no suffix, the last '.' is the one after the level digit, so posEq
            // equals posPoint and there is no room for a name.
            if ( posEq <= posPoint )
            {
                // strange parameters
                ConnectionThread.sendForbidden(out);
                return;
            }
            // The command stops one character before the dot, which leaves out the level digit.
            // "saveall2.0" gives the command "saveall" and the entry name "0".
            String cmd = fileString.substring(pos, posPoint - 1);
            String entryName = fileString.substring(posPoint + 1, posEq);
            if ( cmd.equals("modifyentry") )
            {
                // A '?' means the form is being submitted. Without it the page itself was
                // requested, and the form is sent prefilled with the entry's current values.
                if ( fileString.charAt(posEq) == '?' )
                {
                    // modify data for an entry
                    receiveModifyEntry(out, fileString.substring(posEq + 1),
                            entryName);
                }
                else
                {
                    // show data for an entry
                    sendModifyEntryForm(out, entryName, expLevel);
                }
            }
            else if ( cmd.equals("saveall") )
            {
                // Both forms post their fields after '?', for example "saveall2.0?cmd=1". Without
                // a '?' the text after the last '.' is passed on instead, such as "html".
                sendAndModifySaveAll(out, fileString.substring(posEq + 1),
                        entryName);
            }
            else if ( cmd.equals("shortcut") )
            {
                sendAndModifyShortCut(out, fileString.substring(posEq + 1),
                        entryName);
            }
            else
            {
                // This is reached when extra characters follow the keyword before the level digit.
                // For example "modifyentryx2.A.html" yields the command "modifyentryx", which
                // matches none of the three.
                ConnectionThread.sendNotFound(out, null);
                return;
            }
        }
    }

    /** PropNames included in show page. */
    static final String[] thePropNames = { "deviceCategory", "jposVersion",
            "vendorName", "vendorURL", "productName", "productDescription",
            "productURL", "serviceInstanceFactoryClass", "serviceClass",
            "dcalClass" };

    /**
     * Indices in 'theNames' which are shown also NON-expert; bit 256 marks a
     * value shown as link.
     */
    static final int[] theImportantPropIndices = { 2, 259, 5 };

    /** Names of properties to be shown - html form. */
    static final String[] theNames = { "<B>Device Category:</B>", "Version:",
            "<B>Vendor:</B>", "<B>Vendor URL:</B>", "<B>Product:</B>",
            "<B>Product Description:</B>", "<B>Product URL:</B>",
            "<B>serviceInstanceFactoryClass:</B>",
            "<B>serviceClass <I>(also workerClass)</I>:</B>",
            "<B>dcalClass:</B>" };

    /**
     * Send the Jpos Config page to the client on the socket out.
     * 
     * @param out
     *            Stream connecting to the client socket.
     * @param justOverview
     *            want only NON expert view
     */
    void sendShowAll(DataOutputStream out, boolean justOverview)
            throws IOException
    {
        // send html file
        boolean forExpert = true;
        // Both views share one page header and one title. justOverview only chooses which loop
        // below writes the body.
        WebPager.sendHeader(out, "Jpos Config Data");
        out.writeBytes("<CENTER><H1>Jpos Config Data</H1></CENTER>" + CR);

        if ( Diagnostic.debug )
            System.out
                    .println(
                            "JposConfig.dispatchRequest(), jposEntryRegistry="
                                    + jposEntryRegistry);

        // The sorted array is built once and reused for later pages. sendAndModifyShortCut sets it
        // back to null so that the next page sorts the registry again, including added or removed
        // entries.
        if ( theEntries == null )
            theEntries = getAllJposEntriesSorted();

        // save button !
        if ( entriesAreChanged && theProfile.getAllowConfigLevel() > 1 )
        {
            // The save button appears only after a change in this server run, and only for level 2
            // or more. Its label comes from "text.buttonsave" or the built-in default. The button
            // posts cmd=1 to "saveall2.0", which dispatchRequest routes at level 2 to the
            // confirmation step of sendAndModifySaveAll.
            String S = null;
            if ( configProperties != null )
                S = (String)configProperties.get("text.buttonsave");
            if ( S == null )
                S = "save Jpos Config";
            out.writeBytes(
                    "      <form method=\"get\" action=\"saveall2.0\">" + CR);
            out.writeBytes(
                    "      <input type=\"hidden\" name=\"cmd\" value=\"1\">"
                            + CR);
            out.writeBytes(
                    ("      <input type=\"submit\" name=\"CMD_saveAll\" value=\""
                            + S + "\">" + CR));
            out.writeBytes("      </form>" + CR);
        }

        // loop over entries
        String oldDevCat = "";
        boolean writeFoot = false;

        // The overview relies on the category order of theEntries. It opens a new table whenever
        // the category changes, and closes the previous one after writing that category's
        // short-cut form.
        if ( justOverview )
        {
            // must sort by devCat, (shortCut or not)
            // and remember liste of short cut names
            Vector theShortCuts = new Vector();
            Vector theNonShortCuts = new Vector();

            // a last pass with an entry of no category writes the last category's short cut form
            for ( int i = 0; i <= theEntries.length; i++ )
            {
                // The extra pass uses a fresh SimpleEntry without deviceCategory, so currentDevCat
                // is "" and differs from any non-empty last category. That forces the
                // category-change block to run once more, and the loop then stops at the
                // deviceCategory check inside it.
                JposEntry entry = (i < theEntries.length) ? theEntries[i]
                        : new SimpleEntry("", null);

                // 1. standard part -----------------------------------------
                if ( !entry.hasPropertyWithName("logicalName") )
                    break;
                String name = (String)(entry.getPropertyValue("logicalName"));

                // Entries without a category keep "" here. Sorting places them after all
                // categorized entries, so the first of them closes the last table and ends the
                // loop.
                String currentDevCat = "";
                if ( entry.hasPropertyWithName("deviceCategory") )
                    currentDevCat = (String)(entry
                            .getPropertyValue("deviceCategory"));

                // new device category ?
                if ( !currentDevCat.equals(oldDevCat) )
                {
                    // 2., the DevCat before: add entry for changing shortCut
                    if ( theProfile.getAllowConfigLevel() >= 2
                            && theShortCuts.size() > 0 )
                    {
                        // This writes the short-cut form for the category just finished,
                        // oldDevCat, before its table is closed, using the name lists collected
                        // when that category began. It needs at least one short cut in that
                        // category, because otherwise nothing could be removed or changed.
                        out.writeBytes("   <TR><TD></TD><TD>" + CR);
                        out.writeBytes(
                                "     <form method=\"get\" action=\"shortcut2.0\">"
                                        + CR);
                        out.writeBytes("     <TABLE BORDER=\"0\">" + CR);
                        out.writeBytes(
                                "     <input type=\"hidden\" name=\"category\" value=\""
                                        + escapeHtml(oldDevCat)
                                        + "\">");

                        out.writeBytes(
                                "      <TR><TD><input type=\"radio\" name=\"cmd\" value=\"add\">add new short cut: <input type=\"text\" name=\"name1\" maxlength=\"40\" size=\"10\">"
                                        + CR);
                        out.writeBytes("         value:" + CR);
                        out.writeBytes("        <select name=\"newvalue1\">"
                                + CR);
                        // The add and change choices offer the non-short-cut names of the
                        // category, headed by the "---disabled---" placeholder, as possible
                        // targets of a short cut.
                        for ( int j = 0; j < theNonShortCuts.size(); j++ )
                        {
                            String S = (String)(theNonShortCuts.elementAt(j));
                            out.writeBytes(
                                    "            <option value=\"" + S
                                            + "\">" + S + "</option>"
                                            + CR);
                        }
                        out.writeBytes("        </select>" + CR);
                        out.writeBytes("        </TD>" + CR);
                        out.writeBytes(
                                "      <TD ROWSPAN=\"2\"><input type=\"submit\" name=\"Submit\" value=\"OK\"></TD>" + CR);
                        out.writeBytes("      </TR>" + CR);

                        out.writeBytes(
                                "      <TR><TD><input type=\"radio\" name=\"cmd\" value=\"remove\">remove short cut:"
                                        + CR);
                        out.writeBytes("        <select name=\"name2\">"
                                + CR);
                        // The remove and change choices list only the entries of this category
                        // that have the shortCut property.
                        for ( int j = 0; j < theShortCuts.size(); j++ )
                        {
                            String S = escapeHtml((String)(theShortCuts.elementAt(j)));
                            out.writeBytes(
                                    "            <option value=\"" + S
                                            + "\">" + S + "</option>"
                                            + CR);
                        }
                        out.writeBytes("        </select>" + CR);
                        out.writeBytes("        </TD></TR>" + CR);

                        out.writeBytes(
                                "      <TR><TD><input type=\"radio\" name=\"cmd\" value=\"change\">change short cut:"
                                        + CR);
                        out.writeBytes("        <select name=\"name3\">"
                                + CR);
                        for ( int j = 0; j < theShortCuts.size(); j++ )
                        {
                            String S = escapeHtml((String)(theShortCuts.elementAt(j)));
                            out.writeBytes(
                                    "            <option value=\"" + S
                                            + "\">" + S + "</option>"
                                            + CR);
                        }
                        out.writeBytes("        </select>" + CR);
                        out.writeBytes("        to value:" + CR);
                        out.writeBytes("        <select name=\"newvalue3\">"
                                + CR);
                        for ( int j = 0; j < theNonShortCuts.size(); j++ )
                        {
                            String S = (String)(theNonShortCuts.elementAt(j));
                            out.writeBytes(
                                    "            <option value=\"" + S
                                            + "\">" + S + "</option>"
                                            + CR);
                        }
                        out.writeBytes("        </select>" + CR);
                        out.writeBytes("        </TD></TR>" + CR);

                        out.writeBytes("   </TABLE>" + CR);
                        out.writeBytes("   </form>" + CR);
                        out.writeBytes("   </TD></TR>" + CR);
                    }

                    // close table
                    if ( oldDevCat.length() > 0 )
                    {
                        // writeFoot is cleared so that the code after the loop does not close the
                        // same table a second time.
                        out.writeBytes("</TABLE>" + CR);
                        writeFoot = false;
                    }

                    // unknown devcat ?
                    if ( !entry.hasPropertyWithName("deviceCategory") )
                        break;

                    // For each new category the whole array is scanned once to split its logical
                    // names into short cuts and ordinary entries. The lists are only needed when
                    // short-cut forms are written, which happens at level 2 or more.
                    if ( theProfile.getAllowConfigLevel() >= 2 )
                    {
                        theShortCuts.removeAllElements();
                        theNonShortCuts.removeAllElements();
                        // The placeholder always becomes the first option of both target selects,
                        // so the select is never empty even when every entry of the category is a
                        // short cut.
                        theNonShortCuts.addElement("---disabled---");
                        for ( int j = 0; j < theEntries.length; j++ )
                        {
                            JposEntry E = theEntries[j];
                            if ( E.hasPropertyWithName("deviceCategory") )
                            {
                                String tmpDevCat = (String)(E
                                        .getPropertyValue("deviceCategory"));
                                if ( currentDevCat.equals(tmpDevCat) )
                                {
                                    // same devcat,
                                    if ( E.hasPropertyWithName(
                                            SHORT_CUT_PROP_NAME) )
                                        theShortCuts.addElement(
                                                (String)(E.getPropertyValue(
                                                        "logicalName")));
                                    else
                                        theNonShortCuts.addElement(
                                                (String)(E.getPropertyValue(
                                                        "logicalName")));
                                }
                            }
                        }
                    }

                    // writeFoot records that a category table is open, so that the table can be
                    // closed after the loop if the loop ends without another category change.
                    writeFoot = true;
                    out.writeBytes("<P><TABLE BORDER=\"1\" WIDTH=\"90%\">" + CR);
                    out.writeBytes(
                            "<TR><TD COLSPAN=\"2\"><H2><center>" + escapeHtml(currentDevCat)
                                    + "</center></H2></TD> </TR>" + CR);
                    // oldDevCat now names the open table, and the short-cut lists belong to it,
                    // until the next category change writes its form.
                    oldDevCat = currentDevCat;
                }

                // devCategory not null and not unknown
                if ( currentDevCat.length() != 0 )
                {
                    // name part
                    if ( entry.hasPropertyWithName(SHORT_CUT_PROP_NAME) )
                    {
                        // A short cut only shows its own name and the name it refers to. It gets
                        // no modify links and no property rows.
                        String value = (String)(entry
                                .getPropertyValue(SHORT_CUT_PROP_NAME));
                        out.writeBytes(" <TR>" + CR);
                        out.writeBytes(
                                "     <TD></TD><TD>short cut:<B>&nbsp;&nbsp;&nbsp;"
                                        + escapeHtml(name) + "</B> refers to "
                                        + CR);
                        out.writeBytes(
                                "     <I>" + escapeHtml(value) + "</I></TD>"
                                        + CR);
                        out.writeBytes(" </TR>" + CR);
                    }
                    else
                    {
                        // long name
                        if ( theProfile.getAllowConfigLevel() < 2 )
                            out.writeBytes("<TR><TD COLSPAN=\"2\">");
                        else
                        {
                            // The digit after "modifyentry" in each link is the level that
                            // dispatchRequest reads back, so level 2 always gets one link, level 3
                            // two and level 4 three.
                            out.writeBytes("<TR><TD VALIGN=\"TOP\" WIDTH=\"20%\">" + CR);
                            out.writeBytes("        <FONT face=\"Arial, Helvetica, sans-serif\" size=\"-1\">" + CR);
                            out.writeBytes(
                                    "<A HREF=\"modifyentry2." + name
                                            + ".html\"  target=\"_blank\">[MODIFY]</A><BR> "
                                            + CR);
                            if ( theProfile.getAllowConfigLevel() > 2 )
                                out.writeBytes(
                                        "<A HREF=\"modifyentry3." + name
                                                + ".html\"  target=\"_blank\">[MODIFY (experts)]</A><BR> "
                                                + CR);
                            if ( theProfile.getAllowConfigLevel() > 3 )
                                out.writeBytes(
                                        "<A HREF=\"modifyentry4." + name
                                                + ".html\"  target=\"_blank\">[MODIFY (good experts)]</A><BR> "
                                                + CR);
                            out.writeBytes("</FONT></TD><TD WIDTH=\"80%\">");
                        }

                        // The entry's own property rows come next, in a nested borderless table
                        // inside the right cell.
                        out.writeBytes("<H3>" + name + "</H3>" + CR);

                        // name part
                        out.writeBytes("  <TABLE BORDER=\"0\"> " + CR);

                        String S = "";

                        // Only the properties listed in theImportantPropIndices appear in the
                        // overview, in that order, and any the entry lacks are skipped.
                        for ( int j = 0; j < theImportantPropIndices.length; j++ )
                        {
                            int idx = theImportantPropIndices[j];
                            // The low eight bits select the shared index into thePropNames and
                            // theNames, and bit 256 asks for a link. For example 259 is 256 + 3,
                            // so vendorURL is shown as an anchor, while 2 and 5 give plain
                            // vendorName and productDescription rows.
                            String pName = thePropNames[idx & 255];
                            if ( entry.hasPropertyWithName(pName) )
                            {
                                S = (String)(entry.getPropertyValue(pName));
                                out.writeBytes(
                                        "    <TR><TD WIDTH=\"%10\">"
                                                + theNames[idx & 255] + "</TD>"
                                                + CR);
                                if ( (idx & 256) != 0 )
                                    out.writeBytes(
                                            "    <TD> <A HREF=\"" + S + "\">"
                                                    + S + "</A></TD>" + CR);
                                else
                                    out.writeBytes(
                                            "    <TD>" + S + "</TD>" + CR);
                                out.writeBytes("    </TR>" + CR);
                            }
                        }

                        // This closes the nested property table and the entry's row in the
                        // category table.
                        out.writeBytes("  </TABLE>" + CR);
                        out.writeBytes("</TD></TR>" + CR);
                    }
                }
            }

            // close last
            if ( writeFoot )
                out.writeBytes("</TABLE>" + CR);

            // The overview returns here so that the full listing below is not written as well.
            WebPager.sendFooter(out);
            return;
        }

        // the complete information ==============================================
        for ( int i = 0; i < theEntries.length; i++ )
        {
            // The full listing writes one table per entry, in sorted order.
            JposEntry entry = theEntries[i];

            // 1. if not ordinary item .. ignore ---------------------------------
            if ( !entry.hasPropertyWithName("deviceCategory") )
                continue;

            // 2. standard part -----------------------------------------
            String S = (String)(entry.getPropertyValue("logicalName"));
            // S1 collects the comma-joined summary of the referenced port entry's properties for
            // the expert port row.
            String S1 = "";

            // is this a short cut ?
            if ( entry.hasPropertyWithName(SHORT_CUT_PROP_NAME) )
            {
                // 2.1 Part 1 for short cut
                String value = (String)(entry
                        .getPropertyValue(SHORT_CUT_PROP_NAME));
                // A short cut gets a one-row table with its name and target, and none of the
                // property rows.
                out.writeBytes("<TABLE BORDER=\"1\" WIDTH=\"80%\">" + CR);
                out.writeBytes(" <TR><TD WIDTH=\"20%\">shortcut:</TD>" + CR);
                out.writeBytes(
                        "     <TD WIDTH=\"40%\">name is <I>" + escapeHtml(S) + "</I></TD>"
                                + CR);
                out.writeBytes(
                        "     <TD WIDTH=\"40%\">refers to <I>" + escapeHtml(value)
                                + "</I></TD>"
                                + CR);
                out.writeBytes(" </TR>" + CR + "</TABLE>" + CR);
            }
            else
            {
                // 2.2 real part 1
                // name part
                out.writeBytes("<P>" + CR + "<TABLE BORDER=\"1\" WIDTH=\"80%\">" + CR);
                // Each ordinary entry gets a table: a title row with the name and the modify
                // links, then one row per property.
                out.writeBytes("<TR>" + CR);
                out.writeBytes("  <TD COLSPAN=\"2\">" + CR);
                out.writeBytes(
                        "<H3>Name <i>(open name)</i>: " + S + "</H3><BR>"
                                + CR);
                // The same three level thresholds as in the overview decide how many modify links
                // appear.
                if ( theProfile.getAllowConfigLevel() > 1 )
                    out.writeBytes(
                            "        <B><FONT face=\"Arial, Helvetica, sans-serif\"><A HREF=\"modifyentry2."
                                    + S
                                    + ".html\"  target=\"_blank\">[MODIFY]</A></FONT></B> ");
                if ( theProfile.getAllowConfigLevel() > 2 )
                    out.writeBytes(
                            "        &nbsp;&nbsp;&nbsp;&nbsp;<B><FONT face=\"Arial, Helvetica, sans-serif\"><A HREF=\"modifyentry3."
                                    + S
                                    + ".html\"  target=\"_blank\">[MODIFY (experts)]</A></FONT></B> ");
                if ( theProfile.getAllowConfigLevel() > 3 )
                    out.writeBytes(
                            "        &nbsp;&nbsp;&nbsp;&nbsp;<B><FONT face=\"Arial, Helvetica, sans-serif\"><A HREF=\"modifyentry4."
                                    + S
                                    + ".html\"  target=\"_blank\">[MODIFY (good experts)]</A></FONT></B> ");
                out.writeBytes("  </TD>" + CR);
                out.writeBytes("</TR>" + CR);

                // The well-known properties come first, in thePropNames order. A value becomes a
                // link when its label contains "URL", which holds for Vendor URL and Product URL.
                for ( int j = 0; j < thePropNames.length; j++ )
                {
                    if ( entry.hasPropertyWithName(thePropNames[j]) )
                    {
                        S = (String)(entry.getPropertyValue(thePropNames[j]));
                        out.writeBytes("<TR>" + CR);
                        out.writeBytes(
                                "  <TD WIDTH=\"%10\">" + theNames[j] + "</TD>"
                                        + CR);
                        if ( theNames[j].indexOf("URL") >= 0 )
                            out.writeBytes(
                                    "  <TD> <A HREF=\"" + S + "\">" + S
                                            + "</A></TD>" + CR);
                        else
                            out.writeBytes(
                                    "  <TD>" + S + "</TD>" + CR);
                        out.writeBytes("</TR>" + CR);
                    }
                }

                // forExpert is set to true at the start of this method. While true, every other
                // property is listed here, and port is handled by the expert branch further down.
                if ( forExpert )
                {
                    // show all rest
                    String[] N = getSortedPropertyNames(entry);
                    // N is the entry's property names in ascending order. Names already written
                    // above, and port, which gets its own row, are skipped.
                    for ( int j = 0; j < N.length; j++ )
                    {
                        // skip already done ones
                        boolean found = false;

                        for ( int k = 0; k < thePropNames.length; k++ )
                        {
                            if ( N[j].equals(thePropNames[k]) )
                            {
                                found = true;
                                break;
                            }
                        }

                        // "port" is left out here because the port row below shows it together
                        // with the referenced port entry.
                        if ( !found && ! (N[j].equals("port")) )
                        {
                            S = (String)(entry.getPropertyValue(N[j]));
                            out.writeBytes("<TR>" + CR);
                            out.writeBytes(
                                    "  <TD WIDTH=\"%10\">" + N[j] + "</TD>"
                                            + CR);
                            out.writeBytes(
                                    "  <TD>" + S + "</TD>" + CR);
                            out.writeBytes("</TR>" + CR);
                        }
                    }

                }

                if ( !forExpert )
                {
                    if ( entry.hasPropertyWithName("port") )
                    {
                        S = (String)(entry.getPropertyValue("port"));

                        // In the plain view the port row appears only when a registry entry named
                        // "WN.Ports." plus the port value exists and has both baudrate and port.
                        // The shown value is that entry's port.
                        JposEntry E = jposEntryRegistry.getJposEntry(
                                "WN.Ports." + S);
                        if ( E != null && E.hasPropertyWithName("baudrate")
                                && E.hasPropertyWithName("port") )
                        {
                            S = (String)(E.getPropertyValue("port"));

                            out.writeBytes(
                                    "<TR><TD><B>port:</B></TD><TD> " + S
                                            + "</TD> </TR>" + CR);
                        }
                    }
                }
                else
                {
                    // 4. Property "port" ----------------------------------------
                    if ( entry.hasPropertyWithName("port") )
                    {
                        // The expert port row shows the entry's own port value and, underneath,
                        // the properties of the matching "WN.Ports." entry.
                        out.writeBytes("<TR>" + CR);

                        S = (String)(entry.getPropertyValue("port"));
                        out.writeBytes(
                                "  <TD><B>port:</B></TD><TD> " + S + "<BR>"
                                        + CR);

                        S1 = "";
                        // With no matching port entry, or one without baudrate, S1 stays empty and
                        // only the raw port value is shown.
                        if ( jposEntryRegistry.hasJposEntry("WN.Ports." + S) )
                        {
                            JposEntry E = jposEntryRegistry.getJposEntry(
                                    "WN.Ports." + S);
                            // Only the names in thePortPropNames are summarized, in that order and
                            // joined by ", ". A port entry with port=1 and baudrate=9600 gives
                            // "port=1, baudrate=9600".
                            if ( E.hasPropertyWithName("baudrate") )
                            {
                                for ( int j = 0; j < thePortPropNames.length;
                                        j++ )
                                {
                                    if ( E.hasPropertyWithName(
                                            thePortPropNames[j]) )
                                    {
                                        S = thePortPropNames[j]
                                                + "="
                                                + (String)(E.getPropertyValue(
                                                        thePortPropNames[j]));
                                        // An empty S1 means this is the first pair, which is
                                        // written without a leading separator.
                                        if ( S1.length() == 0 )
                                        {
                                            S1 = S;
                                        }
                                        else
                                        {
                                            S1 += ", " + S;
                                        }
                                    }
                                }
                            }
                        }

                        out.writeBytes("    " + S1 + "</TD>");
                        out.writeBytes("</TR>" + CR);
                    }
                }

                // 5. Property "PortName" ----------------------------------------
                if ( !forExpert && entry.hasPropertyWithName("PortName") )
                {
                    out.writeBytes("<TR>" + CR);
                    S = (String)(entry.getPropertyValue("PortName"));
                    out.writeBytes(
                            "<TD><B>Serial Port:</B></TD><TD> " + S + "</TD>"
                                    + CR);

                    out.writeBytes("</TR>" + CR);
                }

                // This closes the entry's table. Short cuts close theirs in the branch above.
                out.writeBytes("</TABLE>" + CR);
            }
        }

        WebPager.sendFooter(out);
    }

    /** Property names shown for the port entry referenced by an entry. */
    static final String[] thePortPropNames = { "port", "baudrate", "bits",
            "parity", "stopbits", "protocol", "dsrControl", "setDTR",
            "readTimeout" };

    /** @return a sorted list of JposEntries, sorted by property value DEVICE_CATEGORY. */
    JposEntry[] getAllJposEntriesSorted()
    {
        // The method performs an insertion sort: each registry entry is inserted at the first
        // position that should follow it. After the inner loop, i is that position, or the list
        // size when the entry goes last.
        int i;

        // enumerate over all entries
        Enumeration entries = jposEntryRegistry.getEntries();
        Vector V = new Vector();
        while ( entries.hasMoreElements() )
        {
            // Properties are read with hasPropertyWithName checks first, so an entry lacking
            // logicalName or deviceCategory compares as "".
            JposEntry E1 = (JposEntry)(entries.nextElement());

            // find proper place
            for ( i = 0; i < V.size(); i++ )
            {
                JposEntry E = (JposEntry)(V.elementAt(i));

                // first compare by device category
                String name = E.hasPropertyWithName("logicalName")
                        ? (String)(E.getPropertyValue("logicalName")) : "";

                String devCat = E.hasPropertyWithName("deviceCategory")
                        ? (String)(E.getPropertyValue("deviceCategory")) : "";

                String shortCut = E.hasPropertyWithName(SHORT_CUT_PROP_NAME)
                        ? (String)(E.getPropertyValue(SHORT_CUT_PROP_NAME))
                        : "";

                String name1 = E1.hasPropertyWithName("logicalName")
                        ? (String)(E1.getPropertyValue("logicalName")) : "";

                String devCat1 = E1.hasPropertyWithName("deviceCategory")
                        ? (String)(E1.getPropertyValue("deviceCategory")) : "";

                String shortCut1 = E1.hasPropertyWithName(SHORT_CUT_PROP_NAME)
                        ? (String)(E1.getPropertyValue(SHORT_CUT_PROP_NAME))
                        : "";

                // Entries without a category go after all entries that have one. Among themselves,
                // the new entry is placed before the first one whose name is not greater, which
                // leaves these entries in descending logicalName order.
                if ( devCat1.length() == 0 )
                {
                    // 1. both unknown ?
                    if ( devCat.length() <= 0 )
                    {
                        // alphabetic
                        if ( name1.compareTo(name) >= 0 )
                            break;
                    }
                    else
                    {
                        // devCat only on this is smaller
                    }
                }
                else
                {
                    // A categorized new entry goes in front of the first uncategorized one, which
                    // keeps all categorized entries first.
                    if ( devCat.length() == 0 )
                    {
                        // devCat smaller
                        break;
                    }
                    else
                    {
                        // both have devcat
                        int ret = devCat.compareTo(devCat1);
                        // Categories ascend by String.compareTo, which is case sensitive. Within
                        // one category, names ascend, and a new equal name goes after the existing
                        // ones.
                        if ( ret > 0 )
                        {
                            break;
                        }
                        else if ( ret == 0 )
                        {
                            // same devCat, look for logicalName
                            ret = name.compareTo(name1);
                            if ( ret > 0 )
                                break;
                        } // end same devCat

                    }
                }
            } // end for i (properties on same level)

            // When no break happened, i equals the size and the entry is appended.
            V.insertElementAt(E1, i);
        }

        int len = V.size();
        // The Vector is copied into an array so that callers can index it directly and cache it in
        // theEntries.
        JposEntry[] arrayE = new JposEntry[len];

        for ( i = 0; i < len; i++ )
        {
            arrayE[i] = (JposEntry)(V.elementAt(i));
        }
        return arrayE;
    }

    /** @return a sorted list of ProperyNames, sorted */
    String[] getSortedPropertyNames(JposEntry E)
    {
        // Property names are sorted with the same insertion sort, ascending by String.compareTo,
        // in which upper-case letters sort before lower-case ones.
        int i;

        // enumerate over all entries
        Enumeration properties = E.getPropertyNames();
        Vector V = new Vector();
        while ( properties.hasMoreElements() )
        {
            String S1 = (String)(properties.nextElement());
            // find proper place
            for ( i = 0; i < V.size(); i++ )
            {
                String S = (String)(V.elementAt(i));
                // Only a strictly greater name stops the scan, so a new name goes after any equal
                // names already in the list.
                if ( S.compareTo(S1) > 0 )
                    break;
            }

            V.insertElementAt(S1, i);
        }

        int len = V.size();
        String[] arrayE = new String[len];

        for ( i = 0; i < len; i++ )
        {
            arrayE[i] = (String)(V.elementAt(i));
        }
        return arrayE;
    }

    /**
     * Send a form to modify an entry in the JposConfig file to the client on
     * the socket out.
     * 
     * @param out
     *            Stream connecting to the client socket.
     * @param entryName
     *            entry name
     * @param expertLevel
     *            expert level for display
     */
    void sendModifyEntryForm(DataOutputStream out, String entryName,
            int expertLevel)
            throws IOException
    {
        int i;

        if ( Diagnostic.debug )
            System.out.println(
                    "JposConfig.sendModifyEntryForm:, entryName='" + entryName
                            + "'expertLevel="
                            + expertLevel);

        // check if allowed to modify any !
        if ( theProfile.getAllowConfigLevel() < 2 )
        {
            // Level 1 may view entries but gets no form, whatever level digit the request carries.
            ConnectionThread.sendForbidden(out);
            return;
        }

        // check if properties read...
        if ( configProperties == null )
        {
            // Without the property file nothing could be marked editable, so an error page is sent
            // instead of a form.
            WebPager.sendHeader(out, "Modify Jpos Config Data");
            out.writeBytes(
                    "<CENTER><H1>Modify Jpos Config Data</H1></CENTER>" + CR);
            out.writeBytes(
                    "<B>INTERNAL ERROR: cannot read config property file!!</B>"
                            + CR);
            WebPager.sendFooter(out);
            return;
        }

        // send html file
        WebPager.sendHeader(out, "Modify Jpos Config Entry " + entryName);
        out.writeBytes(
                "<CENTER><H1>Modify Jpos Config Entry " + "\"" + entryName
                        + "\" </H1></CENTER>"
                        + CR);

        if ( Diagnostic.debug )
        {
            out.writeBytes(
                    "Modifying entry :<I>'" + entryName + "'</i>, expert level is "
                            + expertLevel + "<p>");
            out.writeBytes("<B>(!!under construction!!)</B><BR>" + CR);
            out.writeBytes("<B>(running in debug mode)</B><BR>" + CR);
        }

        // The name comes straight from the request path, so an unknown entry gets an error text
        // inside a normal page rather than a not-found answer.
        if ( !jposEntryRegistry.hasJposEntry(entryName) )
        {
            out.writeBytes("error : entry " + entryName + " not found!");
            WebPager.sendFooter(out);
            return;
        }

        // get the entry !
        String S = "";
        JposEntry E = jposEntryRegistry.getJposEntry(entryName);
        String[] S2;
        // S3 holds every property name of the entry, sorted; it supplies the rows after the fixed
        // ones.
        String[] S3 = getSortedPropertyNames(E);
        // Submitting this form requests "modifyentry" plus the level, a dot and the name, followed
        // by '?' and the fields. dispatchRequest routes that to receiveModifyEntry with the same
        // entry name.
        S = "<form method=\"GET\" action=\"modifyentry" + expertLevel + "."
                + entryName
                + "\" >";
        out.writeBytes(S);

        out.writeBytes("<TABLE BORDER=\"0\">" + CR);

        String rightVal;
        boolean isEditable = false;

        // The well-known properties come first in their fixed order and with their html labels;
        // the rest follow under their raw names.
        for ( i = 0; i < thePropNames.length; i++ )
        {
            if ( E.hasPropertyWithName(thePropNames[i]) )
            {
                out.writeBytes(" <TR>" + CR);
                out.writeBytes(
                        "    <TD valign=\"top\">" + theNames[i] + "</TD>" + CR);

                S = (String)(E.getPropertyValue(thePropNames[i]));
                // A null result means the property is not editable at this level, so its current
                // value is shown as plain text.
                rightVal = getEntryFormElement(entryName, thePropNames[i],
                        S, expertLevel, null);
                if ( rightVal == null )
                    rightVal = S;
                else
                    isEditable = true;

                out.writeBytes("    <TD>" + rightVal + "</TD>" + CR);
                out.writeBytes(" </TR>" + CR);
            }
        }

        // The remaining sorted names are written with those already shown in the first loop
        // skipped.
        for ( i = 0; i < S3.length; i++ )
        {
            // skip already done ones
            boolean found = false;

            for ( int k = 0; k < thePropNames.length; k++ )
            {
                if ( S3[i].equals(thePropNames[k]) )
                {
                    found = true;
                    break;
                }
            }

            if ( !found )
            {
                out.writeBytes(" <TR>" + CR);
                out.writeBytes(
                        "    <TD valign=\"top\"><B>" + S3[i] + ":</B></TD>"
                                + CR);
                S = (String)(E.getPropertyValue(S3[i]));
                rightVal = getEntryFormElement(entryName, S3[i], S,
                        expertLevel, null);
                if ( rightVal == null )
                    rightVal = S;
                else
                    isEditable = true;

                out.writeBytes("    <TD>" + rightVal + "</TD>" + CR);
                out.writeBytes(" </TR>" + CR);
            }
        }

        // The referenced "WN.Ports." entry, if there is one, is shown below a rule, and its fields
        // are named with a "port." prefix so that receiveModifyEntry can send them to that entry.
        if ( E.hasPropertyWithName("port") )
        {
            // check the entry
            S = (String)(E.getPropertyValue("port"));
            String entryName2 = "WN.Ports." + S;
            if ( jposEntryRegistry.hasJposEntry(entryName2) )
            {
                out.writeBytes(" <TR><TD COLSPAWN=\"2\"><HR></TD></TR>" + CR);

                JposEntry E2 = jposEntryRegistry.getJposEntry(entryName2);
                S2 = getSortedPropertyNames(E2);

                for ( i = 0; i < S2.length; i++ )
                {
                    out.writeBytes(" <TR>" + CR);
                    out.writeBytes(
                            "    <TD valign=\"top\"><B>" + S2[i] + ":</B></TD>"
                                    + CR);
                    S = (String)(E2.getPropertyValue(S2[i]));
                    rightVal = getEntryFormElement(entryName2, S2[i], S,
                            expertLevel, "port.");
                    if ( rightVal == null )
                        rightVal = S;
                    else
                        isEditable = true;

                    out.writeBytes("    <TD>" + rightVal + "</TD>" + CR);
                    out.writeBytes(" </TR>" + CR);
                }
            }
        }

        // The submit and reset buttons appear only when at least one field came back as a form
        // element.
        if ( isEditable )
        {
            // send save button
            out.writeBytes(" <TR>" + CR
                    + "  <TD><input type=\"submit\" value=\"change entry\"> </TD>"
                    + CR
                    + "  <TD><input type=\"reset\" name=\"Reset\" value=\"Reset\"> </TD>"
                    + CR + "</TR>" + CR);
        }

        out.writeBytes("</TABLE>" + CR);

        out.writeBytes("</form>");

        WebPager.sendFooter(out);
    }

    /**
     * Build the html form element for one property, as described in the config
     * property file.
     * 
     * @return the html form element, or null if the property is not editable
     *         at the given expert level
     */
    private String getEntryFormElement(String entryName, String propertyName,
            String propertyValue, int expertLevel, String namePrefix)
    {
        // look for entry in property file
        String entry = null;
        // Profiles are numbered from 1 upward, and the search stops at the first "profileN.name"
        // that is missing, so a gap hides every later profile. For example "profile1.name" may
        // hold "Printer*,Scanner1", and "profile1.entry1.name" may hold "baudrate,port".
        int i = 1;
        FPROFILES : while ( true )
        {
            String profile = null;
            // get comma-seperare list of entries in that profile!
            String names = (String)(configProperties
                    .get("profile" + i + ".name"));
            if ( names == null )
                break FPROFILES;

            StringTokenizer st = new StringTokenizer(names, ",");
            while ( st.hasMoreTokens() )
            {
                // Names in the list are comma-separated and trimmed, so spaces around the commas
                // do not matter.
                String s = st.nextToken().trim();
                if ( s.equals(entryName) )
                {
                    profile = "profile" + i;
                    break;
                }

                // wile card '*' ?
                int idxAsterix = s.indexOf('*');
                // A '*' in the pattern matches any rest of the name, and text after the '*' is
                // ignored, so "Printer*" matches "Printer.A". Since idxAsterix must be more than
                // 0, a pattern that starts with '*' matches nothing.
                if ( (idxAsterix > 0)
                        && (entryName.startsWith(s.substring(0, idxAsterix))) )
                {
                    profile = "profile" + i;
                    break;
                }

            }

            // If the matching profile lists no rule for this property, the search moves on to the
            // next profile, so a later profile can still supply one.
            if ( profile != null )
            {
                // found correct profile
                // search entry name  "profile.entryxxx"
                int j = 1;
                while ( true )
                {
                    String names2 = (String)(configProperties
                            .get(profile + ".entry" + j + ".name"));
                    if ( names2 == null )
                        break;

                    // check if property has same name
                    StringTokenizer st2 = new StringTokenizer(names2, ",");
                    while ( st2.hasMoreTokens() )
                    {
                        String s2 = st2.nextToken().trim();
                        if ( s2.equals(propertyName) )
                        {
                            entry = profile + ".entry" + j;
                            // The labelled break leaves both loops at once, so the first matching
                            // profile and rule win.
                            break FPROFILES;
                        }

                    }

                    j++;
                } // end search entry
            }

            i++;
        } // end search entry

        // A property that no rule names is not editable.
        if ( entry == null )
            return null;

        // O.K.
        String sLevel = (String)(configProperties.get(entry + ".level"));
        int level = 0;
        if ( sLevel != null && sLevel.length() > 0 )
        {
            // The first character of the level is read as a digit, as in dispatchRequest, so "3"
            // gives 3. A missing or empty level gives 0, which every request level passes.
            level = sLevel.charAt(0) & 15;
        }

        // Rules above the requested level yield null, which shows the property as plain text.
        if ( level > expertLevel )
            return null;

        // Only the first character of the type counts: 'R' or 'r' gives radio buttons, 'L' or 'l'
        // a select list, and anything else a text field.
        String sTyp = (String)(configProperties.get(entry + ".typ"));
        if ( sTyp != null )
            sTyp = sTyp.trim();

        // A rule without a type is treated as not editable.
        if ( sTyp == null || sTyp.length() == 0 )
            return null;

        String sValues = null;
        String sValuesText = null;
        String sValuesTextHeader = null;
        String T;

        if ( (T = (String)(configProperties.get(entry + ".values"))) != null )
            sValues = T.trim();
        if ( (T = (String)(configProperties.get(entry + ".valuesText"))) != null )
            sValuesText = T.trim();
        if ( (T = (String)(configProperties.get(entry + ".valuesTextHeader"))) != null )
            sValuesTextHeader = T.trim();

        StringBuffer SB = new StringBuffer();

        // The optional header text is written above the control, followed by a line break.
        if ( sValuesTextHeader != null )
            SB.append(sValuesTextHeader + "<BR>" + CR);

        // values and valuesText are comma lists paired by position. When the text list is shorter
        // or missing, the value itself is used as the label.
        if ( (sTyp.charAt(0) == 'R') || (sTyp.charAt(0) == 'r') )
        {
            // RADIO bars
            StringTokenizer st = new StringTokenizer(sValues, ",");
            StringTokenizer stt = (sValuesText != null)
                    ? new StringTokenizer(sValuesText, ",") : null;
            while ( st.hasMoreTokens() )
            {
                String v = st.nextToken().trim();
                String vt = (stt != null && stt.hasMoreTokens())
                        ? stt.nextToken()
                                .trim()
                        : v;

                SB.append(
                        "<input type=\"radio\" name=\"" + ((namePrefix == null)
                                ? "" : namePrefix) + propertyName + "\" value=\"");
                SB.append(v);

                // The button whose value equals the current property value is pre-checked. If no
                // value matches, none is checked.
                if ( v.equals(propertyValue) )
                    SB.append("\" checked>");
                else
                    SB.append("\" >");
                SB.append(vt);
                SB.append(CR);

            }

            SB.append("</select><BR>" + CR);
        }
        else if ( (sTyp.charAt(0) == 'L') || (sTyp.charAt(0) == 'l') )
        {
            // List
            StringTokenizer st = new StringTokenizer(sValues, ",");
            StringTokenizer stt = (sValuesText != null)
                    ? new StringTokenizer(sValuesText, ",") : null;
            // The select's name carries the same optional prefix as the radio buttons, so port
            // fields come back as "port." plus the property name.
            SB.append(
                    "<select name=\""
                            + ((namePrefix == null) ? ""
                                    : namePrefix)
                            + propertyName + "\">" + CR);
            while ( st.hasMoreTokens() )
            {
                String v = st.nextToken().trim();
                String vt = (stt != null && stt.hasMoreTokens())
                        ? stt.nextToken()
                                .trim()
                        : v;
                SB.append("<option value=\"");
                SB.append(v);

                // The option equal to the current value is pre-selected; otherwise the browser
                // selects the first option.
                if ( v.equals(propertyValue) )
                    SB.append("\" selected>");
                else
                    SB.append("\" >");
                SB.append(vt);
                SB.append("</option>");
                SB.append(CR);

            }

            SB.append("</select>" + CR);
        }
        else
        {
            // Generate default Textline deafult for Size=20, MaxLen=40
            // Property Type: T <size> <maxlen>
            String sTypTsize = "20";
            String sTypTmaxlen = "40";
            // The type is split on spaces and tabs, the first token being the type letter. "T 30
            // 60" gives size 30 and maxlength 60, while a bare "T" keeps the defaults of 20 and
            // 40.
            StringTokenizer st = new StringTokenizer(sTyp, " \t");
            if ( st.hasMoreTokens() )
                st.nextToken(); //skip T
            if ( st.hasMoreTokens() )
                sTypTsize = st.nextToken();
            if ( st.hasMoreTokens() )
                sTypTmaxlen = st.nextToken();

            SB.append(
                    "<input type=\"text\" name=\"" + ((namePrefix == null)
                            ? "" : namePrefix) + propertyName + "\" size=\"" + sTypTsize
                            + "\" maxlength=\"" + sTypTmaxlen + "\" value=\""
                            + escapeHtml(propertyValue) + "\"> ");
        }
        return SB.toString();
    }

    /**
     * Handle the GET request from the client. The request comes from the user
     * filling out the modify form. The name value pairs are separated by '&';
     * each pair whose name is a property of the entry that is editable as
     * described in the config property file replaces that property.
     * 
     * @param out
     *            Stream connecting to the client socket.
     * @param fieldString
     *            The request string from the client.
     * @param entryName
     *            entry name
     * @exception IOException
     *                Thrown if there is a problem with the server socket.
     */
    void receiveModifyEntry(DataOutputStream out, String fieldString,
            String entryName)
            throws IOException
    {
        // check if allowed to modify any !
        if ( theProfile.getAllowConfigLevel() < 2 )
        {
            // The same level check as the form, so a direct request without the form is refused as
            // well.
            ConnectionThread.sendForbidden(out);
            return;
        }

        // send html file
        WebPager.sendHeader(out, "Modify Jpos Config Entry " + entryName);

        if ( Diagnostic.debug )
        {
            out.writeBytes(
                    "Modifying fieldString :<I>'" + fieldString + "'</i>,<p>"
                            + entryName + "<p>");
            out.writeBytes("<B>(!!under construction!!)</B>" + CR);
        }

        // The entry is looked up again, because it may have been removed since the form was sent.
        if ( !jposEntryRegistry.hasJposEntry(entryName) )
        {
            out.writeBytes("error : entry " + entryName + " not found!");
            WebPager.sendFooter(out);
            return;
        }

        // get the entry !
        JposEntry E = jposEntryRegistry.getJposEntry(entryName);
        // Fields are split on '&', and a field without '=' is skipped.
        StringTokenizer st = new StringTokenizer(fieldString, "&");
        while ( st.hasMoreTokens() )
        {

            // get next name value pair
            String s = st.nextToken().trim();
            int posEq = s.indexOf('=');
            if ( posEq < 0 )
                continue; // skip empty or wrong items

            // The name and the value both go through Diagnostic.ConvertToSeparatorString. The
            // value first has '+' turned into spaces, since form encoding sends spaces as '+'.
            String name = Diagnostic.ConvertToSeparatorString(s.substring(0,
                    posEq));
            String value = s.substring(posEq + 1);
            // replace all '+' by Space ' '
            if ( value.indexOf('+') >= 0 )
                value = value.replace('+', ' ');
            value = Diagnostic.ConvertToSeparatorString(value);

            // Fields with the "port." prefix belong to the "WN.Ports." entry that the edited
            // entry's port property names.
            if ( name.startsWith("port.") && E.hasPropertyWithName("port") )
            {
                // a field of the entry's port entry
                String portEntryName = "WN.Ports." + E.getPropertyValue("port");
                // substring(5) removes the five characters of "port.", so "port.baudrate" becomes
                // "baudrate".
                String portPropName = name.substring(5);
                JposEntry P = jposEntryRegistry.getJposEntry(portEntryName);
                // The field must already exist in the port entry and be editable. Editability is
                // checked with the profile's allowed level, not the level digit in the request
                // path.
                if ( P != null && P.hasPropertyWithName(portPropName)
                        && configProperties != null
                        && getEntryFormElement(portEntryName, portPropName,
                                (String)(P.getPropertyValue(portPropName)),
                                theProfile.getAllowConfigLevel(), "port.") != null )
                {
                    // Removing and then adding replaces the value, because the property is only
                    // changed when it already exists.
                    P.removeProperty(portPropName);
                    P.addProperty(portPropName, value);
                }
            }
            // Only existing properties that the property file marks editable at the profile's
            // level are replaced. Unknown names, such as the prefixed port fields, do not match
            // here.
            if ( E.hasPropertyWithName(name) && configProperties != null
                    && getEntryFormElement(entryName, name,
                            (String)(E.getPropertyValue(name)),
                            theProfile.getAllowConfigLevel(), null) != null )
            {
                E.removeProperty(name);
                E.addProperty(name, value);
            }

        } // while inner

        // The confirmation texts come from the property file; without them only a rule is shown.
        out.writeBytes("<HR>");
        if ( configProperties != null )
        {
            String T;
            if ( (T = (String)(configProperties.get("text.changed0"))) != null )
            {
                out.writeBytes(T);
            }
            if ( (T = (String)(configProperties.get("text.changed"))) != null )
            {
                out.writeBytes(T);
            }
        }
        WebPager.sendFooter(out);
        // The flag is set after every submission that reaches this point, so the overview offers
        // the save button even if no field was replaced.
        entriesAreChanged = true;
    }

    /**
     * Modify/save Jpos Entry File.
     * 
     * @param out
     *            Stream connecting to the client socket.
     * @param fieldString
     *            The request string from the client.
     * @param entryName
     *            entry name
     * @exception IOException
     *                Thrown if there is a problem with the server socket.
     */
    void sendAndModifySaveAll(DataOutputStream out, String fieldString,
            String entryName)
            throws IOException
    {
        // check if allowed to modify any !
        if ( theProfile.getAllowConfigLevel() < 2 )
        {
            ConnectionThread.sendForbidden(out);
            return;
        }

        // send html file
        WebPager.sendHeader(out, "Save JposConfig Data");

        if ( Diagnostic.debug )
        {
            out.writeBytes(
                    "Modifying fieldString :<I>'" + fieldString + "'</i>,<p>"
                            + entryName + "<p>");
            out.writeBytes("<B>(!!under construction!!)</B>" + CR);
        }

        out.writeBytes("<h2>Save Jpos Config Data</h2>" + CR);
        out.writeBytes("<HR>");

        // Saving takes two requests. cmd=1 sends a confirmation form whose hidden field is cmd=2,
        // and only cmd=2 writes the registry. Any other field string just gets the heading.
        if ( fieldString.startsWith("cmd=1") )
        {
            // send button
            String S = null;
            if ( configProperties != null )
                S = (String)configProperties.get("text.save1");
            if ( S == null )
                S = "if you are sure to save press the button now.";
            out.writeBytes(S + "<BR>");
            S = "SAVE";
            out.writeBytes(
                    "      <form method=\"get\" action=\"saveall2.0\">" + CR);
            out.writeBytes(
                    "      <input type=\"hidden\" name=\"cmd\" value=\"2\">"
                            + CR);
            out.writeBytes(
                    ("      <input type=\"submit\" name=\"CMD_saveAll\" value=\""
                            + S + "\">" + CR));
            out.writeBytes("      </form>" + CR);

        } // cmd == 1
        else if ( fieldString.startsWith("cmd=2") )
        {
            String S = null;

            // save !
            try
            {
                out.writeBytes("saving data, please wait...<p>" + CR);
                // The registry is saved before the flag is cleared, so a failed save keeps the
                // save button on the overview.
                jposEntryRegistry.save();
                entriesAreChanged = false;
            }
            catch ( Exception e )
            {
                // The exception's message is written in red, and the method returns without the
                // success text or the back link.
                out.writeBytes(
                        "<font color=\"#FF0000\" size=\"+1\">ERROR SAVING data at the client:<br>"
                                + e.getMessage()
                                + "</font><p>");
                WebPager.sendFooter(out);
                return;
            }
            if ( configProperties != null )
                S = (String)configProperties.get("text.save2");
            if ( S == null )
                S = "OK, saving data was successful.";
            out.writeBytes(S + "<BR>");

            // The success text comes from "text.save2", or the built-in default.
            out.writeBytes("<A HREF=\"/\">go back to main page</A><BR>");
        }
        WebPager.sendFooter(out);
    }

    /**
     * Add/remove/modify shortcut jpos entry.
     * 
     * @param out
     *            Stream connecting to the client socket.
     * @param fieldString
     *            The request string from the client.
     * @param entryName
     *            entry name
     * @exception IOException
     *                Thrown if there is a problem with the server socket.
     */
    void sendAndModifyShortCut(DataOutputStream out, String fieldString,
            String entryName)
            throws IOException
    {
        // check if allowed to modify any !
        if ( theProfile.getAllowConfigLevel() < 2 )
        {
            // The same level check as the other modifying handlers.
            ConnectionThread.sendForbidden(out);
            return;
        }

        // send html file
        WebPager.sendHeader(out, "Add/remove/modify short cut");
        out.writeBytes("<HR>" + CR);

        if ( Diagnostic.debug )
        {
            out.writeBytes(
                    "Modifying fieldString :<I>'" + fieldString + "'</i>,<p>"
                            + entryName + "<p>");
        }

        // extract action
        String[] cmd = new String[10];
        // The name and value arrays hold ten pairs. The overview's form sends eight pairs:
        // category, cmd, name1, newvalue1, name2, name3, newvalue3 and Submit. A request with more
        // than ten pairs would end with ArrayIndexOutOfBoundsException.
        String[] val = new String[10];
        int num = 0;
        String value;
        int cmdIdx = -1;

        StringTokenizer st = new StringTokenizer(fieldString, "&");
        while ( st.hasMoreTokens() )
        {

            // get next name value pair
            String s = st.nextToken().trim();
            int posEq = s.indexOf('=');
            if ( posEq < 0 )
                continue; // skip empty or wrong items

            cmd[num] = Diagnostic.ConvertToSeparatorString(s.substring(0,
                    posEq));
            value = s.substring(posEq + 1);

            // replace all '+' by Space ' '
            if ( value.indexOf('+') >= 0 )
                value = value.replace('+', ' ');
            value = Diagnostic.ConvertToSeparatorString(value);

            val[num++] = value;
            // cmdIdx records the position of the "cmd" pair, the radio button choosing add, remove
            // or change; if it appears twice, the last one wins.
            if ( cmd[num - 1].equals("cmd") )
                cmdIdx = num - 1;

        } // while inner

        // With no radio button selected there is no cmd pair, and the user is asked to go back and
        // pick an action.
        if ( cmdIdx < 0 )
        {
            out.writeBytes("<B>ERROR</B> on handling shorts cuts: <br>");
            out.writeBytes(
                    "Sorry, you did not specify which type of action you wanted.");
            out.writeBytes(
                    " Please go back to the previous form and select <B>change</B>, <B>add</B> or <B>remove</B>  short cut.");
            WebPager.sendFooter(out);
            return;
        }

        int name1Idx = -1;
        int name2Idx = -1;
        int name3Idx = -1;
        int devCatIdx = -1;
        int newVal1Idx = -1;
        int newVal3Idx = -1;
        // Each known field name is mapped to its position in the arrays. A repeated name keeps its
        // last position, and unknown names such as Submit are ignored.
        for ( int i = 0; i < num; i++ )
        {
            if ( cmd[i].equals("name1") )
                name1Idx = i;
            else if ( cmd[i].equals("name2") )
                name2Idx = i;
            else if ( cmd[i].equals("name3") )
                name3Idx = i;
            else if ( cmd[i].equals("category") )
                devCatIdx = i;
            else if ( cmd[i].equals("newvalue1") )
                newVal1Idx = i;
            else if ( cmd[i].equals("newvalue3") )
                newVal3Idx = i;
        }

        // now add/remove/change
        JposEntry E;
        // Only the fields of the chosen action must be present. For example
        // "cmd=add&name1=X&newvalue1=Y&category=Scanner" creates entry X with shortCut Y in
        // category Scanner.
        if ( val[cmdIdx].equals("add") && (name1Idx >= 0)
                && (newVal1Idx >= 0) && (devCatIdx >= 0) )
        {
            String Name = val[name1Idx];
            String Value = val[newVal1Idx];
            String DevCat = val[devCatIdx];

            // add
            out.writeBytes(
                    "<H2>Adding Jpos entry <I>" + escapeHtml(Name) + "</I>:</H2>");

            // already existing ?
            if ( jposEntryRegistry.hasJposEntry(Name) )
            {
                out.writeBytes(
                        "<B>ERROR:</B> entry with that name already exists.");
                WebPager.sendFooter(out);
                return;
            }

            // The new short cut carries only the three properties below, which is what the
            // overview needs to list it under its category as a short cut.
            E = new SimpleEntry();

            // add properties
            E.addProperty(SHORT_CUT_PROP_NAME, Value);
            E.addProperty("logicalName", Name);
            E.addProperty("deviceCategory", DevCat);

            // The entry is registered under its logical name, so hasJposEntry finds it by that
            // name.
            jposEntryRegistry.addJposEntry(Name, E);

            out.writeBytes("<B>OK:</B> a new entry has been added.");

        }
        else if ( val[cmdIdx].equals("remove") && (name2Idx >= 0)
                && (devCatIdx >= 0) )
        {

            String Name = val[name2Idx];
            String DevCat = val[devCatIdx];

            // remove
            out.writeBytes(
                    "<H2>Removing Jpos entry <I>" + escapeHtml(Name) + "</I>:</H2>");

            // already existing at all ?
            if ( !jposEntryRegistry.hasJposEntry(Name) )
            {
                out.writeBytes("<B>ERROR:</B> entry with that name was not found.");
                WebPager.sendFooter(out);
                return;
            }
            // Removal goes by name alone, so the chosen name is removed from the registry whatever
            // its category.
            jposEntryRegistry.removeJposEntry(Name);
            out.writeBytes("<B>OK:</B> entry has been removed.");

        }
        else if ( val[cmdIdx].equals("change") && (name3Idx >= 0)
                && (newVal3Idx >= 0) && (devCatIdx >= 0) )
        {
            String Name = val[name3Idx];
            String Value = val[newVal3Idx];
            String DevCat = val[devCatIdx];
            // change shortcut

            out.writeBytes(
                    "<H2>Changing Jpos entry <I>" + escapeHtml(Name) + "</I>:</H2>");

            // already existing at all ?
            if ( !jposEntryRegistry.hasJposEntry(Name) )
            {
                out.writeBytes("<B>ERROR:</B> entry with that name was not found.");
                WebPager.sendFooter(out);
                return;
            }
            // Change applies only to entries that have both the shortCut and the deviceCategory
            // properties.
            E = jposEntryRegistry.getJposEntry(Name);

            if ( !E.hasPropertyWithName(SHORT_CUT_PROP_NAME)
                    || !E.hasPropertyWithName("deviceCategory") )
            {
                out.writeBytes("<B>ERROR:</B> entry is not a short cut entry.");
                WebPager.sendFooter(out);
                return;
            }

            // all checks O.K. -> change
            E.removeProperty(SHORT_CUT_PROP_NAME);
            E.removeProperty("deviceCategory");

            // Both the target and the category are rewritten with the submitted values, so the
            // short cut can also move to the category named in the form.
            E.addProperty(SHORT_CUT_PROP_NAME, Value);
            E.addProperty("deviceCategory", DevCat);

            out.writeBytes(
                    "<B>OK:</B> the entry has been changed successfully.");

        }
        else
        {
            // This is reached when an action was selected but one of its fields is missing, or
            // when cmd has some other value.
            out.writeBytes("<B>ERROR:</B> illegal short cut operation??.");
            WebPager.sendFooter(out);
            return;
        }

        // O.K...
        if ( configProperties != null )
        {
            String T;
            if ( (T = (String)(configProperties.get("text.changed0"))) != null )
            {
                out.writeBytes("<P>" + T + CR);
            }
        }
        out.writeBytes("<br><A HREF=\"/\">go back to main page</A><BR>");

        // remove old data from display
        theEntries = null;
        // Together with theEntries being cleared just before, this makes the next overview re-sort
        // the registry and offer the save button.
        entriesAreChanged = true;

        WebPager.sendFooter(out);
    }
}
