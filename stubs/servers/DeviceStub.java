/*
 * Stand-in for the temperature probe controllers (a device is not rebuilt here): one controller per
 * loopback address given, listening on TCP port 5200, answering the binary and text commands that
 * the app sends. It encodes the probe values it is given, stores what set and write commands send
 * and answers later reads with it, and prints each command it gets.
 *
 *   java stubs/servers/DeviceStub.java 127.0.0.2 B0=25.5 F1=30 H2=24/55 A3=512 V4=300 127.0.0.3 B0=20
 *
 * An address starts a device; each probe after it is <kind><port>=<value>: B (°C, 1/16 steps),
 * F (FM175, °C), H (SHT10, °C/%RH), A and V (current and voltage channels, raw 0..65535).
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeviceStub {

	public static final int PORT = 5200;

	public final String ip;
	/** port -> kind letter (B, F, H, A, V) and the value(s) given for it */
	private final Map<Integer, String> kinds = new TreeMap<>();
	private final Map<Integer, double[]> values = new TreeMap<>();
	/** what "display configs!" shows; the set commands change it */
	public final Map<String, String> config = Collections.synchronizedMap(new TreeMap<>());
	/** every command received, as text or hex, in order */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	// stored alarm settings: sound {port, times, up1, up2, down1, down2}, light {port, down2, up1, up2, down1}
	private final int[] sound = new int[6];
	private final int[] light = new int[5];
	private final ServerSocket server;
	private volatile boolean stopped;
	/** false: connections are still taken, but nothing is answered */
	public volatile boolean answering = true;

	public DeviceStub(String ip, String... probes) throws IOException {
		this.ip = ip;
		for (String probe : probes) {
			set(probe);
		}
		config.put("device ipaddress", ip);
		config.put("device netmask", "255.255.255.0");
		config.put("device gateway", "127.0.0.1");
		config.put("host ipaddress", "0.0.0.0");
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(ip), PORT));
		Thread accept = new Thread(this::accept, "device " + ip);
		accept.setDaemon(true);
		accept.start();
	}

	/** Adds a probe or gives it a new value: <kind><port>=<value>, as on the command line. */
	public synchronized void set(String probe) {
		String[] kv = probe.split("=");
		int port = Integer.parseInt(kv[0].substring(1));
		kinds.put(port, kv[0].substring(0, 1).toUpperCase());
		values.put(port, Arrays.stream(kv[1].split("/")).mapToDouble(Double::parseDouble).toArray());
	}

	/** Stops listening and stops answering: open connections stay, silent, as a dead device's would. */
	public void stop() {
		stopped = true;
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	private void accept() {
		while (!stopped) {
			try {
				Socket client = server.accept();
				Thread t = new Thread(() -> serve(client), "device " + ip + " client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			byte[] buffer = new byte[1024];
			int size;
			while ((size = in.read(buffer)) != -1) {
				if (stopped || !answering) {
					continue;
				}
				byte[] command = Arrays.copyOf(buffer, size);
				byte[] reply;
				if ((command[0] & 0xFF) == 0xBB) {
					reply = binary(command);
				} else {
					// text commands take the device a moment: each reply comes as a chunk of its own
					Thread.sleep(100);
					reply = text(new String(command, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				}
				out.write(reply);
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
		}
	}

	private String text(String command) {
		commands.add(command);
		System.out.println(ip + " <- " + command);
		if (command.equals("call pritavia!")) {
			return "pritavia ready\r\n";
		}
		if (command.equals("display configs!")) {
			StringBuilder sb = new StringBuilder();
			for (String key : new String[] { "device ipaddress", "device netmask", "device gateway", "host ipaddress" }) {
				sb.append(key).append(':').append(config.get(key)).append("\r\n");
			}
			return sb.toString();
		}
		if (command.startsWith("set ") && command.contains(":")) {
			config.put(command.substring(4, command.indexOf(':')), command.substring(command.indexOf(':') + 1));
			return "ok\r\n";
		}
		if (command.equals("save configs!") || command.equals("device reset!")) {
			return "ok\r\n";
		}
		return "error\r\n";
	}

	private synchronized byte[] binary(byte[] c) {
		commands.add(hex(c));
		System.out.println(ip + " <- " + hex(c));
		int op = c[1] & 0xFF;
		int type = c.length > 2 ? c[2] & 0xFF : -1;
		if (op == 0x84) {
			return ports(type);
		}
		if (op == 0x80) {
			return readings(type);
		}
		if (op == 0x82 && type == 0x11) {
			byte[] r = reply(0x82, 0x11, 16);
			r[5] = (byte) sound[0];
			r[6] = (byte) sound[1];
			put(r, 7, sound[2]);
			put(r, 9, sound[3]);
			put(r, 11, sound[5]);
			put(r, 13, sound[4]);
			return r;
		}
		if (op == 0x82 && type == 0x04) {
			byte[] r = reply(0x82, 0x04, 16);
			r[13] = (byte) light[0];
			put(r, 5, light[1]);
			put(r, 7, light[2]);
			put(r, 9, light[3]);
			put(r, 11, light[4]);
			return r;
		}
		if (op == 0x81 && type == 0x11 && c.length >= 15) {
			sound[0] = c[5];
			sound[1] = c[6] & 0xFF;
			for (int i = 0; i < 4; i++) {
				sound[2 + i] = get(c, 7 + i * 2);
			}
			return reply(0x81, 0x55, 8);
		}
		if (op == 0x81 && type == 0x04 && c.length >= 16) {
			light[0] = get(c, 14);
			for (int i = 0; i < 4; i++) {
				light[1 + i] = get(c, 6 + i * 2);
			}
			return reply(0x81, 0x55, 8);
		}
		if (op == 0x83 && c.length >= 5) {
			// the buzzer switch: the command is printed above
			return reply(0x83, 0x55, 8);
		}
		return reply(op, 0xFF, 8);
	}

	/** bb84<type>: byte 3 the probe count, byte 5 the mask of used ports; for 16 each port's letter at i*8+7 */
	private byte[] ports(int type) {
		byte[] r = reply(0x84, type, type == 0x10 ? 72 : 8);
		for (int port : portsOf(type)) {
			r[3]++;
			r[5] |= 1 << port;
			if (type == 0x10) {
				r[port * 8 + 7] = (byte) kinds.get(port).charAt(0);
			}
		}
		return r;
	}

	/** bb80<type>: byte 3 the probe count, the probes' values in port order */
	private byte[] readings(int type) {
		List<Integer> ports = portsOf(type == 0x04 ? 0x03 : type == 0x05 ? 0x04 : type);
		int width = type == 0x05 ? 4 : 2;
		int first = type == 0x10 ? 5 : 4;
		byte[] r = reply(0x80, type, Math.max(8, first + ports.size() * width));
		r[3] = (byte) ports.size();
		r[4] = type == 0x10 ? (byte) ports.size() : r[4];
		for (int i = 0; i < ports.size(); i++) {
			double[] v = values.get(ports.get(i));
			int at = first + i * width;
			if (type == 0x00) {
				put(r, at, (int) Math.round(v[0] * 16));
			} else if (type == 0x04) {
				int whole = (int) Math.floor(v[0]);
				int sixteenths = (int) Math.round((v[0] - whole) * 16);
				r[at] = (byte) (whole + sixteenths / 16);
				r[at + 1] = (byte) ((sixteenths % 16) << 4);
			} else if (type == 0x05) {
				put(r, at, (int) Math.round((v[0] + 40) * 100));
				put(r, at + 2, humidityRaw(v[0], v[1]));
			} else {
				put(r, at, (int) v[0]);
			}
		}
		return r;
	}

	/** the 12-bit SHT10 reading whose compensated humidity at temperature t comes closest to rh */
	static int humidityRaw(double t, double rh) {
		int best = 0;
		double bestDiff = Double.MAX_VALUE;
		for (int raw = 0; raw < 4096; raw++) {
			double lin = -2.8e-6 * raw * raw + 0.0405 * raw - 4.0;
			double diff = Math.abs((t - 25) * (0.01 + 0.00008 * raw) + lin - rh);
			if (diff < bestDiff) {
				bestDiff = diff;
				best = raw;
			}
		}
		return best;
	}

	/** the used ports of one port-query type: 0 B, 3 F, 4 H, 16 A and V */
	private List<Integer> portsOf(int type) {
		List<Integer> ports = new ArrayList<>();
		for (Map.Entry<Integer, String> e : kinds.entrySet()) {
			String k = e.getValue();
			if (type == 0x00 && k.equals("B") || type == 0x03 && k.equals("F") || type == 0x04 && k.equals("H")
					|| type == 0x10 && (k.equals("A") || k.equals("V"))) {
				ports.add(e.getKey());
			}
		}
		return ports;
	}

	private static byte[] reply(int op, int type, int length) {
		byte[] r = new byte[length];
		r[0] = (byte) 0xBB;
		r[1] = (byte) op;
		r[2] = (byte) type;
		return r;
	}

	private static void put(byte[] r, int at, int value) {
		r[at] = (byte) (value >> 8);
		r[at + 1] = (byte) value;
	}

	private static int get(byte[] c, int at) {
		return (short) (((c[at] & 0xFF) << 8) | (c[at + 1] & 0xFF));
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	public static void main(String[] args) throws Exception {
		List<String> probes = new ArrayList<>();
		String ip = null;
		for (int i = 0; i <= args.length; i++) {
			if (i == args.length || Character.isDigit(args[i].charAt(0))) {
				if (ip != null) {
					new DeviceStub(ip, probes.toArray(new String[0]));
					System.out.println("device " + ip + " on port " + PORT + " with " + probes);
				}
				if (i < args.length) {
					ip = args[i];
					probes.clear();
				}
			} else {
				probes.add(args[i]);
			}
		}
		Thread.currentThread().join();
	}
}
