/*
 * Creates, validates and closes IBM MQ queue manager connections for an object pool, taking each
 * setting from the pool key's properties. The MQ client reads its connection settings from static
 * fields of MQEnvironment, so createObject writes host, channel, port, SSL, credentials and CCSID
 * there and opens the MQQueueManager under one lock on that class. In debug mode the key store
 * password is read from the database by getTruststorePassword, which first fetches a decoding key
 * through getEncodeKey.
 */
package com.me.apm.server.mqseries.connection;

import com.adventnet.appmanager.db.DBQueryUtil;
import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.certificate.APMCertificateManager;
import com.adventnet.appmanager.util.AMEncryption;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.Constants;
import com.adventnet.appmanager.util.CustomDBConnectionUtil;
import com.adventnet.appmanager.util.StartUtil;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;
import com.me.apm.server.mqseries.ssl.WebsphereSSLCipherSpecEnum;
import com.me.apm.server.pool.AMObjectFactory;
import com.me.apm.server.pool.AMObjectKey;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.sql.ResultSet;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.joor.Reflect;

public class MQConnectionFactory implements AMObjectFactory {

    @Override
    public Object createObject(AMObjectKey poolableKey) throws Exception {
        try {

            Properties poolKey = poolableKey.getProps();
            MQQueueManager qmanager =null;

            // The lock spans every write to MQEnvironment and the MQQueueManager constructor that
            // reads them, so two concurrent creations with different keys cannot connect using a
            // mix of each other's settings.
            synchronized (MQEnvironment.class) {
                MQEnvironment.hostname = poolKey.getProperty("Host Name");
                MQEnvironment.channel = poolKey.getProperty("Server Connection Channel");
                // A missing port falls back to 1414; a non-numeric value throws
                // NumberFormatException, which the outer catch prints and rethrows.
                MQEnvironment.port = Integer.parseInt(poolKey.getProperty("Listener Port", "1414"));
                // Only the exact lowercase string true enables SSL here, whereas AuthEnabled below
                // is compared ignoring case.
                if(poolKey.getProperty("SSLEnabled","false").equals("true")){
                    try{


                        String workingDir = System.getProperty("user.dir");
                        // Trims a trailing /classes directory so the key store path is built from
                        // its parent, e.g. /opt/app/classes becomes /opt/app.
                        if(workingDir.endsWith("/classes")) {
                            workingDir = workingDir.substring(0, workingDir.indexOf("/classes"));}

                        String keyStore=workingDir +File.separator+ "Cert" +File.separator+ "apm.keystore";
                        String keyStorePassword ="";
                        // Debug mode uses Cert/apm.keystore under the working directory with a
                        // password read from the database; otherwise both path and password come
                        // from the certificate manager and security utility.
                        if("true".equalsIgnoreCase(poolKey.getProperty("isFromDebug"))){
                            // If no password row is found this is null, and the toCharArray call
                            // below then throws, which the SSL catch logs and rethrows.
                            keyStorePassword = getTruststorePassword(workingDir);
                        }else {
                            keyStore=APMCertificateManager.getInstance().getTrustStorePath();
                            keyStorePassword=AMSecurityUtil.getApmKeyStorePassword();
                        }
                        // The same file and password serve as both key store and trust store, so it is read once.
                        KeyStore ks = KeyStore.getInstance("JKS");
                        try (FileInputStream in = new FileInputStream(keyStore)) {
                            ks.load(in, keyStorePassword.toCharArray());
                        }

                        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                        kmf.init(ks, keyStorePassword.toCharArray());

                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init(ks);

                        SSLContext sslContext = SSLContext.getInstance("SSL");
                        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                        // MQEnvironment's sslSocketFactory is set by reflection through jOOR, so
                        // the SSL context built from the key store is used for the connection
                        // opened below.
                        Reflect.on(MQEnvironment.class).set("sslSocketFactory",sslContext.getSocketFactory());
                        // The stored cipher spec is mapped through WebsphereSSLCipherSpecEnum to a
                        // cipher suite name; logging of it is skipped in debug mode.
                        if (poolKey.get("SSLCipherSpec") != null &&!"".equals(poolKey.getProperty("SSLCipherSpec"))) {
                            if(!"true".equalsIgnoreCase(poolKey.getProperty("isFromDebug"))){
                                AMLog.info("PoolableIBMMqConnectionFactory :: createMqConnection"+
                                        " :: SSL Cipher Suite" + WebsphereSSLCipherSpecEnum.getEnum(poolKey.getProperty("SSLCipherSpec")).getCipherSuite());
                            }
                            Reflect.on(MQEnvironment.class).set("sslCipherSuite",WebsphereSSLCipherSpecEnum.getEnum(poolKey.getProperty("SSLCipherSpec")).getCipherSuite());
                        }
                        if (poolKey.get("SSLPeerName") != null && !"".equals(poolKey.getProperty("SSLPeerName"))) {
                            MQEnvironment.properties.put("SSL Peer Name",poolKey.getProperty("SSLPeerName"));
                        }
                        // This is a JVM-wide system property, so it stays set for every later MQ
                        // connection in the process, including non-SSL ones.
                        System.setProperty("com.ibm.mq.cfg.useIBMCipherMappings", "false");
                    }catch(Exception e){
                        // Debug runs skip logging and only print the stack trace before the
                        // exception is rethrown to the caller.
                        if(!"true".equalsIgnoreCase(poolKey.getProperty("isFromDebug"))){
                            AMLog.debug("PoolableIBMMqConnectionFactory :: createMqConnection :: error Occurred whil creating SSL Connection : "+e.getMessage());
                        }
                        e.printStackTrace();
                        throw e;
                    }
                }else{
                    // MQEnvironment is shared, so clear any SSL settings left by an earlier connection
                    MQEnvironment.properties.put("SSL Peer Name","");
                    Reflect.on(MQEnvironment.class).set("sslCipherSuite",null);
                    Reflect.on(MQEnvironment.class).set("sslSocketFactory",null);
                }
                if (poolKey.getProperty("AuthEnabled", "false").equalsIgnoreCase("true")) {
                    MQEnvironment.userID = poolKey.getProperty("username");
                    MQEnvironment.password = poolKey.getProperty("password");
                } else {
                    // MQEnvironment is shared, so clear the user and password left by an earlier connection
                    MQEnvironment.userID = null;
                    MQEnvironment.password = null;
                }
                int ccsid =0;
                // CCSID precedence is the key's own value, then the global Constants.mqccsid
                // unless it is "-1"; e.g. an empty key value with mqccsid "500" gives 500, and
                // when neither applies MQEnvironment.CCSID is left untouched.
                if (poolKey.getProperty("CCSID") != null && !"".equals(poolKey.getProperty("CCSID"))) {
                    ccsid = Integer.parseInt(poolKey.getProperty("CCSID"));
                }else if (Constants.mqccsid != null && !Constants.mqccsid.equals("-1")) {
                    ccsid = Integer.parseInt(Constants.mqccsid);
                }
                if (ccsid != 0) {
                    MQEnvironment.CCSID = ccsid;
                }
                // The constructor connects using the MQEnvironment values set above, which is why
                // it must stay inside the synchronized block.
                qmanager = new MQQueueManager(poolKey.getProperty("Queue Manager"));
            }
            return qmanager;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public boolean validateObject(AMObjectKey poolableKey, Object obj) {
        // Any exception, including a ClassCastException for a non-MQQueueManager object or a
        // failure of the lightweight attribute query, marks the pooled object invalid.
        try {
            MQQueueManager qmanager = (MQQueueManager) obj;
            qmanager.getCommandInputQueueName();
        }catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public void closeObject(AMObjectKey poolableKey, Object obj) throws MQException {
        MQQueueManager qmanager = (MQQueueManager) obj;
        qmanager.disconnect();
    }
    /**
     * Reads the key store password from the DBPOLL row apmKeystorePassword, decoding VALUESTRING
     * with the key returned by getEncodeKey; returns null when no row matches or any step fails.
     */
    private static String getTruststorePassword(String workingDir)
    {
        String password = null;
        // This JVM-wide property is set before the database utility is obtained and stays set
        // after the method returns.
        System.setProperty("webnms.rootdir",workingDir);
        try
        {
            CustomDBConnectionUtil conn = CustomDBConnectionUtil.getInstance();
            ResultSet rs = null;
            try
            {
                rs = conn.executeQueryStmt("SELECT " + DBQueryUtil.decodeToString(getEncodeKey(conn, "<ENCODE_KEY_SECRET>", "RESOURCES"), "VALUESTRING","varchar") + " AS PASSWORD FROM DBPOLL WHERE KEYSTRING='apmKeystorePassword'");
                if (rs.next())
                {
                    password = rs.getString("PASSWORD");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            } finally {
                CustomDBConnectionUtil.closeResultSet(rs);
            }
        }
        catch (Exception e)
        {
            StartUtil.printStr("AMServerStartupFileChecks : getKeystorePassword : Exception => " + e.getMessage());
            e.printStackTrace();
        }
        return password;
    }
    /**
     * Selects the DBPOLL row whose KEYSTRING equals key2, decrypts VALUESTRING in SQL using key1,
     * then decrypts the result again with AMEncryption; returns null if no row matches or an
     * exception occurs.
     */
    public static String getEncodeKey(CustomDBConnectionUtil conn, String key1, String key2) {
        String val = null;
        ResultSet rs = null;
        try {
            rs = conn.executeQueryStmt("select " + DBQueryUtil.AES_DECRYPT("VALUESTRING", "'" + key1 + "'") + " as VALUE from DBPOLL WHERE KEYSTRING='" + key2 + "'");
            if (rs.next()) {
                val = rs.getString("VALUE");
                // Decryption happens in two stages, first in the database query and then in
                // application code, so both must succeed for a value to be returned.
                val = AMEncryption.decrypt(val);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            CustomDBConnectionUtil.closeResultSet(rs);
        }
        return val;
    }
}
