/*
 * Runs the first registration step: a fixed, centred window asking for an email and a password
 * typed twice. Modify listeners on the three fields turn the Next button on and off. Next checks
 * the email format with a regular expression and asks the server through checkUser whether the
 * email is free. It then packs the email and password into a UserRegistrationData and passes it to
 * the terms screen. Back returns to the welcome screen; as on the captcha screen, shouldClose lets
 * only these two buttons close the window.
 */
package drarania;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
 * The first form which asks for your email and your password.
 * 
 */
public class SwtRegisterForm extends drarania.Constant {

	private Shell sShell = null; // @jve:decl-index=0:visual-constraint="63,75"

	private Label label = null;

	private Label labelEmail = null;

	private Label labelPassword = null;

	private Label labelPassConfirm = null;

	private Text textEmail = null;

	private Text textPassword = null;

	private Text textConfirmPass = null;

	private Button buttonBack = null;

	private Button buttonNext = null;

	// This is set to false by default so that CANCEL can't make the window
	// disappear, the panel must be closed by buttons, and buttons only.
	private boolean shouldClose;

	/**
	 * Holder for the email, stored as the username, and the password. It is a non-static inner
	 * class, so each instance is created through a SwtRegisterForm; it is then passed on to the
	 * terms screen.
	 */
	public class UserRegistrationData {
		private String password;

		private String username;

		public void setPassword(String s) {
			password = s;
		}

		public void setUsername(String s) {
			username = s;
		}

		public String getPassword() {
			return password;
		}

		public String getUsername() {
			return username;
		}
	}

	/**
	 * This method initializes sShell
	 */
	private void createSShell() {
		// Same style bits and fixed size as the captcha screen.
		sShell = new Shell(SWT.TITLE | SWT.MIN);
		sShell.setText("drarania");
		sShell.setSize(new org.eclipse.swt.graphics.Point(509, 336));
		sShell.setImage(drarania.Drarania.getResources().getImageResource(
				"main16x16"));

		Monitor primary = sShell.getDisplay().getPrimaryMonitor();

		Rectangle bounds = primary.getBounds();
		Rectangle rect = sShell.getBounds();

		// Centring example for the vertical position: on a 1080-high monitor at y 0, the 336-high
		// shell gets y = (1080 - 336) / 2 = 372.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		sShell.setLocation(x, y);
		sShell.setLayout(null);
		sShell.addShellListener(new org.eclipse.swt.events.ShellAdapter() {
			public void shellClosed(org.eclipse.swt.events.ShellEvent e) {
				// Cancels every close until a button handler has set shouldClose.
				if (!shouldClose) {
					e.doit = false;
				}
			}
		});

		label = new Label(sShell, SWT.WRAP);
		label.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.register.text"));
		label.setBounds(new org.eclipse.swt.graphics.Rectangle(17, 31, 462, 57));

		labelEmail = new Label(sShell, SWT.RIGHT);
		labelEmail.setBounds(new org.eclipse.swt.graphics.Rectangle(48, 136,
				166, 21));
		labelEmail.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.register.email")
				+ ":");

		labelPassword = new Label(sShell, SWT.RIGHT);
		labelPassword.setBounds(new org.eclipse.swt.graphics.Rectangle(49, 168,
				165, 20));
		labelPassword.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.register.pass")
				+ ":");

		labelPassConfirm = new Label(sShell, SWT.RIGHT);
		labelPassConfirm.setBounds(new org.eclipse.swt.graphics.Rectangle(47,
				203, 166, 19));
		labelPassConfirm.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.register.confirm")
				+ ":");

		textEmail = new Text(sShell, SWT.BORDER);
		textEmail.setBounds(new org.eclipse.swt.graphics.Rectangle(223, 134,
				235, 23));

		textEmail
				.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
					public void modifyText(
							org.eclipse.swt.events.ModifyEvent e) {
						// This listener only ever disables Next; typing an email never enables it,
						// because enabling is left to the two password listeners.
						if (textEmail.getText().length() == 0) {
							buttonNext.setEnabled(false);
						}
					}
				});

		textPassword = new Text(sShell, SWT.BORDER);
		textPassword.setBounds(new org.eclipse.swt.graphics.Rectangle(223, 166,
				234, 23));
		textPassword.setEchoChar('*');

		textPassword
				.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
					public void modifyText(
							org.eclipse.swt.events.ModifyEvent e) {
						// Enables Next only when the password is non-empty and equals the
						// confirmation.
						if (textPassword.getText().length() == 0
								|| !textPassword.getText().equals(
										textConfirmPass.getText())) {
							buttonNext.setEnabled(false);
						} else {
							buttonNext.setEnabled(true);
						}
					}
				});

		textConfirmPass = new Text(sShell, SWT.BORDER);
		textConfirmPass.setBounds(new org.eclipse.swt.graphics.Rectangle(222,
				198, 236, 23));
		textConfirmPass.setEchoChar('*');

		textConfirmPass
				.addModifyListener(new org.eclipse.swt.events.ModifyListener() {
					public void modifyText(
							org.eclipse.swt.events.ModifyEvent e) {
						// Enables Next exactly when the confirmation text equals the password
						// text.
						if (textPassword.getText().equals(
								textConfirmPass.getText())) {
							buttonNext.setEnabled(true);
						} else {
							buttonNext.setEnabled(false);
						}
					}
				});

		buttonBack = new Button(sShell, SWT.NONE);
		buttonBack.setBounds(new org.eclipse.swt.graphics.Rectangle(30, 255,
				121, 31));
		buttonBack.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.button.back"));
		buttonBack
				.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
					@Override
					public void widgetSelected(
							org.eclipse.swt.events.SelectionEvent e) {
						// shouldClose must be true before close, or the shell listener would
						// cancel it.
						shouldClose = true;
						sShell.close();
						SwtWelcomeScreen welcomeScreen = new SwtWelcomeScreen();
						welcomeScreen.show();
					}
				});

		buttonNext = new Button(sShell, SWT.NONE);
		buttonNext.setBounds(new org.eclipse.swt.graphics.Rectangle(349, 255,
				121, 31));
		buttonNext.setText(drarania.Drarania.getResources().getLanguage()
				.getStringsText("dialog.button.next"));
		// Next starts disabled; only the password listeners switch it on.
		buttonNext.setEnabled(false);

		buttonNext
				.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
					@Override
					public void widgetSelected(
							org.eclipse.swt.events.SelectionEvent e) {

						// The local format check runs first, so checkUser's network request is
						// made only for an address that passes the pattern. Either failure shows a
						// warning and returns with the window still open.
						if (!checkEmail(textEmail.getText())) {
							MessageBox messageBox = new MessageBox(sShell,
									SWT.ICON_WARNING | SWT.RETRY);
							messageBox
									.setText(drarania.Drarania.getResources()
											.getLanguage().getStringsText(
													"warning"));
							messageBox
									.setMessage(drarania.Drarania
											.getResources().getLanguage()
											.getStringsText(
													"dialog.text.invalidemail"));
							messageBox.open();
							return;
						}

						if (!checkUser(textEmail.getText())) {
							MessageBox messageBox = new MessageBox(sShell,
									SWT.ICON_WARNING | SWT.RETRY);
							messageBox
									.setText(drarania.Drarania.getResources()
											.getLanguage().getStringsText(
													"warning"));
							messageBox.setMessage(drarania.Drarania
									.getResources().getLanguage()
									.getStringsText("dialog.text.userexists"));
							messageBox.open();
							return;
						}

						// The username is the email exactly as typed; only the pattern check works
						// on a lowercased copy.
						UserRegistrationData urd = new UserRegistrationData();
						urd.setUsername(textEmail.getText());
						urd.setPassword(textPassword.getText());

						// shouldClose is set before close so the listener lets this close through;
						// the terms screen then takes over urd.
						shouldClose = true;
						sShell.close();
						SwtTosScreen tosScreen = new SwtTosScreen(urd);
						tosScreen.show();
					}
				});

	}

	public SwtRegisterForm() {
		// Builds the window before registering it with setOnDisplayShell; show must be called to
		// open it.
		createSShell();
		shouldClose = false;
		// set on display shell
		drarania.Drarania.setOnDisplayShell(sShell);
	}

	public void show() {
		if (sShell != null)
			sShell.open();
	}

	private boolean checkEmail(String email) {
		String pattern = "^[a-zA-Z0-9]+([\\._]?[a-zA-Z0-9]+)*@[a-zA-Z0-9]+([\\.-]?[a-zA-Z]+)*(\\.[a-zA-Z]{2,3})+$";

		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(email.toLowerCase());
		return m.matches();
	}

	/**
	 * Returns true only when the reply contains OK and does not contain USER_EXISTS. USER_EXISTS
	 * is tested first, so a reply holding both markers gives false, as does any exception from the
	 * request.
	 */
	private boolean checkUser(String usrname) {
		String url = "http://www.vpnclient.example/api/q.php?u=" + usrname;
		HttpRequest req = new HttpRequest(url);
		try {
			String result = req.doRequest();

			if (result.indexOf("USER_EXISTS") != -1)
				return false;
			if (result.indexOf("OK") == -1)
				return false;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;

		}
		return true;
	}
}
