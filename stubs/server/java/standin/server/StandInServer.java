// Stand-in for the app's server: a small in-memory replacement (HTTP servlets here, chat and media
// sockets in Rooms) so the app can be run and tested on this machine; not the real server.
package standin.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * StandInServer.start(host) listens on host (HTTP 80, chat 9056, media 9076); stop() closes it all.
 * main(args) runs it on args[0] (default 127.0.0.1) until the process is killed.
 */
public class StandInServer {

	static final int HttpPort = 80;
	static final int MaxChannelMembers = 20;
	static final Gson gson = new Gson();

	/** Field names as in the app's UserEntity; password and push token never leave the server. */
	static class User {
		long id;
		String user_phone_number, user_device, user_name, user_nickname, user_picture, ifkey;
		transient String user_pw, fms_token;
		Boolean nochannel = false, forbidden = false;
	}

	/** Field names as in the app's ChannelsEntity. */
	static class Channel {
		long id;
		boolean channel_public;
		long channel_number;
		String channel_title, channel_pw;
		long channel_creator;
		transient Set<Long> members = new HashSet<Long>();
	}

	/** Field names as in the app's ResponseMessageEntity. */
	static class Message {
		int code;
		String msg;

		Message(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}
	}

	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private final Map<Long, Channel> channels = new LinkedHashMap<Long, Channel>();
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private long lastPictureId;
	private HttpServer http;
	private ExecutorService executor;
	private Rooms rooms;

	public static StandInServer start(String host) throws IOException {
		StandInServer server = new StandInServer();
		server.executor = Executors.newCachedThreadPool(r -> daemon(r, "standin-http"));
		server.http = HttpServer.create(new InetSocketAddress(host, HttpPort), 0);
		server.http.createContext("/", server::handle);
		server.http.setExecutor(server.executor);
		// The dispatcher thread takes its daemon flag from the thread that starts it.
		Thread starter = daemon(server.http::start, "standin-start");
		starter.start();
		try {
			starter.join();
			server.rooms = new Rooms(host);
		} catch (InterruptedException | IOException e) {
			server.stop();
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
		return server;
	}

	public void stop() {
		if (http != null) http.stop(0);
		if (executor != null) executor.shutdownNow();
		if (rooms != null) rooms.close();
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		start(host);
		System.out.println("stand-in server on " + host + " (http " + HttpPort + ", chat " + Rooms.ChatPort + ", media " + Rooms.MediaPort + ")");
		Thread.currentThread().join();
	}

	static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/userpicture/")) {
				byte[] data;
				synchronized (this) {
					data = pictures.get(path.substring("/userpicture/".length()));
				}
				reply(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data, "image/jpeg");
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			Map<String, String> params = new HashMap<String, String>();
			Map<String, byte[]> parts = new HashMap<String, byte[]>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				parseMultipart(body, type, params, parts);
			else
				parseForm(new String(body, StandardCharsets.UTF_8), params);

			int at = path.indexOf("/servlet/");
			Object answer = null;
			if (at >= 0) {
				synchronized (this) {
					answer = servlet(path.substring(at + "/servlet/".length()), params, parts);
				}
			}
			if (answer == null)
				reply(exchange, 404, new byte[0], "text/plain");
			else
				reply(exchange, 200, gson.toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** One servlet call: a ResponseMessageEntity, the channel list, or null for an unknown path. */
	private Object servlet(String name, Map<String, String> p, Map<String, byte[]> parts) {
		User user;
		switch (name) {
			case "users/join":
				if (p.get("phone") == null || p.get("phone").isEmpty() || p.get("password") == null)
					return new Message(404, "phone and password needed");
				if (userByPhone(p.get("phone")) != null)
					return new Message(202, "phone already registered");
				user = new User();
				user.id = users.size() + 1;
				user.user_phone_number = p.get("phone");
				user.user_device = p.get("device");
				user.user_pw = p.get("password");
				user.user_nickname = p.get("nickname");
				user.user_name = p.get("name");
				user.ifkey = UUID.randomUUID().toString().replace("-", "");
				users.put(user.id, user);
				return new Message(200, gson.toJson(user));
			case "users/login":
				user = userByPhone(p.get("phone"));
				if (user == null || !user.user_pw.equals(p.get("password")))
					return new Message(203, "wrong phone or password");
				if (p.get("device") != null) user.user_device = p.get("device");
				return new Message(200, gson.toJson(user));
			case "users/UpdateNickname":
				if ((user = userByKey(p)) == null) return new Message(203, "unknown user");
				user.user_nickname = p.get("nickname");
				return new Message(200, user.user_nickname);
			case "users/updatefmstoken":
				if ((user = userByKey(p)) == null) return new Message(203, "unknown user");
				user.fms_token = p.get("token");
				return new Message(200, "");
			case "users/UploadPicture": {
				if ((user = userByKey(p)) == null) return new Message(203, "unknown user");
				// http-request's part(name, File) sends no file name: the picture is the field
				// UsersOperator names "picture".
				byte[] data = parts.get("picture");
				if (data == null || data.length == 0) return new Message(404, "no picture part");
				user.user_picture = user.id + "_" + (++lastPictureId) + ".jpg";
				pictures.put(user.user_picture, data);
				return new Message(200, user.user_picture);
			}
			case "channels/list": {
				boolean joined = "1".equals(p.get("joined"));
				List<Channel> list = new ArrayList<Channel>();
				for (Channel channel : channels.values())
					if (!joined || channel.members.contains(number(p.get("uid")))) list.add(channel);
				return list;
			}
			case "channels/createchannel": {
				if ((user = userByKey(p)) == null) return new Message(203, "unknown user");
				long number = number(p.get("number"));
				if (number <= 0 || p.get("title") == null) return new Message(404, "number and title needed");
				for (Channel channel : channels.values())
					if (channel.channel_number == number) return new Message(202, "number taken");
				Channel channel = new Channel();
				channel.id = channels.size() + 1;
				channel.channel_number = number;
				channel.channel_title = p.get("title");
				channel.channel_pw = p.get("pass") == null ? "" : p.get("pass");
				channel.channel_public = channel.channel_pw.isEmpty();
				channel.channel_creator = user.id;
				channels.put(channel.id, channel);
				return new Message(200, "" + channel.id);
			}
			case "channels/joinchannel": {
				user = users.get(number(p.get("user_id")));
				Channel channel = channels.get(number(p.get("channel_id")));
				if (user == null || channel == null) return new Message(203, "unknown user or channel");
				if (!channel.members.contains(user.id) && channel.members.size() >= MaxChannelMembers)
					return new Message(411, "channel is full");
				channel.members.add(user.id);
				return new Message(200, "" + channel.id);
			}
			case "channels/logout":
			case "sendfcmpublish":
				// No push service behind the stand-in: the publish notice goes nowhere.
				return new Message(200, "");
			default:
				return null;
		}
	}

	private User userByPhone(String phone) {
		for (User user : users.values())
			if (user.user_phone_number.equals(phone)) return user;
		return null;
	}

	private User userByKey(Map<String, String> p) {
		User user = users.get(number(p.get("uid")));
		return user != null && user.ifkey.equals(p.get("ifkey")) ? user : null;
	}

	private static long number(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/**
	 * multipart/form-data: parts after "--boundary" lines, each with headers, an empty line and the
	 * content up to CRLF "--boundary"; "--boundary--" ends the body.
	 */
	private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> parts) {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!boundary.find()) return;
		// Latin-1 keeps one char per byte; the leading CRLF lets the first "--boundary" match like
		// the others, so text position i is body position i - 2.
		String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "\r\n--" + boundary.group(1);
		int at = text.indexOf(delimiter);
		while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
			int lineEnd = text.indexOf("\r\n", at + delimiter.length());
			int headersEnd = lineEnd < 0 ? -1 : text.indexOf("\r\n\r\n", lineEnd);
			int next = headersEnd < 0 ? -1 : text.indexOf(delimiter, headersEnd + 4);
			if (next < 0) return;
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(text.substring(lineEnd, headersEnd));
			int start = headersEnd + 4 - 2;
			if (name.find()) {
				parts.put(name.group(1), Arrays.copyOfRange(body, start, next - 2));
				params.put(name.group(1), new String(body, start, next - 2 - start, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}
}
