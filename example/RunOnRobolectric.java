/*
 * Starts IpServiceStub, points the JVM's HTTP proxy at its port so HttpUtil's requests reach it,
 * runs LibraryExample.main, and stops the service even if main throws.
 */
import ipservice.IpServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs LibraryExample under Robolectric, this Android library's host here, with the IP lookup
 * stand-in on 127.0.0.1 as the JVM's HTTP proxy. It checks nothing: it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class RunOnRobolectric {
	@Test
	public void run() throws Exception {
		IpServiceStub service = IpServiceStub.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
		try {
			// A non-empty system property example.ip is passed on as the address to look up;
			// otherwise main uses its default.
			LibraryExample.main(System.getProperty("example.ip", "").isEmpty()
					? new String[0] : new String[] {System.getProperty("example.ip")});
		} finally {
			service.stop();
		}
	}
}
