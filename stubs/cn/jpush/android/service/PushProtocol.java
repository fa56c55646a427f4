/*
 * Stand-in for the push server and its native client library, which can't be had here.
 * It runs in this process: its "server" keeps the registrations it handed out (ids and passwords)
 * and each registration's queued pushes, and takes connections only at an address of this machine.
 * A push reaches it through QueuePush, which a run or a test calls.
 */
package cn.jpush.android.service;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PushProtocol {
	private static final int ERROR = -1;
	private static final int REFUSED = 1;
	private static final int TIMEOUT = -994;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final Map<Integer, Connection> connections = new HashMap<Integer, Connection>();
	private static final Map<String, Long> registrations = new HashMap<String, Long>();
	private static final Map<Long, String> passwords = new HashMap<Long, String>();
	private static final Map<Long, LinkedBlockingQueue<byte[]>> queues = new HashMap<Long, LinkedBlockingQueue<byte[]>>();
	private static final SecureRandom random = new SecureRandom();
	private static int nextHandle = 1;

	private static final class Connection {
		volatile boolean closed;
		String address;
		long id;
		String error = "";
	}

	private PushProtocol() {
	}

	/** A new connection handle, not yet connected. */
	public static synchronized int InitConn() {
		int handle = nextHandle++;
		connections.put(handle, new Connection());
		return handle;
	}

	/** Closes the connection, waking a RecvPush that waits on it; the handle that is left, 0. */
	public static synchronized int Close(int handle) {
		Connection connection = connections.remove(handle);
		if (connection != null) {
			connection.closed = true;
		}
		return 0;
	}

	/** Connects to the server at the address: 0, or an error that GetEsg explains. */
	public static int Connect(int handle, String address) {
		Connection connection = connection(handle);
		if (connection == null) {
			return ERROR;
		}
		try {
			if (!InetAddress.getByName(address).isLoopbackAddress()) {
				return fail(connection, ERROR, "no push server at " + address);
			}
		} catch (UnknownHostException e) {
			return fail(connection, ERROR, e.toString());
		}
		connection.address = address;
		return 0;
	}

	/**
	 * Registers the app's device: the same id each time for one app key and device. The response holds
	 * the id (8 bytes), the password's length (2 bytes) and the password (UTF-8).
	 */
	public static int RegisterWithBack(int handle, byte[] response, String appKey, String deviceId) {
		Connection connection = connected(handle);
		if (connection == null) {
			return ERROR;
		}
		if (appKey == null || appKey.length() == 0) {
			return fail(connection, REFUSED, "register refused: no app key");
		}
		if (deviceId == null || deviceId.length() == 0) {
			return fail(connection, REFUSED, "register refused: no device id");
		}
		long id;
		String password;
		synchronized (PushProtocol.class) {
			String device = appKey + '/' + deviceId;
			Long known = registrations.get(device);
			if (known == null) {
				do {
					id = random.nextLong() & Long.MAX_VALUE;
				} while (id == 0L || passwords.containsKey(id));
				registrations.put(device, id);
				passwords.put(id, Long.toHexString(random.nextLong()));
				queues.put(id, new LinkedBlockingQueue<byte[]>());
			} else {
				id = known;
			}
			password = passwords.get(id);
		}
		byte[] secret = password.getBytes(UTF8);
		ByteBuffer.wrap(response).putLong(id).putShort((short) secret.length).put(secret);
		connection.id = id;
		return 0;
	}

	/**
	 * Logs a registration in with the digest of its password. The response: a 20-byte header (total
	 * length, version, command), then status, session, code, the info's length and text, and the
	 * server's time in seconds.
	 */
	public static int LogPushWithBack(int handle, byte[] response, long id, String keyDigest, String appKey,
			int version) {
		Connection connection = connected(handle);
		if (connection == null) {
			return ERROR;
		}
		String password;
		synchronized (PushProtocol.class) {
			password = passwords.get(id);
		}
		if (password == null) {
			return fail(connection, REFUSED, "login refused: unknown id " + id);
		}
		String expected;
		try {
			MessageDigest digest = MessageDigest.getInstance(PushLoopThread.stringTable[12]);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest(password.getBytes())) {
				hex.append(String.format(PushLoopThread.stringTable[22], b));
			}
			expected = hex.toString();
		} catch (Exception e) {
			return fail(connection, ERROR, e.toString());
		}
		if (!expected.equals(keyDigest)) {
			return fail(connection, REFUSED, "login refused: wrong password for " + id);
		}
		byte[] info = ("server at " + connection.address).getBytes(UTF8);
		int length = 34 + info.length;
		if (length > response.length) {
			return fail(connection, ERROR, "response buffer too small");
		}
		ByteBuffer out = ByteBuffer.wrap(response);
		out.putShort((short) length).put((byte) 1).put((byte) 1).putLong(id).putLong(0L);
		out.putShort((short) 0).putInt(random.nextInt()).putShort((short) 0).putShort((short) info.length).put(info);
		out.putInt((int) (System.currentTimeMillis() / 1000L));
		connection.id = id;
		return 0;
	}

	/** The next push of the connection's registration, copied into the buffer: its length, or -994 when none came in time. */
	public static int RecvPush(int handle, byte[] buffer, int timeoutSeconds) {
		Connection connection = connected(handle);
		if (connection == null) {
			return ERROR;
		}
		LinkedBlockingQueue<byte[]> queue;
		synchronized (PushProtocol.class) {
			queue = queues.get(connection.id);
		}
		if (queue == null) {
			return fail(connection, ERROR, "not registered or logged in");
		}
		long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
		try {
			while (!connection.closed) {
				byte[] push = queue.poll(100L, TimeUnit.MILLISECONDS);
				if (push != null) {
					if (push.length > buffer.length) {
						return fail(connection, ERROR, "push of " + push.length + " bytes is too large");
					}
					System.arraycopy(push, 0, buffer, 0, push.length);
					return push.length;
				}
				if (System.currentTimeMillis() >= deadline) {
					return TIMEOUT;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return fail(connection, ERROR, "interrupted");
		}
		return fail(connection, ERROR, "connection closed");
	}

	/** Why the connection's last call failed. */
	public static String GetEsg(int handle) {
		Connection connection = connection(handle);
		return connection == null ? "no such connection: " + handle : connection.error;
	}

	/** Queues a push for a registration, as the server would send it; false when the id is unknown. */
	public static boolean QueuePush(long id, String message) {
		LinkedBlockingQueue<byte[]> queue;
		synchronized (PushProtocol.class) {
			queue = queues.get(id);
		}
		return queue != null && queue.offer(message.getBytes(UTF8));
	}

	private static synchronized Connection connection(int handle) {
		return connections.get(handle);
	}

	private static Connection connected(int handle) {
		Connection connection = connection(handle);
		if (connection != null && connection.address == null) {
			fail(connection, ERROR, "not connected");
			return null;
		}
		return connection;
	}

	private static int fail(Connection connection, int code, String error) {
		connection.error = error;
		return code;
	}
}
