/*
 * A JNA binding over the native TicketApiDll, holding one native instance handle per object. The
 * constructor initialises the library and stores the handle, and throws if the handle is zero.
 * Each later call passes that handle to a native function and logs the outcome. If a native call
 * throws, the error is logged and a fallback value is returned instead. Ticket and
 * error-description calls fill a fixed 256-byte buffer that is decoded as UTF-8 and trimmed.
 * finalize releases the handle and sets it to zero.
 */
package uk.gov.welrolia.systems.eps.auth;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.logging.Logger;

public class GATicket {
	private static final Logger LOGGER = Logger.getLogger(GATicket.class.getName());
	private static final String LIBRARY_NAME = "TicketApiDll";
	/**
	 * Version selectors passed to _TcktApi_GetGAVersion; getGAVersion maps its index 0, 1 or 2
	 * onto these.
	 */
	public static final int GATICKET_VERSION_API     = 1; /* use this parameter to get API version         */
	public static final int GATICKET_VERSION_ENGINE  = 2; /* use this parameter to get GAengine version    */
	public static final int GATICKET_VERSION_GACPRODUCT = 3; /* use this parameter to get GACProduct version  */

	public static final int TCK_API_SUCCESS = 0; /* Success, no error occurred */
	/**
	 * Each TCK_API_ERR_ code below shares its high bits with one of these group values. For
	 * example, TCK_API_ERR_PIN_BLOCKED 0x80200004 falls under TCK_ERR_GRP_CARD_DEVICE 0x80200000.
	 */
	public static final int TCK_ERR_GRP_MASK = 0x80000000;
	public static final int TCK_ERR_GRP_WINDOWS = 0x81000000;
	public static final int TCK_ERR_GRP_CONFIG = 0x80800000;
	public static final int TCK_ERR_GRP_CARD_DEVICE = 0x80200000;
	public static final int TCK_ERR_GRP_GENERIC = 0x80100000;
	public static final int TCK_ERR_GRP_AUTHENTICATION = 0x80400000;

	public static final int TCK_API_ERR_AUTHDATA_SYNTAX_ERROR = 0x80400006;
	public static final int TCK_API_ERR_NO_CERT_FOUND = 0x80200006;
	public static final int TCK_API_ERR_AUTHENTICATION_NOT_POSSIBLE = 0x80400003;
	public static final int TCK_API_ERR_BUFFER_TOO_SMALL = 0x80100004;
	public static final int TCK_API_ERR_AUTHMETHOD_NOT_AVAILABLE = 0x80800005;
	public static final int TCK_API_ERR_VERSION_CONFLICT = 0x80800001;
	public static final int TCK_API_ERR_SMARTCARD_NOT_VALID = 0x80200003;
	public static final int TCK_API_ERR_INVALID_INSTANCE_HANDLE = 0x80100005;
	public static final int TCK_API_ERR_NOT_IMPLEMENTED = 0x8010000B;
	public static final int TCK_API_ERR_TICKET_NOT_AVAILABLE = 0x80100009;
	public static final int TCK_API_ERR_NOT_INSTALLED = 0x80800002;
	public static final int TCK_API_ERR_AUTHMETHOD_NOT_SUPPORTED = 0x80400008;
	public static final int TCK_API_ERR_AUTHENTICATION_FAILED = 0x80400002;
	public static final int TCK_API_ERR_NO_KEY_FOUND = 0x80200007;
	public static final int TCK_API_ERR_CARD_TRANSACTION_FAILED = 0x80200005;
	public static final int TCK_API_ERR_RESOURCE_ALLOCATION_FAILED = 0x80100008;
	public static final int TCK_API_ERR_SERVER_BUSY = 0x80100006;

	public String getErrorDescription(long error) {
		// The native call is told the buffer holds 256 bytes. Its result code is only logged, and
		// the buffer is decoded either way; trim removes the trailing zero bytes.
		ByteBuffer buf = ByteBuffer.allocate(256);
		IntBuffer iRequiredLen = IntBuffer.allocate(32);
		try {
			// getLastError widens the native int to a long. This cast narrows it back, so a
			// negative code such as 0x80400002 reaches the native side unchanged.
			int iRet = lib._TcktApi_getErrorDescription(hInstance, (int) error, buf, 256, iRequiredLen);
			LOGGER.fine("Error description outcome: " + iRet);
			return new String(buf.array(), "UTF-8").trim();
		} catch (Throwable e) {
			LOGGER.warning("Error thrown by _TcktApi_getErrorDescription");
			return "";
		}
	}

	public static final int TCK_API_ERR_AUTHSERVER_NOT_AVAILABLE = 0x80400005;
	public static final int TCK_API_ERR_LOAD_RES_FAILED = 0x80800004;
	public static final int TCK_API_ERR_INTERNAL_ERROR = 0x8010000A;
	public static final int TCK_API_ERR_SERVER_COMM_FAILED = 0x80100007;
	public static final int TCK_API_ERR_READER_NOT_AVAILABLE = 0x80200002;
	public static final int TCK_API_ERR_NO_SERVERFOUND = 0x80800003;
	public static final int TCK_API_ERR_NOT_INITIALIZED = 0x80100002;
	public static final int TCK_API_ERR_INTERNAL = 0x80100001;
	public static final int TCK_API_ERR_AUTHMETHOD_NOT_POSSIBLE = 0x80800006;
	public static final int TCK_API_ERR_USER_ABORT = 0x80400001;
	public static final int TCK_API_ERR_RESOURCE_NOT_AVAILABLE = 0x80800007;
	public static final int TCK_API_ERR_INVALID_PARAMETER = 0x80100003;
	public static final int TCK_API_ERR_AUTH_NOT_VALID = 0x80400007;
	public static final int TCK_API_ERR_PIN_BLOCKED = 0x80200004;
	public static final int TCK_API_ERR_USER_NOT_VALID = 0x80400004;
	public static final int TCK_API_ERR_SMARTCARD_NOT_SUPPORTED = 0x80200001;

	/**
	 * Checked by the constructor; nothing in this class sets it to true, so every new GATicket
	 * initialises the library again.
	 */
	private boolean libInitialized = false;
	/**
	 * The native instance handle; zero means there is no usable instance.
	 */
	private NativeLong hInstance;
	/**
	 * Instance field initialisers run before the constructor body, so a failure to load the
	 * library surfaces from new GATicket() without passing through the constructor's try block.
	 */
	TicketLibrary lib = TicketLibrary.INSTANCE;

	/**
	 * Maps the caller's index to a version selector; for example, getGAVersion(1) passes
	 * GATICKET_VERSION_ENGINE, which is 2. It returns 0 if the native call fails or throws, and
	 * afterwards logs the last error code.
	 */
	public long getGAVersion(int iWhichVersion) {
		int iVersionID;
		switch (iWhichVersion) {
		case 0:
			iVersionID = GATICKET_VERSION_API; // API version id
			break;
		case 1:
			iVersionID = GATICKET_VERSION_ENGINE;// GAengine version id
			break;
		case 2:
			iVersionID = GATICKET_VERSION_GACPRODUCT; // GACProduct version id
			break;
		default:
			LOGGER.warning("Invalid parameter passed for iWhichVersion: " + iWhichVersion);
			throw new InvalidParameterException("invalid value for iWhichVersion. Valid values are: {0, 1, 2}");
		}
		int iVersion = 0;
		try {
			iVersion = lib._TcktApi_GetGAVersion(hInstance, iVersionID);
			if (iVersion == 0) {
				LOGGER.warning("Error obtaining library version");
			}
		} catch (Throwable e) {
			LOGGER.info("Exception thrown on getting GATicket version");
			e.printStackTrace();
		}
		LOGGER.info("Last error: " + getLastError());
		return iVersion;
	}

	@Override
	public void finalize() {
		LOGGER.entering(this.getClass().getName(), "finalize()");
		try {
			if (hInstance.longValue() != 0) {
				LOGGER.fine("Instance handle available calling native Finalize");
				lib._TcktApi_Finalize(hInstance);
			}
		} catch (Throwable e) {
			LOGGER.info("Exception thrown while finalizing");
		}
		hInstance.setValue(0);
	}

	public GATicket() throws Exception {
		try {
			if (!libInitialized) {
				// let JNA turn native memory faults into Java errors where supported
				Native.setProtected(true);
				hInstance = new NativeLong(0);
				LOGGER.fine("TicketApiDll not initialized, initializing");
				hInstance = lib._TcktApi_Initialize();
				LOGGER.fine("TicketApiDll handle: " + hInstance);
				LOGGER.fine("Last error after initialization: " + getLastError());
			}
		} catch (Throwable e) {
			LOGGER.severe("Failed to initialize GATicket");
			e.printStackTrace();
			throw new Exception("Failed to initialize GATicket." + e.getMessage());
		}
		// This check runs after the try block. A zero handle becomes an exception whose message
		// joins the last error code and its description directly after the text.
		if (hInstance.longValue() == 0) {
			LOGGER.severe("No GATicket instance handle returned");
			throw new Exception("Error while initializing GATicket." + getLastError() + getErrorDescription(getLastError()));
		}
	}

	public String getTicket() {
		LOGGER.entering(this.getClass().getName(), "getTicket()");
		ByteBuffer buf = ByteBuffer.allocate(256);
		IntBuffer iRequiredLen = IntBuffer.allocate(32);
		try {
			// If this call throws, the buffer stays zero-filled, and the method returns "", which
			// EPSAuth treats as a failure.
			int iRet = lib._TcktApi_getTicket(hInstance, buf, 256, iRequiredLen);
			LOGGER.fine("_TcktApi_getTicket outcome: " + iRet);
			LOGGER.fine("Last error: " + getLastError());
		} catch (Throwable e) {
			LOGGER.severe("Error thrown by _TcktApi_getTicket");
		}
		try {
			return new String(buf.array(), "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Shares its buffer handling with getNewTicket through callForTicket; the function name is
	 * passed only for the log lines.
	 */
	public String getTicketNoAuth() {
		LOGGER.entering(this.getClass().getName(), "getTicketNoAuth()");
		return callForTicket("_TcktApi_getTicketNoAuth", (buf, iRequiredLen) ->
			lib._TcktApi_getTicketNoAuth(hInstance, buf, 256, iRequiredLen));
	}

	public String getNewTicket() {
		LOGGER.entering(this.getClass().getName(), "getNewTicket()");
		return callForTicket("_TcktApi_getNewTicket", (buf, iRequiredLen) ->
			lib._TcktApi_getNewTicket(hInstance, buf, 256, iRequiredLen));
	}

	/**
	 * Lets callForTicket allocate the buffers and handle errors once, while each caller supplies
	 * its own native function.
	 */
	private interface TicketCall {
		int call(ByteBuffer buf, IntBuffer iRequiredLen);
	}

	/**
	 * Fills a 256-byte buffer through the native call. If the call fails or throws, the buffer
	 * stays zero-filled and the result trims to "".
	 */
	private String callForTicket(String function, TicketCall call) {
		ByteBuffer buf = ByteBuffer.allocate(256);
		IntBuffer iRequiredLen = IntBuffer.allocate(32);
		try {
			int iRet = call.call(buf, iRequiredLen);
			LOGGER.fine(function + " outcome: " + iRet);
			LOGGER.fine("Last error: " + getLastError());
		} catch (Throwable e) {
			LOGGER.severe("Error thrown by " + function);
		}
		return new String(buf.array(), StandardCharsets.UTF_8).trim();
	}

	/**
	 * The native result code is only logged; nothing is reported to the caller.
	 */
	public void destroyTicket() {
		LOGGER.entering(this.getClass().getName(), "destroyTicket()");
		try {
			int iRet = lib._TcktApi_destroyTicket(hInstance);
			LOGGER.fine("_TcktApi_destroyTicket outcome: " + iRet);
		} catch (Throwable e) {
			LOGGER.severe("Error thrown by _TcktApi_destroyTicket");
		}
	}

	/**
	 * The native int is widened to a long. If the call throws, TCK_API_ERR_INTERNAL is returned,
	 * so callers always get a code.
	 */
	public long getLastError() {
		try {
			return lib._TcktApi_getLastError(hInstance);
		} catch (Throwable e) {
			LOGGER.warning("Error thrown by _TcktApi_getLastError");
			return TCK_API_ERR_INTERNAL;
		}
	}

	/**
	 * JNA binds each method to the native export of the same name. INSTANCE loads TicketApiDll
	 * when the interface is first initialised, which is on first use.
	 */
	public interface TicketLibrary extends Library {
		TicketLibrary INSTANCE = Native.loadLibrary(LIBRARY_NAME, TicketLibrary.class);

		NativeLong _TcktApi_Initialize();

		int _TcktApi_GetGAVersion(com.sun.jna.NativeLong hInstance, int iWhichVersion);

		void _TcktApi_Finalize(com.sun.jna.NativeLong hInstance);

		/**
		 * nLength gives the size of szTicket; iRequiredLen is an output buffer for the length the
		 * native side needs.
		 */
		int _TcktApi_getTicket(com.sun.jna.NativeLong hInstance, java.nio.ByteBuffer szTicket, int nLength, java.nio.IntBuffer iRequiredLen);

		int _TcktApi_getTicketNoAuth(com.sun.jna.NativeLong hInstance, java.nio.ByteBuffer szTicket, int nLength, java.nio.IntBuffer iRequiredLen);

		int _TcktApi_getNewTicket(com.sun.jna.NativeLong hInstance, java.nio.ByteBuffer szTicket, int nLength, java.nio.IntBuffer iRequiredLen);

		int _TcktApi_destroyTicket(com.sun.jna.NativeLong hInstance);

		int _TcktApi_getLastError(com.sun.jna.NativeLong hInstance);

		int _TcktApi_getErrorDescription(com.sun.jna.NativeLong hInstance, int hErrID, java.nio.ByteBuffer szErrorDescription, int nLength, java.nio.IntBuffer iRequiredLen);
	}
}
