// Stand-in for the host framework's licence validation. It always refuses: no licence file, key,
// setting or date makes it pass.
package com.adventnet.tools.prevalent;

public class Wield {
	private static final Wield INSTANCE = new Wield();

	public static Wield getInstance() {
		return INSTANCE;
	}

	public void validateInvoke(String agreement, String homeDir, boolean isEvaluation, String libDir, boolean isSilent) {
		throw new IllegalStateException("The licence could not be validated for " + homeDir);
	}

	public String getProductName() {
		throw new IllegalStateException("The licence has not been validated");
	}
}
