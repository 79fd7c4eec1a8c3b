/*
 * Builds a MongoDB client and a SolrCloud client, and reads Solr server strings, from values bound
 * in the JNDI context under "jndi/binding". Each getter creates its own InitialContext, does its
 * lookups and returns null on any exception instead of throwing, so callers must check for null.
 */
package gov.calnorix.bsp.core.utils;

import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;

import org.apache.solr.client.solrj.impl.CloudSolrClient;

public class BSPJBossUtils {

	public static void main(String[] args) {
		System.out.println("BSP Connection App");
	}

	public static MongoClient getMongo() {
		try {
			Context ctx = new InitialContext();
			String mongoPass = (String)ctx.lookup("jndi/binding/mongopass");
			// The credential authenticates against the "admin" database, and a missing password
			// lookup fails here and is caught below.
			MongoCredential credential = MongoCredential.createCredential((String)ctx.lookup("jndi/binding/mongouser"), "admin", mongoPass.toCharArray());
			List<ServerAddress> mongoList = new ArrayList<ServerAddress>();
			// replica set is given as "host:port,host:port,..."
			String mongoReplica = (String)ctx.lookup("jndi/binding/mongoreplica");			
			String[] sp = mongoReplica.split(",");
			for(String x: sp){
				// Each entry needs a numeric port after the colon: "db1:27017" gives host "db1"
				// and port 27017, while "db1" alone throws and the method returns null.
				String[] urlPortPair = x.split(":");
				mongoList.add(new ServerAddress(urlPortPair[0], Integer.parseInt(urlPortPair[1])));			
			}
			MongoClient mongoClient = new MongoClient(mongoList, Arrays.asList(credential));
			return mongoClient;
		}
		catch (Exception e){
			// Only this getter prints the error before returning null.
			System.out.println(e.getMessage());
			return null;
		}
	}
	
	public static CloudSolrClient getCloudSolrClient() {
		try {
			Context ctx = new InitialContext();
			String zkConnection = (String)ctx.lookup("jndi/binding/zkconnection");
			CloudSolrClient csc = new CloudSolrClient(zkConnection);
			// Connecting now makes a bad ZooKeeper string fail here, returning null, rather than
			// on first use.
			csc.connect();
			return csc;
		}
		catch (Exception e){
			return null;
		}
	}
	
	public static NamingEnumeration getJNDIBindings() {
		try {
			InitialContext ctx = new InitialContext();
			NamingEnumeration ne = ctx.listBindings("jndi/binding");
			return ne;
		}
		catch (Exception e) {
			return null;
		}
	}

	public static String getSolrPrimary() {
		try {
			Context ctx = new InitialContext();
			// A bound value that is not a String fails the cast and yields null.
			String solrPrimary = (String)ctx.lookup("jndi/binding/solrserver0");
			return solrPrimary;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static String getSolrSecondary() {
		try {
			Context ctx = new InitialContext();
			String solrSecondary = (String)ctx.lookup("jndi/binding/solrserver1");
			return solrSecondary;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static String getSolr() {
		try {
			Context ctx = new InitialContext();
			String solr = (String)ctx.lookup("jndi/binding/solrserver");
			return solr;
		}
		catch (Exception e) {
			return null;
		}
	}
}
