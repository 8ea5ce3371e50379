/*
 * Maps Java runtime versions to jar-name suffixes and tests jar file names against them. The
 * constructor fills OSMatching from the two parallel arrays before it works out gsJarName, the
 * suffix for this system, which isJarRightForThisJVM then compares against.
 */
package tools.install.engines;

import java.util.Hashtable;

public class JarNameUtil  extends OSClass
{

	public Hashtable OSMatching;

	/**
	 * Paired by index with saJarVersion, so "1.3.1" maps to "131.JAR"; both arrays must keep the
	 * same length.
	 */
	private String[] saJavaVersion = {"1.1.7","1.3.1"};
	private String[] saJarVersion = {"117.JAR","131.JAR"};

	private String gsJarName;


	public JarNameUtil() {


		OSMatching = new Hashtable();
		for (int i =0; i < saJarVersion.length; i++) {
			OSMatching.put(saJavaVersion[i],saJarVersion[i]);
		}

		gsJarName = getSystemJarName();

	}

	public String getAcronym(String javaVersion){
		//clear the quotes

		if (javaVersion.startsWith("\"") && javaVersion.endsWith("\"")) {
			// A quoted version is only unquoted and is not looked up in OSMatching.
			return javaVersion.substring(1,(javaVersion.length()-1));

		} else if (OSMatching.containsKey(javaVersion) )
				return (String)OSMatching.get(javaVersion);
		else
			return javaVersion;


	}

	public boolean isJarRightForThisJVM(String jarFileName) {

		boolean jarRight = false;
		int i = jarFileName.length();

		if (i <7) {
			jarRight = false;
		} else if (!(jarFileName.substring(i-3, i).toLowerCase()).equals("jar")) {
			jarRight = false;
		} else if ( ((jarFileName.substring(i-7, i-3))+"JAR").equals(gsJarName)  ) {
			jarRight = true;
		}
		return jarRight;

	}

	public String getSystemJarName() {
		String javaVersionAcronym="";
		OMAInstallUtils i_util = new OMAInstallUtils();
		if (iSystemType == OSClass.NETWARE) {
			String javaVersion = System.getProperty("java.version");
			// On NETWARE any runtime not starting with "1.1" counts as "1.3.1"; elsewhere an empty
			// or missing "JAVA" version also falls back to "1.3.1".
			if  ( !(javaVersion.substring(0,3)).equals("1.1")) {
				javaVersionAcronym	= "1.3.1";
			}
			else {
				javaVersionAcronym = javaVersion.substring(0,5);
			}
		}
		else {
			String javaVersion = i_util.getVersion("JAVA");
			if (javaVersion == null || javaVersion.equals("")) {
				javaVersionAcronym = "1.3.1";
			} else {
				javaVersionAcronym = javaVersion;
			}

		}

		return getAcronym(javaVersionAcronym);
	}



	public String getJarNameWOVersion(String jarName) {
		int i = jarName.length();
		// Drops the three characters before the last four, so "xx\yy123.JAR" becomes "xx\yy.JAR";
		// names shorter than seven characters throw.
		return jarName.substring(0,i-7) + jarName.substring(i-4,i);
	}

	public boolean doesFilePathFitJarPattern(String filePath) {
		boolean doesPathFitJarPattern = false;

		int i = filePath.length();

		if (i >= 7) {
			if ( (filePath.substring(i-3, i).toLowerCase()).equals("jar") ) {
				String jarVersion = ((filePath.substring(i-7, i-3))+"JAR");
				// Hashtable.contains searches values, not keys, so this matches "117.JAR" or
				// "131.JAR".
				if (OSMatching.contains(jarVersion)) {
					doesPathFitJarPattern = true;
				}
			}
		}
		return doesPathFitJarPattern;
	}

	public static void main(String args[]) {
		String jarWPath = "xx\\yy123.JAR";

		JarNameUtil jnu = new JarNameUtil();

		String jarName = jnu.getJarNameWOVersion(jarWPath);

		System.out.println(jarName);

		System.out.println(jnu.doesFilePathFitJarPattern("flksdflkknsln122.JAR"));
		System.out.println(jnu.doesFilePathFitJarPattern("xyz.JAR"));
	}

}
