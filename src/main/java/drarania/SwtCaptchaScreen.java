/*
 * Runs the captcha step of account registration. It shows a fixed-size window with a captcha image
 * from the server, a field for the answer, and Back, Renew and Next buttons. fetchCaptcha asks the
 * server for a session id, keeps it in sid, then loads the image for that id into the picture
 * label. Next sends the answer with sid and the email and password from the UserRegistrationData
 * given to the constructor. The shell listener reads shouldClose and blocks every close until a
 * button handler sets it, so the window closes only on Back or on a successful Next.
 */
package drarania;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import drarania.util.HttpRequest;

/**
 * The form that contains captcha.
 * 
 */
public class SwtCaptchaScreen extends drarania.Constant {

	/**
	 * Top-level window, built in createSShell and then registered with the application through
	 * setOnDisplayShell in the constructor.
	 */
	private Shell sShell = null; // @jve:decl-index=0:visual-constraint="63,75"

	private Label label = null;

	// This is set to false by default so that CANCEL can't make the window
	// disappear, the panel must be closed by buttons, and buttons only.
	private boolean shouldClose;

	private Button buttonRenew = null;

	private Button buttonNext = null;

	private Label labelCaptchaPicture = null;

	private Button buttonBack = null;

	private Text text = null;

	private Label labelCaptcha = null;

	/**
	 * Session id from the first captcha request; it links the image on screen to the answer sent
	 * on Next, and each fetchCaptcha that gets a non-empty reply replaces it.
	 */
	private String sid = null;

	/**
	 * Email and password from the registration form; they are sent with the answer on Next and
	 * handed back to the terms screen on Back.
	 */
	private SwtRegisterForm.UserRegistrationData urd;

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {

		// Only the TITLE and MIN style bits are given, and the size below is fixed in pixels.
		sShell = new Shell(SWT.TITLE | SWT.MIN);
		sShell.setSize(new org.eclipse.swt.graphics.Point(509, 336));
		sShell.setImage(drarania.Drarania.getResources().getImageResource(
				"main16x16"));
		sShell.setText("drarania");

		// aq centru ecran
		Monitor primary = sShell.getDisplay().getPrimaryMonitor();

		Rectangle bounds = primary.getBounds();
		Rectangle rect = sShell.getBounds();

		// Centres on the primary monitor with integer division: a 1920-wide monitor at x 0 and the
		// 509-wide shell give x = (1920 - 509) / 2 = 705.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		sShell.setLocation(x, y);

		// With a null layout, each child is placed only by the absolute setBounds rectangles
		// below, so moving or resizing a widget means editing those numbers.
		sShell.setLayout(null);
		sShell.addShellListener(new org.eclipse.swt.events.ShellAdapter() {
			public void shellClosed(org.eclipse.swt.events.ShellEvent e) {
				// Setting doit to false cancels the close; each button handler sets shouldClose to
				// true just before it calls close, so only those calls get through.
				if (!shouldClose) {
					e.doit = false;
				}
			}
		});

		label = new Label(sShell, SWT.WRAP);
		label.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.captcha.text"));
		label.setBounds(new org.eclipse.swt.graphics.Rectangle(17, 19, 462, 49));

		buttonRenew = new Button(sShell, SWT.NONE);
		buttonRenew.setBounds(new org.eclipse.swt.graphics.Rectangle(200, 255,
				160, 31));
		buttonRenew.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.button.renew"));

		buttonRenew
				.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
					@Override
					public void widgetSelected(
							org.eclipse.swt.events.SelectionEvent e) {
						// Renew fetches both a new session id and a new image, and leaves the
						// typed answer as it is.
						fetchCaptcha();
					}
				});

		buttonNext = new Button(sShell, SWT.NONE);
		buttonNext.setBounds(new org.eclipse.swt.graphics.Rectangle(380, 255,
				100, 31));
		buttonNext.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.button.next"));
		buttonNext
				.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
					@Override
					public void widgetSelected(
							org.eclipse.swt.events.SelectionEvent e) {

						String url = null;
						String os;

						// The client type comes from the os.name system property: names containing
						// Windows or Linux map to those values, and any other name is reported as
						// MAC.
						if (System.getProperty("os.name").indexOf("Windows") != -1)
							os = "WINDOWS";
						else if (System.getProperty("os.name").indexOf("Linux") != -1)
							os = "LINUX";
						else
							os = "MAC"; // presumably mac os

						// the fields go in the request's body, not in its URL
						url = "http://www.vpnclient.example/api/register.php";
						// The answer, email and password are URL-encoded, so an answer typed as "a
						// b" is sent as code=a+b; sid, os and the version are appended as they
						// are.
						String form = "code="
								+ urlEncode(text.getText()) + "&sid=" + sid + "&email="
								+ urlEncode(urd.getUsername()) + "&password="
								+ urlEncode(urd.getPassword()) + "&tos=yes&"
								+ "client=" + os + "&version="
								+ Drarania.getVersion();

						HttpRequest req = new HttpRequest(url);
						String result = null;
						
						try {
							// The reply is searched for two error markers. Each marker shows a
							// warning, loads a new captcha and session id, and returns with the
							// window still open.
							result = req.doRequest(form);
							if (result.indexOf("error:captcha") != -1) {
								MessageBox messageBox = new MessageBox(sShell,
										SWT.ICON_WARNING | SWT.RETRY);
								messageBox
										.setText(drarania.Drarania
												.getResources().getLanguage()
												.getStringsText("warning"));
								messageBox
										.setMessage(drarania.Drarania
												.getResources().getLanguage()
												.getStringsText(
														"dialog.text.invalidcaptcha"));
								messageBox.open();
								fetchCaptcha();
								return;
							}
							// Handled the same way as a wrong captcha, with its own message key.
							if(result.indexOf("error:no_sid_provided")!=-1) {
									MessageBox messageBox = new MessageBox(sShell,
											SWT.ICON_WARNING | SWT.RETRY);
									messageBox
											.setText(drarania.Drarania
													.getResources().getLanguage()
													.getStringsText("warning"));
									messageBox
											.setMessage(drarania.Drarania
													.getResources().getLanguage()
													.getStringsText(
															"dialog.text.invalidsid"));
									messageBox.open();
									fetchCaptcha();
									return;
								}
								
						} catch (UnknownHostException e1) {
							// Each exception only prints its trace; result stays null, and the
							// check below reports the failure.
							e1.printStackTrace();
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// result is null only when doRequest threw; the window stays open, and
						// since the answer field still has text, Next can be pressed again.
						if (result == null) {
							// the request failed, so nothing was registered
							MessageBox messageBox = new MessageBox(sShell,
									SWT.ICON_WARNING | SWT.RETRY);
							messageBox.setText(drarania.Drarania.getResources()
									.getLanguage().getStringsText("warning"));
							messageBox.setMessage(drarania.Drarania.getResources()
									.getLanguage().getStringsText("connection.failed"));
							messageBox.open();
							return;
						}

						// Any non-null reply without either marker counts as success; shouldClose
						// must be true before close, or the shell listener would cancel it.
						shouldClose = true;
						sShell.close();
						SwtCongratsScreen finalForm = new SwtCongratsScreen();
						finalForm.show();
					}
				});

		// Stays empty until fetchCaptcha sets its first image.
		labelCaptchaPicture = new Label(sShell, SWT.BORDER);
		labelCaptchaPicture.setBounds(new org.eclipse.swt.graphics.Rectangle(
				198, 72, 281, 101));

		buttonBack = new Button(sShell, SWT.NONE);
		buttonBack.setBounds(new org.eclipse.swt.graphics.Rectangle(21, 255,
				100, 31));
		buttonBack.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.button.back"));
		buttonBack
				.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
					@Override
					public void widgetSelected(
							org.eclipse.swt.events.SelectionEvent e) {
						// Back needs no server call and hands the same urd back to the terms
						// screen.
						shouldClose = true;
						sShell.close();
						SwtTosScreen tosScreen = new SwtTosScreen(urd);
						tosScreen.show();
					}
				});

		text = new Text(sShell, SWT.BORDER);
		text.setBounds(new org.eclipse.swt.graphics.Rectangle(345, 197, 135, 24));

		text
				.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
					public void modifyText(
							org.eclipse.swt.events.ModifyEvent e) {
						// Next is enabled only while the answer field has text.
						if (text.getText().length() == 0) {
							buttonNext.setEnabled(false);
						} else {
							buttonNext.setEnabled(true);
						}
					}
				});

		labelCaptcha = new Label(sShell, SWT.RIGHT);
		labelCaptcha.setBounds(new org.eclipse.swt.graphics.Rectangle(59, 202,
				278, 19));
		labelCaptcha.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.captcha.label"));
		
		// This call must come after labelCaptchaPicture exists, because fetchCaptcha writes to it.
		// Next starts disabled because the field is empty and no modify event has fired yet.
		fetchCaptcha();
		buttonNext.setEnabled(false);

	}

	/**
	 * Encodes a value for use as a URL query parameter.
	 */
	private static String urlEncode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the fallback that returns
			// the raw value is not reached in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Loads a captcha in two requests. The first reply is the session id, stored in sid. The
	 * second, with sid as a query parameter, must equal image/png before fetchSwtImage's data
	 * becomes an SWT image. An empty first reply changes nothing. If the second request fails or
	 * returns anything else, the new sid is kept and the old image stays on screen.
	 */
	private void fetchCaptcha() {
		HttpRequest req = new HttpRequest("http://www.vpnclient.example/api/s.php");
		String reply = null;

		try {
			reply = req.doRequest();
			if (!reply.isEmpty()) {
				sid = reply;
				reply = "http://www.vpnclient.example/api/c.php?sid=" + reply;
				req.setURI(reply);
				reply = req.doRequest();
				if(reply.equals("image/png")) {
					// The old image is disposed only after the new one is set, because SWT images
					// hold native resources that garbage collection does not free, and disposing
					// first would leave the label showing a disposed image.
					org.eclipse.swt.graphics.Image old = labelCaptchaPicture.getImage();
					labelCaptchaPicture.setImage(new org.eclipse.swt.graphics.Image(sShell
						.getDisplay(), req.fetchSwtImage()));
					if (old != null)
						old.dispose();
				}
			}
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Builds the whole window, including the first captcha fetch, which makes network calls on the
	 * calling thread; show must then be called to open it.
	 */
	public SwtCaptchaScreen(SwtRegisterForm.UserRegistrationData u) {
		urd = u;
		createSShell();
		shouldClose = false;
		
		// set on display shell
		drarania.Drarania.setOnDisplayShell(sShell);
	}

	public void show() {
		if (sShell != null)
			sShell.open();
	}
}
