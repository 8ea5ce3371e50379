/*
 * Each public method passes a fixed kind to add, which opens the file in append mode, writes one
 * line and closes it again, so entries keep the order of the calls and those already written stay
 * on disk if the install stops.
 */
package tools.install.engines;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The record of an install. Every step is appended at once to the log file as one line,
 * KIND=value, so the record can be read after the run, for example by an uninstall.
 */
public class InstallLog
{
	private String logFile;

	/**
	 * @param logFile path of the log file; entries are appended to what it already holds
	 */
	public InstallLog(String logFile)
	{
		this.logFile = logFile;
	}

	public void addDir(String dir)
	{
		add("DIR", dir);
	}

	public void addFile(String file)
	{
		add("FILE", file);
	}

	public void addSpecialDirs(String dir)
	{
		add("SPECIALDIR", dir);
	}

	public void addUpgradeFiles(String file)
	{
		add("UPGRADEFILE", file);
	}

	public void addPathElement(String pathElement)
	{
		add("PATHELEMENT", pathElement);
	}

	/**
	 * Logged as root\parentPath\name, root being an OMARegistry root code.
	 */
	public void addRegKey(int root, String parentPath, String name)
	{
		add("REGKEY", root + "\\" + parentPath + "\\" + name);
	}

	private void add(String kind, String value)
	{
		// A failed write is not thrown: it goes to Debug at level 1, and the install step carries
		// on without its entry.
		try(FileWriter fw = new FileWriter(logFile, true)){
			fw.write(kind + "=" + value + System.lineSeparator());
		}
		catch(IOException exc){
			Debug.out("InstallLog","add","IOException : " + exc.toString() + " entry " + kind + "=" + value,1);
		}
	}
}
