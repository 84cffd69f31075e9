/*
 * Loads zk.properties from the classpath into a new Properties on each call, turning an
 * IOException while reading into an IllegalStateException.
 */
package com.zendenor.cqm.common.zk;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the ZooKeeper settings (zk_host) from zk.properties on the classpath.
 */
public class ZkConfigUtil
{
    public Properties getZkProperties()
    {
        Properties properties = new Properties();
        // A missing resource gives null here, and load then throws NullPointerException instead.
        InputStream in = ZkConfigUtil.class.getClassLoader().getResourceAsStream("zk.properties");
        try
        {
            properties.load(in);
            in.close();
        }
        catch (IOException e)
        {
            throw new IllegalStateException("zk.properties cannot be read", e);
        }
        return properties;
    }
}
