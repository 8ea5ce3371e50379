package tools.install.engines;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 *	Class InstallPathReader , reads the installation config file to load the installation Paths and versions
 *	<br><b>Invariants</b>:
 *	<li>On windows systems the config file is in the Windows directory,<br>
 *	on Linux and Netware systems it is at a fixed path
 *	<li>The content in those files must be of the form \n
 *		[APPLICATIONNAME].installpath=path and [APPLICATIONNAME].CurrentVersion=version
 *
 */
public class InstallPathReader extends OSClass
{
	private static String NETWARECFGPATH = "SYS:/SYSTEM/DELLCFG.CFG";
	private static String LINUXCFGPATH = "/etc/dellinst.cfg";
	/**
	 * The path is chosen once, in the constructor, by system type. WIN32 and WIN64 use a file in
	 * the Windows directory read from the registry, LINUX uses the Linux constant, and every
	 * other type uses the other constant.
	 */
	private String CURRENTCONFIGPATH ;

/**
* Constructor: finds out the current OS an sets the right config Path
*
*/
	public InstallPathReader(){
		// Windows systems
		if(iSystemType == OSClass.WIN32 || iSystemType == OSClass.WIN64){
			// find Windows Directory
			OMARegistry myReg = new OMARegistry();
			CURRENTCONFIGPATH = myReg.getWindowsDir() + "\\dellinst.cfg";
		}
		else if (iSystemType == OSClass.LINUX)
		{
			CURRENTCONFIGPATH = LINUXCFGPATH;
		}
		else{
			CURRENTCONFIGPATH = NETWARECFGPATH;
		}
	}


/**
 * Finds out the path where the application is installed by the InstallName
 * @param InstallName String, acronym of the application class for which the path has to be loaded
 * @return String with the Install Path contained in the config file, empty if the file cannot be read, null if the entry is missing
 */
	public String getInstallPath(String InstallName){
		// The result is "" when the file cannot be read and null when the entry is absent, because
		// Properties.getProperty returns null.
		String rval = "";
		try(FileInputStream fin = new FileInputStream(CURRENTCONFIGPATH)){
			Properties application = new Properties();
			application.load(fin);
			rval = application.getProperty(InstallName + ".installpath");
		}
		catch(IOException exc){
			Debug.out("InstallPathReader","getInstallPath","IOException : " + exc.toString()+"InstallName = "+InstallName,1);
		}
		return rval;
	}


/**
 * Sets the Installation Path for an application, if the application is already in the config File or not
 * @param name String with the name of the application for which to set the Install Path
 * @param installPath String, with the installPath as the value for the pair name=installpath{value}
 * @param log Reference to the current InstallLog object currently in use<br>
 * to log the steps of install
 *
 * @exception InstallCriticalException when it was not possible to write the config file
 */
	public void setInstallPath(String name, String installPath,InstallLog log) throws InstallCriticalException{
		Debug.out("InstallPathReader","setInstallPath","Modifying the Netware path",4);
		// Each setter opens, modifies and flushes the config file on its own.
		Inimodifier ini = new Inimodifier(CURRENTCONFIGPATH,log);
		ini.modifycontent("",name + ".installpath",installPath);
		ini.flush();
	}

	/**
	 * Updates the version of the Application
	 * @param name Application Acronym
	 * @param version New Version for the current application
	 * @param log Install Log currently in use
	 * @exception InstallCriticalException when the config File cannot be modified
	 */
	public void setVersion(String name, String version,InstallLog log) throws InstallCriticalException{
			Debug.out("InstallPathReader","setVersion","Modifying the Netware version",4);
			Inimodifier ini = new Inimodifier(CURRENTCONFIGPATH,log);
			ini.modifycontent("",name + ".CurrentVersion",version);
			ini.flush();
	}

/**
 * unRegisters the application from the config File
 * @param name Application Acronym
 */
	public void unRegister(String name){
		// Failures are logged and swallowed, so unregistering never throws to the caller. Both
		// keys go out in one flush.
		try{
			Debug.out("InstallPathReader","setInstallPath","Modifying the Netware path",4);
			Inimodifier ini = new Inimodifier(CURRENTCONFIGPATH);
			ini.deleteEntry("",name + ".installpath");
			ini.deleteEntry("",name + ".CurrentVersion");
			ini.flush();
		}
		catch(InstallCriticalException icre){
			Debug.out("InstallPathReader","setInstallPath","InstallCriticalException " + icre.toString(),1);
		}
	}


/**
 * Finds out the version of the application by the InstallName
 * @param InstallName String, acronym of the application class for which the version has to be loaded
 * @return String with the Version contained in the config file or empty
 */
	public String getVersion(String InstallName){

		String rval = "";
		try(FileInputStream fin = new FileInputStream(CURRENTCONFIGPATH)){
			Properties application = new Properties();
			application.load(fin);
			rval = application.getProperty(InstallName + ".CurrentVersion");
			// Unlike getInstallPath, a missing entry gives "" rather than null.
			if(rval == null)
				rval = "";
		}
		catch(IOException exc){
			Debug.out("InstallPathReader","getVersion","IOException : " + exc.toString(),1);
		}
		return rval;
	}

}
