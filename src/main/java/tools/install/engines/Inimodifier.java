/*
 * Holds the file as a vector of raw lines: sectionStart finds the line after a header, sectionEnd
 * walks to the next line starting with "[", and findKey looks only between them, so a key matches
 * in its own section alone. modifycontent and deleteEntry change only the vector; the file changes
 * only when flush rewrites it whole.
 */
package tools.install.engines;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * Edits an ini style file, key=value lines grouped in [section]s. The lines before the first
 * section form the section "". The file is read when the Inimodifier is made and written back by
 * flush; lines that are not changed stay as they are. Values are written with their backslashes
 * doubled, so java.util.Properties reads them back unchanged.
 */
public class Inimodifier
{
	private String fileName;
	private Vector lines = new Vector();

	/**
	 * A missing file is read as an empty one. The install log is not written: the config entries
	 * are not install steps.
	 */
	public Inimodifier(String file, InstallLog log)
	{
		fileName = file;
		if (!new File(file).isFile())
			return;
		try(BufferedReader in = new BufferedReader(new FileReader(file))){
			String line;
			while ((line = in.readLine()) != null)
				lines.addElement(line);
		}
		catch(IOException exc){
			Debug.out("Inimodifier","Inimodifier","IOException : " + exc.toString(),1);
		}
	}

	public Inimodifier(String file)
	{
		this(file, null);
	}

	/**
	 * Sets key to value in the section, adding the key, and the section, when missing.
	 */
	public void modifycontent(String section, String key, String value)
	{
		// Only the value is escaped, so C:\App is written as C:\\App and read back as C:\App.
		String entry = key + "=" + value.replace("\\", "\\\\");
		int i = findKey(section, key);
		if (i >= 0){
			lines.setElementAt(entry, i);
			return;
		}
		int start = sectionStart(section);
		// A missing section is appended at the end; start then points past the new header, where
		// sectionEnd gives the end of the file, so the entry lands right under the header.
		if (start < 0){
			lines.addElement("[" + section + "]");
			start = lines.size();
		}
		// In an existing section the entry goes just before the next header, after any blank or
		// comment lines that end the section.
		lines.insertElementAt(entry, sectionEnd(start));
	}

	public void deleteEntry(String section, String key)
	{
		int i = findKey(section, key);
		if (i >= 0)
			lines.removeElementAt(i);
	}

	/**
	 * Writes the lines back to the file.
	 * @exception InstallCriticalException when the file cannot be written
	 */
	public void flush() throws InstallCriticalException
	{
		try(FileWriter out = new FileWriter(fileName)){
			for (int i = 0; i < lines.size(); i++)
				out.write(lines.elementAt(i) + System.lineSeparator());
		}
		catch(IOException exc){
			Debug.out("Inimodifier","flush","IOException : " + exc.toString(),1);
			throw new InstallCriticalException("Could not write the file " + fileName, "11", fileName);
		}
	}

	/**
	 * @return the index of the first line of the section, the line after its header; -1 when the
	 * section is missing
	 */
	private int sectionStart(String section)
	{
		if (section.equals(""))
			return 0;
		for (int i = 0; i < lines.size(); i++){
			// Headers match ignoring case and surrounding spaces, so " [App] " is section app.
			if (((String)lines.elementAt(i)).trim().equalsIgnoreCase("[" + section + "]"))
				return i + 1;
		}
		return -1;
	}

	/**
	 * @return the index after the last line of the section whose first line is at start
	 */
	private int sectionEnd(int start)
	{
		int i = start;
		while (i < lines.size() && !((String)lines.elementAt(i)).trim().startsWith("["))
			i++;
		return i;
	}

	private int findKey(String section, String key)
	{
		int start = sectionStart(section);
		if (start < 0)
			return -1;
		int end = sectionEnd(start);
		for (int i = start; i < end; i++){
			String line = (String)lines.elementAt(i);
			int eq = line.indexOf('=');
			// eq > 0 skips lines with no "=" or with nothing before it; the trimmed key must then
			// match exactly, case included.
			if (eq > 0 && line.substring(0, eq).trim().equals(key))
				return i;
		}
		return -1;
	}
}
