package solvovio.apps.aud;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import solvovio.debuglog.DebugLog;
import solvovio.debuglog.DebugLogApplet;
import solvovio.pod.Authenticator;

/**
 * This applet is a temporary stand-in while the main console loads.
 */
public class StandInApplet extends Applet
implements Observer, Runnable
{
	static final String PWUID_PARAM = "pwuid";
	static final String CCODE_PARAM = "cCode";

	static final String AUTH_ID_PARAM	  = "authId";
	static final String AUTH_NEW_PARAM	  = "authNew";

	static final String SEQUENCE_PARAM	  = "sequence";

	// client-side information
	static final String LOCAL_ADDR_PARAM  = "localAddr";
	static final String PROGRESS_MSG_PARAM  = "progressMsg";
	static final String PROGRESS_PCT_PARAM  = "progressPct";
	static final String DID_SHOW_DOC_PARAM  = "didShowDoc";

	static final String JAVA_VERSION_PARAM  = "javaVersion";
	static final String JAVA_VENDOR_PARAM	= "javaVendor";
	static final String DELTA_PARAM		  = "delta1635";

	static final String UNIQUE_PARAM		= "unique";

	static final String AUTH_REQUIRED_PARAM = "authRequired";
	static final String ACCESS_OK_PARAM	  = "accessOK";

	static final String JAVA_VENDOR = getSystemProperty("java.vendor");
	static final String JAVA_VERSION = getSystemProperty("java.version");
	static final boolean IS_MICROSOFT_JVM = JAVA_VENDOR.startsWith("Microsoft");
	/**
	 * Indicates a Microsoft JVM whose version is not 1.0.2.
	 */
	static final boolean MS_JVM_NOT_102 =
		IS_MICROSOFT_JVM && !"1.0.2".equals(JAVA_VERSION);
	/** The local address is not looked up on Microsoft's JVM. */
	private static final boolean SKIP_LOCAL_ADDR = IS_MICROSOFT_JVM;
	/**
	 * Indicates whether prefetching is enabled.
	 * Prefetching fully reads the remote document.
	 */
	private static final boolean PREFETCH_ENABLED = MS_JVM_NOT_102;

	// numbers the stand-in threads
	private static int instanceCount = 0;
	private static synchronized int getCount() {
		return instanceCount++;
	}

	/**
	 * Gets a system property.
	 * If it fails, returns an empty string.
	 * @param key the name of the system property.
	 */
	private static String getSystemProperty(String key) {
		try {
			return System.getProperty(key);
		} catch (Exception e) {
			return "";
		}
	}

	static final String CONNECTING_MESSAGE = "Connecting to server ...";	  

	/**
	 * Maps each pwuid to its instance of StandInApplet.
	 */
	static Hashtable instancesByPwuid = new Hashtable(7);
	
	private static final int TOP_OFFSET = 30;
	private static final int INFO_BOX_WIDTH = 189;
	
	private static final int INFO_TEXT_WIDTH = 185;
	private static final int INFO_LINE_SPACING = 14;
	/** The distance from a line of info text to its baseline. */
	private static final int INFO_BASELINE_OFFSET = 11;
	private static final String CONFERENCE_TITLE = "CONFERENCE INFORMATION";

	/** The distance from the info box title to its baseline. */
	private static final int INFO_TITLE_BASELINE_OFFSET = 7;

	/**
	 * Fixed height of box containing conference info.
	 */
	private static final int INFO_BOX_HEIGHT = 54;

	private static final int SLIDE_LINE_SPACING = 16;
	private static final int SLIDE_BASELINE_OFFSET = 12;
	
	/**
	 * height of both buttons
	 */
	private static final int BUTTON_HEIGHT = 19;

	/**
	 * width of both buttons
	 */
	private static final int BUTTON_WIDTH = 44;

	/**
	 * width of brand gif
	 */
	private static final int BRAND_WIDTH = 188;

	private DebugLog debugLog;
	long startTime;
	long firstStatusTime;
	long imagesStartTime;
	// display parameters
	String pwuid, pwuidSuffix, cCode;
	String slideLeapFrame, otherLeapFrame;
	boolean initialized = false;
	StandInApplet imageLoader;

	AppletContext appContext;

	boolean contentsInstalled = false;

	URL documentBase;
	URL infoBase;

	// URL of the last presenter image loaded
	String lastPresenterImageURL;

	Authenticator authenticator;
	String authId;
	
	// the following variables are really constants:
	boolean presenter = false;
	boolean participant = false;
	boolean smallLayout = false;
	boolean isForwarder = false;
	StandInApplet mainApplet;
	// end of constants
		
	Image brandImage, offscreenImage;

	Color panelColor = new Color(229, 204, 153);
	Color infoBoxColor = new Color(255, 255, 204);
	
	Graphics offscreenGraphics;
	Button helpButton, exitButton;

	Font smallFont = new Font("Helvetica", Font.PLAIN, 10);
	int smallHeight, smallAscent;
	Font smallBoldFont = new Font("Helvetica", Font.BOLD, 10);
	int smallBoldHeight, smallBoldAscent;
	Font mediumFont = new Font("Helvetica", Font.PLAIN, 12);
	int mediumHeight, mediumAscent;
	Font mediumBoldFont = new Font("Helvetica", Font.BOLD, 12);
	int mediumBoldHeight, mediumBoldAscent;
	FontMetrics smallMetrics, smallBoldMetrics, mediumMetrics, mediumBoldMetrics;

	// layout positions
	int brandX, brandY;
	int infoBoxX, infoBoxY;
	int infoTitleX, infoTitleY, infoTextX, infoTextY;
	int slideTextX = -1, slideTextY;
	int slideNumX, slideNumY;
	boolean rightAlignSlideNum = false;
	int presenterImageX = -1, presenterImageY;
	int presenterX = -1, presenterY;
	int statusX, statusY;
	int progressX, progressY, progressWidth, progressPercent = -1; String progressMsg;
	String statusText = "Initializing ...";
	boolean mainLoaded;
	
	// slide and presenter data
	private static final String NO_SLIDE_TEXT = "No slide is showing";
	private static final String CHECKING_ACCESS_TEXT = "Checking access ...";
	private static final String ACCESS_RESTRICTED_TEXT = "Access restricted";
	private static final String ACCESS_GRANTED_TEXT = "Access granted";
	private static final String INITIALIZING_CONSOLE_TEXT = "Initializing full console:";
	private static final String NOT_ACCEPTING_TEXT = "This place is not accepting connections at this time.";
	private static final String NO_INFO_TEXT = "No conference information";
	private static final String HANDSHAKE_PROBLEM_TEXT = "Server handshake problem";
	String placeName = "MeetingHall";  // changed when auditoriumName is fetched
	String slideNum;				   // changed when slideNum is fetched
	String presenterName;
	String[] infoLines;
	/**
	 * Each line of text in the presentation title display.
	 * Lines are wrapped to fit within the applet's width.
	 */
	String[] slideLines = { CONNECTING_MESSAGE };
	Image presenterImage;
	
	Thread thread;

	private boolean lastDocShown = false;
	private int lastProgressPct = progressPercent;
	private String lastAuthId;
	private int uniqueCounter;
	private Hashtable fetchedUrls = new Hashtable();
	private static final int MAX_RETRIES = 3;
	private static final int RETRY_DELAY_MS = 1000;


	private Applet hostApplet;
	private Image loadingImage;
	private Image nextImage;
	/** URL string of image being loaded; set if loadingImage is set */
	private String currentImageURL;
	/** URL string of next image to be loaded; set if nextImage is set */
	private String nextImageURL;

	
	/**
	 * Creates the applet together with its helper instance that loads images.
	 */
	public StandInApplet() {
		imageLoader = new StandInApplet(this);
	}

	/**
	 * Loads an image from the gray-images directory relative to the code base.
	 * @see #loadBrandImage
	 */
	private Image loadGrayImage(String filename) {
		Image image = null;
		try {
			image = getImage( new URL(getCodeBase(),"../solvovio.aud/gray-images/" + filename) );
		} catch ( MalformedURLException e ) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Returns the ascent, estimated from the font size when the
	 * reported descent is implausibly large (10 or more).
	 */
	private int getAscent(FontMetrics metrics) {
		// When the descent is 10 or more, the metrics are replaced by an estimate of three
		// quarters of the size for ascent and a quarter for descent. For size 12 that is 9 and 3.
		return metrics.getDescent()>=10 ?
			metrics.getFont().getSize() - metrics.getFont().getSize()/4
			: metrics.getAscent();
	}

	/**
	 * Returns the descent, estimated from the font size when the
	 * reported descent is implausibly large (10 or more).
	 */
	private int getDescent(FontMetrics metrics) {
		return metrics.getDescent()>=10 ?
			metrics.getFont().getSize()/4
			: metrics.getDescent();
	}

	/**
	 * Returns the line height built from the corrected ascent and descent.
	 */
	private int getHeight(FontMetrics metrics) {
		return metrics.getLeading() + getAscent(metrics) + getDescent(metrics);
	}

	/**
	 * Computes the layout for a particular configuration (cCode).
	 * Sets or updates the following variables:
	 * <pre>
	brandX, brandY	  the brand image
	infoBoxX, infoBoxY  the conference info box (bg color infoBoxColor)
	infoTextX, infoTextY  info text
	slideTextX, slideTextY  slide set name text
	slideNumX, slideNumY	slide set # text
	presenterImageX, presenterImageY  presenter image
	presenterX, presenterY	presenter name text
	statusX, statusY, progressX, progressY, progressWidth	Active text/progress bar
	 * </pre>
	 */
	private void computeLayout(String cCode) {
		// 'R' implies presenter; 'L' selects the small layout.
		participant = cCode.indexOf('R')>=0;
		presenter = participant || cCode.indexOf('P')>=0;
		smallLayout = cCode.indexOf('L')>=0;

		helpButton = new Button("Help");
		exitButton = new Button("Exit");
		
		// get font (and text) information
		smallMetrics = getFontMetrics(smallFont);
		smallHeight = getHeight(smallMetrics);
		smallAscent = getAscent(smallMetrics);
		smallBoldMetrics = getFontMetrics(smallBoldFont);
		smallBoldHeight = getHeight(smallBoldMetrics);
		smallBoldAscent = getAscent(smallBoldMetrics);
		mediumMetrics = getFontMetrics(mediumFont);
		mediumHeight = getHeight(mediumMetrics);
		mediumAscent = getAscent(mediumMetrics);
		mediumBoldMetrics = getFontMetrics(mediumBoldFont);
		mediumBoldHeight = getHeight(mediumBoldMetrics);
		mediumBoldAscent = getAscent(mediumBoldMetrics);

		// compute information box layout
		Dimension d = size();
		offscreenImage = createImage(d.width, d.height);
		offscreenGraphics = offscreenImage.getGraphics();
		
		if ( smallLayout && !presenter ) {
			// in small layout for non-presenter, brand at top left
			brandX = 0;
			brandY = 0;
		} else {
			// otherwise brand is centered horizontally near the top
			brandX = (d.width - BRAND_WIDTH) / 2;
			brandY = 4;
		}
		infoBoxX = (d.width - INFO_BOX_WIDTH) / 2;
		if ( smallLayout ) {
			if ( presenter ) {
				infoBoxY = brandY + TOP_OFFSET + 3 + 60 + 4;
			} else {
				// horizontally to right of brand
				infoBoxX = brandX + BRAND_WIDTH + 10 + 138 + 10;
				infoBoxY = brandY;
			}
		} else {
			// vertically at top of non-small display,
			// lower still if not a presenter
			infoBoxY = brandY + TOP_OFFSET + 2;
			if ( !presenter )
				infoBoxY += 20;
		}
		// and compute info box text fields
		int titleWidth = smallMetrics.stringWidth(CONFERENCE_TITLE);
		infoTitleX = infoBoxX + 2 + (INFO_TEXT_WIDTH - titleWidth) / 2;
		infoTitleY = infoBoxY + 2;
		infoTextX = infoBoxX + 2;
		infoTextY = infoTitleY + 8 + 1;

		// compute slide title field
		if ( !smallLayout || presenter ) {
			slideTextX = 0;
			slideTextY = infoBoxY + INFO_BOX_HEIGHT + 4;
		}
		if ( smallLayout ) {
			if ( presenter ) {
				// at the right edge, below the top offset
				presenterImageX = d.width - 60 - 1;
				presenterImageY = brandY + TOP_OFFSET + 3;
			} else {
				// horizontally right of the brand
				presenterImageX = brandX + BRAND_WIDTH
						+ 10
						  + 80
						+ 3;
				presenterImageY = brandY;
			}
		} else {
			if ( !presenter ) {
				// at the left, below two lines of slide text
				presenterImageX = 1;
				presenterImageY = slideTextY + 2*SLIDE_LINE_SPACING + 2 + 1;
			}
		}

		// compute slide# and presenter locations
		if ( smallLayout && !presenter ) {
			// near the bottom, just right of the brand's left edge
			slideNumX = brandX + 4;
			slideNumY = d.height - mediumBoldHeight - 2;
		} else if ( presenter ) {
			// vertically below slide text, horizontally centered
			slideNumX = -1;
			slideNumY = slideTextY + 2*mediumBoldHeight + 2;
		} else {
			// horizontally right of presenter image, aligned with its top
			slideNumX = presenterImageX + 60 + 1 + 3;
			slideNumY = presenterImageY;
		}

		if ( !smallLayout && !presenter ) {
			// below slide#, aligned with its left
			presenterX = slideNumX;
			presenterY = slideNumY + smallHeight + 2
						  + smallHeight + 2;
		}

		int statusRight;
		if ( smallLayout && !presenter ) {
			// status right of slide#, left of the presenter image
			statusX = slideNumX + 70 + 10;
			statusY = brandY + TOP_OFFSET + 10;
			progressX = statusX;
			progressY = statusY + smallHeight;
			statusRight = presenterImageX - 16;
		} else {
			// status vertically centered in the space left below
			statusX = 2;
			int top;
			int bottom;
			if (presenter) {
				// beneath slide#
				top = slideNumY + smallHeight;
				bottom = d.height;
			} else {
				// bounded by presenter image and Help/Exit buttons
				top = presenterImageY + 60 + 1;
				bottom = d.height - BUTTON_HEIGHT;
			}
			// Centres two small-font lines between top and bottom and adds the ascent to get a
			// baseline.
			statusY = top + ((bottom-top) - smallHeight*2)/2 + smallAscent;
			progressX = 9;
			progressY = statusY + smallHeight;
			statusRight = d.width - 3;
		}
		
		// Leaves room right of the bar for a "100%" label plus 3 pixels.
		progressWidth = statusRight -
						smallMetrics.stringWidth("100%")-3 -
					  progressX;
	}

	/**
	 * Appends value as decimal digits, from the most significant down to
	 * digitNum (1 is the least significant), with a decimal point before
	 * digit 2. Digits 1 to 4 are always written; higher ones only while
	 * value has digits left. From digit 4 up, a zero value is written as
	 * a space.
	 * @see #appendElapsed appendElapsed to append the time
	 */
	private void appendDigits(StringBuffer buf, int digitNum, long value) {
		// Stops at digit 9, so at most 9 digits are written. Example: 1234 gives "  12.34", with
		// spaces for digits 5 and 6.
		if ( digitNum>9 )
			return;
		// add the more significant digits first
		if ( digitNum<5 || value>9 )
			appendDigits(buf, digitNum+1,	value/10);
		// add a decimal point
		if ( digitNum==2 )
			buf.append('.');
		// leading zeroes are shown as spaces
		if ( digitNum>=4 && value<=0 )
			buf.append(' ');
		else
			buf.append(  value%10 );
	}

	/**
	 * Appends the time from startMs to stopMs as seconds,
	 * rounded to hundredths.
	 */
	private void appendElapsed(StringBuffer buf, long startMs, long stopMs) {
		// Adding 5 before dividing rounds to the nearest hundredth: 1234 ms plus 5 gives 123,
		// shown as "1.23".
		appendDigits(buf, 1, (stopMs-startMs+5)/10);
	}
	
	/**
	 * Logs a message to the debug log and to System.err, prefixed with
	 * the time since startTime and, if startMs is later, the time since startMs.
	 *
	 * @see #appendElapsed
	 * @see #consoleLog consoleLog
	 */
	private void logTimed(String msg, long startMs, long stopMs) {
		if (debugLog != null)
			debugLog.log(msg);

		StringBuffer buf = new StringBuffer(80);
		buf.append("*Conn.").append(pwuidSuffix);
		buf.append(" ");
		appendElapsed(buf, startTime, stopMs);
		buf.append("s ");
		if ( startMs>startTime ) {
			buf.append("/");
			appendElapsed(buf, startMs, stopMs);
			buf.append(" ");
		}
		buf.append(msg);
		System.err.println(buf.toString());
	}

	/**
	 * Logs this message with the time since startTime.
	 * @see #logTimed logTimed
	 */
	private void consoleLog(String msg) {
		logTimed(msg, startTime, System.currentTimeMillis());
	}

	public void init() {
		pwuid = getParameter(PWUID_PARAM);
		cCode = getParameter(CCODE_PARAM);
		
		if (cCode==null) {
			// no cCode, it must be a forwarder
			isForwarder = true;
			// grab the original instance from the Hashtable
			mainApplet = (StandInApplet)instancesByPwuid.get(pwuid);

			mainApplet.consoleLog( "StandInApplet forwarder loaded");
			setBackground(Color.yellow);
		} else {
			// register so that forwarders with this pwuid can find us
			instancesByPwuid.put( pwuid, this );
			try {
				startTime = Long.parseLong(getParameter("time0"));
			} catch (NumberFormatException e) {
				startTime = System.currentTimeMillis();
			}
			// The log tag is the text after the last '_', or else the last three characters,
			// padded with X. For example "ab" gives "Xab".
			int lastPwIndex = pwuid.lastIndexOf('_');
			pwuidSuffix = lastPwIndex>=0
							? pwuid.substring(lastPwIndex+1)
							: ("XXX"+pwuid).substring(pwuid.length());
			debugLog = new DebugLog(this+" ("+pwuidSuffix+")");
			try {
				documentBase = getDocumentBase();
				infoBase = new URL(documentBase, "info/"); 
				consoleLog("init  " + documentBase);
			} catch (MalformedURLException e) {
				consoleLog("Error forming infoURL: ");
				e.printStackTrace();
			}
			
			// calculate layout
			computeLayout(cCode);

			add(helpButton);
			add(exitButton);

			appContext = getAppletContext();
			slideLeapFrame = getParameter("slideLeapFrame");
			otherLeapFrame = getParameter("otherLeapFrame");
		}

		// indicate we've done at least part of the initialization
		synchronized (this) {
			initialized = true;
			notify();
		}
	}

	public void layout() {
		// don't lay out if not yet initialized.
		if ( !initialized )
			return;
		if ( isForwarder || contentsInstalled )
			super.layout();
		else {
			Dimension d = size();
			if ( smallLayout && !presenter ) {
				helpButton.reshape( d.width-BUTTON_WIDTH, 0, BUTTON_WIDTH, BUTTON_HEIGHT);
				exitButton.reshape( d.width-BUTTON_WIDTH, d.height-BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
			} else {
				helpButton.reshape( d.width-BUTTON_WIDTH, d.height-BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
				exitButton.reshape( 0, d.height-BUTTON_HEIGHT, BUTTON_WIDTH, BUTTON_HEIGHT);
			}
		}
	}
	
	public void start() {
		if ( !contentsInstalled && !isForwarder ) {
			thread = new Thread(this, "StandInApplet-"+getCount());
			thread.start();
		}
	}
	
	public void stop() {
		thread = null;
	}
	
	private String[] wrapLines(String slideTitle, int width, FontMetrics metrics) {
		if ( slideTitle==null || slideTitle.length()==0 )
			return null;
		char[] chars = new char[slideTitle.length()];
		slideTitle.getChars(0, chars.length, chars, 0);
		int i0 = 0, i1, i3;
		Vector lines = new Vector();
		while (i0<chars.length) {
			for ( i3=i0+1; i3 < chars.length; i3++ )
				if ( chars[i3] == '\n' )
					break;
			int lineEnd = i3;
			boolean force = false;
			// Tries the last space-delimited break first. If there is none, it cuts one character
			// at a time; a single character wider than width still makes an empty line, and the
			// loop goes on.
			for (;;) {	   // repeat until the line [i0..i3) fits
				// compute length of line from i0 to i3
				if ( metrics.charsWidth(chars,i0,i3-i0)<=width )
					break;
				// too long: shorten one character at a time once forced
				if ( force )
					i3--;
				else {
					// look for a space before i3 to break at
					i1 = i3;	
					while ( --i1>i0 ) {
						if ( Character.isSpace(chars[i1]) )
							break;
					}
					// strip spaces from before the break
					while ( i1>i0 && Character.isSpace(chars[i1-1])  )
						--i1;
					if ( i1==i0 ) {
						// no space to break at: cut the line character by character
						force = true;
						i3 = lineEnd - 1;
					} else
						i3 = i1;
				}
			} // end of break to check whether it fits.
			lines.addElement(new String(chars, i0, i3-i0));
			// Skips the spaces and newline after the break, so the next line starts at text.
			for ( i1=i3; 
					i1<chars.length && Character.isSpace(chars[i1])
					; i1++ )
				;
			i0 = i1;
		}
		String[] linesArray = new String[lines.size()];
		lines.copyInto(linesArray);
		return linesArray;
	}

	public void update(Graphics g) {
		if ( contentsInstalled || isForwarder)
			super.update(g);
		else
			paint(g);
	}

	/**
	 * Draws off screen and copies in one step to avoid flicker. The presenter image is drawn
	 * directly so that its async updates repaint it.
	 */
	public synchronized void paint(Graphics g) {
		if ( contentsInstalled || isForwarder ) {
			super.paint(g);
			return;
		}
		Dimension d = size();
		// clear the background
		offscreenGraphics.setColor(panelColor);
		offscreenGraphics.fillRect(0, 0, d.width, d.height);
		offscreenGraphics.setColor(Color.black);
		if ( brandImage != null )
			offscreenGraphics.drawImage(brandImage, brandX, brandY, null);
		if ( infoLines != null ) {
			// draw info box background and title
			offscreenGraphics.setColor(infoBoxColor);
			offscreenGraphics.fillRect(infoBoxX, infoBoxY, INFO_BOX_WIDTH, INFO_BOX_HEIGHT);
			offscreenGraphics.setColor(Color.black);
			offscreenGraphics.setFont(smallBoldFont);
			offscreenGraphics.drawString(CONFERENCE_TITLE, infoTitleX, infoTitleY+INFO_TITLE_BASELINE_OFFSET);
			drawTextLines(offscreenGraphics, infoLines, smallFont, smallMetrics,
							  INFO_LINE_SPACING, INFO_BASELINE_OFFSET,
							  infoTextX, infoTextY, INFO_TEXT_WIDTH);
		}
		
		// draw slide text and slide number
		if ( slideTextX>=0 ) {
			drawTextLines(offscreenGraphics, slideLines, mediumBoldFont, mediumBoldMetrics,
							  SLIDE_LINE_SPACING, SLIDE_BASELINE_OFFSET,
							  slideTextX, slideTextY, d.width);
		}
		if ( slideNum != null ) {
			int x = slideNumX;
			int labelWidth = mediumBoldMetrics.stringWidth(slideNum);
			if ( rightAlignSlideNum ) {
				if (x<0)
					x = d.width;
				x -= labelWidth;
			} else {
				if ( x<0 )
					x = (d.width-labelWidth)/2;
			}
			offscreenGraphics.setFont(mediumBoldFont);
			offscreenGraphics.drawString(slideNum, x, slideNumY+mediumBoldAscent);
		}
		if ( presenterX>=0 && presenterName!=null ) {
			offscreenGraphics.setFont(smallFont);
			offscreenGraphics.drawString("Presenter:", presenterX, presenterY+smallAscent);
			offscreenGraphics.setFont(mediumFont);
			offscreenGraphics.drawString(presenterName, presenterX, presenterY+smallHeight+mediumAscent);
		}
		offscreenGraphics.setFont(smallFont);
		if ( progressPercent<0 )
			offscreenGraphics.drawString(statusText, statusX, statusY);
		else {
			offscreenGraphics.drawString(INITIALIZING_CONSOLE_TEXT, statusX, statusY);
			offscreenGraphics.drawRect( progressX, progressY-smallAscent,
										progressWidth-1, smallHeight-1);
			offscreenGraphics.fillRect( progressX+2, progressY-smallAscent+2,
										(progressWidth-4)*progressPercent/100, smallHeight-4);
			offscreenGraphics.drawString(
										progressPercent+"%",
										progressX+progressWidth+3,
										progressY
										);
		}
		g.drawImage(offscreenImage, 0, 0, null);
		if ( presenterImageX>=0 && presenterImage != null ) {
			g.drawImage( presenterImage, presenterImageX, presenterImageY, 60, 60, this );
		}
	}

	private void drawTextLines(Graphics g, String[] lines, Font font, FontMetrics metrics,
								int lineSpacing, int baselineOffset, 
								int xleft, int ybase, int width) {
		// draw up to three lines, each centered within width
		if ( lines == null || lines.length==0 )
			return;
		g.setFont(font);
		// A single line is moved down one line so it sits in the middle.
		if ( lines.length == 1 )
			ybase += lineSpacing;
		// Only the first three lines are drawn; more are dropped.
		for ( int i=0; i<3 && i<lines.length; i++ ) {
			int lineWidth = metrics.stringWidth( lines[i] );
			g.drawString( lines[i], xleft + (width-lineWidth)/2, ybase+baselineOffset);
			ybase += lineSpacing;
		}
	}

	/**
	 * Loads and waits for the brand image, from a URL relative to our
	 * code base, or the default gray brand image if no URL is given.
	 * @param brandURL the relative URL of the brand image, or null
	 * @see #loadGrayImage
	 */
	private void loadBrandImage(String brandURL) {
		if (brandURL==null)
			brandImage = loadGrayImage("qs-brand.gif");
		else
			try {
				brandImage = getImage(new URL(getCodeBase(), brandURL));
			} catch (Exception e) {
			}
		if (brandImage != null) {
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(brandImage, 0);
			try {
				tracker.waitForAll();
			} catch (InterruptedException e) {
			}
		}
	}

	private void showLinkDocument(String linkName) {
		try {
			URL url = 
				new URL
					( getCodeBase(), 
					  getParameter(linkName+"Link")
					);
			appContext.showDocument(url, otherLeapFrame);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	public boolean action(Event evt, Object arg) {
		if ( evt.target == helpButton ) {
			Authenticator auth = authenticator;
			// The Help button becomes Login when access is restricted and the authenticator can
			// ask for a login.
			if ( auth!=null && helpButton.getLabel().equals("Login")  )
				auth.requestAuthentication(this);
			else
				showLinkDocument("help");
			return true;
		}
		if ( evt.target == exitButton ) {
			showLinkDocument("exit");
			return true;
		}
		return false;
	}
	
	public void update(Observable observable, Object obj) {
		if ( observable==null && obj instanceof Object[] ) {
			synchronized(this) {
				// ensure that we've completed at least part of the initialization
				while ( !initialized )
					try {
						wait();
					} catch (InterruptedException e) {
					}
			}

			if ( isForwarder ) {
				mainApplet.update(observable, obj);
				setBackground(Color.green);
				return;
			}
			Object[] args = (Object[])obj;
			String op = (String) args[0];
			// Clears the op slot in the shared array after it is read.
			args[0] = null;
			long timeMs = System.currentTimeMillis();
			if (firstStatusTime==0)
				firstStatusTime = timeMs;
			if ( "showStatus".equals(op) ) {
				int pct = ((Integer)args[1]).intValue();
				String msg = (String) args[2];
				logTimed("status " + pct + "%, " + msg, firstStatusTime, timeMs);
				synchronized(this) {
					progressPercent = pct;
					progressMsg = msg;
					if ( "getImages".equals(progressMsg) )
						imagesStartTime = timeMs;
					repaint();
				}
			} else if ( "installContents".equals(op) ) {
				Component contents = (Component)args[1];
				logTimed("install contents", firstStatusTime, timeMs);
				// stop our thread and remove our components
				stop();
				contentsInstalled = true;
				remove(helpButton);
				remove(exitButton);
				setLayout(new BorderLayout());
				add("Center", contents);
				validate();
				consoleLog("contents validated");
			} else if ( "remoteDebug".equals(op) ) {
				DebugLogApplet.addCL((Observer) args[1]);
			}
		}
	}

	/**
	 * Set the authenticator and remember its id.
	 * Call this method with null to clear both.
	 */
	private synchronized void setAuthenticator(Authenticator authenticator) {
		this.authenticator = authenticator;
		authId = authenticator == null ? null : authenticator.getId();
	}

    private String infoPath(String action) {
		return "info/"+action+"?"+PWUID_PARAM+"="+pwuid;
	}

	private String appendParam(String infoPath, String paramName, String value) {
		if ( value==null )
			return infoPath;
		else {
			return infoPath + (infoPath.indexOf("?")<0 ? "?" : "&" ) + paramName +"="+value;
		}
	}
	
	private String addClientParams(String infoPath) {
		String myLocalAddr = "<unknown>";
		try {
			if ( !SKIP_LOCAL_ADDR ) {
				// Builds a dotted IPv4 string from the first four bytes; it stays "<unknown>" when
				// lookup is skipped or fails.
				byte[] addr = InetAddress.getLocalHost().getAddress();
				myLocalAddr = (addr[0] & 0xff) + "."
								+ (addr[1] & 0xff) + "."
								+ (addr[2] & 0xff) + "."
								+ (addr[3] & 0xff);
			}
		} catch ( UnknownHostException e ) {
		}
		infoPath = appendParam(infoPath, LOCAL_ADDR_PARAM, myLocalAddr);
		infoPath = appendParam(infoPath, JAVA_VERSION_PARAM, URLEncoder.encode(JAVA_VERSION));
		return appendParam(infoPath, JAVA_VENDOR_PARAM, URLEncoder.encode(JAVA_VENDOR));
	}

	private String addProgressParams(String infoPath, boolean mainLoaded) {
		// Progress is reported only when the percent changes, and the image-loading delta only
		// once for each getImages start, because it is reset to 0 here.
		if ( progressPercent != lastProgressPct ) {
			infoPath = appendParam(infoPath, PROGRESS_MSG_PARAM,
								   progressMsg==null ? null : URLEncoder.encode(progressMsg));
			infoPath = appendParam(infoPath, PROGRESS_PCT_PARAM,
								   String.valueOf(lastProgressPct = progressPercent));
			if ( imagesStartTime!=0 ) {
				infoPath = appendParam(infoPath, DELTA_PARAM,
									   String.valueOf(System.currentTimeMillis()-imagesStartTime));
				imagesStartTime = 0;
			}
		}
		// didShowDoc is sent only on the poll after mainLoaded changes.
		if ( mainLoaded!=lastDocShown ) {
			lastDocShown = mainLoaded;
			infoPath = appendParam(infoPath, DID_SHOW_DOC_PARAM, String.valueOf(mainLoaded));
		}
		return infoPath;
	}
	
	/**
	 * Fetches the properties document at path, relative to documentBase.
	 */
	private void fetchProperties(String path,
								 Properties properties)
								 throws IOException {
		properties.clear();
		String localAuthId = authId;
		if (localAuthId != null)
			path = appendParam(path, AUTH_ID_PARAM, localAuthId);
		// tell the server when the id has changed.
		if (localAuthId != lastAuthId)
			path = appendParam(path, AUTH_NEW_PARAM, "true");
		// the unique param keeps responses from being cached
		path = appendParam(path, UNIQUE_PARAM, Integer.toString(++uniqueCounter));
		URL fullPath = new URL(documentBase, path);
		URLConnection connection = fullPath.openConnection();
		connection.setUseCaches(false);
		InputStream stream = connection.getInputStream();
		try {
			properties.load(stream);
		} finally {
			stream.close();
		}
		// Recorded only after a successful load, so a failed request sends authNew again next
		// time.
		lastAuthId = localAuthId;
	}

	private synchronized void setSlideText(String text) {
		slideLines = wrapLines(text, size().width, mediumBoldMetrics );
		repaint();
	}
	
	private synchronized void setStatusText(String text) {
		statusText = text;
		repaint();
	}

	public void run() {
		Properties properties = new Properties();

		String path;
		setAuthenticator(null);
		Thread thisThread = Thread.currentThread();
		mainLoaded = false;
		try {
			long timeMs0 = System.currentTimeMillis();
			setStatusText("Fetching place information ...");
			String slideURL = null, nextSlideSeq = null;
			for ( int i0 = 0;; i0++ ) {
				path = infoPath("init");
				path = appendParam(path, CCODE_PARAM, cCode);
				// Client details are sent only with the first request, not on retries.
				if (i0==0)
					path = addClientParams(path);
				long getInfoTimeMs = System.currentTimeMillis();
				logTimed("getInfo "+path, getInfoTimeMs, getInfoTimeMs);
				fetchProperties(path, properties);
				long gotInfoTimeMs = System.currentTimeMillis();
				String auditoriumName = properties.getProperty("auditoriumName");
				if ("false".equals(properties.getProperty("podEnabled"))) {
					logTimed("getInfo response, "+auditoriumName+" "+("[Disabled]"),
							getInfoTimeMs, gotInfoTimeMs);
					placeName = auditoriumName;
					setStatusText(NO_INFO_TEXT);
					synchronized(this) {
						URL url = new URL(getCodeBase(), "../solvovio.aud/blank.html");
						consoleLog("show "+url);
						appContext.showDocument(url, "slidearea");
						if ( presenter )
						   appContext.showDocument(url, "secondary");
						setSlideText(NOT_ACCEPTING_TEXT);
					}
					return;
				}
				
				logTimed("getInfo response, "+auditoriumName, getInfoTimeMs, gotInfoTimeMs);
				setStatusText("");
				if ( thread!=thisThread )
					return;
				placeName = auditoriumName;
				String labelText = properties.getProperty("auditoriumTagA");
				// The auditoriumTagA property is the signal that access is granted and place
				// information is complete; until it comes, this loop keeps polling.
				if ( labelText!=null )
					break;
				String authRequiredURL = properties.getProperty(AUTH_REQUIRED_PARAM);
				String accessOK = properties.getProperty(ACCESS_OK_PARAM);
				if (authRequiredURL != null) {
					setSlideText(CHECKING_ACCESS_TEXT);
					setAuthenticator
					   ( new Authenticator(authRequiredURL, this,
										   new URL(documentBase,"../../"))
					   );
				} else if ("true".equals(accessOK))
					setSlideText(ACCESS_GRANTED_TEXT);
				else {
					setSlideText(ACCESS_RESTRICTED_TEXT);
					if ( authenticator != null && authenticator.canRequestAuthentication() ) {
						setStatusText("Login required");
						helpButton.setLabel("Login");
					}
				}
				long failTimeMs = System.currentTimeMillis() - timeMs0;
				// Gives up when the authenticator is null, or after more than three rounds that
				// came back within 10 s each, e.g. round 4 before 40 s. With an authenticator set,
				// the loop keeps polling until auditoriumTagA arrives.
				if ( i0>MAX_RETRIES && failTimeMs<i0*RETRY_DELAY_MS*10
					|| authenticator == null ) {
					// unable to get valid auditoriumName
					setStatusText(HANDSHAKE_PROBLEM_TEXT);
					return;
				}
			}
			setStatusText("Fetching current slide ...");
			helpButton.setLabel("Help");
			synchronized(this) {
				String labelText;
				if ( presenter && !participant ) {
					  labelText = properties.getProperty("auditoriumTagP");
					if ( labelText==null || labelText.length()==0 )
						labelText = properties.getProperty("auditoriumTagA");
				} else
					labelText = properties.getProperty("auditoriumTagA");
				if ( labelText==null || labelText.length()==0 )
					labelText = NO_INFO_TEXT;
				infoLines = wrapLines(labelText, INFO_TEXT_WIDTH, smallMetrics );
				loadBrandImage(properties.getProperty("ownerBrandPath"));
				repaint();
			}
			nextSlideSeq = null;
			for (;;) {
				path = infoPath("nextSlide");
				path = appendParam(path, SEQUENCE_PARAM, nextSlideSeq);
				path = addProgressParams(path, mainLoaded);
				try {
					fetchProperties(path, properties);
				} catch ( IOException e ) {
					// the properties stay empty, so this round shows nothing
				}
				synchronized(this) {
					// stop() sets thread to null, and a newer start() replaces it; either way this
					// thread ends at its next check.
					if ( thread!=thisThread )
						return;
					if ( properties.containsKey(SEQUENCE_PARAM) ) {
						nextSlideSeq = properties.getProperty(SEQUENCE_PARAM);
						slideURL = properties.getProperty("URL");
						// Relative slide URLs get pwuid and the auth id added; absolute ones are
						// left as they are.
						if ( slideURL.startsWith("../") ) {
							slideURL = appendParam(slideURL,PWUID_PARAM,pwuid);
							slideURL = appendParam(slideURL,AUTH_ID_PARAM,authId);
						}
						URL fullPath = new URL(infoBase, slideURL);
						consoleLog("show "+fullPath);
						appContext.showDocument(fullPath, "slidearea");
						String imageURL = properties.getProperty("imageURL");
						if (imageURL != null)
							imageLoader.loadImage(imageURL);
						String nextImageURL = properties.getProperty("prefetchImageURL");
						if ( nextImageURL!=null )
							imageLoader.prefetchImage(nextImageURL);
						String slideTitle = properties.getProperty("slideSetName");
						if ( slideTitle==null )
							slideTitle = NO_SLIDE_TEXT;
						setSlideText(slideTitle);
						slideNum = properties.getProperty("slideNum");
						presenterName = properties.getProperty("presenterName");
						if ( "".equals(presenterName) )
							presenterName = null;
						String presenterImageURL = properties.getProperty("presenterImageURL");
						if ( presenterImageURL==null )
							presenterImage = null;
						else if ( !presenterImageURL.equals(lastPresenterImageURL) ) {
							presenterImage = getImage(new URL(getCodeBase(),presenterImageURL));
						}
						lastPresenterImageURL = presenterImageURL;
						if ( !mainLoaded ) {
							String mainURLParam;
							String mainURL = getParameter("mainURL");
							String time0URLParam = "&time0=";
							// time0 is added only when mainURL lacks it, so the main console
							// reuses this startTime for its log timings.
							if (mainURL.indexOf(time0URLParam)<0)
								mainURLParam = time0URLParam+startTime;
							else
								mainURLParam = "";
							URL initURL = new URL(getDocumentBase(), mainURL+mainURLParam);
							String target = getParameter("mainTarget");
							consoleLog("load "+initURL+" "+target);
							// The main URL is read once before it is shown, on JVMs where
							// prefetching is on.
							prefetch(initURL);
							appContext.showDocument(initURL, target);
							statusText = "Downloading Java for full console...";
							mainLoaded = true;
						}
						repaint();
					}
				}
			} // end of for (;;)
		} catch ( Exception e ) {
			e.printStackTrace();
			setStatusText(HANDSHAKE_PROBLEM_TEXT);
		}
	}

	private void prefetch(URL url) {
		// Each URL is fetched at most once: it is marked done before the first try, so it is not
		// fetched again even when all three tries fail.
		if (!PREFETCH_ENABLED || fetchedUrls.get(url)!=null)
			return;
		fetchedUrls.put(url, "done");
		for ( int i=0; i<MAX_RETRIES; i++ ) {
			try {
											 
				URLConnection connection = url.openConnection();
				// ask the server to close the connection after the response
				connection.setRequestProperty("Connection", "Close");
				InputStream is = new BufferedInputStream(connection.getInputStream());
				// The body is read to the end and thrown away; only the full download matters.
				try {
					while (is.read() >= 0) {}
				} finally {
					is.close();
				}
				return;
			} catch (IOException ignore)
		   {try {
				Thread.sleep(RETRY_DELAY_MS);	// pause before retrying
			} catch (InterruptedException e) {
			}
		   }
		} // end of retry loop
	}
	
	private StandInApplet(Applet hostApplet) {
		this.hostApplet = hostApplet;
	}

	public synchronized boolean imageUpdate(Image img, int flags, int x, int y, int width, int height) {
		// The visible applet has no hostApplet and keeps the normal behaviour; only the helper
		// image loader handles updates here.
		if ( hostApplet==null )
			return super.imageUpdate(img, flags, x, y, width, height);

		/*
		 * imageUpdate will be called multiple times with (but perhaps other values
		 * besides) flags &&-ed with
		 * ALLBITS (32)
		 * FRAMEBITS (16)
		 * ERROR (64)
		 * ABORT (128)
		 */

		if (img != loadingImage)
			return false;

		// ERROR, ABORT or ALLBITS all end this image's load, so any of them promotes the queued
		// image; without this a failed image would block every later one.
		if ( (flags & (ERROR+ABORT+ALLBITS)
					) != 0  ) {
			promoteImage();
		}

		return true;
	}

	/**
	 * Gets the image through hostApplet.
	 * @return the image or null if the URL is malformed.
	 */ 
	private Image getImage(String imageURLText) {
		try {
			return hostApplet.getImage(new URL(imageURLText));
		} catch (MalformedURLException e) {
			return null;
		}
	}
	
	/**
	 * Moves the queued image into the loading slot and clears the queue; with an empty queue
	 * loadingImage becomes null, so the next prefetch starts at once.
	 */
	private void promoteImage() {
		loadingImage = nextImage;
		currentImageURL = nextImageURL;
		nextImage = null;
		nextImageURL = null;
		// an image already prepared gets no imageUpdate, so the queue moves on now
		if (loadingImage!=null && hostApplet.prepareImage(loadingImage, this))
			promoteImage();
	}
	
	/**
	 * Loads an image.
	 * 
	 * Unless imageURL is already the current image, loadingImage and
	 * currentImageURL are set to it.
	 * 
	 * @param imageURL URL for the image
	 * @see #prefetchImage prefetchImage for queueing the next image.
	 */
	private synchronized void loadImage(String imageURL) {
		Image image = getImage(imageURL);
		// Asking again for the image already current does nothing, so the same slide image
		// reported on every poll is not reloaded.
		if (image != null && !imageURL.equals(currentImageURL)) {
			loadingImage = image;
			currentImageURL = imageURL;
			// if prepareImage reports the image is ready, move on now;
			// otherwise imageUpdate will do it later
			if (hostApplet.prepareImage(image, this))
				promoteImage();
		}
	}

	/**
	 * Prefetches an image.
	 * 
	 * Sets nextImage, and nextImageURL to imageURLText (or null if the
	 * URL is malformed). If no image is loading, it is started at once.
	 * 
	 * @param imageURLText URL for the image
	 * @see #loadImage loadImage
	 */
	private synchronized void prefetchImage(String imageURLText) {
		nextImage = getImage(imageURLText);
		nextImageURL = nextImage == null ? null : imageURLText;
		// With nothing loading, the prefetched image is started at once; otherwise it waits in
		// nextImage and a newer prefetch replaces it.
		if ( loadingImage == null )
			promoteImage();
	}
}
