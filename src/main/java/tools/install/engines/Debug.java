/*
 * Reads tools.install.debug anew on every call, so a change at run time takes effect at once; with
 * the property set to 2, levels 1 and 2 print and level 3 does not.
 */
package tools.install.engines;

/**
 * Trace output of the install engines. Level 1 is an error, higher levels are detail. A message
 * is printed to standard error when its level is not above the level set by the system property
 * tools.install.debug; when the property is not set, only errors are printed.
 */
public class Debug
{
	public static void out(String className, String method, String message, int level)
	{
		if (level <= Integer.getInteger("tools.install.debug", 1).intValue())
			System.err.println(className + "." + method + ": " + message);
	}
}
