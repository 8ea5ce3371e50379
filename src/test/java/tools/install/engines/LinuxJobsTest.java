/*
 * Runs the Linux install engines for real and checks both the files they leave and the lines they
 * append to a fresh InstallLog in the temporary folder. setUp saves and removes the config file so
 * each test starts with nothing registered; tearDown puts it back and deletes the system links
 * listed in madeLinks. assertCode, shared with WindowsJobsTest, checks the step code of a failure.
 */
package tools.install.engines;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import tools.install.containers.ZipFileContainer;

/**
 * The Linux jobs, run for real as root: the config file is /etc/dellinst.cfg (saved and restored),
 * links go into /usr/lib and /usr/bin (removed afterwards).
 */
public class LinuxJobsTest
{
	private static final Path CFG = Paths.get("/etc/dellinst.cfg");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private byte[] savedCfg;
	/**
	 * TemporaryFolder does not reach /usr, so a test lists each system link here before making it,
	 * and tearDown removes the link even when the test fails.
	 */
	private List<String> madeLinks = new ArrayList<String>();
	private File logFile;
	private InstallLog log;

	@Before
	public void setUp() throws IOException
	{
		savedCfg = Files.exists(CFG) ? Files.readAllBytes(CFG) : null;
		Files.deleteIfExists(CFG);
		logFile = new File(tmp.getRoot(), "install.log");
		log = new InstallLog(logFile.getPath());
	}

	@After
	public void tearDown() throws IOException
	{
		if (savedCfg == null)
			Files.deleteIfExists(CFG);
		else
			Files.write(CFG, savedCfg);
		for (String link : madeLinks)
			Files.deleteIfExists(Paths.get(link));
	}

	static void assertCode(String code, ThrowingRunnable call)
	{
		assertEquals(code, assertThrows(InstallCriticalException.class, call).getCode());
	}

	private List<String> logLines() throws IOException
	{
		return Files.readAllLines(logFile.toPath());
	}

	/** Writes a zip of name, content pairs; a name ending in "/" is a directory entry. */
	private File zip(String name, String... entries) throws IOException
	{
		File f = new File(tmp.getRoot(), name);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < entries.length; i += 2){
			zos.putNextEntry(new ZipEntry(entries[i]));
			zos.write(entries[i + 1].getBytes("UTF-8"));
			zos.closeEntry();
		}
		zos.close();
		return f;
	}

	private static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void createsEachMissingBaseDirectoryAndLogsIt() throws Exception
	{
		// Only a exists, so a/b and a/b/c are made and logged in that order, and a is not logged.
		new File(tmp.getRoot(), "a").mkdir();
		String base = tmp.getRoot() + "/a/b/c";
		new InstallGenericUtils(log).createBaseInstallationDirectories(base);
		assertTrue(new File(base).isDirectory());
		assertEquals(Arrays.asList("DIR=" + tmp.getRoot() + "/a/b", "DIR=" + base), logLines());

		// A plain file in the path leaves no way to make the directory, which gives code 10.
		new File(tmp.getRoot(), "plain").createNewFile();
		assertCode("10", () -> new InstallGenericUtils(log).createBaseInstallationDirectories(tmp.getRoot() + "/plain/sub"));
	}

	@Test
	public void registersAnInstallAndReadsItBack() throws Exception
	{
		// The backslashes survive the round trip through the config file; an unknown name gives
		// null for the path but "" for the version.
		new InstallGenericUtils(log).RegisterInstallation("APP", "C:\\Program Files\\App", "2.1");
		InstallPathReader reader = new InstallPathReader();
		assertEquals("C:\\Program Files\\App", reader.getInstallPath("APP"));
		assertEquals("2.1", reader.getVersion("APP"));
		assertNull(reader.getInstallPath("OTHER"));
		assertEquals("", reader.getVersion("OTHER"));
	}

	@Test
	public void unregisterKeepsOtherEntries() throws Exception
	{
		Files.write(CFG, Arrays.asList("# installs", "KEEP.installpath=/opt/keep", "APP.installpath=/opt/app", "APP.CurrentVersion=1"));
		new InstallPathReader().unRegister("APP");
		assertEquals(Arrays.asList("# installs", "KEEP.installpath=/opt/keep"), Files.readAllLines(CFG));
	}

	@Test
	public void copiesTheArchivesForThisSystemAndJre() throws Exception
	{
		zip("linux.zip", "l.txt", "l");
		zip("win.zip", "w.txt", "w");
		zip("old.zip", "o.txt", "o");
		String dest = tmp.getRoot() + "/dest";
		// linux.zip matches this system and the 1.3.1 runtime, whose tag is this JVM's 131.JAR;
		// win.zip is for Windows only and old.zip needs 1.1.7, so only l.txt arrives.
		Vector containers = new Vector(Arrays.asList(
			new ZipFileContainer("linux.zip", dest, OSClass.LINUX | OSClass.WIN32, "1.3.1"),
			new ZipFileContainer("win.zip", dest, OSClass.WIN32, ""),
			new ZipFileContainer("old.zip", dest, OSClass.LINUX, "1.1.7")));
		Vector upgrade = new Vector(Arrays.asList(dest + "/conf"));
		new InstallGenericUtils(log).copyFiles(containers, new Vector(Arrays.asList(dest + "/data")), upgrade, tmp.getRoot() + "/", true);

		assertEquals(Arrays.asList("l.txt"), Arrays.asList(new File(dest).list()));
		// The special directory and the upgrade path are logged after the unzip but not created,
		// as dest holds only l.txt.
		assertEquals(Arrays.asList("DIR=" + dest, "FILE=" + dest + "/l.txt", "SPECIALDIR=" + dest + "/data", "UPGRADEFILE=" + dest + "/conf"), logLines());
	}

	@Test
	public void unzipsWithTheLineEndUpgradeAndJarRules() throws Exception
	{
		// Each entry feeds one rule: an explicit directory, text with paired and lone carriage
		// returns, a shell script, plain text, two tagged jars and a file already on disk.
		File archive = zip("app.zip",
			"conf/", "",
			"conf/app.ini", "a=1\r\nb=2\r\rc\r\n",
			"bin/run.sh", "echo hi\r\n",
			"readme.txt", "x\r\n",
			"lib/tool131.JAR", "new",
			"lib/tool117.JAR", "old",
			"data/keep.txt", "from zip");
		File dest = tmp.newFolder("app");
		new File(dest, "data").mkdir();
		Files.write(new File(dest, "data/keep.txt").toPath(), "mine".getBytes("UTF-8"));
		// Upper-casing the upgrade path checks that the match ignores case; the entry keeps
		// data/keep.txt from being replaced.
		Vector upgrade = new Vector(Arrays.asList(dest.getPath().toUpperCase() + "/DATA"));

		new OMAZip().unzip(archive.getPath(), dest.getPath(), log, upgrade);

		// Only CR LF pairs become LF, and only in the .ini and .sh files: the lone carriage
		// returns after b=2 stay, and readme.txt is copied byte for byte.
		assertEquals("a=1\nb=2\r\rc\n", read(new File(dest, "conf/app.ini")));
		assertEquals("echo hi\n", read(new File(dest, "bin/run.sh")));
		// The script must end up r-x for owner, group and other, the string that three digits of 5
		// give.
		assertEquals("r-xr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(dest, "bin/run.sh").toPath())));
		assertEquals("x\r\n", read(new File(dest, "readme.txt")));
		// tool131.JAR is written as tool.JAR and tool117.JAR is skipped, so lib holds one file.
		assertEquals("new", read(new File(dest, "lib/tool.JAR")));
		assertEquals(Arrays.asList("tool.JAR"), Arrays.asList(new File(dest, "lib").list()));
		assertEquals("mine", read(new File(dest, "data/keep.txt")));
		// Each directory is logged when it is made, before its files; data existed and its file
		// was kept, so neither appears.
		assertEquals(Arrays.asList("DIR=" + dest + "/conf", "FILE=" + dest + "/conf/app.ini", "DIR=" + dest + "/bin", "FILE=" + dest + "/bin/run.sh",
			"FILE=" + dest + "/readme.txt", "DIR=" + dest + "/lib", "FILE=" + dest + "/lib/tool.JAR"), logLines());
	}

	@Test
	public void unzipFailsWithItsCodes() throws Exception
	{
		String dest = tmp.newFolder("out").getPath();
		// A missing archive gives 21 and a file that is not a zip gives 22.
		assertCode("21", () -> new OMAZip().unzip(tmp.getRoot() + "/missing.zip", dest, log, new Vector()));
		File notZip = tmp.newFile("bad.zip");
		Files.write(notZip.toPath(), "not a zip".getBytes("UTF-8"));
		assertCode("22", () -> new OMAZip().unzip(notZip.getPath(), dest, log, new Vector()));
		// An entry that climbs out of the destination through .. fails the unzip with 22 and must
		// leave nothing outside it.
		File escaping = zip("escape.zip", "ok.txt", "ok", "sub/../../evil.txt", "evil");
		assertCode("22", () -> new OMAZip().unzip(escaping.getPath(), dest, log, new Vector()));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		new File(dest, "blocked").createNewFile();
		File blocked = zip("blocked.zip", "blocked/sub/f.txt", "f");
		assertCode("23", () -> new OMAZip().unzip(blocked.getPath(), dest, log, new Vector()));
	}

	@Test
	public void zipsAFolderWithRelativeNames() throws Exception
	{
		File dir = tmp.newFolder("src");
		new File(dir, "sub").mkdir();
		Files.write(new File(dir, "sub/a.txt").toPath(), "a".getBytes("UTF-8"));
		Files.write(new File(dir, "b.txt").toPath(), "b".getBytes("UTF-8"));
		File archive = new File(dir, "out.zip");
		// Counting the process's open descriptors before and after shows that zip closes every
		// stream it opens.
		int openFiles = new File("/proc/self/fd").list().length;

		// The trailing "/" must not change the entry names, and the archive, though written inside
		// the folder it zips, must not list itself.
		assertTrue(new OMAZip().zip(archive.getPath(), dir.getPath() + "/"));
		assertEquals(openFiles, new File("/proc/self/fd").list().length);
		assertFalse(new OMAZip().zip(tmp.getRoot() + "/missing/x.zip", dir.getPath()));

		ZipFile zf = new ZipFile(archive);
		List<String> names = new ArrayList<String>();
		zf.stream().forEach(e -> names.add(e.getName()));
		// Sorting makes the check independent of entry order; the nested file keeps its folder as
		// a relative prefix.
		assertEquals(Arrays.asList("b.txt", "sub/a.txt"), names.stream().sorted().collect(java.util.stream.Collectors.toList()));
		assertEquals("a", new String(zf.getInputStream(zf.getEntry("sub/a.txt")).readAllBytes(), "UTF-8"));
		zf.close();
	}

	@Test
	public void findsFilesInTheUpgradePath() throws Exception
	{
		File dir = tmp.newFolder("Keep");
		InstallGenericUtils utils = new InstallGenericUtils();
		// The null element is skipped, the Windows file must match a lower-case path with slashes,
		// and the folder must match any file below it.
		Vector upgrade = new Vector(Arrays.asList(null, dir.getPath(), "C:\\App\\Setup.INI"));
		assertTrue(utils.isFileInUpgradePath(upgrade, "c:/app/setup.ini"));
		assertTrue(utils.isFileInUpgradePath(upgrade, dir.getPath().toUpperCase() + "/x/y.txt"));
		assertFalse(utils.isFileInUpgradePath(upgrade, "c:/app/other.ini"));
		assertFalse(utils.isFileInUpgradePath(upgrade, ""));
		assertFalse(utils.isFileInUpgradePath(null, "c:/app/setup.ini"));
	}

	@Test
	public void linksLinuxLibraries() throws Exception
	{
		File dir = tmp.newFolder("lib");
		// The file name carries its version, while the engine gets only the prefix
		// dir/libjobstest.
		File lib = new File(dir, "libjobstest.so.1.2.3");
		lib.createNewFile();
		madeLinks.addAll(Arrays.asList("/usr/lib/libjobstest.so", "/usr/lib/libjobstest.so.1"));

		new InstallGenericUtils(log).makeLinuxLibLinks(new Vector(Arrays.asList(dir + "/libjobstest")));

		// All four links, beside the library and in /usr/lib, point straight at the versioned
		// file, and each local link is logged before its /usr/lib twin.
		for (String link : Arrays.asList(dir + "/libjobstest.so", dir + "/libjobstest.so.1", "/usr/lib/libjobstest.so", "/usr/lib/libjobstest.so.1"))
			assertEquals(lib.toPath(), Files.readSymbolicLink(Paths.get(link)));
		assertEquals(Arrays.asList("FILE=" + dir + "/libjobstest.so", "FILE=/usr/lib/libjobstest.so",
			"FILE=" + dir + "/libjobstest.so.1", "FILE=/usr/lib/libjobstest.so.1"), logLines());
		// A bare name without a directory fails with 25.
		assertCode("25", () -> new InstallGenericUtils(log).makeLinuxLibLinks(new Vector(Arrays.asList("libjobstest"))));
	}

	@Test
	public void linksLinuxBinaries() throws Exception
	{
		File bin = tmp.newFile("jobstest-bin");
		madeLinks.add("/usr/bin/jobstest-bin");

		new InstallGenericUtils(log).makeLinuxBinLinks(new Vector(Arrays.asList(bin.getPath())));

		assertEquals(bin.toPath(), Files.readSymbolicLink(Paths.get("/usr/bin/jobstest-bin")));
		assertEquals(Arrays.asList("FILE=/usr/bin/jobstest-bin"), logLines());
		assertCode("26", () -> new InstallGenericUtils(log).makeLinuxBinLinks(new Vector(Arrays.asList(tmp.getRoot() + "/none"))));
	}

	@Test
	public void picksTheJarTagOfThisJvm() throws Exception
	{
		JarNameUtil jnu = new JarNameUtil();
		// With the config removed in setUp, this JVM's tag is expected to be 131.JAR, and x131.jar
		// matches it though its suffix is lower case.
		assertEquals("131.JAR", jnu.getSystemJarName());
		assertTrue(jnu.isJarRightForThisJVM("lib/x131.jar"));
		assertFalse(jnu.isJarRightForThisJVM("lib/x117.JAR"));
		assertEquals("xx\\yy.JAR", jnu.getJarNameWOVersion("xx\\yy123.JAR"));

		// A JAVA.CurrentVersion entry then decides the tag for a new JarNameUtil: 1.1.7 gives
		// 117.JAR.
		Files.write(CFG, Arrays.asList("JAVA.CurrentVersion=1.1.7"));
		assertEquals("117.JAR", new JarNameUtil().getSystemJarName());
	}

	@Test
	public void theExampleInstallsFromAZip() throws Exception
	{
		File app = tmp.newFolder("demo");
		new File(app, "bin").mkdir();
		// The script has CR LF line ends, so the last run prints demo only if the unzip turned
		// them into LF and made the file executable.
		Files.write(new File(app, "bin/jobstest-demo.sh").toPath(), "#!/bin/sh\r\necho demo\r\n".getBytes("UTF-8"));
		File archive = new File(tmp.getRoot(), "demo.zip");
		// Zipping the folder without a trailing "/" must give the entry bin/jobstest-demo.sh that
		// the example is told to link.
		new OMAZip().zip(archive.getPath(), app.getPath());
		String dir = tmp.getRoot() + "/opt/demo";
		madeLinks.add("/usr/bin/jobstest-demo.sh");

		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
			"examples/InstallExample.java", "JOBSDEMO", "1.0", dir, archive.getPath(), "bin/jobstest-demo.sh")
			.redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.getInputStream().transferTo(out);
		assertEquals(out.toString(), 0, p.waitFor());

		assertTrue(out.toString(), out.toString().contains("JOBSDEMO installed in " + dir + ", version 1.0"));
		assertTrue(out.toString(), out.toString().contains("FILE=/usr/bin/jobstest-demo.sh"));
		Process demo = new ProcessBuilder("/usr/bin/jobstest-demo.sh").start();
		assertEquals("demo\n", new String(demo.getInputStream().readAllBytes(), "UTF-8"));
	}
}
