/*
 * Exposes a native library of registry, file, service and system calls through Java methods, most
 * of which pass their arguments straight through. A registry object is bound to a root number and
 * a key path; openKey opens them lazily into the handle m_hKey, and cleanup or finalize closes it.
 * The set and get methods split a backslash-separated name with getHandleAndValue, which opens
 * each subkey below m_hKey and returns the last handle with the value name. createKey opens or
 * creates each missing segment and logs the ones it creates.
 */
package tools.install.engines;

import java.util.StringTokenizer;

public class OMARegistry {

	// Native methods
	native int RegOpenKey(int key_, String path_);
	native void RegCloseKey(int key_);
	native int RegQueryValueType(int key_, String szValue_);
	native int RegQueryIntValue(int key_, String szValue_);
	native String RegQueryStringValue(int key_, String szValue_);
	native void RegSetIntValue(int key_, String szValue_, int nVal_);
	native void RegSetStringValue(int hKey, String szValue_, String szVal_);
	native void RegSetExpandedStringValue(int key_, String szValue_, String szVal_);
	native void RegDeleteValue(int key_, String szValue_);
	native int RegCreateKey(int key_, String szPath_);
	native int RegDeleteKey(int key_, String szPath_);
	native String GetShortName(String sLongName_);
	native int MarkFileForDelete(String fileName);
	native String GetWindowsDir();
	native String GetFileVersion(String sFile_);
	native int MoveFileUponReboot(String sOldFileName_, String sNewFileName_);
	native String GetProfilesDirectory();
	native int CreateLink(	String linkname,
									String executablename,
									String commandline);
									
	native int ExecuteSilentCommand(String sCommand_);
	native int MakeFileWritable(String szFileName_);
	native String GetEnv(String sName_);
	native String GetFolderPath(int nFolderType_);
	native boolean NTIsTerminalServicesEnabled();
	native int NTGetMajorVersion();
	native int StopService(	String machineName,
									String serviceName,
									boolean isRebootIfDelayed,
									boolean isImmediate);
	native int StartService(	String machineName,
									String serviceName,
									boolean isRebootIfDelayed); 
	native int RemoveService(String machineName,
									String serviceName,
									boolean isRebootIfDelayed); 
	native int InstallService(	String machineName,
										String serviceName,
										String displayOrServiceName,
										boolean isSkipIfExisting); 
	native int GetServiceStatus(	String machineName,
										String serviceName,
										boolean isOnlyNotExist);
	/**
	 * Root selectors, given as nRoot_ and used as the first argument of every RegOpenKey made from
	 * the root.
	 */
	public	final static	int	HKEY_CLASSES_ROOT		= 0;
	public	final static	int	HKEY_CURRENT_CONFIG		= 1;
	public	final static	int	HKEY_CURRENT_USER		= 2;
	public	final static	int	HKEY_DYN_DATA			= 3;
	public	final static	int	HKEY_LOCAL_MACHINE		= 4;
	public	final static	int	HKEY_USERS				= 5;

	public	final static	int	SERVICE_STOPPED			=	1;
	public	final static	int	SERVICE_START_PENDING	=	2;
	public	final static	int	SERVICE_STOP_PENDING	=	3;
	public	final static	int	SERVICE_RUNNING			=	4;
	public	final static	int	SERVICE_CONTINUE_PENDING =	5;
	public	final static	int	SERVICE_PAUSE_PENDING	=	6;
	public	final static	int	SERVICE_PAUSED			=	7;


	/**
	 * Folder codes for getSpecialWindowsFolder, passed unchanged to GetFolderPath.
	 */
	public	final static	int	CSIDL_COMMON_STARTMENU	= 22;
 	public	final static	int	CSIDL_COMMON_DESKTOPDIRECTORY = 25;
	public	final static	int	CSIDL_COMMON_PROGRAMS	= 23;

	/**
	 * Runs once when the class is initialized, so the native methods are linked before any
	 * instance exists; a failed load stops class initialization.
	 */
	static
	{
		System.loadLibrary("omreg32");
	}

	/**
	 * Receives created keys in createKey; null from the two shorter constructors, and createKey
	 * checks for that.
	 */
	private InstallLog iLog;
	
	/**
	 * No key is opened here; the first method that calls openKey does it.
	 */
	public OMARegistry(int nRoot_, String sPath_, InstallLog iLog) 
	{
		m_nRootKey = nRoot_;
		m_sKeyPath = sPath_;
		this.iLog = iLog;
	}

	public OMARegistry(int nRoot_, String sPath_) 
	{
		m_nRootKey = nRoot_;
		m_sKeyPath = sPath_;
		iLog = null;
	}

	/**
	 * Root 0 and an empty path, enough for the non-registry methods such as getEnv, which OSClass
	 * calls on an instance made this way.
	 */
	public OMARegistry() 
	{
		m_nRootKey = 0;
		m_sKeyPath = "";
		iLog = null;
	}

	/**
	 * Closes the base handle on collection; it does nothing when openKey never succeeded.
	 */
	public void finalize()
	{
		cleanup();
	}

	/**
	 * For "A\\B\\Count", getHandleAndValue opens A, then B below it, closes A, and Count is set on
	 * B's handle; B is closed later by HandleAndValue.finalize.
	 */
	public void setValue(String sName, int nVal_) throws Exception
	{
		openKey();
		HandleAndValue hav = getHandleAndValue(sName);
		RegSetIntValue( hav.m_hKey, hav.m_sValue, nVal_);
	}

	public void setValue(String sName, String sVal_) throws Exception
	{
		openKey();
		HandleAndValue hav = getHandleAndValue(sName);
		RegSetStringValue(hav.m_hKey, hav.m_sValue, sVal_);
	}

	public void setExpandedValue(String sName, String sVal_)
		throws Exception
	{
		openKey();
		HandleAndValue hav = getHandleAndValue(sName);
		RegSetExpandedStringValue(hav.m_hKey, hav.m_sValue, sVal_);
	}

	public int getValue(String sName) throws Exception
	{
		openKey();

		//descompose the sName
		HandleAndValue hav = getHandleAndValue(sName);

		// Writes a label without a line end to standard output before the native read.
		System.out.print("OMARegistry::getValue: " + sName + " ");
		return RegQueryIntValue( hav.m_hKey, hav.m_sValue );
	}
	
	public String getStringValue(String sName) throws Exception
	{
		openKey();
		
		//descompose the sName
		HandleAndValue hav = getHandleAndValue(sName);

		return RegQueryStringValue( hav.m_hKey, hav.m_sValue );
	}

	/**
	 * Creates every missing segment of sName below the base key. Each created key is recorded
	 * through iLog, when there is one, as its parent path plus its name. Intermediate handles are
	 * closed as it goes; the base handle m_hKey stays open.
	 */
	public void createKey(String sName) 
		throws Exception
	{
		// Throws when the base path cannot be opened, so keys are only created below an existing
		// base key.
		openKey();

		//descompose the sName
		StringTokenizer st = new StringTokenizer(
			sName,
			"\\",
			false);

		// Holds the path from the root because openKey(String) opens from m_nRootKey, not m_hKey:
		// base "Soft" with sName "X\\Y" gives "Soft\\X", then "Soft\\X\\Y".
		String sFullPath = m_sKeyPath;
		int hKey = 0;
		int hPrevKey = m_hKey;

		while (st.hasMoreTokens())
		{
			String sSegment;
			sSegment = st.nextToken();

			if (sFullPath != null && !sFullPath.equals(""))
				sFullPath += '\\' + sSegment;
			else
				sFullPath = sSegment;

			// A segment that already exists is reopened by full path; 0 means it is missing and it
			// is created under the previous handle.
			hKey = openKey(sFullPath);

			if (0 == hKey)
			{
				hKey = RegCreateKey(hPrevKey, sSegment);
				// The previous handle has served as parent and is closed, except the base handle,
				// which the object owns.
				if (hPrevKey != m_hKey) RegCloseKey(hPrevKey);
				if (0 == hKey)
				{
					throw new Exception();
				}
				// A key made directly under the root has the parent path "".
				int nSep = sFullPath.lastIndexOf("\\");
				// For "Soft\\X\\Y" the log gets parent "Soft\\X" and name "Y".
				String sParent = nSep < 0 ? "" : sFullPath.substring(0,nSep);
				if (iLog != null) iLog.addRegKey(m_nRootKey,sParent,sSegment);
			}
			else
			{
				if (hPrevKey != m_hKey) RegCloseKey(hPrevKey);
			}
			// The new handle is parent for the next segment and is closed in the next pass or
			// after the loop.
			hPrevKey = hKey;
		}

		// hKey stays 0 only when sName has no segments, such as "" or "\\\\".
		if (hKey != 0) RegCloseKey(hKey);
	}
	
	/**
	 * Errors from openKey are only written through Debug at level 1, and RegDeleteKey's result is
	 * dropped.
	 */
	public void deleteKey(String sName)
	{
		try
		{
			//open key if it's necesary
			openKey();

			RegDeleteKey(m_hKey, sName);
		}
		catch(Exception e)
		{
			Debug.out("OMARegistry","deleteKey","exception caught: "+e.toString(),1);
		}
	}

	/**
	 * The name is used as given, relative to the base key, without the backslash splitting the set
	 * and get methods do.
	 */
	public void deleteValue(String sName) throws Exception
	{
		openKey();
		RegDeleteValue( m_hKey, sName );
	}

	public String getShortFromLong(String sLong_)
	{
		return GetShortName(sLong_);
	}

	public int markFileForDelete(String sLong_) {
		return MarkFileForDelete(sLong_);
	}
	
	public String getWindowsDir()
	{
		return GetWindowsDir();
	}

	/**
	 * Logs both paths at level 4, then returns the native result.
	 */
	public int moveFileUponReboot(String sOldFileName_, String sNewFileName_) {
		Debug.out("OMARegistry","moveFileUponReboot","Entering function: "+
		          "sSourcePath = "+sOldFileName_+" sDestinationPath= "+sNewFileName_,4);
		return MoveFileUponReboot(sOldFileName_, sNewFileName_);
	}
	
	public String getFileVersion(String sFile_) throws Exception
	{
		return GetFileVersion(sFile_);
	}
	
	public String getProfilesDirectory()
	{
		return GetProfilesDirectory();
	}


	public int createLink(String linkname,
						   String executablename,
						   String commandline)
	{
		return CreateLink(linkname, executablename, commandline);
	}

	public int excuteSilentCommand(String sCommand_)
	{
		return ExecuteSilentCommand(sCommand_);
	}
	
	public int makeFileWritable(String szFileName_) {
		return MakeFileWritable(szFileName_);
	}
	
	public String getEnv(String sName_) {
		return GetEnv(sName_);
	}

	
	public String getSpecialWindowsFolder(int hFolderCode_) throws Exception
	{
		return GetFolderPath(hFolderCode_);
	}
	
    /**
     * Opens the base key once and reuses m_hKey afterwards; on a 0 result it throws a message-less
     * Exception and leaves m_hKey 0, so a later call tries again.
     */
    protected void openKey() throws Exception
	{
		if (m_hKey == 0)
		{
			m_hKey = RegOpenKey( m_nRootKey , m_sKeyPath);
			if (m_hKey == 0)
				throw new Exception();
		}
	}
	public int stopService(String machineName, String serviceName, boolean isRebootIfDelayed, boolean isImmediate) 
	{
		return StopService(machineName, serviceName, isRebootIfDelayed, isImmediate);
	}

	public int startService(String machineName, String serviceName, boolean isRebootIfDelayed) 
	{
		return StartService(machineName, serviceName, isRebootIfDelayed);
	}
	
	public int removeService(String machineName, String serviceName, boolean isRebootIfDelayed) 
	{
		return RemoveService(machineName, serviceName, isRebootIfDelayed);
	}
	
	public int installService(String machineName, String serviceName, String displayOrServiceName, boolean isSkipIfExisting) 
	{
		return InstallService(machineName, serviceName, displayOrServiceName, isSkipIfExisting);
	}

	public int getServiceStatus(String machineName, String serviceName, boolean isOnlyNotExist) 
	{
		return GetServiceStatus(machineName, serviceName, isOnlyNotExist);
	}
	
	public boolean isNTTermServiceEnabled()
	{
		return NTIsTerminalServicesEnabled(); 
	}

	public int windowsGetMajorVersion()
	{
		return NTGetMajorVersion();
	}
	
	////////////////////////////// Internal classes utilities
	protected class HandleAndValue
	{
		/**
		 * Keeps the owning registry so finalize can tell its handle from the base handle.
		 */
		HandleAndValue(OMARegistry registry, int h,String v)
		{
			m_registry=registry;
			m_hKey=h;
			m_sValue=v;
		}

		int		m_hKey;
		String	m_sValue;
		OMARegistry	m_registry;

		/**
		 * A value named directly on the base key, such as "Count", shares m_hKey and is left open
		 * here; any deeper handle is closed.
		 */
		public void finalize()
		{
			//the registry's own key is closed by the registry itself
			if (m_hKey != m_registry.m_hKey) 
			{
				RegCloseKey(m_hKey);
			}
		}
	}

 /**
  * Opens from the root, not the base key; the caller must close the returned handle, and 0 means
  * failure.
  */
 protected int openKey(String sPath_)
	{
		return RegOpenKey( m_nRootKey , sPath_);
	}

	protected void cleanup()
	{
		// Resetting m_hKey to 0 makes a repeated cleanup do nothing and lets openKey reopen later.
		if (m_hKey != 0)
		{
			RegCloseKey(m_hKey);
			m_hKey = 0;
		}
	}

	protected int getType(int hKey_, String szValue_)
	{
		return RegQueryValueType(hKey_, szValue_);
	}

	/**
	 * Queries the type of a value directly under the base handle, which must already be open.
	 */
	protected int getType(String sName_)
	{
		return getType( m_hKey, sName_);
	}

	protected int getType(HandleAndValue hav)
	{
		return getType(hav.m_hKey, hav.m_sValue);
	}

	/**
	 * A path with no segments throws; otherwise all tokens but the last are subkeys and the last
	 * is the value name.
	 */
	protected HandleAndValue getHandleAndValue(String sPath_) throws Exception
	{
		openKey();

		//descompose the sPath_
		StringTokenizer st = new StringTokenizer(
			sPath_,
			"\\",
			false);

		int hPrevKey = m_hKey;
		if (!st.hasMoreTokens())
		{
			throw new Exception();
		}
		//the last token is the value name, the ones before it are subkeys
		String sSegment = st.nextToken();
		while (st.hasMoreTokens())
		{
			String sNextSegment = st.nextToken();
			int hKey = RegOpenKey(hPrevKey, sSegment);
			// The previous handle is closed before the result is checked, so a failed open leaves
			// no intermediate handle open.
			if (hPrevKey != m_hKey) RegCloseKey(hPrevKey);
			if (0 == hKey)
			{
				throw new Exception();
			}

			hPrevKey = hKey;
			sSegment = sNextSegment;
		}

		HandleAndValue hav = new HandleAndValue(this, hPrevKey, sSegment);
		return hav;
	}

	public static void main(String[] args) 
	{
		// Uses the default constructor, so no registry key is opened.
		OMARegistry or = new OMARegistry();
		System.out.println(""+or.isNTTermServiceEnabled());
		System.out.println(""+or.windowsGetMajorVersion());
	}
/////////////////////////////////// Attributes	
	private int m_hKey;
	/**
	 * Root selector from the constructor; openKey and openKey(String) both open from it.
	 */
	private int m_nRootKey;
	/**
	 * Base key path below the root; empty in the default constructor.
	 */
	private String m_sKeyPath;
}
