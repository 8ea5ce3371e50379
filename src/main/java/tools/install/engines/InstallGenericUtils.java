package tools.install.engines;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import tools.install.containers.PathContainer;
import tools.install.containers.RegistryValue;
import tools.install.containers.ZipFileContainer;

/**
 * The InstallGenericUtils driver has a collection of useful methods that don't belong in any other driver<br>
 *  In particular, it expects to use this<br>
 * <li> Create base installation Path Directories.
 * <li> Register Application's Install Information.
 * <li> Unzip and add specials, and upgrade files.
 * <li> Add Path elements to the system path.
 * <li> Add Reg Values.
 * <li> check if a file is in upgrade path.
 * <li> make links for linux libraries and binaries
 */
public class InstallGenericUtils extends OSClass
{

	/**
	 * Null when built with the no-arg constructor; the path and Linux link methods check for null
	 * before logging.
	 */
	private InstallLog iLog;
	public InstallGenericUtils(InstallLog inLog)
	{
		iLog = inLog;
	}

	public InstallGenericUtils()
	{
		iLog = null;
	}


/**
 * create recursively a set of directories, converting the path to the java convention first
 * @param installPath The full install path for the instaltion
 * @exception InstallCriticalException when a directory cannot be created
 */


 	public void createBaseInstallationDirectories(String installPath) throws InstallCriticalException
 	{
		String myPath;
		FileManipulationUtils i_util = new FileManipulationUtils(null);
		myPath = i_util.convertToJavaFilePath(installPath);


		// Empty segments are dropped, so doubled or trailing separators add no step. The path must
		// hold at least one segment, or nextToken below throws.
		StringTokenizer myTokens = new StringTokenizer(myPath,"/");
		String myInstallPath = null;

		// assumes path begin with drive letter
		myInstallPath = myTokens.nextToken();

		// The first segment is never checked or created. For "C:/a/b" that is "C:"; for "/opt/x/y"
		// it is "/opt". The loop then builds "/opt/x", then "/opt/x/y".
		if(myPath.startsWith("/")){
			// path that begins with '/' keeps its leading separator
			myInstallPath = "/" + myInstallPath;
		}

		while (myTokens.hasMoreTokens())
		{
		    myInstallPath += "/" + myTokens.nextToken();

			// Only directories this call creates reach the install log; ones that already exist
			// are not recorded.
			File h = new File(myInstallPath);
			if(!h.isDirectory())
			{	// directory is missing, create it
				h.mkdir();
				// The result of mkdir is ignored, and exists() decides whether to abort with code
				// 10. Directories made before the failure stay in place and in the log.
				if(!h.exists()){
					Debug.out("OMAInstallUtils","createBaseInstallationDirectories","Failed. Dir name" + h.getPath(),1);
					throw new InstallCriticalException("Could not create base installation directories","10");
				}

				iLog.addDir(myInstallPath);
			}
		}

 	}


/**
 * register Installation
 * @param name Acronym of application class
 * @param installPath Full path Name of the installation
 * @param version Version of the installation
 * @exception  InstallCriticalException when the config file cannot be written
 */


	public void RegisterInstallation(String name, String installPath,String version) throws InstallCriticalException
	{
		// The path and the version are written as two separate config updates, so a failure in the
		// second leaves the path already recorded.
		InstallPathReader ipr = new InstallPathReader();
		ipr.setInstallPath(name,installPath,iLog);
		ipr.setVersion(name,version,iLog);
	}


/**
 * Function to unzip the files specified in zipFileContainers into the path specified in the zipFileContainer, adds the
 * files in specialsDirs to the special Dirs list and othe upgrade files to the upgrade list
 *
 * @param zipFileContainers Vector of ZipFileContainers
 * @param specialDirs Vector of Strings, the special Directories to log
 * @param upgradeFiles Vector of Strings, the upgrade files to log
 * @param zipfilespath, the path from where the container(Zip files are extracted)
 * @param upgrade Boolean indicating if there is an upgrade of packages or not
 * @exception Install Critical exception in case of unrecuperable error

 */

	public void copyFiles(Vector zipFileContainers, Vector specialDirs, Vector upgradeFiles,String zipfilespath, boolean upgrade) throws InstallCriticalException
	{
		OMAZip myZip;
		ZipFileContainer myZipFileContainer;

		Debug.out("OMAInstallUtils","copyfiles","entering function",4);

		for (int i = 0; i < zipFileContainers.size(); i++)
		{
			myZipFileContainer = (ZipFileContainer)zipFileContainers.elementAt(i);
			// A container is unzipped only when it matches both this OS and this JRE; the others
			// are skipped without notice.
			if(myZipFileContainer.isForThisOS()){
			    if(myZipFileContainer.isForThisJre()){
					myZip = new OMAZip();
					// Only an upgrade hands the caller's upgrade list to unzip; a fresh install
					// gets a new, empty Vector.
					if (upgrade)
					{
						// zipfilespath is joined to the name with no separator, so it must end
						// with one.
						myZip.unzip(zipfilespath+myZipFileContainer.getName(),myZipFileContainer.getPath(),iLog,upgradeFiles);
					}
					else
					{
						myZip.unzip(zipfilespath+myZipFileContainer.getName(),myZipFileContainer.getPath(),iLog,new Vector());
					}
				}
			}
		}

		Debug.out("OMAInstallUtils","copyfiles","Finished unzip process",4);

		for (int i = 0; i < specialDirs.size(); i++)
		{
			iLog.addSpecialDirs((String)specialDirs.elementAt(i));
		}

		Debug.out("OMAInstallUtils","copyfiles","Finished Adding specila Directories",4);

		// This runs after unzipping, so the log gets the vector's contents as they stand at that
		// point.
		for (int i = 0; i < upgradeFiles.size(); i++)
		{
			iLog.addUpgradeFiles((String)upgradeFiles.elementAt(i));
		}

		Debug.out("OMAInstallUtils","copyfiles","Finished Adding upgrade files",4);

	}


/**
 * Adds the given values to the registry, creating their keys first
 * @param regValues Vector of the RegistryValue objects to add to the Registry
 * @exception InstallCriticalException when a RegKey cannot be created
 */
	public void addRegValues(Vector regValues) throws InstallCriticalException
	{
		OMARegistry omaReg;
		RegistryValue rV;

		// Only WIN32 writes anything; for every other system type this method does nothing.
		if(iSystemType == OSClass.WIN32){

			Debug.out("OMAInstallUtils","addRegValues","Entering Function",4);

			try
		    {
				for (int i = 0; i < regValues.size(); i++)
				{
					rV = (RegistryValue)regValues.elementAt(i);
					Debug.out("OMAInstallUtils","addRegValues","Current Key " + rV.getName(),4);
					// The key is created through a handle on the root that carries the log. A
					// second handle, opened on the new key, sets the value.
					omaReg = new OMARegistry(rV.getRoot(),"", iLog);
					omaReg.createKey(rV.getName());
					omaReg = new OMARegistry(rV.getRoot(),rV.getName());
					omaReg.setValue(rV.getValue(),rV.getData());
				}

		    }catch (Exception e){

				// Any failure, including a bad element type, becomes code 14. Values written for
				// earlier elements stay in the registry.
				Debug.out("InstallGenericUtils","addRegKeys","exception caught during reg Key addition" + e.toString(),1);

				throw new InstallCriticalException("Could not add reg keys","14");
		    }

		}

	}


/**
 * Adds paths to the system path, gets the system path from the registry and then appends the missing pieces
 * @param pathContainers Vector of PathContainer objects
 * @exception InstallCriticalException when the registry is unreachable
 */
	public void addPathElementToSystem(Vector pathContainers) throws InstallCriticalException
	{
		OMAInstallUtils i_util = new OMAInstallUtils(iLog);

		if(iSystemType == OSClass.WIN32 || iSystemType == OSClass.WIN64)
		{

			// With an empty list the registry is neither read nor written.
			if(pathContainers.size() > 0)
			{
				try
			    {
					OMARegistry omaReg = new OMARegistry(OMARegistry.HKEY_LOCAL_MACHINE,"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", iLog);
					String tmpPathElement;
					// The path is read once, extended in memory, and written back in a single
					// call. A failure before that write leaves the registry unchanged.
					String myNewPathElems = omaReg.getStringValue("Path");
					PathContainer pC;

					for(int i = 0; i < pathContainers.size(); i++){


						pC = (PathContainer)pathContainers.elementAt(i);
						// The padding ";" on both sides makes the match cover whole entries. For
						// Path "X;Y;Z" and element "X", the search for ";X;" in ";X;Y;Z;" succeeds,
						// so "X" is not added again.
						if(pC.isForThisOS()){
							// append only elements not yet in the path
							if ( (";"+myNewPathElems+";").indexOf(";"+pC.getPath()+";") == -1 )
							{
								// The stored and logged form is the Windows-converted path; the
								// duplicate check above uses the raw value.
								tmpPathElement = i_util.convertToWindowsFilePath(pC.getPath());
								myNewPathElems += ";" + tmpPathElement;
								if (iLog != null)
									iLog.addPathElement(tmpPathElement);
							}
						}
					}
					// writes the whole path at once
					omaReg.setExpandedValue("Path",myNewPathElems);
			    }catch (Exception e){
						Debug.out("InstallGenericUtils","addPathElementToSystem","exception caught during reg Key addition" + e.toString(),1);
						throw new InstallCriticalException("Could not modify System path","15");
			    }
			}
		}
	}


/**
 * Removes the specified path elemen frim the system path
 * @param pathElement String with the path Element to remove
 * @exception InstallCriticalException when the registry is unreachable
 */
	public void removePathElementFromSystem(String pathElement) throws InstallCriticalException
	{
		// get regEntry and check for current window system parms

		String myCompleteSys;
		String myNewPathElems = "";
		int position;


		// An empty element leaves the path untouched.
		if((iSystemType == OSClass.WIN32 || iSystemType == OSClass.WIN64)&& pathElement.length() > 0 )
		{
			try
		    {
				OMARegistry omaReg = new OMARegistry(OMARegistry.HKEY_LOCAL_MACHINE,"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", iLog);

				myCompleteSys = omaReg.getStringValue("Path");
				// Only the first occurrence is removed. Here it is removed together with its
				// trailing separator, so "A;B;C" minus "B" gives "A;C".
				if ((position = myCompleteSys.indexOf(pathElement + ";")) != -1)
				{
					// remove element in string
					myNewPathElems = myCompleteSys.substring(0,position) +
					myCompleteSys.substring(position + pathElement.length() + 1);
					omaReg.setExpandedValue("Path",myNewPathElems);
				}
				else if ((position = myCompleteSys.indexOf(pathElement)) != -1 && (position+pathElement.length())==myCompleteSys.length())
				{
					// Reached only when the element ends the string; the separator before it
					// stays, so "A;B" minus "B" gives "A;".
					omaReg.setExpandedValue("Path",myCompleteSys.substring(0,position));
				}

		    }catch (Exception e){

				Debug.out("InstallGenericUtils","addPathElementToSystem","exception caught during reg Key addition" + e.toString(),1);

				throw new InstallCriticalException("Could not modify System path","15");

		    }
		}
	}


/**
 * verifies by the absolute path if a file exists in the UpgradePath List
 * @param upgradePath List of strings with the absolute path for the files to caompare
 * @param filePath String with the absolute path of the file to compare
 *
 * @return True if the filePath is in the absolute path list
 */
	public boolean isFileInUpgradePath(Vector upgradePath, String filePath)
	{
		boolean myResult = false;
		// A null or empty file path, or a null list, always gives false.
		if (filePath == null || filePath.compareTo("") == 0 || upgradePath == null){
			return myResult;
		}
		OMAInstallUtils i_util = new OMAInstallUtils(null);
		// Both sides are converted to "/" separators and lowercased, so the comparison ignores
		// case.
		String myFilePath = i_util.convertToJavaFilePath(filePath).toLowerCase();
		File cFile = null;
		String cPath;
		for (int i = 0; i < upgradePath.size(); i++)
		{
			if (upgradePath.elementAt(i) == null){
				continue;
			}
			String cOwnCasePath = i_util.convertToJavaFilePath((String)upgradePath.elementAt(i));
			cPath = cOwnCasePath.toLowerCase();
			// verify if it's a directory, under its own case or in lower case
			cFile = new File(cPath);

			// A directory entry matches any file path below it. For example, "c:/app/lib" matches
			// "c:/app/lib/x.dll" but not "c:/app/lib2/x.dll". Any other entry must equal the file
			// path exactly.
			if ((cFile.isDirectory() || new File(cOwnCasePath).isDirectory()) && new File(myFilePath).toPath().startsWith(cFile.toPath()))
			{
				return true;
			}
			else if (myFilePath.equalsIgnoreCase(cPath))
			{
				return true;
			}
		}

		return myResult;
	}


/**
 * Linux sysmbolic links with version <br>
 * Links the versioned library files by their short names in the same directory and in /usr/lib
 * @param linuxLibs List of strings with the absolute paths for the files to check for linking
 *
 * @exception InstallCriticalException when a path has no directory part ERROR CODE 25
 */
	public void makeLinuxLibLinks(Vector linuxLibs) throws InstallCriticalException
	{
		// add links to lib files
		String cPath,myDestDir = "";
		int myIndex;
		OMAInstallUtils i_util = new OMAInstallUtils(null);

		Debug.out("InstallGenericUtils","makeLinuxLibLinks","Entering function",4);

		for (int i = 0;i < linuxLibs.size(); i++)
		{
			cPath = i_util.convertToJavaFilePath((String)linuxLibs.elementAt(i));
			myIndex = cPath.lastIndexOf("/");
			// Each path must have a directory part and must not end in "/"; otherwise the method
			// aborts with code 25. A directory that does not exist is skipped silently.
			if (myIndex > 0 && myIndex != cPath.length()-1)
			{
				myDestDir = cPath.substring(0, myIndex);
				String myFilename = cPath.substring(myIndex + 1);
				if( (new File(myDestDir)).isDirectory() ){
					String[] contentList = (new File(myDestDir).list());
					String currentFile;

					for (int k = 0; k < contentList.length; k++) {
						currentFile = contentList[k];
						StringTokenizer myNameParts = new StringTokenizer(currentFile, ".");
						// Only names with exactly five dot-separated parts count. For
						// "libfoo.so.1.2.3": name "libfoo", suffix "so", major "1", minor "2",
						// release "3".
						if (myNameParts.countTokens() == 5)	// should be 5 sectioned filename
						{
							Debug.out("InstallGenericUtils","makeLinuxLibLinks","File with five tokens found: " + currentFile,4);

							String myLibName = myNameParts.nextToken();
							String mySuffix = myNameParts.nextToken();
							String libMayor = myNameParts.nextToken();
							String libMinor = myNameParts.nextToken();
							String libRelease = myNameParts.nextToken();
							// The input path names the unversioned base, such as "/opt/x/libfoo".
							// Every matching versioned file is relinked in list order, and "-sf"
							// lets the last one win.
							if (myLibName.compareTo(myFilename) == 0 &&
								mySuffix.compareTo("so") == 0)
							{
								// this is one of the Libs files to deal
								Debug.out("InstallGenericUtils","makeLinuxLibLinks","Making the links",4);

								// All four links (name.so and name.so.major, each in the directory
								// and in /usr/lib) point at the fully versioned file.
								i_util.executeRuntimeCommand("ln -sf " + myDestDir + "/" +
									myLibName + "." + mySuffix + "." + libMayor + "." + libMinor + "." + libRelease + " " +
									myDestDir + "/" + myLibName + "." + mySuffix);

								i_util.executeRuntimeCommand("chmod 555 "+myDestDir + "/" +
										myLibName + "." + mySuffix);
								// create lib symbolic link
								i_util.executeRuntimeCommand("ln -sf " + myDestDir + "/" +
									myLibName + "." + mySuffix + "." + libMayor + "." + libMinor + "." + libRelease + " " +
									"/usr/lib/" + myLibName + "." + mySuffix);
								i_util.executeRuntimeCommand("chmod 555 /usr/lib/"+myLibName + "." + mySuffix);

								// create major symbolic link
								i_util.executeRuntimeCommand("ln -sf " + myDestDir + "/" +
										myLibName + "." + mySuffix + "." + libMayor + "." + libMinor + "." + libRelease + " " +
										myDestDir + "/" + myLibName + "." + mySuffix + "." + libMayor);
								i_util.executeRuntimeCommand("chmod 555 " +myDestDir + "/" +
										myLibName + "." + mySuffix + "." + libMayor);
								// create major symbolic link in /usr/lib
								i_util.executeRuntimeCommand("ln -sf " + myDestDir + "/" +
										myLibName + "." + mySuffix + "." + libMayor + "." + libMinor + "." + libRelease + " " +
										"/usr/lib/" + myLibName + "." + mySuffix + "." + libMayor);
								i_util.executeRuntimeCommand("chmod 555 /usr/lib/" +
										myLibName + "." + mySuffix + "." + libMayor);

								//log stufff
								if( iLog != null ){
									// Only the links are logged, not the versioned library itself.
									iLog.addFile( myDestDir + "/" + myLibName + "." + mySuffix);
									iLog.addFile( "/usr/lib/" + myLibName + "." + mySuffix );
									iLog.addFile( myDestDir + "/" + myLibName + "." + mySuffix + "." + libMayor);
									iLog.addFile( "/usr/lib/" + myLibName + "." + mySuffix + "." + libMayor);
								}

							}
						}
					}
				}
			}
			else
			{
				// throw exception
				throw new InstallCriticalException("Could not create linux lib links " + myDestDir + " does not exist","25",myDestDir);

			}

		}


	}


/**
 * Linux symbolic links for binaries<br>
 * Links each binary by its name into /usr/bin
 * @param linuxBins List of strings with the absolute paths for the files to check for linking
 *
 * @exception InstallCriticalException when file does not exists anymore ERROR CODE 26
 */
	public void makeLinuxBinLinks(Vector linuxBins) throws InstallCriticalException
	{
		// add links to install executables
		String cPath, myDestDir, myFilename;
		int myIndex;
		OMAInstallUtils i_util = new OMAInstallUtils(null);

		Debug.out("InstallGenericUtils","makeLinuxBinLinks","Entering function",4);

		for (int i = 0;i < linuxBins.size(); i++)
		{
			cPath = i_util.convertToJavaFilePath( (String)linuxBins.elementAt(i ));

			// verify if the file exists
			if (!(new File(cPath)).isFile()){
				throw new InstallCriticalException("Could not create linux links " + cPath + " does not exist","26",cPath);
			}
			myIndex = cPath.lastIndexOf("/");
			// A path without a directory part is skipped silently once the file exists.
			if (myIndex > 0 && myIndex != cPath.length()-1)
			{
				myDestDir = cPath.substring(0, myIndex);
				myFilename = cPath.substring(myIndex + 1);
				// create user executable link
				i_util.executeRuntimeCommand("ln -sf " + myDestDir + "/" +
					myFilename + " " +"/usr/bin/" + myFilename);
				i_util.executeRuntimeCommand("chmod 555 /usr/bin/" + myFilename);
				i_util.executeRuntimeCommand("chmod 555 " + myDestDir + "/" +myFilename);

				if( iLog != null ){
					iLog.addFile("/usr/bin/" + myFilename);
				}
			}

		}

	}




}
