package com.fenvaza.desktop.uploader;

import static com.fenvaza.desktop.browser.UiScript.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvaza.desktop.browser.PreferenceManager;
import com.fenvaza.desktop.browser.UiScript;

/** Tests of the uploader, in the build's copy of the run files (target/work). */
public class UploaderTest {
	static final String LOADED = TITLE + " - Upload";
	static final String NOTICE = "We are not gone yet";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File home;
	private Display d;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		System.setProperty("user.home", home.getPath());
		config(page("upload.html"), true);
		d = Display.getDefault();
	}

	@After
	public void tearDown() {
		disposeDisplay();
	}

	/** Runs the uploader's main with the script's steps, ending it by disposing the tray. */
	private void run(UiScript s) throws Throwable {
		s.when(() -> true, () -> d.getSystemTray().dispose()).start();
		BrowserBasedControl.main(new String[0]);
		s.check();
	}

	private UiScript script() {
		return new UiScript(d, () -> d.getSystemTray().dispose());
	}

	private static TrayItem icon(Display d) {
		return d.getSystemTray().getItem(0);
	}

	/** Opens the tray icon's menu and picks the item with this text. */
	static void pick(Display d, String text) {
		Menu[] shown = new Menu[1];
		d.addFilter(SWT.Show, e -> shown[0] = e.widget instanceof Menu ? (Menu) e.widget : shown[0]);
		fire(icon(d), SWT.MenuDetect);
		until(d, () -> shown[0] != null);
		for (MenuItem i : shown[0].getItems())
			if (text.equals(i.getText()))
				fire(i, SWT.Selection);
	}

	/** The window opens with the configured title on the home page and the tray icon is up. */
	@Test
	public void startShowsPageAndTrayIcon() throws Throwable {
		run(script().when(() -> shell(d, LOADED) != null, () -> {
			assertTrue(shell(d, LOADED).isVisible());
			assertEquals(1, d.getSystemTray().getItemCount());
			assertEquals("quavibex Batch Media Uploader", icon(d).getToolTipText());
			assertNotNull(icon(d).getImage());
		}));
	}

	/** Click, double click and the menu's Show bring the hidden window back. */
	@Test
	public void trayBringsWindowBack() throws Throwable {
		Shell[] w = new Shell[1];
		run(script().when(() -> (w[0] = shell(d, LOADED)) != null, () -> {
			for (int how : new int[] { SWT.Selection, SWT.DefaultSelection, SWT.MenuDetect }) {
				w[0].setVisible(false);
				if (how == SWT.MenuDetect)
					pick(d, "Show");
				else
					fire(icon(d), how);
				assertTrue("shown by " + how, w[0].isVisible());
			}
		}));
	}

	/** Closing shows the notice; ticked and OK, it is stored and not shown again; the window hides and the program runs on. */
	@Test
	public void closeShowsNoticeOnce() throws Throwable {
		Shell[] w = new Shell[1];
		run(script().when(() -> (w[0] = shell(d, LOADED)) != null, () -> w[0].close())
				.when(() -> shell(d, NOTICE) != null, () -> {
					find(shell(d, NOTICE), Button.class, null).setSelection(true);
					for (org.eclipse.swt.widgets.Control c : shell(d, NOTICE).getChildren())
						if (c instanceof Button && "OK".equals(((Button) c).getText()))
							fire(c, SWT.Selection);
				}).when(() -> !w[0].isVisible(), () -> {
					assertNull(shell(d, NOTICE));
					assertEquals("true", PreferenceManager.getInstance().getPref("dont.show.minimize.notification", "false"));
					w[0].setVisible(true);
					w[0].close();
				}).when(() -> !w[0].isVisible(), () -> {
					assertNull("no notice the second time", shell(d, NOTICE));
					assertFalse(w[0].isDisposed());
				}));
	}

	/** Quit from the tray menu (in a JVM of its own, as it exits): the size goes to ~/.pcng.prefs. */
	@Test
	public void quitSavesSizeAndExits() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Duser.home=" + home, UploaderTest.class.getName()).inheritIO().start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertEquals("720", prefs(home).getProperty("none.pcng.browser.width"));
		assertEquals("540", prefs(home).getProperty("none.pcng.browser.height"));
	}

	/** The uploader of quitSavesSizeAndExits: resized, then Quit from the tray menu. */
	public static void main(String[] args) throws Exception {
		Display d = Display.getDefault();
		new UiScript(d, () -> System.exit(3)).when(() -> shell(d, LOADED) != null, () -> {
			shell(d, LOADED).setSize(720, 540);
			pick(d, "Quit");
		}).start();
		BrowserBasedControl.main(args);
		System.exit(4);
	}
}
