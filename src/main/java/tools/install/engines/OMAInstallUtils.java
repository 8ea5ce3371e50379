/*
 * Adds to InstallGenericUtils a FileManipulationUtils for separator conversion, a command runner
 * that blocks until the command ends, and a version lookup that makes a new InstallPathReader, so
 * the config file is read on every call.
 */
package tools.install.engines;

import java.io.IOException;

/**
 * The install utilities that the engines share: path conversions, running a command line and the
 * registered version of an application.
 */
public class OMAInstallUtils extends InstallGenericUtils
{
	private FileManipulationUtils fileUtils;

	public OMAInstallUtils(InstallLog inLog)
	{
		super(inLog);
		fileUtils = new FileManipulationUtils(inLog);
	}

	public OMAInstallUtils()
	{
		this(null);
	}

	public String convertToJavaFilePath(String path)
	{
		return fileUtils.convertToJavaFilePath(path);
	}

	public String convertToWindowsFilePath(String path)
	{
		return fileUtils.convertToWindowsFilePath(path);
	}

	/**
	 * Runs the command line, split on white space, and waits for it to end. A command that cannot
	 * be run is written to Debug.
	 */
	public void executeRuntimeCommand(String command)
	{
		try{
			// Splitting on white space means a path with spaces becomes several arguments; the
			// exit code of the command is not looked at.
			Runtime.getRuntime().exec(command).waitFor();
		}
		catch(IOException exc){
			Debug.out("OMAInstallUtils","executeRuntimeCommand","IOException : " + exc.toString() + " command " + command,1);
		}
		catch(InterruptedException exc){
			// Setting the interrupt flag again lets the caller still see the interrupt.
			Thread.currentThread().interrupt();
			Debug.out("OMAInstallUtils","executeRuntimeCommand","Interrupted : " + command,1);
		}
	}

	/**
	 * @return the version registered in the config file for the application, "" when none
	 */
	public String getVersion(String name)
	{
		return new InstallPathReader().getVersion(name);
	}
}
