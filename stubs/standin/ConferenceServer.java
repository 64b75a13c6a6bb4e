/*
 * A stand-in for the conference server, which can't be had here: a small working replacement
 * that answers the applet from the place data files in stubs/places (one PLACE.properties a
 * place). It listens on 127.0.0.1 and prints each request's path and query on stdout.
 * Settings (system properties): standin.port (8123), standin.initHold (ms an init request
 * waits for a sign-in, 12000), standin.slideHold (ms a nextSlide request waits for a new
 * slide, 20000), standin.slideTime (ms each slide is shown, 5000).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class ConferenceServer implements HttpHandler {
	static final String[] INFO_KEYS = { "podEnabled", "auditoriumName", "auditoriumTagA", "auditoriumTagP", "ownerBrandPath" };
	static final String[] SLIDE_KEYS = { "slideSetName", "slideNum", "presenterName", "presenterImageURL" };

	long initHold = Long.getLong("standin.initHold", 12000).longValue();
	long slideHold = Long.getLong("standin.slideHold", 20000).longValue();
	long slideTime = Long.getLong("standin.slideTime", 5000).longValue();
	long startTime = System.currentTimeMillis();
	File places = new File("stubs/places"), web = new File("src/main/webapp");
	int pages;
	Hashtable ids = new Hashtable();		// user NAME -> id
	Hashtable signedIn = new Hashtable();	// id -> "new", then "told" once accessOK is sent
	Random random = new Random();
	/** Each request's path and query, as printed. */
	public Vector requests = new Vector();
	public HttpServer server;

	public ConferenceServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.port", 8123).intValue()), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("conference server stand-in on port " + new ConferenceServer().server.getAddress().getPort());
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
		String line = path + (query == null ? "" : "?" + query);
		System.out.println(line);
		requests.addElement(line);
		Hashtable q = new Hashtable();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		Object answer = null;
		try {
			answer = answer(path, q, base);
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] body;
		if (answer instanceof Properties) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			((Properties) answer).store(out, null);
			body = out.toByteArray();
		} else if (answer instanceof String)
			body = ((String) answer).getBytes("UTF-8");
		else
			body = (byte[]) answer;
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
		ex.close();
	}

	Properties load(String place) throws IOException {
		File f = new File(places, place + ".properties");
		if (!f.isFile())
			return null;
		Properties data = new Properties();
		FileInputStream in = new FileInputStream(f);
		data.load(in);
		in.close();
		return data;
	}

	Object answer(String path, Hashtable q, String base) throws Exception {
		if (path.startsWith("/places/")) {
			String place = path.substring(8, path.indexOf('/', 8));
			String rest = path.substring(place.length() + 9);
			Properties data = load(place);
			if (data == null)
				return null;
			if (rest.equals("standin.html"))
				return page(standInParams(place));
			if (rest.equals("console.html"))
				return page(new String[] { "pwuid", (String) q.get("pwuid") });
			if (rest.equals("info/init"))
				return init(data, (String) q.get("authId"));
			if (rest.equals("info/nextSlide"))
				return nextSlide(data, (String) q.get("sequence"), base);
			if (rest.startsWith("slides/")) {
				String n = rest.substring(7, rest.length() - 5);
				return "<html><body><h1>" + data.getProperty("slide." + n + ".slideSetName") + "</h1>Slide "
					+ data.getProperty("slide." + n + ".slideNum") + ", " + data.getProperty("slide." + n + ".presenterName") + "</body></html>";
			}
		}
		if (path.startsWith("/pod/") && path.endsWith(".props"))
			return userProperties(path.substring(5, path.length() - 6));
		if (path.equals("/signin"))
			return signIn((String) q.get("id"));
		if (path.startsWith("/apps/")) {
			File file = new File(web, path.substring(6));
			if (file.isFile())
				return Files.readAllBytes(file.toPath());
		}
		if (path.endsWith(".gif"))
			return blankImage(path);
		if (path.endsWith(".html"))
			return "<html><body>" + path + "</body></html>";
		return null;
	}

	/** The stand-in's params for a place's page, with a fresh pwuid, PLACE_N, for each page. */
	synchronized String[] standInParams(String place) {
		String pwuid = place + "_" + (++pages);
		return new String[] { "pwuid", pwuid, "cCode", "A", "time0", "" + System.currentTimeMillis(),
			"mainURL", "console.html?pwuid=" + pwuid, "mainTarget", "main", "helpLink", "../help.html",
			"exitLink", "../exit.html", "otherLeapFrame", "other", "slideLeapFrame", "slides" };
	}

	/** An applet page; the console's page holds the forwarder, a StandInApplet with only a pwuid. */
	static String page(String[] params) {
		StringBuffer html = new StringBuffer("<html><body>\n<applet code=\"solvovio.apps.aud.StandInApplet\""
			+ " codebase=\"../../apps/classes/\" width=\"200\" height=\"300\">\n");
		for (int i = 0; i < params.length; i += 2)
			html.append("<param name=\"" + params[i] + "\" value=\"" + params[i + 1] + "\">\n");
		return html.append("</applet>\n</body></html>\n").toString();
	}

	synchronized Properties init(Properties data, String authId) throws InterruptedException {
		Properties answer = new Properties();
		String authRequired = data.getProperty("authRequired");
		if (authRequired != null) {
			answer.setProperty("auditoriumName", data.getProperty("auditoriumName"));
			if (authId == null) {
				answer.setProperty("authRequired", authRequired);
				return answer;
			}
			long end = System.currentTimeMillis() + initHold;
			while (signedIn.get(authId) == null && System.currentTimeMillis() < end)
				wait(end - System.currentTimeMillis());
			if (signedIn.get(authId) == null)
				return answer;
			if ("new".equals(signedIn.put(authId, "told"))) {
				answer.setProperty("accessOK", "true");
				return answer;
			}
		}
		copy(data, "", INFO_KEYS, answer);
		return answer;
	}

	Properties nextSlide(Properties data, String sequence, String base) throws InterruptedException {
		Properties answer = new Properties();
		long shown = System.currentTimeMillis() - startTime;
		if (String.valueOf(shown / slideTime).equals(sequence)) {
			// held until the slide changes or slideHold passes
			Thread.sleep(Math.min(slideTime - shown % slideTime, slideHold));
			shown = System.currentTimeMillis() - startTime;
		}
		long step = shown / slideTime;
		if (String.valueOf(step).equals(sequence))
			return answer;
		int count = Integer.parseInt(data.getProperty("slides"));
		int n = (int) (step % count) + 1, next = n % count + 1;
		answer.setProperty("sequence", String.valueOf(step));
		answer.setProperty("URL", "../slides/" + n + ".html");
		answer.setProperty("imageURL", base + data.getProperty("slide." + n + ".image"));
		answer.setProperty("prefetchImageURL", base + data.getProperty("slide." + next + ".image"));
		copy(data, "slide." + n + ".", SLIDE_KEYS, answer);
		return answer;
	}

	static void copy(Properties data, String prefix, String[] keys, Properties answer) {
		for (int i = 0; i < keys.length; i++)
			if (data.getProperty(prefix + keys[i]) != null)
				answer.setProperty(keys[i], data.getProperty(prefix + keys[i]));
	}

	/** The Authenticator's properties for user NAME; the place is NAME up to its last '_'. */
	synchronized Properties userProperties(String name) throws IOException {
		if (ids.get(name) == null)
			ids.put(name, Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
		String id = (String) ids.get(name);
		Properties answer = new Properties();
		answer.setProperty("id", id);
		answer.setProperty("loginURL", "../../signin?id=" + id);
		answer.setProperty("loginTarget", "login");
		Properties data = load(name.substring(0, Math.max(0, name.lastIndexOf('_'))));
		if (data != null && data.getProperty("showLogin") != null)
			answer.setProperty("showLogin", data.getProperty("showLogin"));
		return answer;
	}

	/** The sign-in service's plain stand-in: opening the page signs the id in. */
	synchronized String signIn(String id) {
		if (id == null || !ids.contains(id))
			return null;
		if (signedIn.get(id) == null)
			signedIn.put(id, "new");
		notifyAll();
		return "<html><body>Signed in as " + id + "</body></html>";
	}

	/** A blank placeholder GIF, 188 by 28, its color taken from the path. */
	static byte[] blankImage(String path) throws IOException {
		BufferedImage image = new BufferedImage(188, 28, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(path.hashCode() | 0x808080));
		g.fillRect(0, 0, 188, 28);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "gif", out);
		return out.toByteArray();
	}
}
