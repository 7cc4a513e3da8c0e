/*
 * A browser applet that runs smartcard authentication once on start and then sends the page to a
 * result URL. init reads the page parameters, with defaults for target and protocol. start first
 * cancels a page-side JavaScript timeout, then creates EPSAuth and calls authenticate. It builds a
 * redirect either to the error page, carrying the error message, or to the cookie-setter page,
 * carrying the ticket and return path. isError and errorMessage carry a failure from the
 * construction step to the authentication step and on to the choice of URL.
 */
package uk.gov.welrolia.systems.eps.auth;

import java.awt.HeadlessException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class EPSAuthApplet extends JApplet {
	private static final long serialVersionUID = 8988008314882018142L;
	private static final Logger LOGGER = Logger.getAnonymousLogger();

	public static final String ERROR_PARAMETER   = "error";
	public static final String TARGET_PARAMETER  = "target";
	public static final String HOST_PARAMETER    = "host";
	public static final String PROTOCOL_PARAMETER = "protocol";
	public static final String COOKIE_SETTER_PARAMETER = "cookiesetter";
	public static final String COOKIE_HOST_PARAMETER = "cookiehost";
	public static final String COOKIE_PROTOCOL_PARAMETER = "cookieprotocol";
	public static final String RETURN_PATH_PARAMETER = "returnpath";
	private String error;
	private String target;
	private String host;
	private String protocol;
	private String cookieSetter;
	private String returnPath;
	private EPSAuth auth;
	private boolean isError = false;
	private String errorMessage;

	public EPSAuthApplet() throws HeadlessException {
		super();
	}

	@Override
	public void destroy() {
		LOGGER.log(Level.FINER, "Applet destroyed");
	}

	@Override
	public void init() {
		System.out.println("INFO: Started");
		LOGGER.setLevel(Level.ALL);
		LOGGER.log(Level.FINER, "Applet initiating");
		error        = getParameter(ERROR_PARAMETER);
		target       = getParameter(TARGET_PARAMETER)        == null ? "_self" : getParameter(TARGET_PARAMETER);
		host         = getParameter(HOST_PARAMETER);
		protocol     = getParameter(PROTOCOL_PARAMETER)      == null ? "https://" : getParameter(PROTOCOL_PARAMETER);
		cookieSetter = getParameter(COOKIE_SETTER_PARAMETER);
		returnPath   = getParameter(RETURN_PATH_PARAMETER);
		if (LOGGER.isLoggable(Level.FINER)) {
			LOGGER.finer("Parameter error: " + error);
			LOGGER.finer("Parameter target: " + target);
			LOGGER.finer("Parameter host: " + host);
			LOGGER.finer("Parameter protocol: " + protocol);
			LOGGER.finer("Parameter cookieSetter: " + cookieSetter);
			LOGGER.finer("Parameter returnPath: " + returnPath);
		}
	}

	@Override
	public void start() {
		LOGGER.log(Level.FINER, "Applet starting");
		try {
			// Clears the page's smartcard_authentication.timeout. A JavaScript failure is only
			// logged, so authentication still goes ahead.
			JSObject.getWindow(this).eval("clearTimeout(smartcard_authentication.timeout)");
		} catch (JSException e) {
			LOGGER.log(Level.WARNING, "Javascript error: unable to cancel timeout on load", e);
		}
		String ticket = null;
		try {
			auth = new EPSAuth();
		} catch (Throwable e) {
			isError = true;
			errorMessage = (e.getCause() != null ? e.getCause() : e).getMessage();
			LOGGER.severe("Error initializing authentication: " + errorMessage);
		}
		try {
			// Skipped when construction failed, because auth is then still null.
			if (!isError) {
				ticket = auth.authenticate();
			}
		} catch (EPSAuthenticationException e) {
			isError = true;
			errorMessage = e.getMessage();
			LOGGER.severe("Error authenticating:" + e.getMessage());
		}
		String redirectUrl;
		if (ticket == null || "".equals(ticket) || isError) {
			redirectUrl = protocol + host + error + "?ticket=" + ticket + "&" + ERROR_PARAMETER + "=" + URLEncoder.encode(errorMessage);
		} else {
			LOGGER.info("Authentication successful");
			// On success the ticket and returnPath are appended as given, after the cookiesetter
			// path.
			redirectUrl = protocol + host + cookieSetter +"?ticket=" + ticket + "&" + RETURN_PATH_PARAMETER + "=" + returnPath;
		}

		LOGGER.info("Redirecting to: " + redirectUrl);
		try {
			// The browser opens the URL in the target window. If the URL is malformed this is only
			// logged, and the page stays where it is.
			this.getAppletContext().showDocument(
				new URL(redirectUrl),
				target
			);
		} catch (MalformedURLException e) {
			LOGGER.severe("Invalid redirect URL:" + redirectUrl);
		}
	}

	@Override
	public void stop() {
		super.stop();
		LOGGER.log(Level.FINER, "Applet stopped");
	}

	@Override
	public String[][] getParameterInfo() {
		return new String[][] {
			{ERROR_PARAMETER,         "Page which is shown on error with query parameters "    +"ticket"    +" and "+ERROR_PARAMETER},
			{TARGET_PARAMETER,        "Window name for error and return path, optional and defaults to _self"},
			{HOST_PARAMETER,          "Hostname for server setting cookie"},
			{PROTOCOL_PARAMETER,      "Protocol for redirects, optional and defaults to https"},
			{COOKIE_SETTER_PARAMETER, "redirect used on successful authentication"},
			{RETURN_PATH_PARAMETER,   "Passed to cookie setter for redirection after getting roles"},
		};
	}

}
