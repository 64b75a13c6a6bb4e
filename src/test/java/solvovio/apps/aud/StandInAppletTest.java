/*
 * Drives StandInApplet end to end. Each test opens a place page from the shared ConferenceServer
 * through an AppletHost, which creates and starts the applet. The test then polls the applet's
 * fields, the server's log of requests and host.shown until the expected state appears.
 * startServer runs once per JVM and is also called by AuthenticatorTest, so both classes share one
 * server and its base URL. The system properties set before the server is built shorten its waits,
 * so slide changes and held requests finish well inside waitFor's 15-second limit.
 */
package solvovio.apps.aud;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.FontMetrics;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.AppletHost;
import standin.ConferenceServer;

/** The jobs of the stand-in, each through the host stand-in against the server stand-in. */
public class StandInAppletTest {
	/**
	 * Static and public because AuthenticatorTest imports these members statically and reuses this
	 * server and its request log.
	 */
	public static ConferenceServer server;
	public static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		// A second call returns at once; otherwise it would start another server and move base and
		// requested over to it.
		if (server != null)
			return;
		// Port 0 lets the OS pick a free port, which is read back when base is built. The
		// properties must be set before the constructor runs, since ConferenceServer reads them in
		// its field initializers.
		System.setProperty("standin.port", "0");
		// The server holds an init request for at most 2000 ms while it waits for a sign-in, and
		// holds a nextSlide request for at most 1000 ms. Slides advance every 1500 ms, all well
		// inside waitFor's 15 s.
		System.setProperty("standin.initHold", "2000");
		System.setProperty("standin.slideHold", "1000");
		System.setProperty("standin.slideTime", "1500");
		server = new ConferenceServer();
		// base has no trailing slash, so paths are appended directly, e.g.
		// "/places/hall/standin.html".
		base = "http://127.0.0.1:" + server.server.getAddress().getPort();
	}

	/**
	 * Overrides are "name=value" strings that replace the page's params or tag attributes, such as
	 * "cCode=P". Anything the applet's own thread sets later has to be awaited with waitFor.
	 */
	static AppletHost open(String page, String... overrides) throws Exception {
		AppletHost host = new AppletHost(new URL(base + page), overrides);
		host.start();
		return host;
	}

	/** Waits for the condition, checked while holding the applet, whose thread sets its fields under its lock. */
	static void waitFor(StandInApplet a, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms. The condition is checked before the deadline in each round, so it
		// gets a last check just as time runs out. An exception thrown by the condition fails the
		// test at once.
		for (long end = System.currentTimeMillis() + 15000;; Thread.sleep(50)) {
			synchronized (a) {
				if (condition.call())
					return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** Whether one request held all the parts. */
	public static boolean requested(String... parts) {
		// requests is appended to by server threads while this reads it, and its size is re-read
		// each round. All parts must occur in one logged line, in any order, since each indexOf
		// searches the whole line.
		for (int i = 0; i < server.requests.size(); i++) {
			String request = (String) server.requests.elementAt(i);
			int found = 0;
			while (found < parts.length && request.indexOf(parts[found]) >= 0)
				found++;
			if (found == parts.length)
				return true;
		}
		return false;
	}

	static void click(Button button) {
		// dispatchEvent delivers the ActionEvent to the button's listeners on the calling thread,
		// so its effect, such as a new host.shown entry, can be asserted right after the call.
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	static String text(String[] lines) {
		// Joins wrapped lines with single spaces so they can be compared with one-line property
		// values, e.g. {"Budget for", "next year"} gives "Budget for next year". Null stays null.
		return lines == null ? null : String.join(" ", lines);
	}

	static Properties place(String name) throws Exception {
		Properties data = new Properties();
		// Reads the same place file the server answers from, relative to the working directory, so
		// the expectations follow the data.
		data.load(new FileInputStream("stubs/places/" + name + ".properties"));
		return data;
	}

	@Test
	public void openPlaceShowsItsInformation() throws Exception {
		StandInApplet a = (StandInApplet) open("/places/hall/standin.html").applet;
		waitFor(a, () -> a.infoLines != null);
		assertEquals(place("hall").getProperty("auditoriumTagA"), text(a.infoLines));
		assertTrue(requested("init?pwuid=" + a.pwuid + "&cCode=A&localAddr=", "&javaVersion=" + System.getProperty("java.version")));
		assertTrue(requested("/apps/images/hall-brand.gif"));
		assertNotNull(a.brandImage);
		assertEquals("Help", a.helpButton.getLabel());
		assertEquals("Exit", a.exitButton.getLabel());
		assertSame(a, a.helpButton.getParent());

		// The same page with cCode=P shows auditoriumTagP instead of the page's default A tag.
		StandInApplet p = (StandInApplet) open("/places/hall/standin.html", "cCode=P").applet;
		waitFor(p, () -> p.infoLines != null);
		assertEquals(place("hall").getProperty("auditoriumTagP"), text(p.infoLines));
	}

	@Test
	public void closedPlaceShowsBlankPage() throws Exception {
		AppletHost host = open("/places/closed/standin.html", "cCode=P");
		StandInApplet a = (StandInApplet) host.applet;
		// The trailing space separates the URL from the target in each host.shown entry, so this
		// prefix plus "secondary" matches blank.html shown in the frame named secondary.
		String blank = base + "/apps/solvovio.aud/blank.html ";
		waitFor(a, () -> host.shown.contains(blank + "secondary"));
		assertTrue(host.shown.contains(blank + "slidearea"));
		assertEquals("This place is not accepting connections at this time.", text(a.slideLines));
		assertEquals("No conference information", a.statusText);
	}

	@Test
	public void signInGrantsAccess() throws Exception {
		AppletHost host = open("/places/signin/standin.html");
		StandInApplet a = (StandInApplet) host.applet;
		// The help button relabelled "Login" marks that a login is pending.
		waitFor(a, () -> "Login".equals(a.helpButton.getLabel()));
		assertEquals("Access restricted", text(a.slideLines));
		assertTrue(requested("/pod/" + a.pwuid + ".props"));
		assertTrue(requested("authId=" + a.authId + "&authNew=true"));
		// The server hands out loginURL "../../signin?id=ID", and here it appears resolved to
		// /signin at the server root.
		String login = base + "/signin?id=" + a.authId + " login";
		assertEquals(Arrays.asList(login), host.shown); // showLogin opens it at once
		click(a.helpButton);
		// Clicking the relabelled button shows the same login page again, in the same target.
		assertEquals(Arrays.asList(login, login), host.shown);

		// Fetching the sign-in URL signs the id in on the server. The server answers the first
		// init after that with accessOK alone and later ones with the place information that
		// infoLines waits for.
		new URL(base + "/signin?id=" + a.authId).openStream().close();
		waitFor(a, () -> a.infoLines != null);
		assertEquals(place("signin").getProperty("auditoriumTagA"), text(a.infoLines));
		assertEquals("Help", a.helpButton.getLabel());
		assertTrue(requested("/apps/solvovio.aud/gray-images/qs-brand.gif"));
	}

	@Test
	public void slidesFollowTheServer() throws Exception {
		AppletHost host = open("/places/hall/standin.html");
		StandInApplet a = (StandInApplet) host.applet;
		Properties hall = place("hall");
		waitFor(a, () -> a.slideNum != null);
		// Two rounds show the applet follows a slide change, not only the first slide.
		for (int i = 0; i < 2; i++) {
			String n, slide;
			// Reading under the applet's lock keeps slideNum and the fields for that slide from
			// the same update.
			synchronized (a) {
				n = a.slideNum;
				slide = "slide." + n + ".";
				assertEquals(hall.getProperty(slide + "slideSetName"), text(a.slideLines));
				assertEquals(hall.getProperty(slide + "presenterName"), a.presenterName);
				assertEquals(hall.getProperty(slide + "presenterImageURL"), a.lastPresenterImageURL);
				assertNotNull(a.presenterImage);
				assertTrue(host.shown.contains(base + "/places/hall/slides/" + n + ".html?pwuid=" + a.pwuid + " slidearea"));
			}
			// The server prefetches slide n % count + 1; the 3 here assumes the hall data has
			// three slides, so after slide 3 comes image 1.gif.
			String next = "/places/hall/images/" + (Integer.parseInt(n) % 3 + 1) + ".gif";
			waitFor(a, () -> requested(hall.getProperty(slide + "image")) && requested(next));
			// Waits for the server's slide to move on, every 1.5 s here, before the next round.
			waitFor(a, () -> !n.equals(a.slideNum));
		}
	}

	@Test
	public void mainConsoleIsShownOnce() throws Exception {
		AppletHost host = open("/places/hall/standin.html");
		StandInApplet a = (StandInApplet) host.applet;
		// Built from the page's mainURL, pwuid and time0 as the applet received them, shown in the
		// target "main".
		String main = base + "/places/hall/console.html?pwuid=" + a.pwuid + "&time0=" + a.getParameter("time0") + " main";
		waitFor(a, () -> host.shown.contains(main));
		assertEquals("Downloading Java for full console...", a.statusText);
		String n = a.slideNum;
		waitFor(a, () -> !n.equals(a.slideNum));
		// After one slide change the console entry still appears once: indexOf and lastIndexOf
		// agree only for a single entry.
		assertEquals(host.shown.indexOf(main), host.shown.lastIndexOf(main));
		assertTrue(requested("nextSlide?pwuid=" + a.pwuid + "&sequence=", "&didShowDoc=true"));
	}

	@Test
	public void helpAndExitShowTheirLinks() throws Exception {
		AppletHost host = open("/places/hall/standin.html");
		StandInApplet a = (StandInApplet) host.applet;
		click(a.helpButton);
		click(a.exitButton);
		// The expected URLs are the page's ../help.html and ../exit.html resolved against the code
		// base /apps/classes/, shown in the frame named by otherLeapFrame.
		assertTrue(host.shown.contains(base + "/apps/help.html other"));
		assertTrue(host.shown.contains(base + "/apps/exit.html other"));
	}

	@Test
	public void consoleCalls() throws Exception {
		StandInApplet a = (StandInApplet) open("/places/hall/standin.html").applet;
		Vector lines = new Vector();
		// The applet's debug lines reach this observer as update calls; only the second argument
		// is kept.
		a.update(null, new Object[] { "remoteDebug", (Observer) (o, line) -> lines.addElement(line) });
		a.update(null, new Object[] { "showStatus", Integer.valueOf(40), "getImages" });
		assertEquals(40, a.progressPercent);
		assertTrue(lines.toString().contains("(" + a.pwuidSuffix + "): status 40%, getImages"));
		// The pwuid is matched together with a following "&", so hall_1 cannot match a request
		// from hall_12. The message arrives URL-encoded, e.g. "Loading classes" becomes
		// "Loading+classes".
		waitFor(a, () -> requested("pwuid=" + a.pwuid + "&", "&progressMsg=getImages&progressPct=40&delta1635="));
		a.update(null, new Object[] { "showStatus", Integer.valueOf(60), "Loading classes" });
		waitFor(a, () -> requested("pwuid=" + a.pwuid + "&", "&progressMsg=Loading+classes&progressPct=60"));

		Label console = new Label("console");
		a.update(null, new Object[] { "installContents", console });
		assertTrue(a.contentsInstalled);
		assertEquals(1, a.getComponentCount());
		assertSame(console, a.getComponent(0));
		assertTrue(lines.toString().contains("(" + a.pwuidSuffix + "): contents validated"));
	}

	@Test
	public void forwarderPassesCallsOn() throws Exception {
		AppletHost host = open("/places/hall/standin.html");
		StandInApplet a = (StandInApplet) host.applet;
		// The console page carries only a pwuid. Its applet acts as a forwarder: calls made on it
		// land on the applet with that pwuid.
		StandInApplet forwarder = (StandInApplet) open("/places/hall/console.html?pwuid=" + a.pwuid).applet;
		assertTrue(forwarder.isForwarder);
		forwarder.update(null, new Object[] { "showStatus", Integer.valueOf(70), "loading" });
		assertEquals(70, a.progressPercent);
		Label console = new Label("console");
		forwarder.update(null, new Object[] { "installContents", console });
		assertSame(console, a.getComponent(0));
		assertEquals(0, forwarder.getComponentCount());
	}

	@Test
	public void restrictedPlaceWithoutSignInGivesUp() throws Exception {
		StandInApplet a = (StandInApplet) open("/places/private/standin.html").applet;
		// No one signs in, so each init that carries an authId is held for initHold and then
		// answered with auditoriumName alone.
		waitFor(a, () -> "Server handshake problem".equals(a.statusText));
		assertEquals("Access restricted", text(a.slideLines));
		assertEquals("Help", a.helpButton.getLabel());
		assertNull(a.infoLines);
	}

	@Test
	public void wrapLinesBreaksToWidth() throws Exception {
		StandInApplet a = (StandInApplet) open("/places/hall/standin.html").applet;
		// wrapLines is private, so it is reached by reflection; the applet's own metrics are used
		// for the widths.
		Method wrap = StandInApplet.class.getDeclaredMethod("wrapLines", String.class, int.class, FontMetrics.class);
		wrap.setAccessible(true);
		FontMetrics m = a.mediumBoldMetrics;
		int width = m.stringWidth("Budget for");
		// The width fits exactly "Budget for", so the double space is dropped and the two words
		// that fit share a line.
		assertArrayEquals(new String[] { "Budget for", "next year" }, (String[]) wrap.invoke(a, "Budget for  next year", width, m));
		// A newline forces a break even where both words would fit.
		assertArrayEquals(new String[] { "Budget", "for" }, (String[]) wrap.invoke(a, "Budget\nfor", width, m));
		// A word wider than the width is broken where it stops fitting: "fornextyear" becomes
		// "fornext" and "year".
		assertArrayEquals(new String[] { "Budget", "fornext", "year" }, (String[]) wrap.invoke(a, "Budget fornextyear", m.stringWidth("fornext"), m));
		// Empty and null text both give null, not an empty array.
		assertNull(wrap.invoke(a, "", width, m));
		assertNull(wrap.invoke(a, null, width, m));
	}

	@Test
	public void smallPresenterLayoutPutsTheBoxUnderThePresenterImage() throws Exception {
		StandInApplet narrow = (StandInApplet) open("/places/hall/standin.html", "cCode=PL", "width=200").applet;
		StandInApplet wide = (StandInApplet) open("/places/hall/standin.html", "cCode=PL", "width=400").applet;
		assertEquals(narrow.infoBoxY, wide.infoBoxY);
		// infoBoxY is presenterImageY plus 64 (60 + 4), and it is the same at widths 200 and 400,
		// so it does not follow the width.
		assertEquals(wide.presenterImageY + 60 + 4, wide.infoBoxY);
	}
}
