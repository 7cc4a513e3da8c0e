/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSException: a script failure.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
