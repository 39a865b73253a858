/*
 * Starts the uploader's desktop UI: it configures logging, loads preferences, opens a browser
 * window on the default SWT display, and adds a system tray icon that drives this class through
 * the UploadController methods. Closing the window hides it instead of disposing it, so the
 * application keeps running from the tray. quit disposes the window, saves preferences and ends
 * the JVM. start runs the SWT event loop itself and returns only when that loop ends.
 */
package com.fenvaza.desktop.uploader;

import com.fenvaza.desktop.browser.PCNGBrowser;
import com.fenvaza.desktop.browser.PreferenceManager;
import com.fenvaza.desktop.uploader.gui.UploaderTray;
import com.fenvaza.desktop.uploader.native_java.gui.ConfirmWithOptionToNotShowAgainDialog;
import com.fenvaza.launcher.Launchable;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Display;

public class BrowserBasedControl implements UploadController, Launchable {
	
	private PCNGBrowser pcngBrowser;

	public static void main(String[] args) throws Exception {
		new BrowserBasedControl().start();			
	}

	private void start() throws Exception {
		// The logging configuration path is relative to the working directory.
		PropertyConfigurator.configure("log4j.properties");
		PreferenceManager.getInstance().init();
		
		Display display = Display.getDefault();
		pcngBrowser = PCNGBrowser.create(display);
		
		pcngBrowser.getsShell().addShellListener(new ShellAdapter() {

			@Override
			public void shellClosed(ShellEvent e) {
				// The preference is stored as a string, so any value but "true", including the
				// default "false", still shows the dialog.
				if (!"true".equals(PreferenceManager.getInstance().getPref("dont.show.minimize.notification", "false"))) {//show until the user opts out
					if (ConfirmWithOptionToNotShowAgainDialog.ask()) {
						PreferenceManager.getInstance().setPref("dont.show.minimize.notification", "true");
					}
				}
				// Cancelling the close keeps the shell alive, so showControlWindow can make it
				// visible again.
				e.doit = false;
				hideControlWindow();
			}
			
		});
		
		UploaderTray uploaderTray = new UploaderTray(this, display);
		uploaderTray.display();

		// Runs until the tray's Quit item disposes the tray, or without a tray until the window is
		// disposed.
		while (uploaderTray.getTray() == null ? !pcngBrowser.getsShell().isDisposed() : !uploaderTray.getTray().isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}		
	}

	@Override
	public void hideControlWindow() {
		pcngBrowser.getsShell().setVisible(false);
	}

	@Override
	public void quit() {
		pcngBrowser.getsShell().dispose();
		PreferenceManager.getInstance().save();
		// Preferences are saved before the exit call, because that call ends the JVM.
		System.exit(0);
	}

	@Override
	public void showControlWindow() {
		// Several activation calls in a row bring the restored window to the front and give it
		// focus.
		pcngBrowser.getsShell().setVisible(true);
		pcngBrowser.getsShell().setActive();
		pcngBrowser.getsShell().setFocus();
		pcngBrowser.getsShell().forceActive();
	}

	@Override
	public void launch(String[] args) throws Exception {
		start();	
		
	}
}
