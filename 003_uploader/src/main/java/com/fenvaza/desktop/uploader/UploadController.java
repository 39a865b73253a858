package com.fenvaza.desktop.uploader;

/**
 * Window and lifecycle actions the tray menu performs on the uploader.
 */
public interface UploadController {

	/**
	 * This shuts down the uploader application!
	 */
	void quit();
	/**
	 * Show the control window if it isn't already showing
	 */
	void showControlWindow();
	/**
	 * Makes the control window disappear.
	 */
	void hideControlWindow();
	
}
