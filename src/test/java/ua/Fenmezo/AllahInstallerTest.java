/*
 * Tests the installer window and its static download methods against a local HTTP server that
 * serves version lists and zip archives from an in-memory map. Each test points the JVM-wide
 * mirror property at a folder on that server. It then either clicks the window's buttons and reads
 * the combo box items back, or calls a download method with a temporary directory and checks which
 * files appear. The server starts once before all tests and stops after them, so every test shares
 * the map and the port.
 */
package ua.Fenmezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class AllahInstallerTest {

	static HttpServer server;
	/**
	 * Keys are request paths that include the mirror folder, such as /m/release_versions. A path
	 * missing from the map gets a 404. The map is filled once, before the server starts handling
	 * requests.
	 */
	static Map<String, byte[]> files = new HashMap<>();

	@TempDir
	Path dir;

	@BeforeAll
	static void startMirror() throws IOException {
		files.put("/m/release_versions", "1.0 1.1\n".getBytes());
		files.put("/m/beta_versions", "b1.7 b1.8\n".getBytes());
		files.put("/lines/release_versions", "1.0\n1.1\n".getBytes());
		// The third entry resolves to versions/1.0/../evil.txt, which is versions/evil.txt, and
		// the release install test asserts that this file is never written.
		files.put("/m/release/1.0.zip", zip("1.0.json", "{}", "natives/lib.txt", "lib", "../evil.txt", "evil"));
		files.put("/m/beta/b1.7.zip", zip("b1.7.json", "{}"));
		// Port 0 lets the system pick a free port, and mirror reads the chosen port back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body. For a 200 the exact byte count is
			// declared before writing.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			// Closing the exchange completes the response, so the client is not left waiting for
			// more data.
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stopMirror() {
		server.stop(0);
	}

	@BeforeEach
	void useMirror() {
		// The property is global, so resetting it to m before each test undoes any folder switch
		// made by an earlier test.
		mirror("m");
	}

	static void mirror(String folder) {
		System.setProperty("allah.mirror", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + folder + "/");
	}

	static byte[] zip(String... namesAndTexts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Arguments come in name and text pairs. An odd count throws
			// ArrayIndexOutOfBoundsException when the loop reads the missing text.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes());
			}
		}
		return bytes.toByteArray();
	}

	/** The window's component with this text, or its combo box for null. */
	static Component find(AllahInstaller frame, String text) {
		for (Component c : frame.getContentPane().getComponents()) {
			// Only direct children of the content pane are searched, and the first match is
			// returned.
			if (text == null ? c instanceof JComboBox : c instanceof AbstractButton && ((AbstractButton) c).getText().equals(text)) {
				return c;
			}
		}
		// An AssertionError fails the calling test and names the missing text.
		throw new AssertionError("no " + text);
	}

	static List<Object> items(AllahInstaller frame) {
		JComboBox<?> box = (JComboBox<?>) find(frame, null);
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < box.getItemCount(); i++) {
			items.add(box.getItemAt(i));
		}
		return items;
	}

	@Test
	void releaseThenBetaListsEachMirrorList() {
		AllahInstaller frame = new AllahInstaller();
		((AbstractButton) find(frame, "Release")).doClick();
		assertEquals(List.of("1.0", "1.1"), items(frame));
		assertTrue(find(frame, "Install").isEnabled());
		((AbstractButton) find(frame, "Beta")).doClick();
		assertEquals(List.of("b1.7", "b1.8"), items(frame));
	}

	@Test
	void betaFirstListsBetaVersions() {
		AllahInstaller frame = new AllahInstaller();
		((AbstractButton) find(frame, "Beta")).doClick();
		assertEquals(List.of("b1.7", "b1.8"), items(frame));
		assertTrue(find(frame, "Install").isEnabled());
	}

	@Test
	void missingListLeavesBoxEmptyAndInstallDisabled() {
		mirror("none");
		AllahInstaller frame = new AllahInstaller();
		((AbstractButton) find(frame, "Release")).doClick();
		// The none folder has no map entries, so the list request gets a 404.
		assertEquals(List.of(), items(frame));
		assertFalse(find(frame, "Install").isEnabled());
	}

	@Test
	void listWithOneVersionALineGivesOneItemEach() {
		mirror("lines");
		AllahInstaller frame = new AllahInstaller();
		// A new String instance makes the result independent of reference equality with a literal.
		// The method is called directly instead of through a button.
		frame.downloadVersionList(new String("release"), (JComboBox<?>) find(frame, null));
		assertEquals(List.of("1.0", "1.1"), items(frame));
	}

	@Test
	void installReleaseUnpacksIntoNewVersionFolderOnly() throws IOException {
		Path versions = dir.resolve("mc").resolve("versions");
		AllahInstaller.downloadRelease("1.0", versions.toString());
		assertTrue(Files.exists(versions.resolve("1.0").resolve("1.0.json")));
		assertEquals("lib", Files.readString(versions.resolve("1.0").resolve("natives").resolve("lib.txt")));
		// The zip's ../evil.txt entry would land here if it were extracted outside the 1.0 folder.
		assertFalse(Files.exists(versions.resolve("evil.txt")));
	}

	@Test
	void installBetaUnpacksIntoVersionFolder() throws IOException {
		AllahInstaller.downloadBeta("b1.7", dir.toString());
		assertTrue(Files.exists(dir.resolve("b1.7").resolve("b1.7.json")));
	}

	@Test
	void installOfMissingVersionThrows() {
		// There is no /m/release/9.9.zip in the map, so the server answers 404.
		assertThrows(IOException.class, () -> AllahInstaller.downloadRelease("9.9", dir.toString()));
	}
}
