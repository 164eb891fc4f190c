/*
 * Stand-in for the maker's server (a sign-in service and a relay that commands other machines are
 * not rebuilt here), on one loopback address:
 *  - the account web service on port 80: POST /WebRemoteAsmx/u/ServiceUserLogin.asmx/Registered
 *    and .../Login, with the encrypted form fields the app sends; it keeps the accounts as the
 *    encrypted values it receives;
 *  - the relay on port 16000: it hands an account's devices, given on its command line, one per
 *    connection, then relays bytes between the app and that device's port 5200.
 *
 *   java stubs/servers/ServerStub.java 127.0.0.1 alice=127.0.0.2,127.0.0.3
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerStub {

	/** UserEmail -> UserPwd, both as the app sent them (encrypted hex) */
	public final Map<String, String> accounts = new ConcurrentHashMap<>();
	/** relay accounts: user name -> its devices, and the next one to hand out */
	private final Map<String, List<String>> devices = new HashMap<>();
	private final Map<String, Integer> next = new ConcurrentHashMap<>();
	private final HttpServer web;
	private final ServerSocket relay;

	public ServerStub(String ip, String... relayAccounts) throws IOException {
		for (String account : relayAccounts) {
			String[] kv = account.split("=");
			devices.put(kv[0], Arrays.asList(kv[1].split(",")));
		}
		InetAddress address = InetAddress.getByName(ip);
		web = HttpServer.create(new InetSocketAddress(address, 80), 0);
		web.createContext("/WebRemoteAsmx/u/ServiceUserLogin.asmx/", this::call);
		web.start();
		relay = new ServerSocket();
		relay.setReuseAddress(true);
		relay.bind(new InetSocketAddress(address, 16000));
		daemon(this::accept);
	}

	public void stop() {
		web.stop(0);
		try {
			relay.close();
		} catch (IOException e) {
		}
	}

	private void call(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String user = form.getOrDefault("UserEmail", ""), pass = form.getOrDefault("UserPwd", "");
		String answer;
		if (call.equals("Registered")) {
			boolean complete = !user.isEmpty() && !pass.isEmpty();
			for (String field : new String[] { "Name", "Phone", "CompanyName" }) {
				complete &= !form.getOrDefault(field, "").isEmpty();
			}
			answer = !complete ? "-1" : accounts.putIfAbsent(user, pass) != null ? "11" : "1";
		} else if (call.equals("Login")) {
			answer = !accounts.containsKey(user) ? "-1" : accounts.get(user).equals(pass) ? "1" : "0";
		} else {
			answer = "0";
		}
		System.out.println("server " + call + " -> " + answer);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private void accept() {
		while (true) {
			try {
				Socket app = relay.accept();
				daemon(() -> serve(app));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket app) {
		try {
			InputStream in = app.getInputStream();
			OutputStream out = app.getOutputStream();
			byte[] buffer = new byte[4096];
			out.write("relay ready\r\n".getBytes(StandardCharsets.UTF_8));
			if (in.read() != 0x65) {
				app.close();
				return;
			}
			out.write("login please\r\n".getBytes(StandardCharsets.UTF_8));
			String login = new String(buffer, 0, Math.max(0, in.read(buffer)), StandardCharsets.UTF_8);
			String user = "";
			for (String line : login.split("\r\n")) {
				if (line.startsWith("user name:")) {
					user = line.substring("user name:".length());
				}
			}
			if (login.contains("ResetLogin")) {
				next.put(user, 0);
			}
			List<String> own = devices.getOrDefault(user, Arrays.asList());
			int index = next.getOrDefault(user, 0);
			if (index >= own.size()) {
				out.write("no device left\r\n".getBytes(StandardCharsets.UTF_8));
				app.close();
				return;
			}
			next.put(user, index + 1);
			Socket device = new Socket(own.get(index), 5200);
			System.out.println("relay " + user + " -> " + own.get(index));
			out.write(("device ipaddress:" + own.get(index) + "\r\n").getBytes(StandardCharsets.UTF_8));
			daemon(() -> pipe(device, app));
			pipe(app, device);
		} catch (IOException e) {
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buffer = new byte[4096];
			int size;
			while ((size = in.read(buffer)) != -1) {
				out.write(buffer, 0, size);
				out.flush();
			}
		} catch (IOException e) {
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		new ServerStub(args[0], Arrays.copyOfRange(args, 1, args.length));
		System.out.println("server on " + args[0] + ": web service port 80, relay port 16000");
		Thread.currentThread().join();
	}
}
