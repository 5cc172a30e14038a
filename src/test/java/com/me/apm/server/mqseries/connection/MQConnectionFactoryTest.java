/*
 * Runs MQConnectionFactory.createObject against a local port where nothing listens, then reads the
 * static MQEnvironment fields the attempt left behind to see which key settings the factory copied
 * there. MQEnvironment, Constants.mqccsid and the system properties set here are shared across the
 * JVM, so later creates must reset what earlier ones set.
 */
package com.me.apm.server.mqseries.connection;

import static org.junit.Assert.*;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.util.Constants;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.me.apm.server.pool.AMObjectKey;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.PreparedStatement;
import java.util.Properties;
import org.junit.Test;

/** The pooled MQ connection: no queue manager here, so each create must end in the unreachable-host reason code. */
public class MQConnectionFactoryTest {

	private final MQConnectionFactory factory = new MQConnectionFactory();

	/**
	 * The ServerSocket on port 0 takes an ephemeral port and is closed at once, so nothing listens
	 * there. pairs alternate name and value and are set after the defaults, so they override them;
	 * an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private Properties key(String... pairs) throws Exception {
		Properties p = new Properties();
		try (ServerSocket s = new ServerSocket(0)) {
			p.setProperty("Listener Port", "" + s.getLocalPort());
		}
		p.setProperty("Host Name", "127.0.0.1");
		p.setProperty("Server Connection Channel", "APP.SVRCONN");
		p.setProperty("Queue Manager", "QM1");
		for (int i = 0; i < pairs.length; i += 2) {
			p.setProperty(pairs[i], pairs[i + 1]);
		}
		return p;
	}

	/**
	 * A create that returns fails with "connected"; an MQException with any other reason fails the
	 * assertion, and other exceptions reach the test.
	 */
	private void create(Properties p) throws Exception {
		try {
			factory.createObject(new AMObjectKey(p));
			fail("connected");
		} catch (MQException e) {
			assertEquals(2538, e.getReason());
		}
	}

	/**
	 * load(null, null) starts an empty store, which is written under password once the parent
	 * directories exist.
	 */
	private static File keyStore(File file, String password) throws Exception {
		file.getParentFile().mkdirs();
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, password.toCharArray());
		}
		return file;
	}

	@Test
	public void createReachesTheConnectionWithTheKeySettings() throws Exception {
		Properties p = key("CCSID", "1208", "AuthEnabled", "True", "username", "mqapp", "password", "pw");
		create(p);
		assertEquals("127.0.0.1", MQEnvironment.hostname);
		assertEquals(Integer.parseInt(p.getProperty("Listener Port")), MQEnvironment.port);
		assertEquals("APP.SVRCONN", MQEnvironment.channel);
		assertEquals(1208, MQEnvironment.CCSID);
		assertEquals("mqapp", MQEnvironment.userID);
		assertEquals("pw", MQEnvironment.password);
		assertFalse(factory.validateObject(new AMObjectKey(p), "not a queue manager"));
		// A key without AuthEnabled must clear the credentials that the previous create left in
		// MQEnvironment.
		create(key());
		assertNull(MQEnvironment.userID);
		assertNull(MQEnvironment.password);
	}

	@Test
	public void sslSettingsAreSetThenClearedAndAnUnknownSpecIsRefused() throws Exception {
		File store = keyStore(Files.createTempDirectory("mq").resolve("trust.jks").toFile(), "changeit");
		// The trust store path reaches the factory through this system property, which is not
		// cleared afterwards.
		System.setProperty("am.truststore.path", store.getPath());
		create(key("SSLEnabled", "true", "SSLCipherSpec", "ECDHE_RSA_AES_128_GCM_SHA256", "SSLPeerName", "CN=QM1"));
		assertEquals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", MQEnvironment.sslCipherSuite);
		assertNotNull(MQEnvironment.sslSocketFactory);
		assertEquals("CN=QM1", MQEnvironment.properties.get("SSL Peer Name"));
		// An unknown cipher spec must end in IllegalArgumentException instead of the usual
		// MQException.
		try {
			factory.createObject(new AMObjectKey(key("SSLEnabled", "true", "SSLCipherSpec", "NO_SUCH_SPEC")));
			fail("unknown spec accepted");
		} catch (IllegalArgumentException expected) {
		}
		create(key("SSLEnabled", "TRUE"));
		assertNull(MQEnvironment.sslCipherSuite);
		assertNull(MQEnvironment.sslSocketFactory);
		assertEquals("", MQEnvironment.properties.get("SSL Peer Name"));
	}

	@Test
	public void ccsidComesFromTheKeyThenTheSettingElseStays() throws Exception {
		// Trace: with mqccsid 819, a key CCSID of 1208 wins and a key without one gives 819; with
		// -1, a key without CCSID keeps the 1208 set by the create before it.
		Constants.mqccsid = "819";
		create(key("CCSID", "1208"));
		assertEquals(1208, MQEnvironment.CCSID);
		create(key());
		assertEquals(819, MQEnvironment.CCSID);
		Constants.mqccsid = "-1";
		create(key("CCSID", "1208"));
		create(key());
		assertEquals(1208, MQEnvironment.CCSID);
	}

	@Test
	public void debugKeyStorePasswordIsReadFromDbpoll() throws Exception {
		File dir = Files.createTempDirectory("mq").toFile();
		keyStore(new File(dir, "Cert/apm.keystore"), "dbSecret");
		// RESOURCES holds k1, base64-encoded and AES-encrypted with the second parameter;
		// apmKeystorePassword holds dbSecret, the key store's password, AES-encrypted with k1.
		try (PreparedStatement ps = AMConnectionPool.getConnection().prepareStatement("REPLACE INTO DBPOLL VALUES "
				+ "('RESOURCES', AES_ENCRYPT(TO_BASE64(?), ?)), ('apmKeystorePassword', AES_ENCRYPT(?, ?))")) {
			ps.setString(1, "k1");
			ps.setString(2, "<ENCODE_KEY_SECRET>");
			ps.setString(3, "dbSecret");
			ps.setString(4, "k1");
			ps.executeUpdate();
		}
		String userDir = System.getProperty("user.dir");
		// Pointing user.dir at dir/classes makes dir its parent; it is restored in finally because
		// it is JVM-wide.
		System.setProperty("user.dir", dir + "/classes");
		try {
			create(key("SSLEnabled", "true", "isFromDebug", "true"));
		} finally {
			System.setProperty("user.dir", userDir);
		}
		// webnms.rootdir must become that parent, the folder holding Cert/apm.keystore.
		assertEquals(dir.getPath(), System.getProperty("webnms.rootdir"));
	}
}
