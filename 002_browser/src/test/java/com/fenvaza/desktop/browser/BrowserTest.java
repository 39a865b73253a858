package com.fenvaza.desktop.browser;

import static com.fenvaza.desktop.browser.UiScript.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Tests of the browser, in the build's copy of the run files (target/work). */
public class BrowserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File home;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		System.setProperty("user.home", home.getPath());
	}

	@After
	public void tearDown() {
		disposeDisplay();
		System.clearProperty("pcng.xulrunner.url");
	}

	private static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** The window alone, its size from ~/.pcng.prefs and back to it when closed. */
	@Test
	public void browserStartRestoresAndSavesSize() throws Throwable {
		Files.write(new File(home, ".pcng.prefs").toPath(), "none.pcng.browser.width=640\nnone.pcng.browser.height=480\n".getBytes());
		config(page("first.html"), true);
		Display d = Display.getDefault();
		UiScript s = new UiScript(d, () -> d.getShells()[0].dispose()).when(() -> shell(d, TITLE + " - First") != null, () -> {
			Shell w = shell(d, TITLE + " - First");
			assertEquals(640, w.getSize().x);
			assertEquals(480, w.getSize().y);
			assertNull("no toolbar", find(w, Text.class, null));
			w.setSize(700, 500);
			w.close();
		}).start();
		PCNGBrowser.main(new String[0]);
		s.check();
		assertEquals("700", prefs(home).getProperty("none.pcng.browser.width"));
		assertEquals("500", prefs(home).getProperty("none.pcng.browser.height"));
	}

	/** The toolbar navigates two linked pages (Enter, Go, back, forward, home); the title follows. */
	@Test
	public void toolbarNavigates() throws Exception {
		config(page("first.html"), false);
		Display d = Display.getDefault();
		Shell w = PCNGBrowser.create(d).getsShell();
		until(d, () -> w.getText().equals(TITLE + " - First"));
		assertNotNull(find(w, ProgressBar.class, null));
		Text location = find(w, Text.class, "Enter a web address");
		assertEquals(page("first.html"), location.getText());
		location.setText(page("second.html"));
		Event enter = new Event();
		enter.character = '\r';
		location.notifyListeners(SWT.KeyDown, enter);
		until(d, () -> w.getText().equals(TITLE + " - Second"));
		Button back = find(w, Button.class, "Navigate back to the previous page");
		until(d, back::isEnabled);
		fire(back, SWT.Selection);
		until(d, () -> w.getText().equals(TITLE + " - First"));
		fire(find(w, Button.class, "Navigate forward to the next page"), SWT.Selection);
		until(d, () -> w.getText().equals(TITLE + " - Second"));
		fire(find(w, Button.class, "Return to home page"), SWT.Selection);
		until(d, () -> w.getText().equals(TITLE + " - First"));
		location.setText(page("second.html"));
		fire(find(w, Button.class, "Navigate to the selected web address"), SWT.Selection);
		until(d, () -> w.getText().equals(TITLE + " - Second"));
	}

	/** Counts the "Please wait..." boxes disposed. */
	private static List<String> boxes() {
		List<String> boxes = new ArrayList<>();
		Display.getDefault().addFilter(SWT.Dispose, e -> {
			if (e.widget instanceof Shell && "Please wait...".equals(((Shell) e.widget).getText()))
				boxes.add("disposed");
		});
		return boxes;
	}

	private static File prepare(String archive) throws Exception {
		System.setProperty("pcng.xulrunner.url", archive);
		return new XULDownloader().config();
	}

	private File tarBz2(String license) throws Exception {
		File src = tmp.newFolder();
		new File(src, "xulrunner").mkdir();
		Files.write(new File(src, "xulrunner/LICENSE").toPath(), license.getBytes());
		File tar = new File(tmp.getRoot(), "x.tar.bz2");
		assertEquals(0, new ProcessBuilder("tar", "-cjf", tar.getPath(), "-C", src.getPath(), "xulrunner").start().waitFor());
		return tar;
	}

	private static void removeRuntime() throws Exception {
		new File("xulrunner/LICENSE").delete();
		new File("xulrunner").delete();
	}

	/** First run downloads (file: URL here), unpacks with tar and moves xulrunner/ into place; a folder holding LICENSE counts as prepared; the zip unpacking of Windows. */
	@Test
	public void firstRunPreparesRuntime() throws Exception {
		List<String> boxes = boxes();
		removeRuntime();
		File loc = prepare(tarBz2("runtime from the archive").toURI().toString());
		assertEquals(new File("xulrunner").getAbsoluteFile(), loc.getAbsoluteFile());
		assertEquals("runtime from the archive", text(new File(loc, "LICENSE")));
		assertFalse(new File(".tmp").exists());
		assertEquals(1, boxes.size());
		// prepared now: no download from an address that doesn't exist
		assertEquals(loc, prepare(new File(tmp.getRoot(), "none.tar.bz2").toURI().toString()));
		assertEquals(1, boxes.size());

		File zip = new File(tmp.getRoot(), "x.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("xulrunner/LICENSE"));
			out.write("zipped runtime".getBytes());
		}
		System.setProperty("pcng.xulrunner.url", zip.toURI().toString());
		File parent = tmp.newFolder("zip");
		new XULConfigurer_Windows().config(parent);
		assertEquals("zipped runtime", text(new File(parent, "xulrunner/LICENSE")));
	}

	/** First-run preparation, error paths: a failed download or a failed tar throws, and the box is disposed all the same. */
	@Test
	public void failedPreparationStillDisposesBox() throws Exception {
		List<String> boxes = boxes();
		File notBz2 = tmp.newFile("bad.tar.bz2");
		Files.write(notBz2.toPath(), "not an archive".getBytes());
		try {
			removeRuntime();
			prepare(new File(tmp.getRoot(), "none.tar.bz2").toURI().toString());
			fail("download of a missing file");
		} catch (java.io.IOException expected) {
		}
		try {
			prepare(notBz2.toURI().toString());
			fail("tar of a broken archive");
		} catch (RuntimeException expected) {
			assertEquals("Failed to extract xulrunner", expected.getMessage());
		} finally {
			Files.write(new File("xulrunner/LICENSE").toPath(), "stand-in".getBytes());
		}
		assertEquals(2, boxes.size());
	}

	/** A new profile is unpacked from lib-linux/, an existing one gets config/mozilla.data's files, and one that names a signer is left alone. */
	@Test
	public void profileIsPreparedOnce() throws Exception {
		File prefs = new File(home, ".mozilla/eclipse/prefs.js");
		new MozillaConfig().config();
		assertTrue(text(prefs).contains("CN=Firefox Signer,OU=quavibex"));

		Files.write(prefs.toPath(), "user_pref(\"other\", 1);\n".getBytes());
		new MozillaConfig().config();
		assertEquals(text(new File("config/mozilla.data/prefs.js")), text(prefs));

		String own = text(prefs) + "user_pref(\"own\", 2);\n";
		Files.write(prefs.toPath(), own.getBytes());
		new MozillaConfig().config();
		assertEquals(own, text(prefs));
	}
}
