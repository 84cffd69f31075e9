/*
 * Gives static access to one shared Solr ZooKeeper client for reading, writing, watching, listing
 * and recursively deleting nodes, most addressed as a parent path plus a child name. The client is
 * built once during class initialization from the zk_host property. getData returns a node's
 * current bytes and leaves a self-renewing watcher that passes each later change to an ILoadFromZK
 * loader, with reloads serialized on the class lock.
 */
package com.zendenor.cqm.common.zk;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZooKeeperException;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

public class ZKClientUtil
{
    /**
     * Read each time an instance is built; the static initializer builds one only to obtain the
     * shared client.
     */
    private String zkHost = new ZkConfigUtil().getZkProperties().getProperty("zk_host");

    /**
     * Passed to every client call here except getChildrenList, whose parameter of the same name
     * shadows it.
     */
    private static boolean retryOnConnLoss = true;

    /**
     * Set through getSolrZkClient at class initialization; zkClient has no initializer of its own,
     * so it keeps that same client and both fields refer to one connection.
     */
    private static final SolrZkClient _zkClient = new ZKClientUtil().getSolrZkClient();

    private static SolrZkClient zkClient;

    /**
     * Creates the client on first call with a 20000 ms timeout and returns that same instance
     * afterwards.
     */
    public SolrZkClient getSolrZkClient()
    {
        if (zkClient == null)
        {
            zkClient = new SolrZkClient(zkHost, 20 * 1000);
        }
        return zkClient;
    }

    /**
     * Closes the same client that every static operation below uses.
     */
    public static void closeSolrZkClient()
    {
        if (zkClient != null)
        {
            zkClient.close();
        }
    }

    /**
     * Only changes after this call reach the loader: the bytes read now are returned to the caller
     * and are not passed to reload.
     */
    public static byte[] getData(final String path, final String fileName, final ILoadFromZK loadFromZKImpl)
            throws KeeperException, InterruptedException
    {
        return _zkClient.getData(path + "/" + fileName, new Watcher()
        {
            public void process(WatchedEvent event)
            {
                // Connection state events carry no node change, so they are ignored and the watch
                // is not renewed by them.
                if (Event.EventType.None.equals(event.getType()))
                {
                    return;
                }

                try
                {
                    // A deleted node cannot be read: watch for it to be created again instead.
                    if (Event.EventType.NodeDeleted.equals(event.getType()))
                    {
                        // When the node reappears, its NodeCreated event falls through to the read
                        // below, which reloads the new content.
                        _zkClient.exists(path + "/" + fileName, this, retryOnConnLoss);
                        return;
                    }
                    // Re-register this watcher and hand the new content to the loader. Watchers
                    // run on a pool of threads, so one reads and reloads at a time: reloads change
                    // the same job list, and a later change is never overtaken by an earlier one.
                    synchronized (ZKClientUtil.class)
                    {
                        byte[] data = _zkClient.getData(path + "/" + fileName, this, new Stat(), retryOnConnLoss);
                        if (loadFromZKImpl != null)
                        {
                            // With a null loader the watch still stays alive, since the read above
                            // has already re-registered it.
                            loadFromZKImpl.reload(data);
                        }
                    }
                }
                catch (KeeperException e)
                {
                    // Session expiry and connection loss end this watch chain without an error;
                    // other keeper errors become a server-error ZooKeeperException.
                    if ((e.code() == KeeperException.Code.SESSIONEXPIRED) || (e.code() == KeeperException.Code.CONNECTIONLOSS))
                    {
                        return;
                    }
                    throw new ZooKeeperException(SolrException.ErrorCode.SERVER_ERROR, "", e);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag so the thread running the watcher can still see
                    // it.
                    Thread.currentThread().interrupt();
                    return;
                }

            }
        }, new Stat(), retryOnConnLoss);
    }

    /**
     * One-time read that leaves no watch; the Stat is discarded.
     */
    public static byte[] getDataNoWatcher(String path, String fileName) throws KeeperException, InterruptedException
    {
        return _zkClient.getData(path + "/" + fileName, null, new Stat(), retryOnConnLoss);
    }

    public static void setData(String path, String fileName, byte[] data) throws KeeperException, InterruptedException
    {
        String fullPath = path + "/" + fileName;
        // setData fails on a missing node, so the path is created first; one that another writer
        // created in between is kept.
        if (!_zkClient.exists(fullPath, retryOnConnLoss))
        {
            // makePath also creates any missing parent nodes.
            _zkClient.makePath(fullPath, false, retryOnConnLoss);
        }
        _zkClient.setData(fullPath, data, retryOnConnLoss);
    }
    
    /**
     * Deletes depth first, because ZooKeeper refuses to delete a node that has children: for a/b
     * with child c, a/b/c goes first, then a/b. Version -1 deletes whatever the current version
     * is. A missing path throws, including a child missing at its own recursive check.
     */
    public static void deleteData(String path) throws Exception
    {
        if (_zkClient.exists(path, retryOnConnLoss))
        {
            List<String> childrens = _zkClient.getChildren(path, null,retryOnConnLoss);
            if (CollectionUtils.isNotEmpty(childrens))
            {
                for(String child : childrens)
                {
                    deleteData(path + "/" + child);
                }
            }
            
            _zkClient.delete(path, -1, retryOnConnLoss);
        }
        else
        {
            throw new Exception("path is not exists!! input path is " + path);
        }
    }
    
    /**
     * Uses the caller's watcher and retry flag as given, without building a path from a file name.
     */
    public static List<String> getChildrenList(String path,Watcher watcher, boolean retryOnConnLoss) throws KeeperException, InterruptedException
    {
        return  _zkClient.getChildren(path, watcher,retryOnConnLoss);
    }
}
