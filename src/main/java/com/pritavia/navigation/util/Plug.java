package com.pritavia.navigation.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * One connection to a probe controller. send writes a hex command as bytes and returns the one
 * reply the device gives to it, read in one read. A device that does not answer ends in a
 * SocketTimeoutException. An address held in AppHelper.socketMap (a device reached through the
 * server's relay) is served over that socket, which the map keeps open.
 */
public class Plug {

	private static final int TIMEOUT = 3000;
	private Socket socket;
	private boolean own;

	public Plug(String ip, int port) throws IOException {
		socket = AppHelper.socketMap.get(ip);
		if (socket == null) {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
			own = true;
		}
		socket.setSoTimeout(TIMEOUT);
	}

	public byte[] send(String hex) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write(AppConfig.toStringHex(hex));
		out.flush();
		byte[] buffer = new byte[1024];
		int size = socket.getInputStream().read(buffer);
		// a device that closed the connection will not answer either
		if (size == -1) {
			throw new SocketTimeoutException("no reply from " + socket.getInetAddress());
		}
		return Arrays.copyOf(buffer, size);
	}

	public void close() {
		if (own) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
