/*
 * A client for a remote file store, spoken to over HTTP. The constructor logs in with a username
 * and password to get an authorization code, then trades that code at the name-device endpoint for
 * an access token kept in the instance. Each later listing, download, upload and delete request
 * adds that token to its URL as a query parameter. Readable paths such as
 * /SoppGame/MyFirstSong.mp3 are turned into server paths by starting at the root "/", listing each
 * directory with fetchFileDescriptors and matching the next segment by name. Unexpected status
 * codes become RequestErrorException.
 */
package com.lorlador;

import com.lorlador.exceptions.NetworkUnavailableExeption;
import com.lorlador.exceptions.RequestErrorException;
import com.restfb.json.JsonArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class LorladorConnection {

	/**
	 * Assigned only by deviceName, which the constructor calls; if deviceName fails the
	 * constructor throws, so any constructed instance has this set before the other requests
	 * append it to their URLs.
	 */
	String accessToken;
	String refreshToken;
	/**
	 * Sent in the User-Agent header built by prepareConnection and by the two multipart uploads.
	 */
	private static final String MANIFESTED_VERSION_NAME = "1.3.1";

	/**
	 * Resolves a human readable Lorlador path segment by segment.
	 * 
	 * @param lorladorHumanPath
	 *            ex : /SoppGame/MyFirstSong.mp3
	 * @return the Lorlador path of the last element of lorladorHumanPath, or "/"
	 *         if the path has no elements
	 */
	protected String resolve (String lorladorHumanPath) throws IOException,
			InterruptedException, RequestErrorException,
			NetworkUnavailableExeption {
		// Walks from the root, one listing request per non-empty segment, moving to the server
		// path of the entry whose name matches. Empty segments from leading, doubled or trailing
		// slashes are skipped, so "", "/" and "//" all return "/". For example
		// "/SoppGame/MyFirstSong.mp3" splits into "", "SoppGame" and "MyFirstSong.mp3": the root
		// is listed, then the path of SoppGame is listed. The whole listing is scanned even after
		// a match, so a second entry with the same name throws, as does having no match.
		String output = "/";
		String[] segments = lorladorHumanPath.split("/");
		for (String segment : segments) {
			if (!"".equals(segment)) {
				boolean found = false;
				for (LorladorFile f : fetchFileDescriptors(output))
				{	
					if (segment.equals(f.getName())) { 
						if (!found) {
							output = f.getPath();
							found = true;
						} else {
							throw new RuntimeException(
									"Duplicate file descriptor (" + segment
											+ ") in " + lorladorHumanPath);
						}
					}
				}
				if (!found) {
					throw new RuntimeException(
							"No such file descriptor (" + segment + ") in " + lorladorHumanPath);
				}
			}
		}
		return output;
	}
	
	public LorladorConnection (String username, String password) throws IOException,
			RequestErrorException, JSONException {
		// login must come first because deviceName needs the authorization code it returns;
		// deviceName is also what stores the tokens.
		String authorizationCode = login(username, password);
		
		boolean success = deviceName(authorizationCode, "API JAVA");
		
		if (success == false)
		{
			throw new RuntimeException("Login failed");
		}
	}
	
	public List<LorladorFile> ls(String path) throws IOException,
			InterruptedException, RequestErrorException,
			NetworkUnavailableExeption
	{
		// The readable path is resolved first, so "/" lists the root and an unknown segment throws
		// before the final listing.
		return fetchFileDescriptors(resolve(path));
	}

	/**
	 * Resolves a human readable Lorlador path segment by segment.
	 * 
	 * @param lorladorHumanPath
	 *            ex : /SoppGame/MyFirstSong.mp3
	 * @return the descriptor of the last element of lorladorHumanPath, or null
	 *         if the path has no elements
	 */
	protected LorladorFile resolveFileDescriptor (String lorladorHumanPath)
			throws IOException, InterruptedException, RequestErrorException,
			NetworkUnavailableExeption {
		// Same walk as resolve, but it keeps the matched descriptor rather than only its path. It
		// returns null when the path has no non-empty segments, so callers that dereference the
		// result need a path that names at least one entry.
		LorladorFile output = null;
		String currentFilePath = "/";
		String[] segments = lorladorHumanPath.split("/");
		for (String segment : segments) {
			if (!"".equals(segment)) {
				boolean found = false;
				for (LorladorFile f : fetchFileDescriptors(currentFilePath))
				{	
					if (segment.equals(f.getName())) { 
						if (!found) {
							output = f;
							currentFilePath = f.getPath();
							found = true;
						} else {
							throw new RuntimeException(
									"Duplicate file descriptor (" + segment
											+ ") in " + lorladorHumanPath);
						}
					}
				}
				if (!found) {
					throw new RuntimeException(
							"No such file descriptor (" + segment + ") in " + lorladorHumanPath);
				}
			}
		}
		return output;
	}
	
	/**
	 * Lists the contents of a Lorlador directory.
	 * 
	 * @param lorladorAbsolutePath
	 *            Lorlador path of the directory, ex : "C4665724002840k4F1F33"
	 * @return one LorladorFile per entry of the JSON array returned by the
	 *         server
	 */
	protected List<LorladorFile> fetchFileDescriptors(String lorladorAbsolutePath)
			throws IOException, InterruptedException, RequestErrorException,
			NetworkUnavailableExeption {

		final List<LorladorFile> values = new ArrayList<LorladorFile>();
		
		StringBuilder urlToGetDirectoryJSON = new StringBuilder();
		// The URL is the base URL, then /1.0/directory, then the encoded server path appended
		// directly, then the token. For a path "/x", urlEncodeSegments gives "/x/", so the URL
		// ends in /1.0/directory/x/?access_token=....
		urlToGetDirectoryJSON.append(getServerUrl()).append("/1.0")
				.append("/directory")
				.append(LorladorConnection.urlEncodeSegments(lorladorAbsolutePath))
				.append("?").append("access_token").append("=")
				.append(accessToken);


		HttpURLConnection urlc = null;

		try {
			URL url = new URL(urlToGetDirectoryJSON.toString());
			urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestMethod("GET");
			prepareConnection(urlc);

			int responseCode = urlc.getResponseCode();

			// Only 200 is parsed; the body must be a JSON array, and each element is wrapped as
			// one LorladorFile in server order. Any other code throws, and the finally block
			// disconnects in both cases.
			if (responseCode == 200) {
				JsonArray array = new JsonArray(IOUtils.toString(urlc
						.getInputStream()));
				for (int i = 0; i < array.length(); i++) {
					values.add(new LorladorFile(array.getJsonObject(i)));
				}
			} else {
				throw new RequestErrorException("http response code: "
						+ responseCode);
			}

		} finally {
			if (urlc != null)
				urlc.disconnect();
		}
		return values;
	}
	
	
	public void cp(String lorladorSourcePath, File localFilesystemDestination)
			throws RequestErrorException, IOException, InterruptedException,
			NetworkUnavailableExeption {
		LorladorFile sourceMetaData = resolveFileDescriptor(lorladorSourcePath);
		// getSize throws for entries that are not files, so a directory source fails here before
		// any request is made.
		String fileUrl = fileUrlBuilderUtil(sourceMetaData.getId(), sourceMetaData.getMimeType(), sourceMetaData.getSize());
		// When the destination is an existing directory, the file is written inside it under the
		// source's name.
		if (localFilesystemDestination.exists() && localFilesystemDestination.isDirectory()) {
			localFilesystemDestination = new File(localFilesystemDestination, sourceMetaData.getName());
		}
		// An existing file is never overwritten. The message only says whether its length matches
		// the source size.
		if (localFilesystemDestination.exists()) {
			throw new IOException("Destination (" + ((sourceMetaData.getSize() == localFilesystemDestination.length())?"same size" : "different size") + ") already exists");
		}

		HttpURLConnection urlc = null;

		try {
			URL url = new URL(fileUrl);
			urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestMethod("GET");
			prepareConnection(urlc);
			
			// Asks for the whole file from byte 0 as a range, which is why the check below expects
			// 206 rather than 200.
			urlc.setRequestProperty("Range", "bytes=0-");

			int responseCode = urlc.getResponseCode();
			System.out.println("get directory response code: "+responseCode);

			// The ranged request is answered with 206 Partial Content
			if (responseCode == 206) {
				// Streams the body straight into a newly created file; both streams are closed
				// once the copy finishes.
				InputStream inputStream = urlc.getInputStream();
				OutputStream output = new FileOutputStream(localFilesystemDestination);
				IOUtils.copy(inputStream, output);
				inputStream.close();
				output.close();
			} else {
				throw new RequestErrorException("http response code: "
						+ responseCode);
			}

		} finally {
			if (urlc != null)
				urlc.disconnect();
		}
	}

	/**
	 * Uploads a local file to Lorlador
	 * 
	 * @param file
	 * @param pathToLorladorDestinationDirectory
	 *            ex : /SoppGame
	 * @throws IOException
	 * @throws RequestErrorException
	 * @throws NetworkUnavailableExeption
	 * @throws InterruptedException
	 */
	public void cp(File file, String pathToLorladorDestinationDirectory) throws IOException,
			RequestErrorException, NetworkUnavailableExeption, InterruptedException {
		StringBuilder urlBuilder = new StringBuilder();

		// Uploads as a multipart POST to /1.0/file. The destination is given as a readable path
		// and resolved to a server path first; if it is null, no path part is sent.
		urlBuilder.append(getServerUrl()).append("/1.0").append("/file")
				.append("?").append("access_token").append("=").append(accessToken);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(urlBuilder.toString());
		httpPost.setHeader("User-Agent", String.format("Android Version[%s], Device[%s], App Version[%s]", 16, "API JAVA", MANIFESTED_VERSION_NAME));

		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		if (pathToLorladorDestinationDirectory != null) {
			entity.addPart("path", new StringBody(resolve(pathToLorladorDestinationDirectory)));
		}

		// The parts are a fixed "name" of "file", the local file name, and the file content
		// itself.
		entity.addPart("name", new StringBody("file"));
		entity.addPart("filename", new StringBody(file.getName()));

		entity.addPart("file", new FileBody(file));

		httpPost.setEntity(entity);

		HttpResponse response = httpClient.execute(httpPost, localContext);

		response.getEntity().getContent();

		int responseCode = response.getStatusLine().getStatusCode();

		// Only 200 counts as success; anything else throws with the status code and its reason
		// phrase.
		if (responseCode != 200) {
			throw new RequestErrorException(" Response: " + responseCode
					+ ", " + response.getStatusLine().getReasonPhrase());
		}
	}

	/**
	 * Deletes the file at the given human readable Lorlador path
	 *
	 * @param path ex : /SoppGame/MyFirstSong.mp3
	 * @throws InterruptedException 
	 * @throws NetworkUnavailableExeption 
	 * @throws RequestErrorException 
	 * @throws IOException 
	 */
	public void rm(String path) throws IOException, RequestErrorException, InterruptedException, NetworkUnavailableExeption {

		StringBuilder urlBuilder = new StringBuilder();

		// Resolves the readable path, then POSTs with no body to /1.0/file/delete followed by the
		// encoded server path. Only 200 counts as success.
		urlBuilder.append(getServerUrl()).append("/1.0")
				.append("/file/delete")
				.append(LorladorConnection.urlEncodeSegments(resolve(path)))
				.append("?").append("access_token").append("=").append(accessToken);

		HttpURLConnection urlc = null;

		try {
			URL url = new URL(urlBuilder.toString());
			urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestMethod("POST");
			prepareConnection(urlc);

			int responseCode = urlc.getResponseCode();
			if (responseCode == 200) {
				return;
			} else {
				throw new RequestErrorException("Failed to delete");
			}

		} finally {
			if (urlc != null)
				urlc.disconnect();
		}

	}
	
	
	// ---- Helpers -----
	protected static String getServerUrl() {
		// Read on every call, so setting the system property "lorlador.server" redirects all later
		// requests; otherwise the fixed https host is used.
		return System.getProperty("lorlador.server", "https://android.api.lorlador.com");
	}

	private String login(String user, String password) throws IOException,
			RequestErrorException, JSONException {

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(getServerUrl()).append("/1.0")
				.append("/login").append("?").append("client_id").append("=")
				.append("YOUR_CLIENT_ID");

		StringBuilder urlParameters = new StringBuilder();
		// Both credentials are URL-encoded as UTF-8 into a form body, so the bytes written below
		// are plain ASCII whatever the platform charset is.
		urlParameters.append("user").append("=").append(URLEncoder.encode(user, "UTF-8")).append("&").append("password").append("=").append(URLEncoder.encode(password, "UTF-8"));

		HttpURLConnection urlc = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			URL url = new URL(urlBuilder.toString());
			urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestMethod("POST");
			urlc.setDoOutput(true);
			urlc.addRequestProperty("XAuth", "true");
			
			prepareConnection(urlc);
			// The body must be written before getResponseCode, because that call sends the request
			// and reads the reply.
			out = urlc.getOutputStream();

			out.write(urlParameters.toString().getBytes());

			int responseCode = urlc.getResponseCode();
			// On 200, a JSON body with an "error" key throws RequestErrorException carrying that
			// message; otherwise the "authorization_code" value is returned. Any other status
			// throws RuntimeException.
			if (responseCode == 200) {
				in = urlc.getInputStream();
				final JSONObject jsonObject = new JSONObject(read(in));
				if (jsonObject.has("error")) {
					throw new RequestErrorException(jsonObject
							.getString("error"));
				} else {
					return jsonObject
							.getString("authorization_code");
				}
			} else {
				throw new RuntimeException("Http status code: " + responseCode);
			}

		} finally {
			if (out != null)
				out.close();
			if (in != null)
				in.close();
		}
	}

	private void prepareConnection(URLConnection connection) {
		// Every HttpURLConnection request goes through here, so they all share the User-Agent that
		// the multipart uploads set by hand.
		connection.setRequestProperty("User-Agent", String.format("Android Version[%s], Device[%s], App Version[%s]", 16, "API JAVA", MANIFESTED_VERSION_NAME));
	}

	private boolean deviceName(String authorizationCode, String deviceName)
			throws IOException {
		StringBuilder urlBuilder = new StringBuilder();
		// The device name goes through urlEncodeSegments, so "API JAVA" becomes "API%20JAVA/",
		// with the slash that method always adds after a segment.
		urlBuilder.append(getServerUrl()).append("/1.0")
				.append("/name-device").append("?")
				.append("client_secret").append("=")
				.append("YOUR_CLIENT_SECRET").append("&")
				.append("code").append("=")
				.append(authorizationCode).append("&")
				.append("device_name").append("=")
				.append(LorladorConnection.urlEncodeSegments(deviceName));

		HttpURLConnection urlc = null;
		InputStream in = null;
		try {
			URL url = new URL(urlBuilder.toString());
			urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestMethod("GET");
			prepareConnection(urlc);

			int responseCode = urlc.getResponseCode();
			// On 200 both tokens are stored and true is returned. Otherwise the response body is
			// printed through longInfo and false is returned, which makes the constructor throw.
			if (responseCode == 200) {
				in = urlc.getInputStream();
				JSONObject result = new JSONObject(read(in));
				accessToken = result.getString("access_token");
				refreshToken = result.getString("refresh_token");
				return true;
			} else {
				in = urlc.getInputStream();
				longInfo(read(in));
			}

		} catch (JSONException e) {
			// An unparsable response is reported as a failed login
		} finally {
			if (in != null)
				in.close();
		}
		
		
		return false;
	}

	/**
	 * Joins the lines with no separators, so line breaks are dropped. It uses the platform default
	 * charset and closes the stream itself.
	 */
	private static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}	
	
	/**
	 * URL-encodes each '/'-separated segment of the path, appending a '/'
	 * after every segment.
	 * 
	 * @param lorladorHumanPath
	 * @return the encoded path, or null if UTF-8 is not supported
	 */
	public static String urlEncodeSegments(String lorladorHumanPath) {
		// "/" is returned as is. Otherwise each '/'-separated segment is encoded, with "+" turned
		// into "%20", and followed by '/'. For example "/My Song" splits into "" and "My Song",
		// giving "/My%20Song/"; trailing empty segments are dropped by split.
		StringBuilder output = new StringBuilder();
		try {
			if (lorladorHumanPath.equals("/")) return "/";
			
			String[] subFolders = lorladorHumanPath.split("/");
			for (String subFolderPath : subFolders) {
				output.append(URLEncoder.encode(subFolderPath, "UTF-8").replace("+", "%20")).append("/");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		return output.toString();
	}


	
	public void upload(File file, String path) throws IOException, RequestErrorException, NetworkUnavailableExeption {
		// The same multipart POST as cp(File, String), except that the path is sent exactly as
		// given with no resolve step, so it must already be a server path.
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(getServerUrl()).append("/1.0").append("/file")
		.append("?").append("access_token").append("=").append(accessToken);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(urlBuilder.toString());
		httpPost.setHeader("User-Agent", String.format("Android Version[%s], Device[%s], App Version[%s]", 16, "API JAVA", MANIFESTED_VERSION_NAME));

		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		if (path != null) {
			entity.addPart("path", new StringBody(path));
		}

		entity.addPart("name", new StringBody("file"));

		entity.addPart("filename", new StringBody(file.getName()));

		entity.addPart("file", new FileBody(file));

		httpPost.setEntity(entity);

		HttpResponse response = httpClient.execute(httpPost, localContext);

		response.getEntity().getContent();

		int responseCode = response.getStatusLine().getStatusCode();

		if (responseCode != 200) {
			throw new RequestErrorException(" Response: " + responseCode
					+ ", " + response.getStatusLine().getReasonPhrase());
		}
	}
	
	public static void longInfo(String str) {
		// Prints in chunks of at most 4000 characters by recursing on the rest. For example, 9000
		// characters print as 4000, 4000 and 1000.
		if (str.length() > 4000) {
			System.out.println(str.substring(0, 4000));
			longInfo(str.substring(4000));
		} else
			System.out.println(str);
	}

	public String fileUrlBuilderUtil(String path, String mime, long length) {
		// cp passes the file id as path. All values are appended without encoding, giving
		// /1.0/file/<id>?mime=...&size=...&access_token=....
		StringBuilder fileUrl = new StringBuilder();
		fileUrl.append(getServerUrl()).append("/1.0").append("/file").append("/").append(path).append("?").append("mime")
				.append("=").append(mime).append("&").append("size")
				.append("=").append(length).append("&").append("access_token").append("=").append(accessToken);
		return fileUrl.toString();
	}


}
