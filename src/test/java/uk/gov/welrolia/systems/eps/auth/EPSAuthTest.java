/*
 * Exercises smartcard authentication end to end: a card file holding "alice" is written or
 * deleted, then the ticket API, the EPSAuth error path and the applet run inside AppletViewer are
 * checked. System.out is swapped for a buffer around each test so printed output can be matched;
 * each test sets the card state it needs itself.
 */
package uk.gov.welrolia.systems.eps.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.InvalidParameterException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the jobs against the TicketApiDll stand-in; surefire points TICKETAPI_CARD at the card file.
 */
public class EPSAuthTest {
	/**
	 * Read once at class load; with TICKETAPI_CARD unset, new File(null) throws
	 * NullPointerException and every test fails.
	 */
	private static final File CARD = new File(System.getenv("TICKETAPI_CARD"));
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void captureOutput() {
		// Autoflush makes each println reach the buffer before assertions read it.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restoreOutput() {
		System.setOut(stdout);
	}

	private static void insertCard() throws Exception {
		// The name written here becomes the ticket prefix the tests match, e.g.
		// alice-0123456789abcdef.
		Files.write(CARD.toPath(), "alice\n".getBytes("UTF-8"));
	}

	private static void removeCard() {
		CARD.delete();
	}

	@Test
	public void testAuthPrintsTicketOfCardHolder() throws Exception {
		insertCard();
		new TestAuth().run();
		assertTrue(out.toString(), out.toString().matches("Authentication output: alice-[0-9a-f]{16}"));
	}

	@Test
	public void authenticateWithoutCardGivesErrorCodeAndDescription() throws Exception {
		removeCard();
		try {
			new EPSAuth().authenticate();
			fail("authenticated without a card");
		} catch (EPSAuthenticationException e) {
			assertEquals("Error: " + GATicket.TCK_API_ERR_SMARTCARD_NOT_VALID
				+ " - Smartcard not valid or not in the reader", e.getMessage());
		}
	}

	@Test(expected = InvalidParameterException.class)
	public void versionIndexOutOfRangeIsRejected() throws Exception {
		new GATicket().getGAVersion(3);
	}

	@Test
	public void ticketCanBeReadRenewedAndDestroyed() throws Exception {
		insertCard();
		GATicket ticket = new GATicket();
		String first = ticket.getTicket();
		assertEquals(first, ticket.getTicketNoAuth());
		String renewed = ticket.getNewTicket();
		assertNotEquals(first, renewed);
		assertEquals(renewed, ticket.getTicketNoAuth());
		ticket.destroyTicket();
		assertEquals("", ticket.getTicketNoAuth());
		assertEquals(GATicket.TCK_API_ERR_TICKET_NOT_AVAILABLE, ticket.getLastError());
	}

	private String runAppletInHost(String... params) throws Exception {
		// Index 0 holds the applet class and 1 to 4 the fixed page params; caller params are
		// copied from index 5 onward.
		String[] args = new String[params.length + 5];
		args[0] = EPSAuthApplet.class.getName();
		args[1] = "host=localhost:8443";
		args[2] = "error=/auth/error";
		args[3] = "cookiesetter=/auth/cookie";
		args[4] = "returnpath=/home";
		System.arraycopy(params, 0, args, 5, params.length);
		// Clearing the buffer keeps output from earlier runs in the same test out of the returned
		// text.
		out.reset();
		// AppletViewer lives in the default package, so it is reached by reflection; the Object
		// cast passes args as one String[] argument instead of spreading it as varargs.
		Class.forName("AppletViewer").getMethod("main", String[].class).invoke(null, (Object) args);
		return out.toString();
	}

	@Test
	public void appletRedirectsToCookieSetterOrErrorPage() throws Exception {
		insertCard();
		String page = runAppletInHost();
		// (?s) lets .* cross earlier printed lines; with no protocol or target param the expected
		// URL uses https and target _self.
		assertTrue(page, page.matches("(?s).*\\nshowDocument _self "
			+ "https://localhost:8443/auth/cookie\\?ticket=alice-[0-9a-f]{16}&returnpath=/home\\s*"));
		removeCard();
		page = runAppletInHost("protocol=http://", "target=main");
		// The error text is form-encoded, colon as %3A and spaces as +, and ticket is null because
		// no card was read.
		assertTrue(page, page.endsWith("\nshowDocument main http://localhost:8443/auth/error?ticket=null&error="
			+ "Error%3A+-2145386493+-+Smartcard+not+valid+or+not+in+the+reader" + System.lineSeparator()));
	}
}
