/*
 * Tests the SNTP client against a loopback UDP responder whose clock runs OFFSET milliseconds
 * ahead of this machine's. responder starts a daemon thread that answers each 48-byte request, and
 * it points the client at that thread's port through the ntp.port system property. tearDown closes
 * the socket, which makes receive throw and so ends the thread's loop, then clears both
 * properties. The tests check the measured offset, the time that reaches the dial through the
 * application, and a false result when no reply arrives.
 */
package gian.gnomonica.SolEtUmbra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {
	/**
	 * One hour in milliseconds: every offset assertion expects this value.
	 */
	private static final long OFFSET = 3600000L;
	private DatagramSocket server;

	/** An NTP server on 127.0.0.1 whose clock is this machine's plus OFFSET. */
	private DatagramSocket responder() throws IOException {
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try {
				while(true) {
					DatagramPacket packet = new DatagramPacket(new byte[48], 48);
					socket.receive(packet);
					NtpV3Impl request = new NtpV3Impl(), reply = new NtpV3Impl();
					request.setDatagramPacket(packet);
					TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + OFFSET);
					reply.setMode(NtpV3Packet.MODE_SERVER);
					reply.setVersion(3);
					reply.setStratum(1);
					// Echoing the request's transmit time as the originate time follows NTP, where
					// it pairs the reply with its request.
					reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
					// Receive and transmit times are equal, so the server's processing time counts
					// as zero in the offset.
					reply.setReceiveTimeStamp(now);
					reply.setTransmitTime(now);
					DatagramPacket answer = reply.getDatagramPacket();
					answer.setSocketAddress(packet.getSocketAddress());
					socket.send(answer);
				}
			}
			catch (IOException closed) { }
		});
		thread.setDaemon(true);
		thread.start();
		// Binding to port 0 picks a free port, and it is published only after binding so the
		// client finds it.
		System.setProperty("ntp.port", Integer.toString(socket.getLocalPort()));
		return socket;
	}

	@After
	public void tearDown() {
		if(server != null)
			server.close();
		System.clearProperty("ntp.host");
		System.clearProperty("ntp.port");
	}

	@Test
	public void ntpOffsetCorrectsDialClock() throws Exception {
		server = responder();
		System.setProperty("ntp.host", "127.0.0.1");
		SolEtUmbraApplication app = SolEtUmbraApplication.getInstance();
		app.EnableNtp = true;
		Robolectric.buildActivity(SolEtUmbraDialActivity.class).setup();
		// Polls up to 100 times at 50 ms, about 5 s, until timeError leaves zero.
		for(int i = 0; i < 100 && app.timeError == 0; i++)
			Thread.sleep(50);
		assertEquals(OFFSET, app.timeError, 100);

		// The next tick sets the dial's time: the device clock plus the offset.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Time device = new Time();
		device.setToNow();
		assertEquals(device.toMillis(true) + OFFSET, app.t.toMillis(true), 2000);
	}

	@Test
	public void offsetFromKnownAnswer() throws Exception {
		server = responder();
		SntpClient client = new SntpClient();
		assertTrue(client.requestTime("127.0.0.1", 2000));
		assertEquals(OFFSET, client.getClockOffset(), 100);
		assertEquals(System.currentTimeMillis() + OFFSET, client.getNtpTime(), 200);
	}

	@Test
	public void falseOnSilence() throws Exception {
		// The socket is bound but never read, so no reply comes and the 300 ms timeout runs out.
		server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		System.setProperty("ntp.port", Integer.toString(server.getLocalPort()));
		assertFalse(new SntpClient().requestTime("127.0.0.1", 300));
	}
}
