/*
 * Checks ZKClientUtil against the harness's in-process ZooKeeper: writing creates missing parents,
 * a watched read keeps reporting changes, and a delete removes a subtree or refuses a missing
 * path.
 */
package com.zendenor.cqm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zendenor.cqm.common.zk.ILoadFromZK;
import com.zendenor.cqm.common.zk.ZKClientUtil;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ZKClientUtilTest {

	@BeforeClass
	public static void start() throws Exception {
		Agent.start();
	}

	@Test
	public void setDataCreatesThePathAndGetDataKeepsReloading() throws Exception {
		// Neither /zkutil nor its children exist yet; setData is expected to create the whole
		// path.
		ZKClientUtil.setData("/zkutil/a/b", "node", "1".getBytes("UTF-8"));
		final BlockingQueue<String> reloads = new LinkedBlockingQueue<String>();
		// Returns the current bytes and registers the callback that receives each later change.
		byte[] data = ZKClientUtil.getData("/zkutil/a/b", "node", new ILoadFromZK() {
			public void reload(byte[] data) {
				reloads.add(new String(data));
			}
		});
		assertArrayEquals("1".getBytes("UTF-8"), data);
		// The node name is a child of the path, so /zkutil/a holds b and b holds node.
		assertEquals(Arrays.asList("b"), ZKClientUtil.getChildrenList("/zkutil/a", null, true));

		ZKClientUtil.setData("/zkutil/a/b", "node", "2".getBytes("UTF-8"));
		assertEquals("2", reloads.poll(10, TimeUnit.SECONDS));
		ZKClientUtil.setData("/zkutil/a/b", "node", "3".getBytes("UTF-8"));
		// A second change arriving shows the watch is set again after each reload, as a ZooKeeper
		// watch fires only once.
		assertEquals("3", reloads.poll(10, TimeUnit.SECONDS));
		assertArrayEquals("3".getBytes("UTF-8"), ZKClientUtil.getDataNoWatcher("/zkutil/a/b", "node"));
	}

	@Test
	public void deleteDataDeletesChildrenFirstAndRefusesAMissingPath() throws Exception {
		ZKClientUtil.setData("/zkdelete/a/b", "c", new byte[0]);
		// ZooKeeper refuses to delete a node that has children, so the subtree under /zkdelete/a
		// must go first.
		ZKClientUtil.deleteData("/zkdelete/a");
		// Agent.read returns null on NoNodeException, so null means the leaf was deleted.
		assertNull(Agent.read("/zkdelete/a/b", "c"));
		assertFalse(ZKClientUtil.getChildrenList("/zkdelete", null, true).contains("a"));
		try {
			ZKClientUtil.deleteData("/zkdelete/a");
			fail("a missing path is deleted");
		} catch (Exception e) {
			// The exact message text is part of what callers can match on.
			assertEquals("path is not exists!! input path is /zkdelete/a", e.getMessage());
		}
	}
}
