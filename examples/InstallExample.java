/*
 * Drives one Linux install through InstallGenericUtils, every step appending to the same
 * InstallLog, whose file is printed at the end. The steps depend on their order: the directories
 * exist before the archive is unzipped into them, and registration writes the config entries that
 * InstallPathReader reads back to report the path and version.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import tools.install.containers.ZipFileContainer;
import tools.install.engines.InstallGenericUtils;
import tools.install.engines.InstallLog;
import tools.install.engines.InstallPathReader;
import tools.install.engines.OSClass;

/**
 * Installs a small application on Linux from a zip: makes its directories, unzips it, registers
 * it, links one of its binaries into /usr/bin and shows what was recorded.
 * Run as root: java -cp target/classes examples/InstallExample.java NAME VERSION DIR ZIP BINARY
 */
public class InstallExample
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 5){
			System.err.println("usage: InstallExample NAME VERSION INSTALLDIR ZIPFILE BINARY_IN_ZIP");
			System.exit(1);
		}
		String name = args[0], version = args[1], installDir = args[2], binary = args[4];
		File zip = new File(args[3]).getAbsoluteFile();
		File logFile = new File(System.getProperty("java.io.tmpdir"), name + "-install.log");
		// InstallLog appends, so removing an earlier log keeps the printout to this run.
		logFile.delete();

		InstallGenericUtils utils = new InstallGenericUtils(new InstallLog(logFile.getPath()));
		utils.createBaseInstallationDirectories(installDir);
		Vector<ZipFileContainer> zips = new Vector<ZipFileContainer>();
		zips.addElement(new ZipFileContainer(zip.getName(), installDir, OSClass.LINUX, ""));
		// The folder needs its trailing "/" because the container holds only the file name; the
		// empty vectors give no special directories and no upgrade files.
		utils.copyFiles(zips, new Vector(), new Vector(), zip.getParent() + "/", false);
		utils.RegisterInstallation(name, installDir, version);
		Vector<String> bins = new Vector<String>();
		bins.addElement(installDir + "/" + binary);
		utils.makeLinuxBinLinks(bins);

		InstallPathReader reader = new InstallPathReader();
		System.out.println(name + " installed in " + reader.getInstallPath(name) + ", version " + reader.getVersion(name));
		System.out.println("install log " + logFile + ":");
		for (String line : Files.readAllLines(logFile.toPath()))
			System.out.println("  " + line);
	}
}
