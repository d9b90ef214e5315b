/*
 * Contract for a validation step on an SwtFrame, giving a result, a message and a continue flag.
 */
package checks;

import drarania.SwtFrame;

public interface Checker
{
    boolean validate(SwtFrame swtFrame);

    String getMessage();
    
    boolean continueValidation();
}
