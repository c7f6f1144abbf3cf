/*
 * Stand-in for the Lorlador server, written from what LorladorConnection sends
 * and reads, for the tests and the example. It serves one account and keeps its
 * files in a local folder: subfolders are the Lorlador folders, files are the
 * Lorlador files. Paths and ids are opaque (each name hex-encoded).
 *
 * Start: LorladorServer PORT FOLDER USER PASSWORD
 */
package com.lorlador.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LorladorServer {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File root;
	private final String user;
	private final String password;
	private final Set<String> codes = new HashSet<String>();
	private final Set<String> tokens = new HashSet<String>();

	private LorladorServer(File root, String user, String password) {
		this.root = root;
		this.user = user;
		this.password = password;
	}

	public static HttpServer start(int port, File root, String user, String password) throws IOException {
		LorladorServer lorlador = new LorladorServer(root, user, password);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/1.0/", lorlador::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("Lorlador stand-in on http://localhost:" + args[0] + ", storage " + args[1]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String call = exchange.getRequestURI().getPath().substring("/1.0".length());
			Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
			if (call.equals("/login")) {
				Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
				if (user.equals(body.get("user")) && password.equals(body.get("password"))) {
					String code = UUID.randomUUID().toString();
					codes.add(code);
					send(exchange, 200, new JSONObject().put("authorization_code", code));
				} else {
					send(exchange, 200, new JSONObject().put("error", "Invalid user name or password"));
				}
			} else if (call.equals("/name-device")) {
				if (codes.remove(query.get("code"))) {
					String token = UUID.randomUUID().toString();
					tokens.add(token);
					send(exchange, 200, new JSONObject().put("access_token", token)
							.put("refresh_token", UUID.randomUUID().toString()));
				} else {
					send(exchange, 400, "Unknown authorization code");
				}
			} else if (!tokens.contains(query.get("access_token"))) {
				send(exchange, 401, "Unknown access token");
			} else if (call.startsWith("/directory")) {
				list(exchange, call.substring("/directory".length()));
			} else if (call.startsWith("/file/delete")) {
				File file = file(call.substring("/file/delete".length()));
				send(exchange, file.isFile() && file.delete() ? 200 : 404, "{}");
			} else if (call.startsWith("/file/")) {
				download(exchange, file(unhex(call.substring("/file/".length()))));
			} else if (call.equals("/file") && "POST".equals(exchange.getRequestMethod())) {
				upload(exchange);
			} else {
				send(exchange, 404, "No such call");
			}
		} finally {
			exchange.close();
		}
	}

	private void list(HttpExchange exchange, String path) throws IOException {
		File folder = file(path);
		if (!folder.isDirectory()) {
			send(exchange, 404, "No such folder");
			return;
		}
		File[] children = folder.listFiles();
		Arrays.sort(children);
		JSONArray entries = new JSONArray();
		for (File child : children) {
			String childPath = path + hex(child.getName());
			JSONObject entry = new JSONObject().put("name", child.getName()).put("path", childPath)
					.put("id", hex(childPath)).put("category", child.isDirectory() ? "folders" : "files");
			if (child.isFile()) {
				entry.put("size", child.length()).put("mime", Objects.requireNonNullElse(
						URLConnection.guessContentTypeFromName(child.getName()), "application/octet-stream"));
			}
			entries.put(entry);
		}
		send(exchange, 200, entries);
	}

	private void download(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "No such file");
			return;
		}
		byte[] content = Files.readAllBytes(file.toPath());
		Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
		if (!range.matches()) {
			send(exchange, 200, content);
			return;
		}
		int start = Integer.parseInt(range.group(1));
		int end = range.group(2).isEmpty() ? content.length - 1
				: Math.min(Integer.parseInt(range.group(2)), content.length - 1);
		exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
		send(exchange, 206, Arrays.copyOfRange(content, start, end + 1));
	}

	private void upload(HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		try {
			FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
				public String getCharacterEncoding() {
					return null;
				}

				public int getContentLength() {
					return -1;
				}

				public String getContentType() {
					return exchange.getRequestHeaders().getFirst("Content-Type");
				}

				public InputStream getInputStream() {
					return exchange.getRequestBody();
				}
			});
			while (items.hasNext()) {
				FileItemStream item = items.next();
				try (InputStream in = item.openStream()) {
					parts.put(item.getFieldName(), in.readAllBytes());
				}
			}
		} catch (FileUploadException e) {
			send(exchange, 400, e.getMessage());
			return;
		}
		File folder = file(parts.containsKey("path") ? new String(parts.get("path"), UTF_8) : "/");
		if (!folder.isDirectory()) {
			send(exchange, 404, "No such folder");
			return;
		}
		Files.write(new File(folder, new String(parts.get("filename"), UTF_8)).toPath(), parts.get("file"));
		send(exchange, 200, "{}");
	}

	/** The local file or folder of a Lorlador path, ex : "/4d75736963/736f6e672e6d7033" */
	private File file(String path) {
		File file = root;
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				file = new File(file, unhex(segment));
			}
		}
		return file;
	}

	private static String hex(String text) {
		return HexFormat.of().formatHex(text.getBytes(UTF_8));
	}

	private static String unhex(String hex) {
		return new String(HexFormat.of().parseHex(hex), UTF_8);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] keyValue = pair.split("=", 2);
				values.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
