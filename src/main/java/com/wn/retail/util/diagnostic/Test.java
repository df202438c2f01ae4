/*
 * Removes from a stack trace every line whose first word is `at` and whose second word starts with
 * `java.` or `javax.`; all other lines are kept.
 */
package com.wn.retail.util.diagnostic;

import java.util.StringTokenizer;

class Test {
    public static final String SVN_REVISION = "$Revision: 155 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2008-12-11 11:27:18 +#$";

    String removeStackTraceJavaX(String oldStackTrace) {
        StringTokenizer st = new StringTokenizer(oldStackTrace, "\n\r");
        String newStackTrace = "";
        while (st.hasMoreTokens()) {
            String line = st.nextToken();

            StringTokenizer st2 = new StringTokenizer(line, " \t");
            String word1 = null;
            String word2 = null;
            if (st2.hasMoreTokens())
                word1 = st2.nextToken();
            if (st2.hasMoreTokens())
                word2 = st2.nextToken();
            // For example, "at java.lang.String.indexOf" is dropped but "at com.x.Y.run" is kept.
            // Each kept line is rejoined with "\n", since tokenizing discarded the original line
            // breaks.
            if ("at".equals(word1) && word2 != null &&
                (word2.startsWith("java.") || word2.startsWith("javax.")) )
                continue;
            else
                newStackTrace += line + "\n";
        }
        return newStackTrace;
    } // removeStackTraceJavaX()

}
