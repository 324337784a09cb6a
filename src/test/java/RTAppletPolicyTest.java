/*
 * Tests RTAppletPolicy against a local HTTP server that answers /cgi-bin/realtimePolicy with
 * readings that grow with each request. Each test sets the answer and its type, starts the server,
 * and hosts the applet in a frame through a stub holding the page parameters. It then starts the
 * polling and waits for the applet's fields to change. Finally it checks the request URI, the raw
 * and shown counters, and the painted text. tearDown stops the applet, the frame and the server in
 * that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import org.junit.After;
import org.junit.Test;

public class RTAppletPolicyTest {

	HttpServer device;
	/**
	 * The server's handler thread adds each request URI while the test thread reads, hence a
	 * copy-on-write list; its size after adding is the n passed to answer.
	 */
	List<String> asked = new CopyOnWriteArrayList<>();
	String type = "1";
	/* the device's answer to its n-th request (1 on): bytes grow 2048 and packets 10 a reading, the time 1024 ms */
	IntFunction<String> answer = n -> 2048 * n + " " + 10 * n + "\n" + 1024 * n + "\n" + type + "\n";
	Frame frame = new Frame();
	RTAppletPolicy applet;

	String startDevice() throws IOException {
		// Port 0 lets the system pick a free port, which the returned base URL carries.
		device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		device.createContext("/cgi-bin/realtimePolicy", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			// The first request gets n = 1 and the body "2048 10\n1024\n1\n".
			byte[] body = answer.apply(asked.size()).getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		device.start();
		return "http://127.0.0.1:" + device.getAddress().getPort();
	}

	/* hosts the applet as IcedTea-Web does: its stub, added to a visible frame, then init() */
	void host(String url, String... more) {
		// A HashMap copy is used because Map.of is immutable and rejects null, while extra pairs
		// may override a name or set it to null, as DataNum is set below.
		Map<String, String> params = new HashMap<>(Map.of("URL", url, "Policy", "7", "Source", "src",
			"Destination", "dst", "DataNum", "2", "Text0", "Bytes ", "Text1", "Packets ", "MainText", "Policy 7",
			"Unit", "8|bps", "EventTime", "1"));
		// Extra arguments are read as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < more.length; i += 2) {
			params.put(more[i], more[i + 1]);
		}
		applet = new RTAppletPolicy();
		applet.setStub(new AppletStub() {
			public String getParameter(String name) { return params.get(name); }
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		frame.setSize(420, 40);
		// The applet goes into a shown frame so it is displayable and getGraphics() in painted()
		// can return a context.
		frame.setVisible(true);
		frame.add(applet);
		frame.validate();
		applet.init();
	}

	String painted() {
		// paint() builds Show_String, which is read back afterwards.
		applet.paint(applet.getGraphics());
		return applet.Show_String;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Checks every 20 ms and fails the test once 5 seconds pass.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	@After
	public void tearDown() {
		if (applet != null) {
			applet.stop();
		}
		frame.dispose();
		if (device != null) {
			device.stop(0);
		}
	}

	@Test
	public void liveRatesArePolledScaledAndShown() throws Exception {
		host(startDevice(), "TextBGColor", "102030");
		applet.start();
		waitFor(() -> applet.Show_Data[0] > 0);
		assertEquals("/cgi-bin/realtimePolicy?policy=7&sip=src&dip=dst", asked.get(0));
		assertEquals(2048, applet.Show_Data[0], 0);
		assertEquals(10, applet.Show_Data[1], 0);
		// With Unit 8, 2048 * 8 = 16384, and 16384 / 1024 gives "16.0 K"; likewise 10 packets * 8
		// paints as 80.0 bps.
		assertEquals("16.0 K", applet.return_templete(applet.Show_Data[0]));
		assertEquals("Packets 80.0 bps", painted());
		// The mask drops alpha so the top-left pixel matches TextBGColor 102030.
		assertEquals(0x102030, ((BufferedImage) applet.GraphImage).getRGB(0, 0) & 0xffffff);
		waitFor(() -> asked.size() >= 3);
	}

	@Test
	public void streamTypeShowsOnlyTheStreamRate() throws Exception {
		type = "3";
		host(startDevice());
		applet.start();
		waitFor(() -> applet.Show_Data[0] > 0);
		assertEquals("Stream 16.0 Kbps", painted());
		assertEquals("Packets ", applet.Text[1]);
	}

	@Test
	public void oneReadingWhenRealTimeIsFalse() throws Exception {
		host(startDevice(), "RealTime", "false");
		applet.start();
		// With RealTime false the thread ends after a single request, keeping the raw 2048 but
		// painting a rate of 0.
		applet.threadpard.join(5000);
		assertFalse(applet.threadpard.isAlive());
		assertEquals(1, asked.size());
		assertEquals(2048, applet.Data[0]);
		assertEquals("Packets 0.0 bps", painted());
	}

	@Test
	public void pageScriptSwitchesThePolling() throws Exception {
		host(startDevice());
		applet.start();
		Thread polling = applet.threadpard;
		waitFor(() -> asked.size() >= 1);
		// These are the page-script calls; the same polling thread must live on and keep asking.
		applet.check();
		applet.again();
		int kept = asked.size();
		waitFor(() -> asked.size() > kept);
		assertTrue(polling.isAlive());

		/* stop() ends the sleeping thread, not the caller, and start() right after leaves only the new thread */
		applet.stop();
		// Thread.interrupted() also clears the flag, so this proves stop() did not interrupt the
		// caller.
		assertFalse(Thread.interrupted());
		applet.start();
		polling.join(5000);
		assertFalse(polling.isAlive());
		int restarted = asked.size();
		waitFor(() -> asked.size() > restarted);
		applet.RealTime("false");
		applet.threadpard.join(5000);
		assertFalse(applet.threadpard.isAlive());
	}

	@Test
	public void unreachableOrMalformedDeviceShowsZeroRates() throws Exception {
		// The old function is captured in a local because a lambda reading the field would call
		// itself.
		IntFunction<String> counting = answer;
		/* a non-numeric second answer reads as zero, and the polling goes on */
		answer = n -> n == 2 ? "x\n" : counting.apply(n);
		host(startDevice());
		applet.start();
		waitFor(() -> applet.Show_Data[0] > 0);
		// Once the server is down every read fails, and both raw and shown values must drop to 0.
		device.stop(0);
		waitFor(() -> applet.Data[0] == 0 && applet.Show_Data[0] == 0);
		applet.stop();

		host("no scheme", "RealTime", "false");
		applet.start();
		applet.threadpard.join(5000);
		assertEquals("Packets 0.0 bps", painted());
	}

	@Test
	public void counterThatWentBackwardsShowsZero() throws Exception {
		// Packets read 10, 20, then 5, so the third reading is below the second.
		answer = n -> 2048 * n + " " + (n < 3 ? 10 * n : 5) + "\n" + 1024 * n + "\n1\n";
		host(startDevice());
		applet.start();
		waitFor(() -> asked.size() >= 3 && applet.Data[1] == 5);
		waitFor(() -> applet.Show_Data[1] == 0);
		assertEquals(2048, applet.Show_Data[0], 0);
	}

	@Test
	public void rateIsWrittenWithItsUnitPrefix() {
		// Unit 1 means no scaling: 500 stays unprefixed, 1024 becomes 1.0 K and 3 * 1048576
		// becomes 3.0 M.
		host("unused", "Unit", "1|B/sec", "DataNum", null);
		assertEquals("500.0 ", applet.return_templete(500));
		assertEquals("1.0 K", applet.return_templete(1024));
		assertEquals("3.0 M", applet.return_templete(3 * 1048576));
		assertEquals("Bytes 0.0 B/sec", painted());
	}
}
