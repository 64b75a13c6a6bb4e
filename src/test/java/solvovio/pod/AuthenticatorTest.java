/*
 * Checks how an Authenticator turns a properties location into a URL. The shared server answers
 * /pod/NAME.props with one stable id per NAME, so equal ids from two locations show that both
 * resolved to the same file. A bare Applet gets an AppletHost as its stub so that the page's
 * params, here user=ann, can be read.
 */
package solvovio.pod;

import static org.junit.Assert.*;
import static solvovio.apps.aud.StandInAppletTest.*;

import java.applet.Applet;
import java.net.URL;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.AppletHost;

/** How the Authenticator resolves the location of the user's properties. */
public class AuthenticatorTest {
	static Applet applet;

	@BeforeClass
	public static void setUp() throws Exception {
		startServer();
		applet = new Applet();
		applet.setStub(new AppletHost(new URL(base + "/places/hall/standin.html"), new String[] { "user=ann" }));
	}

	String idOf(String location) throws Exception {
		return new Authenticator(location, applet, new URL(base + "/")).getId();
	}

	@Test
	public void podLocationsResolveUnderTheAppUrlWithParams() throws Exception {
		String id = idOf("pod:<user>.props");
		assertTrue(requested("/pod/ann.props"));
		assertNotNull(id);
		// A name with no param, such as <missing>, drops out and leaves the same path.
		assertEquals(id, idOf("pod:<user><missing>.props"));
	}

	@Test
	public void otherLocationsResolveOnTheCodeBaseHost() throws Exception {
		String id = idOf("pod:bob.props");
		assertEquals(id, idOf("../../pod/<missing>bob.props"));
		int port = new URL(base).getPort();
		// The host given in the location is replaced by the code base's host, keeping the path, so
		// the same id comes back.
		assertEquals(id, idOf("http://elsewhere.invalid:" + port + "/pod/bob.props"));
	}

	@Test
	public void unreadableLocationGivesNoIdAndNoLogin() throws Exception {
		Authenticator auth = new Authenticator("../../none.props", applet, new URL(base + "/"));
		// The server answers 404 for a missing file.
		assertNull(auth.getId());
		assertFalse(auth.canRequestAuthentication());
	}
}
