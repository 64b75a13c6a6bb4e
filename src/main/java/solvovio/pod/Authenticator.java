package solvovio.pod;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import solvovio.debuglog.DebugLog;

public final class Authenticator {

  private String id;
  private URL loginUrl;
  private String loginTarget;

  private DebugLog debug;


  public String getId() {
    return id;
  }


  public boolean canRequestAuthentication() {
    return loginUrl != null;
  }


  public void requestAuthentication(Applet applet) {
    if (loginUrl != null) {
      applet.getAppletContext().showDocument(loginUrl, loginTarget);
    }
  }


  /**
   * Creates an Authenticator from the properties found at a location
   * string.
   *
   * @param	location  The location.  See {@link 
   * #resolveUrl(String,Applet,URL,boolean)}.
   * @param	applet    The applet.
   * @param	appUrl	  The base URL against which "pod:" locations
   * are resolved.
   */
  public Authenticator(String location, Applet applet, URL appUrl) {
    debug = new DebugLog("Authenticator for " + applet + " on " + appUrl);
    InputStream in = null;
    try {
      URL url = resolveUrl(location, applet, appUrl, true);
      debug.log("opening " + url);
      in = url.openStream();
      Properties props = new Properties();
      props.load(new BufferedInputStream(in));
      id = props.getProperty("id");
      String loginURL = props.getProperty("loginURL");
      if (loginURL != null) {
	// The login URL is resolved with sameHost false, so it may point to any host.
	loginUrl = resolveUrl(loginURL, applet, appUrl, false);
	loginTarget =  props.getProperty("loginTarget");
      }
      debug.log("id " + id + ", loginURL=" + loginUrl);
      String showLogin = props.getProperty("showLogin");
      if (showLogin != null) {
	// Any value of showLogin, even an empty one, opens the login page at once, but only if
	// loginURL was set.
	requestAuthentication(applet);
      }
    }
    catch (IOException e) {
      debug.logError("", e);
      System.err.println("Authenticator: " + e);
    }
    // The stream is closed whether or not loading succeeded; in is still null if resolving or
    // opening failed.
    if (in != null) {
      try {
        in.close();
      }
      catch (IOException ignore) {
      }
    }
  }


  /**
   * Resolves a location string to a URL.  Applet parameters written
   * as &lt;name&gt; are substituted first.  The string is then
   * relative to the "pod" directory under appUrl (if it starts with
   * "pod:"), or otherwise relative to the code base of the applet.
   *
   * @param	uString	  The URL string
   * @param	applet	  The applet
   * @param	appUrl    The base URL for "pod:" locations
   * @param	sameHost  If true, the URL is forced onto the host of the
   * applet's code base.
   *
   * @return  The URL
   */
  private URL resolveUrl(String uString, Applet applet, URL appUrl,
      boolean sameHost)
    throws IOException
  {
    uString = substituteParameters(uString, applet);
    if (uString.startsWith("pod:")) {
      // "pod:" locations skip the same-host rewrite and resolve under appUrl; "pod:x.props"
      // becomes appUrl + "pod/x.props".
      return new URL(appUrl, "pod/" + uString.substring(4));
    }
    URL cb = applet.getCodeBase();
    URL url = new URL(cb, uString);
    if (sameHost) {
      // Only the host is replaced; protocol, port and file come from the resolved URL, so a
      // location naming another host still loads from the code base host.
      url = new URL(url.getProtocol(), cb.getHost(), url.getPort(),
	  url.getFile());
    }
    return url;
  }


  // Replaces each <name> with the applet parameter of that name
  // (empty if the parameter is missing).
  private static String substituteParameters(String s, Applet applet) {
    for (int pos = 0;;) {
      int p1 = s.indexOf('<', pos);
      if (p1 < 0) {
	return s;
      }
      int p2 = s.indexOf('>', p1 + 1);
      if (p2 < 0) {
	return s;
      }
      String pName = s.substring(p1 + 1, p2);
      String val = applet.getParameter(pName);
      if (val == null) {
	val = "";
      }
      s = s.substring(0, p1) + val + s.substring(p2 + 1);
      // Resume scanning after the inserted value, so a value that itself contains "<name>" is not
      // expanded again; e.g. "<a>x" with a="<b>" gives "<b>x" and stops.
      pos = p1 + val.length();
    }
  }

}
