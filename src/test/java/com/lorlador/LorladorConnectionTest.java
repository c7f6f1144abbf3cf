/*
 * JUnit tests for LorladorConnection, run against a LorladorServer started once per class on a
 * local port over a temporary storage folder that holds one song. Each test signs in again through
 * a fresh connection, but all tests share the same storage. Tests that add or remove files
 * therefore check listings by name with contains rather than by exact contents, so they pass in
 * any order.
 */
package com.lorlador;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorlador.exceptions.RequestErrorException;
import com.lorlador.stub.LorladorServer;
import com.sun.net.httpserver.HttpServer;

public class LorladorConnectionTest {

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static final String SONG_PATH = "/Sopp Game/Songs/First song.mp3";
	private static final byte[] SONG = "la la la".getBytes(UTF_8);
	private static File storage;
	private static HttpServer server;
	private LorladorConnection connection;

	@BeforeClass
	public static void startServer() throws IOException {
		// The storage folder starts with one 8-byte file at SONG_PATH, with "Sopp Game" as the
		// only root entry.
		storage = temp.newFolder("storage");
		new File(storage, "Sopp Game/Songs").mkdirs();
		Files.write(new File(storage, SONG_PATH).toPath(), SONG);
		// Port 0 lets the system pick a free port, which getAddress().getPort() then reads back.
		server = LorladorServer.start(0, storage, "alice", "secret");
		// The server's base URL is published as the lorlador.server system property before any
		// test creates a connection.
		System.setProperty("lorlador.server", "http://localhost:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void signIn() throws Exception {
		connection = new LorladorConnection("alice", "secret");
	}

	@Test
	public void signInGivesAnAccessTokenAndRefusesAWrongPassword() {
		// The test sits in the same package, so it can read the accessToken field directly.
		assertNotNull(connection.accessToken);
		assertThrows(RequestErrorException.class, () -> new LorladorConnection("alice", "wrong"));
	}

	@Test
	public void lsListsTheRootAndNestedFolders() throws Exception {
		// Index 0 is safe because the server sorts its listings and the root only ever holds "Sopp
		// Game".
		LorladorFile game = connection.ls("/").get(0);
		assertEquals("Sopp Game", game.getName());
		assertTrue(game.isDirectory());
		assertFalse(game.isFile());
		assertThrows(RuntimeException.class, () -> game.getSize());

		List<LorladorFile> songs = connection.ls("/Sopp Game/Songs");
		// "First song.mp3" stays first even after notes.txt is uploaded, because "F" sorts before
		// "n".
		assertEquals("First song.mp3", songs.get(0).getName());
		assertTrue(songs.get(0).isFile());
		assertEquals(SONG.length, songs.get(0).getSize());

		RuntimeException missing = assertThrows(RuntimeException.class, () -> connection.ls("/Sopp Game/Nope"));
		// The message names only the missing last segment, "Nope", and not the full path.
		assertTrue(missing.getMessage().startsWith("No such file descriptor (Nope)"));
	}

	@Test
	public void cpDownloadsToAFileOrIntoAFolder() throws Exception {
		File destination = new File(temp.newFolder(), "copy.mp3");
		connection.cp(SONG_PATH, destination);
		assertArrayEquals(SONG, Files.readAllBytes(destination.toPath()));

		File folder = temp.newFolder();
		connection.cp(SONG_PATH, folder);
		assertArrayEquals(SONG, Files.readAllBytes(new File(folder, "First song.mp3").toPath()));

		// Copying a second time onto the same existing file must fail rather than overwrite it.
		assertThrows(IOException.class, () -> connection.cp(SONG_PATH, destination));
	}

	@Test
	public void cpUploadsIntoANestedFolder() throws Exception {
		File notes = temp.newFile("notes.txt");
		Files.write(notes.toPath(), "do re mi".getBytes(UTF_8));
		connection.cp(notes, "/Sopp Game/Songs");
		assertTrue(names(connection.ls("/Sopp Game/Songs")).contains("notes.txt"));
		// The upload is checked through ls and also directly in the storage folder.
		assertEquals("do re mi", Files.readString(new File(storage, "Sopp Game/Songs/notes.txt").toPath()));
	}

	@Test
	public void uploadStoresIntoTheFolderOfALorladorPath() throws Exception {
		File lyrics = temp.newFile("lyrics.txt");
		// lyrics.txt is empty, so this also covers a zero-byte upload.
		connection.upload(lyrics, connection.resolve("/Sopp Game"));
		assertTrue(names(connection.ls("/Sopp Game")).contains("lyrics.txt"));
	}

	@Test
	public void rmDeletesTheFile() throws Exception {
		// The file is created straight in storage, bypassing the API, so rm is the only Lorlador
		// call that touches it.
		File old = new File(storage, "Sopp Game/old.txt");
		assertTrue(old.createNewFile());
		connection.rm("/Sopp Game/old.txt");
		assertFalse(names(connection.ls("/Sopp Game")).contains("old.txt"));
		assertFalse(old.exists());
	}

	@Test
	public void helpersEncodeSegmentsAndSplitLongInfo() {
		assertEquals("/", LorladorConnection.urlEncodeSegments("/"));
		// Each segment is encoded and a trailing slash is added, so "/Sopp Game/Songs" gives
		// "/Sopp%20Game/Songs/".
		assertEquals("/Sopp%20Game/Songs/", LorladorConnection.urlEncodeSegments("/Sopp Game/Songs"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			LorladorConnection.longInfo("x".repeat(4500));
		} finally {
			System.setOut(out);
		}
		String n = System.lineSeparator();
		// 4500 characters come out as a 4000-character line followed by a 500-character line.
		assertEquals("x".repeat(4000) + n + "x".repeat(500) + n, printed.toString());
	}

	private static List<String> names(List<LorladorFile> files) {
		List<String> names = new ArrayList<String>();
		for (LorladorFile f : files) {
			names.add(f.getName());
		}
		return names;
	}
}
