/*
 * Stand-in for PropertyFileReader of the maker's JavaPOS base library, which no registry serves.
 * It holds only the two members this project calls.
 */
package com.wn.retail.jpos113base;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class PropertyFileReader
{
    /**
     * Loads the properties file of that name from the class path.
     *
     * @throws FileNotFoundException naming the file when it is not on the class path
     */
    public static Properties readProperties(String fileName) throws IOException
    {
        InputStream in = PropertyFileReader.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null)
        {
            throw new FileNotFoundException("property file '" + fileName + "' not found on the class path");
        }
        try
        {
            Properties props = new Properties();
            props.load(in);
            return props;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * @return the value of name + "." + os, where os is the first word of the os.name system
     *         property in lower case (e.g. "linux", "windows"), else the value of name, else null
     */
    public static String getPropertyNameForOS(Properties props, String name)
    {
        String os = System.getProperty("os.name", "").trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
        String value = props.getProperty(name + "." + os);
        return (value != null) ? value : props.getProperty(name);
    }
}
