/*
 * Keeps a step code beside the message, so callers and tests can tell failures apart through
 * getCode; toString adds the detail in parentheses only when one was given, for example
 * InstallCriticalException[11]: message (/x.cfg).
 */
package tools.install.engines;

/**
 * An install step that cannot go on. The code tells the caller which step failed (10 base
 * directories, 11 config file, 14 registry keys, 15 system path, 21 to 24 unzip, 25 and 26 Linux links); the
 * detail, when given, names the file or directory concerned.
 */
public class InstallCriticalException extends Exception
{
	private String code;
	private String detail;

	public InstallCriticalException(String message, String code)
	{
		this(message, code, null);
	}

	public InstallCriticalException(String message, String code, String detail)
	{
		super(message);
		this.code = code;
		this.detail = detail;
	}

	public String getCode()
	{
		return code;
	}

	public String toString()
	{
		return "InstallCriticalException[" + code + "]: " + getMessage() + (detail == null ? "" : " (" + detail + ")");
	}
}
