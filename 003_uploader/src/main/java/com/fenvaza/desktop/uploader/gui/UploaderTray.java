/*
 * Adds an icon to the system tray whose click, double click and pop-up menu call back into an
 * UploadController to show the window or to quit. display must be called after construction. Until
 * then, and when the platform has no system tray, getTray returns null, and the caller uses that
 * to choose what keeps its event loop running. The pop-up menu belongs to a helper shell created
 * here and never shown. The Quit item disposes the tray before asking the controller to quit, so a
 * loop that waits on the tray also ends.
 */
package com.fenvaza.desktop.uploader.gui;

import com.fenvaza.desktop.uploader.UploadController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class UploaderTray {

	private UploadController controller;
	private Display display;
	private Tray tray;

	/**
	 * 
	 * @param controller The uploader object this tray menu instance will control.
	 * @param display This UI's display object.
	 */
	public UploaderTray(UploadController controller, Display display) {
		super();
		this.controller = controller;
		this.display = display;
	}

	public void display() {
		Shell sShell = new Shell(display);
		// The icon path is relative to the working directory, and the image is attached to the
		// item only after its listeners and menu exist.
		final Image image = new Image(display,"images/Upload-icon.png");
		tray =  display.getSystemTray();
		// When no tray exists, no item or menu is built and tray stays null for getTray.
		if (tray == null) {
			System.out.println("The system tray is not available");
		} else {
			final TrayItem item = new TrayItem(tray, SWT.NONE);
			item.setToolTipText("quavibex Batch Media Uploader");
			item.addListener(SWT.Show, new Listener() {
				public void handleEvent(Event event) {
				}
			});
			item.addListener(SWT.Hide, new Listener() {
				public void handleEvent(Event event) {
				}
			});
			// Single and double clicks on the icon both restore the window, the same as the menu's
			// Show item.
			item.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					controller.showControlWindow();
				}
			});
			item.addListener(SWT.DefaultSelection, new Listener() {
				public void handleEvent(Event event) {
					controller.showControlWindow();
				}
			});

			final Menu menu = new Menu(sShell, SWT.POP_UP);

			final MenuItem showItem = new MenuItem(menu, SWT.PUSH);
			showItem.setText("Show");
			showItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					controller.showControlWindow();
				}
			});
			menu.setDefaultItem(showItem);
			
			final MenuItem quitItem = new MenuItem(menu, SWT.PUSH);
			quitItem.setText("Quit");
			quitItem.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					tray.dispose();
					controller.quit();		
				}
			});

			// The menu is shown only when the platform reports a context-menu gesture on the tray
			// item.
			item.addListener(SWT.MenuDetect, new Listener() {
				public void handleEvent(Event event) {
					menu.setVisible(true);
				}
			});

			item.setImage(image);

		}
	}

	public UploadController getController() {
		return controller;
	}

	public void setController(UploadController controller) {
		this.controller = controller;
	}

	public Display getDisplay() {
		return display;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	public Tray getTray() {
		return tray;
	}
	
	
	
}
