/*
 * A checked exception that EPSAuth throws for every authentication failure; its constructors only
 * pass the message and cause to Exception.
 */
package uk.gov.welrolia.systems.eps.auth;

public class EPSAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public EPSAuthenticationException() {
	}

	public EPSAuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	public EPSAuthenticationException(String message) {
		super(message);
	}

	public EPSAuthenticationException(Throwable cause) {
		super(cause);
	}
}
