/*
 * A command-line harness that builds EPSAuth, calls authenticate and prints the ticket or the
 * error message. If construction fails, auth stays null, so the call in run throws a
 * NullPointerException, which the Throwable handler prints as an authentication error.
 */
package uk.gov.welrolia.systems.eps.auth;

import java.util.logging.Logger;

public class TestAuth {
	private EPSAuth auth;
	private static final Logger LOGGER = Logger.getLogger(EPSAuth.class.getName());

	public TestAuth() {
		try {
			auth = new EPSAuth();
		} catch (Throwable e) {
			System.out.format("Authentication error: %s%n", (e.getCause() != null ? e.getCause() : e).getMessage());
			e.printStackTrace();
		}
	}

	public void run() {
		LOGGER.info("Starting test");
		String result = null;
		try {
			result = auth.authenticate();
		} catch (Throwable e) {
			System.out.format("Authentication error: %s", e.getMessage());
		}
		if (result != null) {
			System.out.format("Authentication output: %s", result);
		}
	}

	public static void main(String[] args) {
		new TestAuth().run();
	}
}
