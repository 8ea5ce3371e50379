/*
 * Adds an archive file name and a runtime tag to the path and system mask of PathContainer, so the
 * copy step can skip an archive both by system and by Java runtime.
 */
package tools.install.containers;

import tools.install.engines.JarNameUtil;

/**
 * An archive of an application and the path it unzips to, for the systems in its OS mask and
 * one Java runtime.
 */
public class ZipFileContainer extends PathContainer
{
	private String name;
	private String jre;

	/**
	 * @param name file name of the archive, joined to the folder of the archives by its caller
	 * @param path where the archive unzips
	 * @param osMask the OSClass values of the systems the archive is for, or'ed
	 * @param jre Java version ("1.3.1") or jar tag ("131.JAR") of the runtime the archive is for,
	 * "" for any
	 */
	public ZipFileContainer(String name, String path, int osMask, String jre)
	{
		super(path, osMask);
		this.name = name;
		this.jre = jre;
	}

	public String getName()
	{
		return name;
	}

	public boolean isForThisJre()
	{
		if (jre.equals(""))
			return true;
		// Otherwise the tag is reduced by getAcronym and compared with this JVM's tag, so "1.3.1"
		// matches where getSystemJarName gives "131.JAR".
		JarNameUtil jarUtil = new JarNameUtil();
		return jarUtil.getAcronym(jre).equals(jarUtil.getSystemJarName());
	}
}
