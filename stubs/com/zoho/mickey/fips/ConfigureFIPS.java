// Stand-in for the host's FIPS tool: the start. As the host does, it loads the handler class named
// on its command line and steps through it; a failure is printed with its cause and exits with 1.
package com.zoho.mickey.fips;

import com.adventnet.mfw.ConsoleOut;

public class ConfigureFIPS {
	public static void main(String[] args) {
		try {
			DefaultFIPSHandler handler = (DefaultFIPSHandler) Class.forName(args[0]).getDeclaredConstructor().newInstance();
			handler.init(false);
			handler.preHandle();
			handler.configureJRE();
			handler.configureDB();
			handler.postHandle();
			ConsoleOut.println("FIPS configuration completed.");
		} catch (Throwable t) {
			System.err.println("FIPS configuration failed: " + t);
			if (t.getCause() != null) {
				System.err.println("Cause : " + t.getCause());
			}
			System.exit(1);
		}
	}
}
