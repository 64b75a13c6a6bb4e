/*
 * A plain stand-in for the applet's host, a browser with a Java plug-in, which is not on
 * these machines. It reads a page's <applet> tag, creates the applet from the classpath and
 * runs it in a window; showDocument prints "showDocument URL TARGET" where a browser would
 * load the document.
 * Use: AppletHost PAGE_URL [name=value ...], the pairs overriding the tag's params
 * (and, as in the plug-in, its attributes, which getParameter also answers).
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletStub, AppletContext {
	URL page, codeBase;
	Hashtable params = new Hashtable();
	/** "URL TARGET" of each showDocument, as printed. */
	public Vector shown = new Vector();
	public Applet applet;
	public Frame frame;

	public AppletHost(URL page, String[] overrides) throws Exception {
		this.page = page;
		InputStream in = page.openStream();
		String html = new String(in.readAllBytes(), "UTF-8");
		in.close();
		Matcher tag = Pattern.compile("<applet\\s([^>]*)>").matcher(html);
		tag.find();
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(tag.group(1));
		while (m.find())
			params.put(m.group(1), m.group(2));
		m = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"").matcher(html);
		while (m.find())
			params.put(m.group(1), m.group(2));
		for (int i = 0; i < overrides.length; i++) {
			int eq = overrides[i].indexOf('=');
			params.put(overrides[i].substring(0, eq), overrides[i].substring(eq + 1));
		}
		codeBase = new URL(page, getParameter("codebase"));
	}

	/** Creates the applet, lays it out at the tag's size, and calls init and start. */
	public Applet start() throws Exception {
		applet = (Applet) Class.forName(getParameter("code")).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		frame = new Frame(page.toString());
		applet.setPreferredSize(new Dimension(Integer.parseInt(getParameter("width")), Integer.parseInt(getParameter("height"))));
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		applet.init();
		frame.setVisible(true);
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws Exception {
		String[] overrides = new String[args.length - 1];
		System.arraycopy(args, 1, overrides, 0, overrides.length);
		new AppletHost(new URL(args[0]), overrides).start();
	}

	/**
	 * Always true here, unlike the plug-in, which answers true only between start and stop.
	 */
	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return (String) params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
		shown.addElement(url + " " + target);
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	/**
	 * Null here, where the plug-in enumerates the page's applets.
	 */
	public Enumeration getApplets() {
		return null;
	}

	/**
	 * Ignored here, while a browser shows the text in its status line.
	 */
	public void showStatus(String status) {
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return null;
	}
}
