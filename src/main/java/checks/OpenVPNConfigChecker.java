/*
 * Checks that the configuration manager's config file exists and records a localized message when
 * it does not. A path that is missing as given is tried again under the Drarania home directory.
 * validate sets the message, and getMessage reads it afterwards.
 */
package checks;

import java.io.File;

import drarania.Drarania;
import drarania.SwtFrame;

public class OpenVPNConfigChecker implements Checker
{
    private String message;

    public boolean continueValidation()
    {
        return true;
    }
    
    public String getMessage()
    {
        return message;
    }

    public boolean validate(SwtFrame swtFrame)
    {
        // Reset first so that a message from an earlier failed call does not outlive a passing
        // run.
        message = null;
        if (Drarania.getConfigurationManager().getConfigFile() != null)
        {
            File configFile = new File(Drarania.getConfigurationManager().getConfigFile());
            if (!configFile.exists())
            {
                // Relative retry: for example, home /opt/d with config x.conf becomes
                // /opt/d/x.conf when the separator is "/".
                File newFile = new File(Drarania.getDraraniaHome()+System.getProperty("file.separator")+Drarania.getConfigurationManager().getConfigFile());
                if (!newFile.exists()) message = Drarania.getResources().getLanguage().getStringsText("checker.noopenvpn.config");
            }
        }
        else
        {
            message = Drarania.getResources().getLanguage().getStringsText("checker.noopenvpn.config");
        }
        // Failure is shown only by a non-null message. continueValidation returns true whatever
        // this result is.
        if (message != null)
            return false;
        return true;
    }
}
