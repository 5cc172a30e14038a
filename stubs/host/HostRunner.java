package host;

import cloud.CloudServer;
import com.adventnet.appmanager.server.framework.CustomDCInf;
import com.adventnet.appmanager.server.framework.DiscoveryInterface;
import com.me.apm.server.pool.AMObjectFactory;
import com.me.apm.server.pool.AMObjectKey;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Plays the host for one plug-in: java host.HostRunner &lt;class&gt; &lt;properties file&gt;
 * [&lt;cloud state folder&gt;]. A collector is checked (discover, or CheckAuthentication) and then
 * polled (callMain) with the same Properties, and both results are printed. Keys
 * DCComponents.&lt;NAME&gt;=true|false become the nested DCComponents Properties of Booleans. An
 * object-pool factory is asked to create, validate and close one object for the properties as its
 * key. An argument set to null is left unset. With a cloud state folder, the cloud stand-in is started on it first.
 */
public class HostRunner {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: host.HostRunner <class> <properties file> [<cloud state folder>]");
			System.exit(2);
		}
		Properties props = read(args[1]);
		if (args.length > 2) {
			CloudServer.start(Paths.get(args[2]));
		}
		Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		if (plugin instanceof DiscoveryInterface) {
			print("discover", ((DiscoveryInterface) plugin).discover(props));
		} else if (plugin instanceof CustomDCInf) {
			print("CheckAuthentication", ((CustomDCInf) plugin).CheckAuthentication(props));
		}
		if (plugin instanceof CustomDCInf) {
			System.out.println("== callMain ==");
			System.out.println(((CustomDCInf) plugin).callMain(props));
		}
		if (plugin instanceof AMObjectFactory) {
			AMObjectFactory factory = (AMObjectFactory) plugin;
			AMObjectKey key = new AMObjectKey(props);
			System.out.println("== createObject ==");
			try {
				Object obj = factory.createObject(key);
				System.out.println(obj);
				System.out.println("== validateObject ==");
				System.out.println(factory.validateObject(key, obj));
				System.out.println("== closeObject ==");
				factory.closeObject(key, obj);
				System.out.println("closed");
			} catch (Exception e) {
				System.out.println("failed: " + e);
			}
		}
		System.exit(0);
	}

	static Properties read(String file) throws Exception {
		Properties raw = new Properties();
		try (Reader in = new FileReader(file)) {
			raw.load(in);
		}
		Properties props = new ArgumentProperties();
		Properties components = null;
		for (String name : raw.stringPropertyNames()) {
			if (name.startsWith("DCComponents.")) {
				if (components == null) {
					components = new Properties();
					props.put("DCComponents", components);
				}
				components.put(name.substring("DCComponents.".length()), Boolean.valueOf(raw.getProperty(name).trim()));
			} else {
				props.setProperty(name, raw.getProperty(name));
			}
		}
		return props;
	}

	/**
	 * The host's monitor arguments: setting an argument to null leaves it unset.
	 */
	static class ArgumentProperties extends Properties {
		@Override
		public synchronized Object setProperty(String key, String value) {
			return value == null ? remove(key) : super.setProperty(key, value);
		}
	}

	private static void print(String call, Properties result) {
		System.out.println("== " + call + " ==");
		for (String name : result.stringPropertyNames()) {
			System.out.println(name + "=" + result.getProperty(name));
		}
	}
}
