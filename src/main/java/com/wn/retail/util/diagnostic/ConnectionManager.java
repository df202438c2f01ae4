package com.wn.retail.util.diagnostic;

/**
 * Implements the logic for managing the http connections
 *
 */
public class ConnectionManager extends ThreadGroup
{

    public static final String SVN_REVISION = "$Revision: 155 $";
    public static final String SVN_DATE = "$LastChangedDate:: 2008-12-11 11:27:18 +#$";


    boolean endThread = false;


    /**
     * Constructor for the Connection Manager Handler.
     */
    ConnectionManager()
    {
        super("Connection Manager");
    }


    /**
     * Sets the flag before interrupting, so threads still reading a request return without
     * answering. It does not wait for the threads to end.
     */
    void endThreadsAsynchronously()
    {
        endThread = true;
        int num = this.activeCount();
        if (num > 0)
        {
            Thread[] T = new Thread[num];
            // a thread that ended since activeCount leaves fewer threads than num
            num = this.enumerate(T);
            for (int i = 0; i < num; i++)
            {
                T[i].interrupt();
            }
        }
    }
}
