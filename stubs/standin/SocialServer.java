/*
 * Replacement for the app's +Social server (which can't be had here): a small working server on
 * 127.0.0.1 port 80, path /Ejemplo1/TestVideos1, speaking the app's protocol with the app's own
 * Encryption and Valid. Users with their keys, text messages and shared videos are kept in
 * memory. Started and stopped from code; stubs/hosts points media.example and player.example here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.MultipartStream;

import ralvora.video.player.Encryption;
import ralvora.video.player.OptionsFile;
import ralvora.video.player.OptionsImage;
import ralvora.video.player.Valid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Handles every request under one context. The query parameter d is decrypted with
 * Encryption.desencripta and split into pairs, and tx picks the action. Every action except
 * register needs useri and pass to match a stored key. Register issues a random UUID key.
 * Sendaddvideo stores the multipart parts userfile1 and userfile2 under the id taken from msg.
 * Videoslist and send read or append that in-memory state, and video and videoimage return the
 * stored bytes. Any other request gets a 404.
 */
public class SocialServer implements HttpHandler {
	/** A shared video: its title, description, bytes and thumbnail JPEG. */
	public static class Shared {
		public String title, des;
		public byte[] video, image;
	}

	public final Map<String, String> keys = new HashMap<String, String>();
	public final Map<String, Shared> videos = new LinkedHashMap<String, Shared>();
	/** Text messages kept for their receiver: {from, to, text}. */
	public final List<String[]> messages = new ArrayList<String[]>();
	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/Ejemplo1/TestVideos1", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s);
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = pairs(ex.getRequestURI().getRawQuery());
		Map<String, String> r = pairs(Encryption.desencripta(q.containsKey("d") ? q.get("d") : ""));
		Map<String, byte[]> parts = parts(ex);
		String tx = r.get("tx"), useri = r.get("useri"), msg = r.get("msg");
		boolean known = useri != null && keys.containsKey(useri) && keys.get(useri).equals(r.get("pass"));
		if ("register".equals(tx)) {
			if (useri == null || keys.containsKey(useri)) {
				reply(ex, "register", "valid=0");
			} else {
				String key = UUID.randomUUID().toString();
				keys.put(useri, key);
				// key, useri and nick travel URL-encoded twice more, as the app decodes them
				reply(ex, "register", "valid=1&key=" + enc(enc(enc(key))) + "&useri=" + enc(enc(enc(useri)))
						+ "&nick=" + enc(enc(enc(msg))));
			}
		} else if ("videoslist".equals(tx)) {
			StringBuilder rows = new StringBuilder();
			for (Map.Entry<String, Shared> e : videos.entrySet()) {
				rows.append(rows.length() > 0 ? "&" : "").append("id=").append(enc(e.getKey())).append("&data=")
						.append(enc(OptionsFile.TAG_TITLEVIDEO1 + e.getValue().title + OptionsFile.TAG_TITLEVIDEO2
								+ OptionsFile.TAG_DESVIDEO1 + e.getValue().des + OptionsFile.TAG_DESVIDEO2));
			}
			reply(ex, "videoslist", known ? "valid=1&msg=" + enc(rows.toString()) : "valid=0");
		} else if ("sendaddvideo".equals(tx)) {
			String id = OptionsImage.getIdPathVideo(msg);
			boolean ok = known && id.length() > 0 && parts.containsKey("userfile1") && parts.containsKey("userfile2");
			if (ok) {
				Shared v = new Shared();
				v.title = OptionsImage.getTitlePathVideo(msg);
				v.des = OptionsImage.getDesPathVideo(msg);
				v.video = parts.get("userfile1");
				v.image = parts.get("userfile2");
				videos.put(id, v);
			}
			reply(ex, "sendadd", ok ? "valid=1" : "valid=0");
		} else if ("send".equals(tx)) {
			if (known) {
				messages.add(new String[]{useri, r.get("usero"), msg});
			}
			reply(ex, "send", known ? "valid=1" : "valid=0");
		} else if (("videoimage".equals(tx) || "video".equals(tx)) && known && videos.containsKey(msg)) {
			Shared v = videos.get(msg);
			send(ex, 200, "videoimage".equals(tx) ? v.image : v.video);
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	private static Map<String, String> pairs(String s) {
		Map<String, String> m = new HashMap<String, String>();
		for (String[] p : Valid.getMsg(s == null ? "" : s)) {
			m.put(p[0], p[1]);
		}
		return m;
	}

	private static Map<String, byte[]> parts(HttpExchange ex) throws IOException {
		Map<String, byte[]> m = new HashMap<String, byte[]>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/")) return m;
		byte[] boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim().getBytes("ISO-8859-1");
		MultipartStream in = new MultipartStream(ex.getRequestBody(), boundary, 4096, null);
		for (boolean next = in.skipPreamble(); next; next = in.readBoundary()) {
			String headers = in.readHeaders();
			int i = headers.indexOf("name=\"") + 6;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.readBodyData(body);
			m.put(headers.substring(i, headers.indexOf('"', i)), body.toByteArray());
		}
		return m;
	}

	/** A reply level R = tx=enc(inner), sent as Encryption.encripta(enc(R)). */
	private static void reply(HttpExchange ex, String tx, String inner) throws IOException {
		send(ex, 200, Encryption.encripta(enc(tx + "=" + enc(inner))).getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
