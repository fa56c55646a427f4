/*
 * Resolves a host name on an AsyncTask background thread and writes the result into the given
 * PushService's fields; the constructor clears those fields first, so readers see null or false
 * until resolution finishes or fails.
 */
package cn.jpush.android.service;

import android.os.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;

final class DnsResolveTask extends AsyncTask<Void, Void, Void> {
	final PushService service;
	String host = "";
	int addressMode = 0;

	public DnsResolveTask(PushService aService, String host, int localAddressMode) {
		service = aService;
		this.host = host;
		addressMode = localAddressMode;
		service.serverAddresses = null;
		service.resolved = false;
		service.resolvedAddress = null;
	}

	private Void resolveHost() {
		try {
			service.resolved = false;
			// Mode 0 fills the address list and sets resolved. Mode 1 fills only resolvedAddress
			// and leaves resolved false. Any other mode resolves nothing.
			if (addressMode == 0) {
				service.serverAddresses = InetAddress.getAllByName(this.host);
				if (null != service.serverAddresses)
					service.resolved = true;
			} else if (1 == addressMode) {
				service.resolvedAddress = InetAddress.getByName(host);
			}
		} catch (UnknownHostException localUnknownHostException) {
		}
		return null;
	}

	protected final Void doInBackground(Void... params) {
		return resolveHost();
	}
}
