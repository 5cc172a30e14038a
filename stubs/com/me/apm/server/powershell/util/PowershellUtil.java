package com.me.apm.server.powershell.util;

import com.adventnet.appmanager.logging.AMLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's PowerShell runner. Runs a script from the host's scripts folder with the
 * PowerShell command and returns what it printed. Settings: am.powershell.command (the command,
 * split on blanks; default powershell.exe) and am.scripts.dir (the scripts folder; default
 * scripts). The script gets HostName, UserName, Password of props and the argument string, as four
 * command-line arguments in that order.
 */
public class PowershellUtil {

	/**
	 * @param withErrors true: what the script writes to its error stream is returned with its output;
	 *                   false: only its output (the error stream goes to the console)
	 * @param scriptDir  the folder of the script; "" for the host's scripts folder
	 * @param timeout    seconds; past it the script is killed and "" comes back, as when the command
	 *                   cannot be started or the script prints nothing
	 */
	public static String getPSOutput(Properties props, String scriptName, boolean withErrors, String args, String scriptDir, int timeout) throws Exception {
		String dir = "".equals(scriptDir) ? System.getProperty("am.scripts.dir", "scripts") : scriptDir;
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("am.powershell.command", "powershell.exe").trim().split("\\s+")));
		command.addAll(Arrays.asList(new File(dir, scriptName).getPath(), props.getProperty("HostName", ""), props.getProperty("UserName", ""), props.getProperty("Password", ""), args));
		AMLog.debug("PowerShell :: " + scriptName + " for " + props.getProperty("HostName") + " with the argument string :: " + args);
		Process process;
		try {
			process = new ProcessBuilder(command).redirectErrorStream(withErrors).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		} catch (IOException e) {
			AMLog.warning("PowerShell :: cannot run " + scriptName + " with " + command.get(0), e);
			return "";
		}
		process.getOutputStream().close();
		CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> read(process.getInputStream()));
		if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			AMLog.warning("PowerShell :: " + scriptName + " killed after the timeout of " + timeout + " seconds", null);
			return "";
		}
		return output.get();
	}

	private static String read(InputStream in) {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
