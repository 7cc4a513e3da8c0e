/*
 * Gets a ticket string from a native-backed GATicket and turns every failure into
 * EPSAuthenticationException. The constructor only checks that the class named by LIBRARY_NAME can
 * be found, linked and initialised. authenticate builds the GATicket on a daemon thread and waits
 * at most TIMEOUT seconds for it. It then logs two version numbers and reads the ticket. An empty
 * ticket is reported with the native error code and its description. The GATicket is kept in a
 * field so that finalize can pass the release on to it.
 */
package uk.gov.welrolia.systems.eps.auth;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EPSAuth {
	private static final Logger LOGGER = Logger.getAnonymousLogger();
	/**
	 * Null until authenticate has obtained a GATicket within the timeout; finalize relies on this
	 * to decide whether there is anything to release.
	 */
	private GATicket ticket = null;
	/**
	 * In seconds; used both for the wait in authenticate and in its timeout message.
	 */
	public static final long TIMEOUT = 60;

	public EPSAuth() throws EPSAuthenticationException {
		LOGGER.finest("Creating EPSAuth");
		try {
			Class.forName(LIBRARY_NAME);
		} catch (ClassNotFoundException e) {
			LOGGER.log(Level.SEVERE, LIBRARY_NAME + " Class not found", e);
			throw new EPSAuthenticationException("Smartcard reader component not found", e);
		} catch (ExceptionInInitializerError e) {
			LOGGER.log(Level.SEVERE, "Error while initializing class " + LIBRARY_NAME, e);
			throw new EPSAuthenticationException("Error while initializing smartcard reader", e);
		} catch (LinkageError e) {
			LOGGER.log(Level.SEVERE, "Unable to link to class " + LIBRARY_NAME, e);
			throw new EPSAuthenticationException("Smartcard reader component not available", e);
		}
	}

	public String authenticate() throws EPSAuthenticationException {
		LOGGER.finest("Authenticating");
		// The GATicket constructor makes the native initialise call, so it runs inside a
		// FutureTask, which lets the caller put a time limit on the wait.
		FutureTask<GATicket> task = new FutureTask<GATicket>(new Callable<GATicket>() {
			@Override
			public GATicket call() throws Exception {
				LOGGER.finer("Requesting ticket");
				return new GATicket();
			}
		});
		try {
			Thread worker = new Thread(task);
			// A daemon thread does not keep the JVM alive if the native call is still running
			// after a timeout.
			worker.setDaemon(true);
			worker.start();
			// Blocks for up to 60 seconds; an exception thrown inside call() arrives here wrapped
			// in ExecutionException.
			ticket = task.get(TIMEOUT, TimeUnit.SECONDS);

			LOGGER.log(Level.INFO, "API version: " +
				ticket.getGAVersion(0));
			LOGGER.log(Level.INFO, "GAengine version: " +
				ticket.getGAVersion(1));

		} catch (TimeoutException e) {
			LOGGER.log(Level.SEVERE, "Timeout gettting ticket", e);
			task.cancel(true);
			throw new EPSAuthenticationException("Authentication timeout, Unable to authenticate within " + TIMEOUT + " seconds");
		} catch (ExecutionException e) {
			// Logs and wraps the cause, not the ExecutionException, so callers see the exception
			// GATicket itself threw.
			LOGGER.log(Level.SEVERE, "GATicket threw exception", e.getCause());
			task.cancel(true);
			throw new EPSAuthenticationException("Exception while authenticating", e.getCause());
		} catch (InterruptedException e) {
			LOGGER.log(Level.SEVERE, "Interruption whilst authentcating", e);
			task.cancel(true);
			throw new EPSAuthenticationException("Interruption whilst authentcating", e);
		}
		// This is reached only after the ticket object was built in time. getTicket gives "" when
		// the native call fails, and that counts as an error here just like null.
		String result = ticket.getTicket();
		if (result == null || result.equals("")) {
			Long err = ticket.getLastError();
			LOGGER.log(Level.SEVERE, "Error: " + err + " - " + ticket.getErrorDescription(err));
			throw new EPSAuthenticationException("Error: " + err + " - " + ticket.getErrorDescription(err));
		} else {
			LOGGER.log(Level.INFO, "ticket returned");
		}
		return result;
	}

	/**
	 * The fully qualified name of the Java GATicket class, used by Class.forName; it is not the
	 * name of the native library.
	 */
	private static final String LIBRARY_NAME = "uk.gov.welrolia.systems.eps.auth.GATicket";

	@Override
	public void finalize() {
		if (ticket != null) {
			ticket.finalize();
		}
	}
}
