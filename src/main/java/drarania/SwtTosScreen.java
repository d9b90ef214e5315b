/*
 * Shows the terms-of-service step of account registration in a fixed-size window centred on the
 * primary monitor, with the terms fetched over HTTP or read from a local file when the fetch
 * fails. The window cannot be closed from its title bar: the shell listener vetoes closing until
 * one of the two buttons sets shouldClose. Reject closes it and reopens the welcome screen, while
 * Accept closes it and opens the captcha screen, passing on the registration data given to the
 * constructor. Construct first, then call show().
 */
package drarania;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

import drarania.util.HttpRequest;

public class SwtTosScreen extends Constant {

  private Shell sShell = null;  //  @jve:decl-index=0:visual-constraint="10,10"
  private Label label = null;
  private boolean shouldClose;
  private Browser browser = null;
  private Button buttonReject = null;
  private Button buttonAccept = null;
  private SwtRegisterForm.UserRegistrationData urd;
  
  /**
   * This method initializes sShell
   */
  private void createSShell() {
    sShell = new Shell(SWT.TITLE | SWT.MIN);
    sShell.setText("drarania");
    sShell.setSize(new Point(509, 336));
    sShell.setImage(Drarania.getResources().getImageResource("main16x16"));
    
    Monitor primary = sShell.getDisplay().getPrimaryMonitor();
    
    Rectangle bounds   = primary.getBounds();
    Rectangle rect = sShell.getBounds ();

    // Centres the shell on the primary monitor, e.g. a 1920-wide monitor at x 0 with the 509-wide
    // shell gives x = (1920 - 509) / 2 = 705, using integer division.
    int x = bounds.x + (bounds.width  - rect.width)  / 2;
    int y = bounds.y + (bounds.height - rect.height) / 2;

    sShell.setLocation (x, y);
    
    sShell.setLayout(null);
    // the window can only be closed through one of the buttons
    sShell.addShellListener(new ShellAdapter() {
      public void shellClosed(ShellEvent e) {
        // Vetoes any close request, including the title-bar one, while shouldClose is still false.
        if (!shouldClose)
          e.doit = false;
      }
    });
    label = new Label(sShell, SWT.WRAP);
    label.setText(Drarania.getResources().getLanguage().getStringsText("dialog.tos.text"));
    label.setBounds(new Rectangle(17, 19, 462, 49));
    createBrowser();
    buttonReject = new Button(sShell, SWT.NONE);
    buttonReject.setBounds(new Rectangle(200, 255, 121, 31));
    buttonReject.setText(Drarania.getResources().getLanguage().getStringsText("dialog.button.reject"));
    buttonReject.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // Must be set before close(), or the shell listener would cancel the close.
        shouldClose = true;
        sShell.close();

        SwtWelcomeScreen welcomeScreen = new SwtWelcomeScreen();
        welcomeScreen.show();
      }
    });
    buttonAccept = new Button(sShell, SWT.NONE);
    buttonAccept.setBounds(new Rectangle(349, 255, 121, 31));
    buttonAccept.setText(Drarania.getResources().getLanguage().getStringsText("dialog.button.accept"));
    buttonAccept.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        shouldClose = true;
        sShell.close();
        
        // Hands the registration data from the constructor on to the captcha step unchanged.
        SwtCaptchaScreen captchaScreen = new SwtCaptchaScreen(urd);
        captchaScreen.show();
      }
    });
  }

  private void createBrowser() {
    browser = new Browser(sShell, SWT.NONE);
    browser.setBounds(new Rectangle(17, 79, 462, 170));
    
    // check updated version of TOS on website
    HttpRequest tosFile = new HttpRequest("http://www.tos-host.example/tos.html");
    try {
      // Any exception from the request, not just a missing page, sends control to the local copy
      // below.
      String tosContent = tosFile.doRequest();
      browser.setText(tosContent);
    }
    catch (Exception e) {
      // not found; use local file
      File f = new File("lib/tos.html");  
      // The relative path resolves against the process working directory and is turned into a file
      // URL.
      browser.setUrl("file://" + f.getAbsolutePath());
    }
  }
  
  public SwtTosScreen(SwtRegisterForm.UserRegistrationData u) {
    urd = u;
    createSShell();
    // The listener reads this flag only when a close is requested, so setting it after the shell
    // is built is enough.
    shouldClose = false;
    Drarania.setOnDisplayShell(sShell);
  }
  
  public void show() {
    if (sShell != null)
      sShell.open();
  }

}
