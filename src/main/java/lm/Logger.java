/*
 * Prints debug lines to standard output. Each line is prefixed with the calling class, method and
 * line number, taken from a new Throwable's stack.
 */
package lm;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{

    public static void traceStack(Object o)
    {
        StringWriter w = new StringWriter();
        Throwable t = new Throwable();
        // Captures the full stack text, including this method's own frame, to print after the
        // traced line.
        t.printStackTrace(new PrintWriter(w));

        Logger.trace(o);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
        System.out.println(sdf.format(new Date()) + "    " + w.toString());
    }

    public static void trace(Object o)
    {
        Throwable t = new Throwable();
        StackTraceElement[] sts = t.getStackTrace();
        // Index 0 is trace itself, so index 1 is its caller. When traceStack calls trace, the
        // prefix names traceStack.
        StackTraceElement e = sts[1];
        String pref = e.getClassName() + "." + e.getMethodName() + "(" + e.getLineNumber() + ") | ";

        System.out.println(pref + o);
    }
}
