/*
 * Shows a modal notice that the application keeps running in the system tray, with a checkbox to
 * stop showing it, and reports the state of that checkbox. ask creates a temporary parent shell on
 * the default display, opens the dialog, disposes the parent and returns the flag. open builds the
 * widgets, then runs its own event loop until the OK button disposes the dialog shell.
 * dontShowAgain is set only when OK is pressed, so closing the dialog from its title bar returns
 * false. Errors while opening are printed and swallowed, which also yields false.
 */
package com.fenvaza.desktop.uploader.native_java.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ConfirmWithOptionToNotShowAgainDialog extends org.eclipse.swt.widgets.Dialog {

	private Shell dialogShell;
	private Label messageLabel;
	private Label emptyLabel;
	private Button dontShowAgainButton;
	private Button okButton;

	public static void main(String[] args) {
		try {
			ConfirmWithOptionToNotShowAgainDialog.ask();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private boolean dontShowAgain;

	public static boolean ask() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		// SWT.NULL is zero, so no extra style bits are passed to the Dialog base.
		ConfirmWithOptionToNotShowAgainDialog inst = new ConfirmWithOptionToNotShowAgainDialog(shell, SWT.NULL);
		inst.open();
		shell.dispose();
		return inst.dontShowAgain;
	}

	public ConfirmWithOptionToNotShowAgainDialog(Shell parent, int style) {
		super(parent, style);
	}

	public void open() {
		try {
			Shell parent = getParent();
			// APPLICATION_MODAL blocks input to the application's other windows while the notice
			// is open.
			dialogShell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			{
				GridLayout gl = new GridLayout();
				gl.makeColumnsEqualWidth = true;
				dialogShell.setText("We are not gone yet");
				dialogShell.setLayout(gl);
				{
					messageLabel = new Label(dialogShell, SWT.NONE);
					messageLabel.setText("The application will now run from inside your system tray.");
					GridData gd = new GridData();
					gd.grabExcessHorizontalSpace = true;
					gd.horizontalAlignment = SWT.FILL;
					gd.verticalSpan = 12;
					gd.grabExcessVerticalSpace = true;
					messageLabel.setLayoutData(gd);
				}
				{
					dontShowAgainButton = new Button(dialogShell, SWT.CHECK | SWT.LEFT);
					dontShowAgainButton.setText("Do not show this again");
					GridData gd = new GridData();
					gd.grabExcessHorizontalSpace = true;
					gd.horizontalAlignment = GridData.CENTER;
					dontShowAgainButton.setLayoutData(gd);
				}
				{
					okButton = new Button(dialogShell, SWT.PUSH | SWT.CENTER);
					okButton.setText("OK");
					GridData gd = new GridData();
					gd.horizontalAlignment = GridData.CENTER;
					gd.grabExcessHorizontalSpace = true;
					okButton.setLayoutData(gd);
					okButton.addSelectionListener(new SelectionAdapter() {

						@Override
						public void widgetSelected(SelectionEvent e) {
							// The checkbox is read before dispose, because a disposed widget can
							// no longer be queried.
							dontShowAgain = dontShowAgainButton.getSelection();
							dialogShell.dispose();
						}

					});
				}
				{
					emptyLabel = new Label(dialogShell, SWT.NONE);
					GridData gd = new GridData();
					emptyLabel.setLayoutData(gd);
				}
			}
			dialogShell.layout();
			dialogShell.pack();
			// The dialog is placed 100 pixels right of and below the parent's origin, converted to
			// display coordinates.
			dialogShell.setLocation(getParent().toDisplay(100, 100));
			dialogShell.open();
			okButton.forceFocus();
			Display display = dialogShell.getDisplay();
			// This nested loop keeps dispatching events for the whole application while open
			// blocks, so ask reads the result only after the dialog is gone.
			while (!dialogShell.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
