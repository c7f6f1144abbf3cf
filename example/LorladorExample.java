import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import com.lorlador.LorladorConnection;
import com.lorlador.LorladorFile;

/**
 * Signs in, lists a folder, uploads a local file into it, lists it again,
 * downloads the file back and deletes it.
 * 
 * Arguments: USER PASSWORD FOLDER LOCAL_FILE, ex : alice secret /Music README.md
 */
public class LorladorExample {

	public static void main(String[] args) throws Exception {
		LorladorConnection connection = new LorladorConnection(args[0], args[1]);
		System.out.println("signed in as " + args[0]);
		String folder = args[2];
		File file = new File(args[3]);
		// The remote path the upload should land on, ex : "/Music" and "README.md" give
		// "/Music/README.md"; the download and the delete below use it.
		String lorladorPath = folder + "/" + file.getName();
		list(connection, folder);

		connection.cp(file, folder);
		System.out.println("uploaded " + file + " into " + folder);
		list(connection, folder);

		// A fresh temporary folder, so the copy's file does not exist yet: cp refuses to download
		// onto an existing file.
		File copy = new File(Files.createTempDirectory("lorlador").toFile(), file.getName());
		connection.cp(lorladorPath, copy);
		System.out.println("downloaded " + lorladorPath + " to " + copy + ", same bytes: "
				+ Arrays.equals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(file.toPath())));

		connection.rm(lorladorPath);
		System.out.println("deleted " + lorladorPath);
		list(connection, folder);
	}

	private static void list(LorladorConnection connection, String folder) throws Exception {
		System.out.println(folder + ":");
		for (LorladorFile f : connection.ls(folder)) {
			// Folders get a slash and no size, since getSize throws for a folder.
			System.out.println("  " + f.getName() + (f.isDirectory() ? "/" : " (" + f.getSize() + " bytes)"));
		}
	}
}
