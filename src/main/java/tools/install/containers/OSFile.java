/*
 * Extends File with chmod, which turns three octal digits into a POSIX permission string and sets
 * it through java.nio.
 */
package tools.install.containers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * A file whose permissions can be set the Unix way.
 */
public class OSFile extends File
{
	public OSFile(String pathname)
	{
		super(pathname);
	}

	/**
	 * Sets the permissions of the file; each argument is one octal digit, 5 giving r-x.
	 * @exception IOException when the permissions cannot be set
	 */
	public void chmod(int owner, int group, int other) throws IOException
	{
		Files.setPosixFilePermissions(toPath(), PosixFilePermissions.fromString(rwx(owner) + rwx(group) + rwx(other)));
	}

	private static String rwx(int digit)
	{
		// Bits 4, 2 and 1 pick r, w and x, so 5 (binary 101) gives r-x and 6 gives rw-, and higher
		// bits are ignored.
		return ((digit & 4) != 0 ? "r" : "-") + ((digit & 2) != 0 ? "w" : "-") + ((digit & 1) != 0 ? "x" : "-");
	}
}
