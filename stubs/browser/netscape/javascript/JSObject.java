/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSObject, which is not on these
 * machines. getWindow returns the page's window, whose eval prints the script it is given.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	public abstract Object eval(String script) throws JSException;

	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject() {
			@Override
			public Object eval(String script) {
				System.out.println("JavaScript: " + script);
				return null;
			}
		};
	}
}
