/*
 * Sets iSystemType in the constructor from the "os.name" property, for subclasses such as OMAZip
 * to test. On Windows it reads PROCESSOR_ARCHITECTURE through OMARegistry.getEnv to choose between
 * WIN32 and WIN64.
 */
package tools.install.engines;

public abstract class OSClass{
	/* *************************************** */
	// class attributes
	
	public int iSystemType;
	/**
	 * The values are distinct bits, though iSystemType only ever holds one of them.
	 */
	public static final int WIN32 = 0x00000001;
	public static final int NETWARE = 0x00000002;
	public static final int LINUX = 0x00000004;
	public static final int UNKNOWN = 0x00000008;
	public static final int WIN64 = 0x00000010;
	
	/* *************************************** */
	// class constructor
	public OSClass(){
		String osName = System.getProperty("os.name");
		if(osName.startsWith("Windows")){
			OMARegistry omarg = new OMARegistry();
			String procType = omarg.getEnv("PROCESSOR_ARCHITECTURE");
			// Only exactly "x86" gives WIN32; any other value gives WIN64.
			if (procType.compareTo("x86")==0)
				this.iSystemType = WIN32;
			else
				this.iSystemType = WIN64;
		}else if (osName.startsWith("NetWare")){
			this.iSystemType = NETWARE;
		}else if (osName.startsWith("Linux")){
			this.iSystemType = LINUX;
		}else
			this.iSystemType = UNKNOWN;
	}
}
