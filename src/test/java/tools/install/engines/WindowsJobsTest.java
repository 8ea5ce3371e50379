/*
 * Runs the Windows install engines with os.name set to a Windows name for each test and the real
 * name restored after, so other tests in the same JVM see their own system. Results are read back
 * through OMARegistry and the InstallLog lines, and failures are checked through assertCode.
 */
package tools.install.engines;

import static org.junit.Assert.*;
import static tools.install.engines.LinuxJobsTest.assertCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tools.install.containers.PathContainer;
import tools.install.containers.RegistryValue;

/**
 * The Windows jobs, on the stand-in for omreg32 (stubs/omreg32), with os.name set to a Windows
 * name and PROCESSOR_ARCHITECTURE=x86 and windir set by the surefire configuration.
 */
public class WindowsJobsTest
{
	private static final String ENVIRONMENT = "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String osName;
	private File logFile;
	private InstallLog log;

	@Before
	public void setUp()
	{
		osName = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		logFile = new File(tmp.getRoot(), "install.log");
		log = new InstallLog(logFile.getPath());
	}

	@After
	public void tearDown()
	{
		System.setProperty("os.name", osName);
	}

	@Test
	public void writesRegistryValues() throws Exception
	{
		new InstallGenericUtils(log).addRegValues(new Vector(Arrays.asList(
			new RegistryValue(OMARegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Vendor\\App", "InstallDir", "C:\\App"),
			new RegistryValue(OMARegistry.HKEY_LOCAL_MACHINE, "Software\\vendor\\App\\Parts", "Version", "2.1"))));

		assertEquals("C:\\App", new OMARegistry(OMARegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Vendor\\App").getStringValue("InstallDir"));
		// A value name may carry a key path below the key it is read from.
		assertEquals("2.1", new OMARegistry(OMARegistry.HKEY_LOCAL_MACHINE, "SOFTWARE").getStringValue("Vendor\\App\\Parts\\Version"));
		// Only keys that did not exist are logged: Vendor and Vendor\App for the first value, then
		// only Parts, as Software\vendor matches the existing keys whatever their case while the
		// log keeps the caller's spelling.
		assertEquals(Arrays.asList("REGKEY=4\\SOFTWARE\\Vendor", "REGKEY=4\\SOFTWARE\\Vendor\\App", "REGKEY=4\\Software\\vendor\\App\\Parts"),
			Files.readAllLines(logFile.toPath()));
		// Without a log the value is still written.
		new InstallGenericUtils().addRegValues(new Vector(Arrays.asList(new RegistryValue(OMARegistry.HKEY_CURRENT_USER, "Vendor\\App", "Dir", "C:\\App"))));
		assertEquals("C:\\App", new OMARegistry(OMARegistry.HKEY_CURRENT_USER, "Vendor\\App").getStringValue("Dir"));
		// An unknown root code fails with 14.
		assertCode("14", () -> new InstallGenericUtils(log).addRegValues(new Vector(Arrays.asList(new RegistryValue(9, "SOFTWARE\\X", "V", "d")))));
	}

	@Test
	public void addsToAndRemovesFromTheSystemPath() throws Exception
	{
		// Removing CurrentControlSet leaves no Environment key, so adding to the path fails with
		// 15.
		new OMARegistry(OMARegistry.HKEY_LOCAL_MACHINE, "SYSTEM").deleteKey("CurrentControlSet");
		Vector paths = new Vector(Arrays.asList(new PathContainer("C:\\A", OSClass.WIN32), new PathContainer("C:/New", OSClass.WIN32),
			new PathContainer("/usr/local/bin", OSClass.LINUX)));
		assertCode("15", () -> new InstallGenericUtils(log).addPathElementToSystem(paths));

		new OMARegistry(OMARegistry.HKEY_LOCAL_MACHINE, "", log).createKey(ENVIRONMENT);
		OMARegistry environment = new OMARegistry(OMARegistry.HKEY_LOCAL_MACHINE, ENVIRONMENT);
		environment.setExpandedValue("Path", "C:\\A;C:\\B");
		// Clearing the log leaves only the path step to check.
		logFile.delete();

		// C:\A is already there, C:/New is appended as C:\New after a semicolon, and the LINUX
		// entry is skipped; only the new element is logged.
		new InstallGenericUtils(log).addPathElementToSystem(paths);
		assertEquals("C:\\A;C:\\B;C:\\New", environment.getStringValue("Path"));
		assertEquals(Arrays.asList("PATHELEMENT=C:\\New"), Files.readAllLines(logFile.toPath()));

		// Removing a middle element keeps the others in order with one separator between them.
		new InstallGenericUtils(log).removePathElementFromSystem("C:\\B");
		assertEquals("C:\\A;C:\\New", environment.getStringValue("Path"));
	}

	@Test
	public void registersUnderTheWindowsDirectory() throws Exception
	{
		// The config file sits under windir here; deleting it first starts from nothing, and the
		// final delete both proves the file was made there and cleans up.
		File cfg = new File(System.getenv("windir") + "\\dellinst.cfg");
		cfg.delete();
		new InstallGenericUtils(log).RegisterInstallation("APP", "C:\\Program Files\\App", "3.0");
		InstallPathReader reader = new InstallPathReader();
		assertEquals("C:\\Program Files\\App", reader.getInstallPath("APP"));
		assertEquals("3.0", reader.getVersion("APP"));
		assertTrue(cfg.delete());
	}

	@Test
	public void registryMainAnswersFromTheNativeLibrary()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured around main and restored in finally even if main throws.
		System.setOut(new PrintStream(printed));
		try{
			OMARegistry.main(new String[0]);
		}
		finally{
			System.setOut(out);
		}
		assertEquals("false" + System.lineSeparator() + "10" + System.lineSeparator(), printed.toString());
	}
}
