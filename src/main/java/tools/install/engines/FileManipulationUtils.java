/*
 * Swaps separators one character at a time and touches nothing else, so "C:/A/b" and "C:\A\b"
 * convert into each other and a path with both kinds ends up uniform.
 */
package tools.install.engines;

/**
 * File path conversions between the Windows and the java convention. The conversions write
 * nothing to the install log.
 */
public class FileManipulationUtils
{
	public FileManipulationUtils(InstallLog inLog)
	{
	}

	/**
	 * @return the path with every backslash turned into "/"
	 */
	public String convertToJavaFilePath(String path)
	{
		return path.replace('\\', '/');
	}

	/**
	 * @return the path with every "/" turned into a backslash
	 */
	public String convertToWindowsFilePath(String path)
	{
		return path.replace('/', '\\');
	}
}
