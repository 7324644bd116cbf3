package gian.gnomonica.SolEtUmbra;

import android.os.SystemClock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;

/**
 * Asks an NTP server for the time, through commons-net's NTPUDPClient, and keeps the answer.
 * The system properties "ntp.host" and "ntp.port" (default: the host asked, and port 123) point
 * the request at another server, e.g. one on this machine.
 */
public class SntpClient {
	private long mNtpTime, mNtpTimeReference, mClockOffset;

	/**
	 * Returns true when the server answered within timeout ms; the getters then hold its answer.
	 */
	public boolean requestTime(String host, int timeout) {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(Duration.ofMillis(timeout));
		try {
			client.open();
			TimeInfo info = client.getTime(InetAddress.getByName(System.getProperty("ntp.host", host)),
					Integer.getInteger("ntp.port", NTPUDPClient.DEFAULT_PORT));
			long reference = SystemClock.elapsedRealtime();
			info.computeDetails();
			Long offset = info.getOffset();
			// No offset when the reply lacks the timestamps it is computed from.
			if(offset == null)
				return false;
			mClockOffset = offset;
			mNtpTime = info.getReturnTime() + offset;
			mNtpTimeReference = reference;
			return true;
		}
		catch (IOException e) {
			return false;
		}
		finally {
			client.close();
		}
	}

	/** The server's time, in ms, when its answer arrived. */
	public long getNtpTime() {
		return mNtpTime;
	}

	/** SystemClock.elapsedRealtime() when the answer arrived. */
	public long getNtpTimeReference() {
		return mNtpTimeReference;
	}

	/** The server's clock less the device's clock, in ms. */
	public long getClockOffset() {
		return mClockOffset;
	}
}
