/*
 * Callback that receives a watched ZooKeeper node's new raw bytes for reloading.
 */
package com.zendenor.cqm.common.zk;

public interface ILoadFromZK
{
    void reload(byte[] data);
}
