/*
 * Stand-in for the browser's Java plug-in, the host that loads an applet from a page's applet tag.
 * Usage: AppletViewer <applet class> [name=value ...], one pair per param of the page. It creates
 * the applet, gives it these params, runs init, start, stop and destroy as a page load and leave
 * would, and prints the documents the applet asks the browser to show.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletViewer implements AppletStub, AppletContext {
	private final Map<String, String> params = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		AppletViewer viewer = new AppletViewer();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			viewer.params.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		Applet applet = (Applet) Class.forName(args[0]).newInstance();
		applet.setStub(viewer);
		applet.init();
		applet.start();
		applet.stop();
		applet.destroy();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public URL getDocumentBase() {
		return null;
	}

	@Override
	public URL getCodeBase() {
		return null;
	}

	@Override
	public String getParameter(String name) {
		return params.get(name);
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
	}

	@Override
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	@Override
	public Image getImage(URL url) {
		return null;
	}

	@Override
	public Applet getApplet(String name) {
		return null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return null;
	}

	@Override
	public void showDocument(URL url) {
	}

	@Override
	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + target + " " + url);
	}

	@Override
	public void showStatus(String status) {
		System.out.println(status);
	}

	@Override
	public void setStream(String key, InputStream stream) {
	}

	@Override
	public InputStream getStream(String key) {
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return null;
	}
}
