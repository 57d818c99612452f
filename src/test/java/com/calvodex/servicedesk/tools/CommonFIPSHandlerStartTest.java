/*
 * Starts ConfigureFIPS in a separate JVM, with CommonFIPSHandler as its argument and the bin
 * folder of a minimal temp server home as its working directory. The test expects exit status 1
 * after the licence check fails, a message naming the server home path, and every file left as it
 * was. A separate process gives the tool its own working directory and an exit status the test can
 * read.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.mickey.fips.ConfigureFIPS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonFIPSHandlerStartTest {
	@Test
	void startStopsAtTheLicenceCheckAndLeavesTheServerHomeAsItWas(@TempDir Path home) throws Exception {
		Path bin = Files.createDirectories(home.resolve("bin"));
		Files.writeString(bin.resolve("run.sh"), "CLASS_PATH=\"$SERVER_HOME/lib/*\"\n");
		Files.writeString(Files.createDirectories(home.resolve("conf")).resolve("server.xml"),
				"<Server><Connector scheme=\"https\" keystoreFile=\"conf/server.keystore\" keystoreType=\"pkcs12\"/></Server>\n");
		// The snapshot maps every path to its text, and directories to an empty string, so any
		// created, deleted or changed file fails the final equality.
		Map<Path, String> before = snapshot(home);

		Process start = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ConfigureFIPS.class.getName(), CommonFIPSHandler.class.getName())
				.directory(bin.toFile()).redirectErrorStream(true).start();
		// Closing stdin means any console read in the child gets end of input rather than waiting
		// forever.
		start.getOutputStream().close();
		// All output is read before waitFor, so the child cannot block on a full pipe. Standard
		// error is merged into the same stream.
		String output = new String(start.getInputStream().readAllBytes());

		assertEquals(1, start.waitFor(), output);
		// The expected path ends with a separator, as the server home from
		// SDDataManager.getRootDir does.
		assertTrue(output.contains("The licence could not be validated for " + home.toRealPath() + File.separator), output);
		assertEquals(before, snapshot(home));
	}

	private static Map<Path, String> snapshot(Path home) throws IOException {
		Map<Path, String> files = new TreeMap<>();
		try (Stream<Path> paths = Files.walk(home)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				files.put(path, Files.isDirectory(path) ? "" : Files.readString(path));
			}
		}
		return files;
	}
}
