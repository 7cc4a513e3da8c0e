/*
 * Stand-in for TicketApiDll, the smartcard middleware's ticket library (the card reader, the card
 * and the authentication service that issues tickets), which is not on these machines.
 * The reader is the file named by the environment variable TICKETAPI_CARD: the card is in the
 * reader while that file exists, and its first line is the card holder's user id. A ticket is the
 * user id, '-' and 16 random hex digits. Error codes are GATicket's.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>

#define TCK_API_SUCCESS                  0
#define TCK_API_ERR_INVALID_PARAMETER    ((int) 0x80100003)
#define TCK_API_ERR_BUFFER_TOO_SMALL     ((int) 0x80100004)
#define TCK_API_ERR_TICKET_NOT_AVAILABLE ((int) 0x80100009)
#define TCK_API_ERR_READER_NOT_AVAILABLE ((int) 0x80200002)
#define TCK_API_ERR_SMARTCARD_NOT_VALID  ((int) 0x80200003)

/* The current ticket belongs to the process, one sign-in as the middleware keeps it for the desktop. */
static char ticket[256] = "";
static int last_error = TCK_API_SUCCESS;
static long last_handle = 0;

static int result(int error) {
	last_error = error;
	return error;
}

static int copy_out(const char *text, char *buf, int len, int *required) {
	int need = (int) strlen(text) + 1;
	if (need > len) {
		*required = need;
		return result(TCK_API_ERR_BUFFER_TOO_SMALL);
	}
	memcpy(buf, text, need);
	return result(TCK_API_SUCCESS);
}

/* Reads the card holder's user id; 0 when no card is in the reader or its user id is empty. */
static int read_card(char *user, int len) {
	const char *path = getenv("TICKETAPI_CARD");
	FILE *card = path ? fopen(path, "r") : NULL;
	if (card == NULL) {
		return 0;
	}
	if (fgets(user, len, card) == NULL) {
		user[0] = '\0';
	}
	fclose(card);
	user[strcspn(user, "\r\n")] = '\0';
	return user[0] != '\0';
}

static int ticket_from_card(int renew, char *buf, int len, int *required) {
	char user[200];
	unsigned char bytes[8];
	int i, n;
	if (!read_card(user, sizeof user)) {
		return result(TCK_API_ERR_SMARTCARD_NOT_VALID);
	}
	if (renew || ticket[0] == '\0') {
		if (getrandom(bytes, sizeof bytes, 0) != sizeof bytes) {
			return result(TCK_API_ERR_SMARTCARD_NOT_VALID);
		}
		n = snprintf(ticket, sizeof ticket, "%s-", user);
		for (i = 0; i < (int) sizeof bytes; i++) {
			n += snprintf(ticket + n, sizeof ticket - n, "%02x", bytes[i]);
		}
	}
	return copy_out(ticket, buf, len, required);
}

static const char *describe(int error) {
	switch (error) {
	case TCK_API_SUCCESS:                  return "Success";
	case TCK_API_ERR_INVALID_PARAMETER:    return "Invalid parameter";
	case TCK_API_ERR_BUFFER_TOO_SMALL:     return "Buffer too small";
	case TCK_API_ERR_TICKET_NOT_AVAILABLE: return "No ticket available";
	case TCK_API_ERR_READER_NOT_AVAILABLE: return "Smartcard reader not available";
	case TCK_API_ERR_SMARTCARD_NOT_VALID:  return "Smartcard not valid or not in the reader";
	default:                               return "Unknown error";
	}
}

long _TcktApi_Initialize(void) {
	if (getenv("TICKETAPI_CARD") == NULL) {
		result(TCK_API_ERR_READER_NOT_AVAILABLE);
		return 0;
	}
	result(TCK_API_SUCCESS);
	return ++last_handle;
}

/* A handle holds nothing here, so releasing it frees nothing. */
void _TcktApi_Finalize(long hInstance) {
}

int _TcktApi_GetGAVersion(long hInstance, int iWhichVersion) {
	if (iWhichVersion < 1 || iWhichVersion > 3) {
		result(TCK_API_ERR_INVALID_PARAMETER);
		return 0;
	}
	result(TCK_API_SUCCESS);
	return 1;
}

int _TcktApi_getTicket(long hInstance, char *szTicket, int nLength, int *iRequiredLen) {
	return ticket_from_card(0, szTicket, nLength, iRequiredLen);
}

int _TcktApi_getNewTicket(long hInstance, char *szTicket, int nLength, int *iRequiredLen) {
	return ticket_from_card(1, szTicket, nLength, iRequiredLen);
}

int _TcktApi_getTicketNoAuth(long hInstance, char *szTicket, int nLength, int *iRequiredLen) {
	if (ticket[0] == '\0') {
		return result(TCK_API_ERR_TICKET_NOT_AVAILABLE);
	}
	return copy_out(ticket, szTicket, nLength, iRequiredLen);
}

int _TcktApi_destroyTicket(long hInstance) {
	ticket[0] = '\0';
	return result(TCK_API_SUCCESS);
}

int _TcktApi_getLastError(long hInstance) {
	return last_error;
}

int _TcktApi_getErrorDescription(long hInstance, int hErrID, char *szErrorDescription, int nLength, int *iRequiredLen) {
	return copy_out(describe(hErrID), szErrorDescription, nLength, iRequiredLen);
}
