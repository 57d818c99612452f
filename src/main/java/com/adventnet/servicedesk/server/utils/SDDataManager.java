package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.nio.file.Paths;

/**
 * The folders of the server home. The product's tools run from its bin folder, so the server home
 * is the parent of the working directory.
 */
public class SDDataManager {
	private static final SDDataManager INSTANCE = new SDDataManager();

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	/** The server home, ending with a separator. */
	public String getRootDir() {
		return Paths.get(System.getProperty("user.dir"), "..").toAbsolutePath().normalize() + File.separator;
	}

	/** The conf folder of the server home, ending with a separator. */
	public String getConfDir() {
		return getRootDir() + "conf" + File.separator;
	}
}
