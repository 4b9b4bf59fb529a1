// Stand-in for the app's server: the chat and media sockets of a small in-memory replacement so the
// app can be run and tested on this machine; not the real server.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

/**
 * Every op travels as "ws_op" + JSON + Delimiter. A chat connection is a member of the channel its
 * last op 1 named; a media connection belongs to the user and channel of its last op 2. Only the
 * member holding a channel (granted by 20 or 41) has its media bytes passed on, unchanged, to the
 * other media connections of that channel; other media bytes are read for ops and dropped.
 */
class Rooms {

	static final int ChatPort = 9056;
	static final int MediaPort = 9076;
	static final String OpPrefix = "ws_op";
	static final String Delimiter = "\r\ndelim\r\n";
	private static final byte[] End = new byte[0];

	static class ChatConn {
		Socket socket;
		JsonObject user;
		long uid = -1;
		String cid = "";
	}

	static class MediaConn {
		Socket socket;
		long uid = -1;
		String cid = "";
		// Bounded, so a listener that stops reading loses its own audio and never stalls the talker.
		BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>(512);
	}

	private final ServerSocket chatServer;
	private final ServerSocket mediaServer;
	private final List<ChatConn> chats = new CopyOnWriteArrayList<ChatConn>();
	private final List<MediaConn> medias = new CopyOnWriteArrayList<MediaConn>();
	private final Map<String, ChatConn> holders = new HashMap<String, ChatConn>();
	private final Set<String> emergencies = new HashSet<String>();

	Rooms(String host) throws IOException {
		InetAddress address = InetAddress.getByName(host);
		chatServer = new ServerSocket(ChatPort, 50, address);
		try {
			mediaServer = new ServerSocket(MediaPort, 50, address);
		} catch (IOException e) {
			chatServer.close();
			throw e;
		}
		StandInServer.daemon(() -> accept(chatServer, true), "standin-chat").start();
		StandInServer.daemon(() -> accept(mediaServer, false), "standin-media").start();
	}

	void close() {
		quietClose(chatServer);
		quietClose(mediaServer);
		for (ChatConn c : chats) quietClose(c.socket);
		for (MediaConn m : medias) quietClose(m.socket);
	}

	private void accept(ServerSocket server, boolean chat) {
		try {
			while (true) {
				Socket socket = server.accept();
				if (chat) {
					ChatConn c = new ChatConn();
					c.socket = socket;
					chats.add(c);
					StandInServer.daemon(() -> readChat(c), "standin-chat-conn").start();
				} else {
					MediaConn m = new MediaConn();
					m.socket = socket;
					medias.add(m);
					StandInServer.daemon(() -> readMedia(m), "standin-media-in").start();
					StandInServer.daemon(() -> writeMedia(m), "standin-media-out").start();
				}
			}
		} catch (IOException e) {
			// closed by close()
		}
	}

	private void readChat(ChatConn c) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			// The delimiter's "delim" line and empty lines carry no prefix and are skipped.
			while ((line = reader.readLine()) != null) {
				JsonObject op = line.startsWith(OpPrefix) ? parse(line.substring(OpPrefix.length())) : null;
				if (op != null) onChatOp(c, op);
			}
		} catch (IOException e) {
			// connection lost
		} finally {
			synchronized (this) {
				chats.remove(c);
				leave(c);
			}
			quietClose(c.socket);
		}
	}

	private synchronized void onChatOp(ChatConn c, JsonObject op) {
		int code = op.has("code") ? op.get("code").getAsInt() : 0;
		String cid = text(op, "cid");
		boolean holds = !c.cid.isEmpty() && holders.get(c.cid) == c;
		switch (code) {
			case 1:
				if (op.get("user") instanceof JsonObject) {
					c.user = op.getAsJsonObject("user");
					c.uid = c.user.has("id") ? c.user.get("id").getAsLong() : -1;
				}
				enter(c, cid);
				break;
			case 20:
				if (c.cid.isEmpty() || (holders.get(c.cid) != null && !holds)) {
					send(c, op(22, c));
				} else {
					holders.put(c.cid, c);
					send(c, op(21, c));
					toOthers(c, talkerOp(11, c, op));
				}
				break;
			case 41:
				if (c.cid.isEmpty() || (emergencies.contains(c.cid) && !holds)) {
					send(c, op(44, c));
				} else {
					// An emergency takes the channel even from a member who is talking.
					holders.put(c.cid, c);
					emergencies.add(c.cid);
					send(c, op(43, c));
					toOthers(c, talkerOp(41, c, op));
				}
				break;
			case 12:
			case 42:
			case 13:
				if (holds) {
					release(c.cid);
					toOthers(c, withUser(op, c));
				}
				break;
			case 19:
				if (holds) toOthers(c, op);
				break;
			case 33:
			case 51: {
				JsonObject reply = op(code, c);
				JsonArray users = new JsonArray();
				for (ChatConn m : members(c.cid))
					if (m.user != null) users.add(m.user);
				reply.add("chUserInfo", users);
				send(c, reply);
				break;
			}
			case 52:
				if (cid.isEmpty() || !op.has("indiUid")) break;
				// The requester moves to the private channel first, with its media connection.
				enter(c, cid);
				for (MediaConn m : medias)
					if (m.uid == c.uid) m.cid = cid;
				for (ChatConn m : chats)
					if (m != c && m.uid == op.get("indiUid").getAsLong()) send(m, withUser(op, c));
				break;
			default:
				// 0 keeps the connection alive; other codes mean nothing here.
				break;
		}
	}

	/** Puts c in cid, leaving its former channel: 32 with the count to all, 34 to the others. */
	private void enter(ChatConn c, String cid) {
		if (!cid.equals(c.cid)) leave(c);
		c.cid = cid;
		if (cid.isEmpty()) return;
		List<ChatConn> members = members(cid);
		JsonObject count = op(32, c);
		count.addProperty("chUs", members.size());
		for (ChatConn m : members) send(m, count);
		JsonObject entered = withUser(op(34, c), c);
		entered.addProperty("chUs", members.size());
		toOthers(c, entered);
	}

	/** Takes c out of its channel: 12 if it held it, then 35 and 32 to the rest. */
	private void leave(ChatConn c) {
		if (c.cid.isEmpty()) return;
		if (holders.get(c.cid) == c) {
			release(c.cid);
			toOthers(c, withUser(op(12, c), c));
		}
		JsonObject left = withUser(op(35, c), c);
		JsonObject count = op(32, c);
		String cid = c.cid;
		c.cid = "";
		List<ChatConn> rest = members(cid);
		left.addProperty("chUs", rest.size());
		count.addProperty("chUs", rest.size());
		for (ChatConn m : rest) {
			send(m, left);
			send(m, count);
		}
	}

	private void release(String cid) {
		holders.remove(cid);
		emergencies.remove(cid);
	}

	private List<ChatConn> members(String cid) {
		List<ChatConn> list = new ArrayList<ChatConn>();
		for (ChatConn m : chats)
			if (!cid.isEmpty() && cid.equals(m.cid)) list.add(m);
		return list;
	}

	private static JsonObject op(int code, ChatConn c) {
		JsonObject op = new JsonObject();
		op.addProperty("code", code);
		op.addProperty("cid", c.cid);
		return op;
	}

	/** The op as sent, with the sender's user when it carries none. */
	private static JsonObject withUser(JsonObject op, ChatConn c) {
		JsonObject copy = op.deepCopy();
		if (!(copy.get("user") instanceof JsonObject) && c.user != null) copy.add("user", c.user);
		return copy;
	}

	/** Who talks and how: user, speed, earphone, Bluetooth and address of the request. */
	private static JsonObject talkerOp(int code, ChatConn c, JsonObject request) {
		JsonObject op = op(code, c);
		for (String key : new String[]{"user", "spd", "ear", "blu", "address"}) {
			JsonElement value = request.get(key);
			if (value != null && !value.isJsonNull()) op.add(key, value);
		}
		return withUser(op, c);
	}

	private void toOthers(ChatConn c, JsonObject op) {
		for (ChatConn m : members(c.cid))
			if (m != c) send(m, op);
	}

	private static void send(ChatConn c, JsonObject op) {
		byte[] bytes = (OpPrefix + StandInServer.gson.toJson(op) + Delimiter).getBytes(StandardCharsets.UTF_8);
		synchronized (c) {
			try {
				OutputStream out = c.socket.getOutputStream();
				out.write(bytes);
				out.flush();
			} catch (IOException e) {
				quietClose(c.socket);
			}
		}
	}

	private void readMedia(MediaConn m) {
		byte[] buffer = new byte[4096];
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		try {
			InputStream in = m.socket.getInputStream();
			int read;
			while ((read = in.read(buffer)) > 0) {
				List<MediaConn> listeners = null;
				synchronized (this) {
					ChatConn holder = holders.get(m.cid);
					if (!m.cid.isEmpty() && holder != null && holder.uid == m.uid) {
						listeners = new ArrayList<MediaConn>();
						for (MediaConn other : medias)
							if (other != m && m.cid.equals(other.cid)) listeners.add(other);
					}
				}
				if (listeners != null) {
					byte[] chunk = Arrays.copyOf(buffer, read);
					for (MediaConn other : listeners) other.queue.offer(chunk);
				} else {
					pending.write(buffer, 0, read);
					readMediaOps(m, pending);
				}
			}
		} catch (IOException e) {
			// connection lost
		} finally {
			medias.remove(m);
			m.queue.clear();
			m.queue.offer(End);
			quietClose(m.socket);
		}
	}

	/** Takes the complete ops out of what a non-holder sent (2 places the connection). */
	private void readMediaOps(MediaConn m, ByteArrayOutputStream pending) {
		byte[] bytes = pending.toByteArray();
		// Latin-1 keeps one char per byte, so string positions are byte positions.
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		int at = 0;
		while (true) {
			int start = text.indexOf(OpPrefix, at);
			int end = start < 0 ? -1 : text.indexOf(Delimiter, start);
			if (end < 0) {
				// Keeps a started op, or a tail that could begin the prefix.
				at = start >= 0 ? start : Math.max(at, text.length() - OpPrefix.length() + 1);
				break;
			}
			JsonObject op = parse(new String(bytes, start + OpPrefix.length(), end - start - OpPrefix.length(), StandardCharsets.UTF_8));
			at = end + Delimiter.length();
			if (op != null && op.has("code") && op.get("code").getAsInt() == 2) {
				synchronized (this) {
					if (op.get("user") instanceof JsonObject && op.getAsJsonObject("user").has("id"))
						m.uid = op.getAsJsonObject("user").get("id").getAsLong();
					m.cid = text(op, "cid");
				}
			}
		}
		pending.reset();
		if (bytes.length - at < 65536) pending.write(bytes, at, bytes.length - at);
	}

	private void writeMedia(MediaConn m) {
		try {
			OutputStream out = m.socket.getOutputStream();
			for (byte[] chunk = m.queue.take(); chunk != End; chunk = m.queue.take()) {
				out.write(chunk);
				out.flush();
			}
		} catch (IOException | InterruptedException e) {
			quietClose(m.socket);
		}
	}

	private static JsonObject parse(String json) {
		try {
			JsonElement element = JsonParser.parseString(json);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String text(JsonObject op, String key) {
		JsonElement value = op.get(key);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static void quietClose(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (IOException e) { /* already closed */ }
	}
}
