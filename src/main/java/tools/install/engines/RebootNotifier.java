/*
 * Holds one process-wide flag that setRebootNecessary turns on; nothing here turns it off.
 */
package tools.install.engines;

/**
 * Records that the install needs a reboot, for example when a locked file is replaced upon reboot.
 */
public class RebootNotifier
{
	private static boolean rebootNecessary = false;

	public static void setRebootNecessary()
	{
		rebootNecessary = true;
	}
}
