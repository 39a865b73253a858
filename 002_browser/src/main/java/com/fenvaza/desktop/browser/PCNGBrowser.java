/*
 * A desktop browser window built on SWT's Mozilla-based Browser widget. The static config step
 * reads the title, home page and single-purpose flag, prepares XULRunner and points SWT at it,
 * then sets up the Mozilla profile; only after that does create build and open the shell. In
 * single-purpose mode the window holds just the browser and a zero-height status label. Window
 * size is read from PreferenceManager and saved back to it.
 */
package com.fenvaza.desktop.browser;

import com.fenvaza.util.CallBack;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PCNGBrowser {

	private static final Logger logger = Logger.getLogger(PCNGBrowser.class); 
  
	/**
	 * config replaces these defaults with property values; if the file loads but a key is missing,
	 * the field becomes null, not the default.
	 */
	public static String APP_TITLE = "Quavibex";
	public static String HOME_URL = "http://www.cloudgarden.com/jigloo/";
	
	private Button refreshButton;

	private Label statusText;

	private ProgressBar progressBar;

	private Browser browser;

	private Button goButton ;

	private Text locationText;

	private Button homeButton;

	private Button stopButton;

	private Button forwardButton;

	private Button backButton;

	/**
	 * Starts true, but once the config file loads, a missing pcng.browser.single.purpose value, or
	 * any value other than true, makes it false, since Boolean.parseBoolean(null) is false.
	 */
	private static boolean singlePurposeApp = true;

	private  Shell sShell = null;  

	public PCNGBrowser() {
		super();
	}

	/**
	 * Adds the browser as the next child of the 7-column grid, after any toolbar widgets, and
	 * wires its events to the toolbar, status label, progress bar and window title.
	 */
	private void createBrowser() {
		browser = new Browser(sShell, SWT.MOZILLA | SWT.BORDER);
		browser.setUrl(HOME_URL);
		
		GridData gridBrowser = new GridData();
		browser.addLocationListener(new LocationAdapter(){
			@Override
			public void changing(LocationEvent event) {
				// The toolbar widgets exist only outside single-purpose mode, so each listener
				// that touches them returns first in that mode.
				if(singlePurposeApp){
					return;
				}
				locationText.setText(event.location);
			}
			
			public void changed(LocationEvent event) {
			}
		});
		browser.addStatusTextListener(new StatusTextListener(){
			public void changed(StatusTextEvent event) {
				if(singlePurposeApp){
					return;
				}
				statusText.setText(event.text);
			}
		});
		browser.addTitleListener(new TitleListener(){
			public void changed(TitleEvent event) {
				// Runs in both modes: a page titled Docs gives a window caption of the app title
				// followed by - Docs.
				sShell.setText(APP_TITLE + " - " + event.title);
			}
		});
		browser.addProgressListener(new ProgressAdapter(){
			@Override
			public void completed(ProgressEvent event) {
				if(singlePurposeApp){
					return;
				}
				// When a load finishes, stop is disabled, back and forward follow the browser's
				// history, and the bar resets to 0.
				stopButton.setEnabled(false);
				backButton.setEnabled(browser.isBackEnabled());
				forwardButton.setEnabled(browser.isForwardEnabled());
				progressBar.setSelection(0);
			}
			
			public void changed(ProgressEvent event) {
				if(singlePurposeApp){
					return;
				}
				// Stop is enabled only while loading is incomplete, e.g. at 3 of 10 units; the
				// bar's maximum tracks the event's total.
				if (!stopButton.isEnabled() && event.total != event.current)
					stopButton.setEnabled(true);
				progressBar.setMaximum(event.total);
				progressBar.setSelection(event.current);
			}
		});
		gridBrowser.verticalAlignment = GridData.FILL;
		gridBrowser.horizontalAlignment = GridData.FILL;
		// Spanning all 7 columns puts the browser on its own row below the toolbar.
		gridBrowser.horizontalSpan = 7;
		gridBrowser.grabExcessVerticalSpace = true;

		browser.setLayoutData(gridBrowser);
	}
	
	/**
	 * If the config file cannot be read, the trace is printed and the method returns, skipping the
	 * title, home, flag, XULRunner and profile steps alike.
	 */
	private static void config() throws Exception{
		Properties prop = new Properties();
		try(FileInputStream fis = new FileInputStream(new File("config/pcng.browser.config"))){
			prop.load(fis);
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		APP_TITLE = prop.getProperty("pcng.browser.title");
		HOME_URL = prop.getProperty("pcng.browser.home");
		singlePurposeApp = Boolean.parseBoolean(prop.getProperty("pcng.browser.single.purpose"));
		
		// The XULRunner path property is set here so it is in place before create builds any
		// Browser; a null location leaves the property unset.
		File xulrunnerLoc = new XULDownloader().config();
		if(xulrunnerLoc != null){
			logger.debug("XULRunner is at " + xulrunnerLoc.getAbsolutePath());
			System.setProperty("org.eclipse.swt.browser.XULRunnerPath", 
					xulrunnerLoc.getAbsolutePath());
		}
		
		new MozillaConfig().config();
	}
	
	/**
	 * config must finish before the shell and browser are built, because it sets the title, home
	 * URL, mode and XULRunner path they use.
	 */
	public static PCNGBrowser create(Display display) throws Exception{
		config();
		
		PCNGBrowser bsr = new PCNGBrowser();
		bsr.createSShell(display);
		bsr.sShell.open();
		return bsr;
	}

	public static void main(String[] args) throws Exception {
		// Preferences are loaded before create because createSShell reads the saved window size.
		PreferenceManager.getInstance().init();
		
		Display display = Display.getDefault();
		PCNGBrowser bsr = create(display);
		while (!bsr.sShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// The shell is disposed by now, so the size saver returns early; this save rewrites the
		// file with the size the dispose listener already captured.
		PreferenceManager.getInstance().save();
		display.dispose();
	}


	/**
	 * This method initializes sShell
	 */
	private void createSShell(Display display) {
		sShell = new Shell(display);
		// The icon is optional and is loaded only when the image file exists under the working
		// directory.
		File f = new File("images/pcng.browser.app.png");
		if(f.exists()){
			Image img = new Image(display, f.getAbsolutePath());
			sShell.setImage(img);
		}
		GridLayout sShellLayout = new GridLayout();
		sShell.setText(APP_TITLE);
		sShell.setLayout(sShellLayout);
		// Seven columns fit the seven toolbar widgets: back, forward, stop, refresh, home, address
		// field and go button.
		sShellLayout.numColumns = 7;
		// Single-purpose mode drops all margins and spacing so the browser fills the window.
		if(singlePurposeApp){
			sShellLayout.verticalSpacing = 0;
			sShellLayout.horizontalSpacing = 0;
			sShellLayout.marginWidth = 0;
			sShellLayout.marginHeight = 0;
		}
		
		// Saved sizes default to 800 by 600; a stored value that is not an integer makes parseInt
		// throw.
		int width = Integer.parseInt(PreferenceManager.getInstance().getPref("pcng.browser.width", "800"));
		int height = Integer.parseInt(PreferenceManager.getInstance().getPref("pcng.browser.height", "600"));
		// Each time PreferenceManager.save runs, this saver copies the live shell bounds into the
		// preferences.
		PreferenceManager.getInstance().addPreferenceSaver(new CallBack<PreferenceManager>() {
			@Override
			public void onCallBack(PreferenceManager pm) {
				if(sShell.isDisposed()){
					return;
				}
				pm.setPref("pcng.browser.width", sShell.getBounds().width + "");
				pm.setPref("pcng.browser.height", sShell.getBounds().height + "");
			}
		});
		// A disposed shell has no bounds, so the size is saved as the shell goes.
		sShell.addListener(SWT.Dispose, e -> PreferenceManager.getInstance().save());
		sShell.setSize(new Point(width, height));

		
		// Widgets are added in column order, because GridLayout places children in the order they
		// are created.
		if(!singlePurposeApp){
			backButton = new Button(sShell, SWT.ARROW | SWT.LEFT);
			GridData gridBack = new GridData();
			backButton.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent event) {
					browser.back();
				}
			});
			backButton.setToolTipText("Navigate back to the previous page");
			backButton.setEnabled(false);
			gridBack.verticalAlignment = GridData.FILL;
			gridBack.horizontalAlignment = GridData.FILL;
			backButton.setLayoutData(gridBack);	
		}
		
		if(!singlePurposeApp){
			forwardButton = new Button(sShell, SWT.ARROW | SWT.RIGHT);
			GridData gridForward = new GridData();
			forwardButton.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent event) {
					browser.forward();
				}
			});
			forwardButton.setToolTipText("Navigate forward to the next page");
			forwardButton.setEnabled(false);
			gridForward.verticalAlignment = GridData.FILL;
			gridForward.horizontalAlignment = GridData.FILL;
			forwardButton.setLayoutData(gridForward);	
		}
		
		if(!singlePurposeApp){
			stopButton = new Button(sShell, SWT.NONE);
			stopButton.setText("Stop"); 
			stopButton.setEnabled(false);
			stopButton.setToolTipText("Stop the loading of the current page");
			stopButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					browser.stop();
				}
			});
		}
		
		if(!singlePurposeApp){
			refreshButton = new Button(sShell, SWT.NONE);
			refreshButton.setText("Refresh");
			refreshButton.setToolTipText("Refresh the current page");
			refreshButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					browser.refresh();
				}
			});
		}
		
		if(!singlePurposeApp){
			homeButton = new Button(sShell, SWT.NONE);
			homeButton.setText("Home");
			homeButton.setToolTipText("Return to home page");
			homeButton.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent event) {
					browser.setUrl(HOME_URL);
				}
			});
		}
		
		if(!singlePurposeApp){
			locationText = new Text(sShell, SWT.BORDER);
			locationText.setText(HOME_URL);
			GridData gridLocation = new GridData();
			locationText.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent event) {
					// Pressing Enter in the address field navigates to the typed text; doit =
					// false stops the control from handling the key further.
					if (event.character == '\r' || event.character == '\n') {
						event.doit = false;
						browser.setUrl(locationText.getText());
					}				
				}
			});
			locationText.addMouseListener(new MouseAdapter(){
				@Override
				public void mouseUp(MouseEvent event) {
					locationText.selectAll();
				}
			});
			locationText.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent event) {
					browser.setUrl(locationText.getText());
				}
			});
			locationText.setToolTipText("Enter a web address");
			gridLocation.horizontalAlignment = GridData.FILL;
			gridLocation.grabExcessHorizontalSpace = true;
			locationText.setLayoutData(gridLocation);	
		}
		
		if(!singlePurposeApp){
			goButton = new Button(sShell, SWT.NONE);
			goButton.setText("Go!");
			GridData gridGo = new GridData();
			goButton.addSelectionListener(new SelectionAdapter(){
				@Override
				public void widgetSelected(SelectionEvent event) {
					browser.setUrl(locationText.getText());
				}
			});
			goButton.setToolTipText("Navigate to the selected web address");
			gridGo.horizontalAlignment = GridData.END;
			goButton.setLayoutData(gridGo);			
		}
		
		
		// Creating the browser after the toolbar puts it on the second row, and creating it before
		// the status widgets puts them on the third.
		createBrowser();

		if(!singlePurposeApp){
			progressBar = new ProgressBar(sShell, SWT.BORDER);
			GridData gridProgress = new GridData();
			progressBar.setEnabled(false);
			// Five columns for the bar plus one for the status label leave one of the seven
			// columns empty on the last row.
			gridProgress.horizontalSpan = 5;
			progressBar.setLayoutData(gridProgress);
		}
		statusText = new Label(sShell, SWT.NONE);
		statusText.setText("Done");
		GridData gridStatus = new GridData();
		gridStatus.horizontalAlignment = GridData.FILL;
		gridStatus.grabExcessHorizontalSpace = true;
		if(singlePurposeApp){
			// A zero height hint hides the status label in single-purpose mode while keeping it in
			// the layout.
			gridStatus.heightHint = 0;
		}
		statusText.setLayoutData(gridStatus);
	}

	public Shell getsShell() {
		return sShell;
	}
}
