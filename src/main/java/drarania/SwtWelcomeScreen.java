/*
 * Shows the application-modal first-run dialog, centred on the primary monitor, with a banner
 * image, a text and three buttons. Quit asks the main frame to exit, if one exists, and then ends
 * the process. Login closes the dialog and brings the main frame forward. Get account closes the
 * dialog and opens the registration form. The terms screen's Reject button creates a fresh
 * instance of this class to return here. Construct first, then call show().
 */
package drarania;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class SwtWelcomeScreen extends Constant {

  private Shell sShell = null;  // @jve:decl-index=0:visual-constraint="10,10"
  private Label label = null;
  private Button buttonQuit = null;
  private Button buttonLogin = null;
  private Button buttonGetFreeAccout = null;
  private Label banner = null;
  /**
   * This method initializes sShell
   */
  private void createSShell() {
    // TODO Should we have a minimize button ?
    sShell = new Shell(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
    sShell.setText("drarania");
    sShell.setLayout(null);
    sShell.setSize(new Point(526, 307));
    sShell.setImage(Drarania.getResources().getImageResource("main16x16"));
    
    Monitor primary = sShell.getDisplay().getPrimaryMonitor();
    
    Rectangle bounds   = primary.getBounds();
    Rectangle rect = sShell.getBounds ();

    int x = bounds.x + (bounds.width  - rect.width)  / 2;
    int y = bounds.y + (bounds.height - rect.height) / 2;

    sShell.setLocation (x, y);
    
    banner = new Label(sShell, SWT.BORDER);
    // The banner's height is taken from the image's own height, so the whole image fits
    // vertically; the width stays fixed at 483.
    banner.setBounds(new Rectangle(16, 15, 483, Drarania.getResources().getImageResource("drarania").getBounds().height));
    banner.setImage(Drarania.getResources().getImageResource("drarania"));
    label = new Label(sShell, SWT.WRAP);
    label.setText(Drarania.getResources().getLanguage().getStringsText("dialog.welcome.text"));
    label.setBounds(new Rectangle(44, 164, 425, 47));
    buttonQuit = new Button(sShell, SWT.NONE);
    buttonQuit.setBounds(new Rectangle(17, 232, 90, 28));
    buttonQuit.setText(Drarania.getResources().getLanguage().getTrayMenuText("quit"));
    buttonQuit.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // With no main frame yet, quitting skips the frame shutdown and goes straight to disposing
        // the tray item.
        if (Drarania.isSwtFrameInitialized()) {
          SwtFrame swtFrame = Drarania.getSwtFrame();
          
          // A false result from exitFrame aborts the quit, leaving this dialog and the application
          // open.
          if (!swtFrame.exitFrame(true)) {
            return;
          }
          
          swtFrame.swtFrameShell.dispose();
        }

        Drarania.getTrayItem().dispose();
        // Ends the process right after the tray item is disposed.
        System.exit(0);
      }
    });
    buttonLogin = new Button(sShell, SWT.NONE);
    buttonLogin.setBounds(new Rectangle(180, 235, 93, 28));
    buttonLogin.setText(Drarania.getResources().getLanguage().getStringsText("dialog.welcome.login"));
    buttonLogin.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        sShell.close();

        SwtFrame swtFrame = Drarania.getSwtFrame();

        // A frame that is already visible is left as it is; a hidden one is shown, restored from
        // minimised and given focus.
        if (!swtFrame.isVisible()) {
          swtFrame.setVisible(true);
          swtFrame.swtFrameShell.setMinimized(false);
          swtFrame.swtFrameShell.forceActive();
          swtFrame.swtFrameShell.forceFocus();
        }

        // Runs whether or not the frame was already visible, passing the show-main-window label
        // together with false.
        Drarania.enableTrayItemMenu(
            Drarania.getResources().getLanguage().getTrayMenuText("showmainwindow"), false);

      }
    });
    buttonGetFreeAccout = new Button(sShell, SWT.NONE);
    buttonGetFreeAccout.setBounds(new Rectangle(290, 235, 206, 28));
    buttonGetFreeAccout.setText(
        Drarania.getResources().getLanguage().getStringsText("dialog.welcome.getaccount"));
    buttonGetFreeAccout.addSelectionListener(new SelectionAdapter() 
    {
      public void widgetSelected(SelectionEvent e)
      {
        // This dialog is closed before the registration form opens, so the two are never shown
        // together.
        sShell.close();
        SwtRegisterForm registerForm = new SwtRegisterForm();
        registerForm.show();
      }
    });
  }
  
  public SwtWelcomeScreen() {
    createSShell();
    // Registers the shell with Drarania before it is opened.
    Drarania.setOnDisplayShell(sShell);
  }
  
  public void show() {
    if (sShell != null)
      sShell.open();
  }
  
}
