/*
 * Checks the BSPJBossUtils connection helpers: banner output, Solr URL lookups, Mongo client
 * construction and a ZooKeeper-backed CloudSolrClient. Tests configure each helper by rebinding
 * names in a shared JNDI subcontext and then assert on the helper's result, using an in-process
 * ZooKeeper server for the cloud client.
 */
package gov.calnorix.bsp.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.BeforeClass;
import org.junit.Test;

public class BSPJBossUtilsTest {

	static Context bindings;

	@BeforeClass
	public static void bindingContext() throws Exception {
		// Created once per class, so values bound by one test stay visible to later tests; rebind
		// replaces any earlier value.
		bindings = new InitialContext().createSubcontext("jndi").createSubcontext("binding");
	}

	@Test
	public void mainPrintsBanner() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		BSPJBossUtils.main(new String[0]);
		// Stdout is restored before asserting, so a failed assertion does not leave output
		// captured.
		System.setOut(out);
		assertEquals("BSP Connection App", printed.toString().trim());
	}

	@Test
	public void solrUrlsAndBindings() throws Exception {
		assertNull(BSPJBossUtils.getSolr());
		bindings.rebind("solrserver", "http://solr");
		bindings.rebind("solrserver0", "http://solr0");
		bindings.rebind("solrserver1", "http://solr1");
		assertEquals("http://solr", BSPJBossUtils.getSolr());
		assertEquals("http://solr0", BSPJBossUtils.getSolrPrimary());
		assertEquals("http://solr1", BSPJBossUtils.getSolrSecondary());
		String names = "";
		NamingEnumeration ne = BSPJBossUtils.getJNDIBindings();
		while (ne.hasMore()) {
			// Each binding's string form is appended, so the contains checks match names anywhere
			// in the combined text.
			names += ne.next();
		}
		assertTrue(names.contains("solrserver0") && names.contains("solrserver1"));
	}

	@Test
	public void mongoFromReplica() throws Exception {
		bindings.rebind("mongouser", "bsp");
		bindings.rebind("mongopass", "secret");
		// Two host:port entries are expected to yield two server addresses, with credentials
		// authenticated against the admin database.
		bindings.rebind("mongoreplica", "m1:27017,m2:27018");
		MongoClient mongo = BSPJBossUtils.getMongo();
		MongoCredential credential = mongo.getCredential();
		assertEquals(2, mongo.getAllAddress().size());
		mongo.close();
		assertEquals("bsp", credential.getUserName());
		assertEquals("admin", credential.getSource());
		assertEquals("secret", new String(credential.getPassword()));
		// A single host without a port is expected to make getMongo return null.
		bindings.rebind("mongoreplica", "m1");
		assertNull(BSPJBossUtils.getMongo());
	}

	@Test
	public void cloudSolrClientThroughZooKeeper() throws Exception {
		assertNull(BSPJBossUtils.getCloudSolrClient());
		File dir = Files.createTempDirectory("zk").toFile();
		// Port 0 lets the OS pick a free port, read back below; 10 caps client connections.
		ServerCnxnFactory zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		// The temp directory serves as both snapshot and log directory, with a 2000 ms tick.
		zk.startup(new ZooKeeperServer(dir, dir, 2000));
		String address = "127.0.0.1:" + zk.getLocalPort();
		SolrZkClient zkClient = new SolrZkClient(address, 10000);
		// Seeds an empty cluster state, empty aliases and one live node so the client's state
		// reader has data to load.
		zkClient.makePath("/clusterstate.json", "{}".getBytes(), true);
		zkClient.makePath("/aliases.json", "{}".getBytes(), true);
		zkClient.makePath("/live_nodes/127.0.0.1:8983_solr", true);
		bindings.rebind("zkconnection", address);
		CloudSolrClient solr = BSPJBossUtils.getCloudSolrClient();
		assertTrue(solr.getZkStateReader().getClusterState().getLiveNodes().contains("127.0.0.1:8983_solr"));
		solr.close();
		zkClient.close();
		zk.shutdown();
	}
}
