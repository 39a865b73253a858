package com.fenvaza.desktop.browser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Test helper: steps (wait for a condition, then act) run on the SWT thread while a program's own
 * event loop runs, or while {@link #until} pumps events. The working folder is the build's copy of
 * the run files (target/work).
 */
public class UiScript implements Runnable {
	public static final String TITLE = "Test Title";
	private final Display display;
	private final List<BooleanSupplier> waits = new ArrayList<>();
	private final List<Runnable> actions = new ArrayList<>();
	private final Runnable onFailure;
	private long deadline;
	private int next;
	private Throwable failure;

	/** onFailure ends the program's loop when a step fails or times out. */
	public UiScript(Display display, Runnable onFailure) {
		this.display = display;
		this.onFailure = onFailure;
	}

	public UiScript when(BooleanSupplier cond, Runnable action) {
		waits.add(cond);
		actions.add(action);
		return this;
	}

	public UiScript start() {
		deadline = System.currentTimeMillis() + 30000;
		display.timerExec(100, this);
		return this;
	}

	@Override
	public void run() {
		if (display.isDisposed() || failure != null || next == waits.size())
			return;
		try {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting at step " + next);
			// the next tick is set before an action that may block in a nested loop (a dialog)
			int step = waits.get(next).getAsBoolean() ? next++ : -1;
			display.timerExec(100, this);
			if (step >= 0)
				actions.get(step).run();
		} catch (Throwable t) {
			failure = t;
			onFailure.run();
		}
	}

	/** After the program's loop returned: every step ran and none failed. */
	public void check() throws Throwable {
		if (failure != null)
			throw failure;
		assertEquals("steps done", waits.size(), next);
	}

	/** Pumps events until the condition holds (30 s at most). */
	public static void until(Display d, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			if (!d.readAndDispatch())
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
		}
	}

	/** The shell with this title that is not disposed, or null. */
	public static Shell shell(Display d, String title) {
		for (Shell s : d.getShells())
			if (!s.isDisposed() && title.equals(s.getText()))
				return s;
		return null;
	}

	/** The first control of this type under c with this tool tip (any when null). */
	public static <T extends Control> T find(Composite c, Class<T> type, String text) {
		for (Control k : c.getChildren()) {
			if (type.isInstance(k) && (text == null || text.equals(k.getToolTipText())))
				return type.cast(k);
			T inner = k instanceof Composite ? find((Composite) k, type, text) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	public static void fire(Widget w, int type) {
		w.notifyListeners(type, new Event());
	}

	/** Writes config/pcng.browser.config of the working folder. */
	public static void config(String home, boolean singlePurpose) throws Exception {
		Properties p = new Properties();
		p.setProperty("pcng.browser.title", TITLE);
		p.setProperty("pcng.browser.home", home);
		p.setProperty("pcng.browser.single.purpose", "" + singlePurpose);
		try (FileOutputStream out = new FileOutputStream("config/pcng.browser.config")) {
			p.store(out, null);
		}
	}

	/** A stand-in page of the working folder's site/ as a URL. */
	public static String page(String name) {
		return new File("site", name).getAbsoluteFile().toPath().toUri().toString();
	}

	public static Properties prefs(File home) throws Exception {
		Properties p = new Properties();
		p.load(Files.newInputStream(new File(home, ".pcng.prefs").toPath()));
		return p;
	}

	/** Ends a test's display (and the browser windows in it). */
	public static void disposeDisplay() {
		Display d = Display.getCurrent();
		if (d != null && !d.isDisposed())
			d.dispose();
	}
}
