package com.wn.retail.util.diagnostic;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Writes the pages of the embedded HTTP server: the overview of a profile's diagnostic files,
 * the files themselves and, through JposConfig, the JposConfig pages.
 */
public class WebPager
{
    private static final String CR = "\r\n";

    /**
     * The one JposConfig of each profile, created on the profile's first JposConfig request.
     */
    private static final Map<DiagnosticProfile, JposConfig> jposConfigs = new WeakHashMap<DiagnosticProfile, JposConfig>();


    static String getHTTPVersion()
    {
        return "HTTP/1.0";
    }


    /**
     * Writes the status line, the HTML content type and the start of the page.
     */
    static void sendHeader(DataOutputStream out, String title) throws IOException
    {
        out.writeBytes(getHTTPVersion() + " 200 OK" + CR + "Content-Type: text/html" + CR + CR);
        out.writeBytes("<html><head><title>" + title + "</title></head>" + CR + "<body>" + CR);
    }


    static void sendFooter(DataOutputStream out) throws IOException
    {
        out.writeBytes("</body></html>" + CR);
    }


    /**
     * The page for "GET /": links to the JposConfig pages and to each diagnostic file of the
     * profile's directory, sorted by name.
     */
    static void sendOverviewFile(DataOutputStream out, DiagnosticProfile profile) throws IOException
    {
        sendHeader(out, "Diagnostic " + profile.getProfileName());
        out.writeBytes("<H1>Diagnostic profile " + profile.getProfileName() + "</H1>" + CR);
        out.writeBytes("<A HREF=\"" + ConnectionThread.dirDiagnostic + JposConfig.fileShowJposConfigOverview
                + "\">Jpos Config overview</A><BR>" + CR);
        out.writeBytes("<A HREF=\"" + ConnectionThread.dirDiagnostic + JposConfig.fileShowJposConfig
                + "\">Jpos Config data</A><HR>" + CR);
        String[] names = new File(profile.getDirectory()).list();
        if (names != null)
        {
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++)
            {
                if (names[i].indexOf(Diagnostic.FILENAME_STEM) >= 0)
                {
                    out.writeBytes("<A HREF=\"" + ConnectionThread.dirDiagnostic + names[i] + "\">" + names[i]
                            + "</A><BR>" + CR);
                }
            }
        }
        sendFooter(out);
    }


    /**
     * The answer to "GET /diagnostic/...": a file of the profile's directory as plain text, else a
     * JposConfig page, else 404.
     */
    static void sendDiagnosticFile(DataOutputStream out, DiagnosticProfile profile, String fileString)
            throws IOException
    {
        String name = fileString.substring(ConnectionThread.dirDiagnostic.length());
        File file = new File(profile.getDirectory(), name);
        if (file.isFile())
        {
            out.writeBytes(getHTTPVersion() + " 200 OK" + CR + "Content-Type: text/plain" + CR + CR);
            InputStream in = new FileInputStream(file);
            try
            {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                }
            }
            finally
            {
                in.close();
            }
        }
        else
        if (name.equals(JposConfig.fileShowJposConfig) || name.equals(JposConfig.fileShowJposConfigOverview)
                || name.startsWith("modifyentry") || name.startsWith("saveall") || name.startsWith("shortcut"))
        {
            JposConfig jposConfig;
            synchronized (jposConfigs)
            {
                jposConfig = jposConfigs.get(profile);
                if (jposConfig == null)
                {
                    jposConfig = new JposConfig(profile);
                    jposConfigs.put(profile, jposConfig);
                }
            }
            jposConfig.dispatchRequest(out, fileString);
        }
        else
        {
            ConnectionThread.sendNotFound(out, file);
        }
    }
}
