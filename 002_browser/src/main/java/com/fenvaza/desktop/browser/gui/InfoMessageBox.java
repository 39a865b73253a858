/*
 * Shows a small "please wait" window centred on the primary monitor. create() builds a parent
 * Shell and this composite, then calls open(), which makes a separate top-level Shell holding one
 * fixed label. getDialogShell() lets callers reach that window afterwards.
 */
package com.fenvaza.desktop.browser.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class InfoMessageBox extends Composite {
	private Shell dialogShell;
	private Label label;

	/**
	 * Shows this message box inside a new Shell.
	 */
	public static void main(String[] args) {
		try {
			InfoMessageBox.create();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static InfoMessageBox create() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		InfoMessageBox inst = new InfoMessageBox(shell, SWT.NULL);
		inst.open();
		return inst;
	}

	public InfoMessageBox(Shell parent, int style) {
		super(parent, style);
	}

	public void open() {
		try {

			dialogShell = new Shell(Display.getDefault(), SWT.TITLE | SWT.BORDER);
			
			dialogShell.setText("Please wait...");
			
			// With no layout, children appear only where setBounds places them, so the label needs
			// explicit bounds.
			dialogShell.setLayout(null);
			
			label = new Label(dialogShell, SWT.NONE);
			label.setText("Preparing for first time run...");
			label.setBounds(19, 29, 300, 30);
			
			dialogShell.layout();

			// Size is fixed before it is read back for centring.
			dialogShell.setBounds(0,0,300,100);
			
			// center the shell on the primary monitor
			final Rectangle bounds = dialogShell.getDisplay().getPrimaryMonitor().getBounds();
			final Rectangle shellBounds = dialogShell.getBounds();
			// For example, a 1920x1080 monitor at origin and a 300x100 shell give x = 810 and y =
			// 490.
			final int x = bounds.x + (bounds.width - shellBounds.width) / 2;
			final int y = bounds.y + (bounds.height - shellBounds.height) / 2;
			dialogShell.setLocation(x, y);
			
			dialogShell.open();
			pack();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Returns null until open() has run.
	 */
	public Shell getDialogShell() {
		return dialogShell;
	}

}
