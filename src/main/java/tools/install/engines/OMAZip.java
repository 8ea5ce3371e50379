package tools.install.engines;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import tools.install.containers.OSFile;

/**
 * Builds and extracts zip archives. iSystemType from OSClass decides line-ending conversion and
 * how a locked target file is handled.
 */
public class OMAZip extends OSClass {

	public OMAZip(){}
	
	public OMAZip(boolean bVerbose_)
	{
		m_bVerbose = bVerbose_;
	}

	/**
	 * Adds every file below szDir_ with best compression. Returns false when an IOException was
	 * printed.
	 */
	public boolean zip(String szArchive_, String szDir_)
	{
		ZipOutputStream zos = null;
		try{
			zos = new ZipOutputStream(
				new FileOutputStream(szArchive_));

			zos.setMethod(ZipOutputStream.DEFLATED);
			zos.setLevel(Deflater.BEST_COMPRESSION);
			File dir = new File(szDir_);
			handleFile(zos, szArchive_, dir, dir.getPath());
		}
		catch(IOException ioe)
		{
			System.out.print("OMAZip.zip: ");
			System.out.println(ioe);
			return false;
		}
		finally
		{
			try
			{
				if (zos != null)
					zos.close();
			}
			catch(IOException ioe)
			{
				System.out.print("OMAZip.zip: ");
				System.out.println(ioe);
				return false;
			}
		}
		return true;
	}

	protected void handleFile(ZipOutputStream zos, 
		String szArchive_,
		File f,
		String szDir_) throws IOException
	{
		
		if (f.isDirectory())
		{
			String [] elements = f.list();
			for (int i=0; i < elements.length; i++)
			{
				String szElement = f.getPath() + '/' + elements[i];
				handleFile(zos, szArchive_, new File(szElement), szDir_);
			}
		}
		else
		{
			// Entry name is the path relative to szDir_; the +1 skips the separator after it. With
			// szDir_ "c:\\d" and file "c:\\d/sub/a.txt", the name is "sub/a.txt".
			String name = f.getPath().substring(szDir_.length()+1);
			// The archive itself is left out when it lies below szDir_; the paths are compared
			// ignoring case.
			if (f.getAbsolutePath().equalsIgnoreCase(new File(szArchive_).getAbsolutePath())) return;
			// Zip entry names use forward slashes.
			String fixedName = name.replace('\\','/');

			if(m_bVerbose)
				System.out.println("Adding: "+ fixedName + "...");
			
			ZipEntry ze = new ZipEntry(fixedName);

			try (FileInputStream in=new FileInputStream(f))
			{
				zos.putNextEntry(ze);
				byte[] buf = new byte[1024];
				int len;
				do
				{
					len = in.read(buf);
					if (len >= 0)
					{
						zos.write(buf,0,len);
					}
				}while (len != -1 );

				zos.closeEntry();
			}
			catch(ZipException e)
			{
			}
		}

	}

	/**
	 * Extracts into destinationPath. iLog may be null, and then nothing is logged. Every failure
	 * becomes InstallCriticalException with code 21 for a missing archive, 22 for zip or I/O
	 * errors, 23 for a directory that cannot be made and 24 for a failed reboot move.
	 */
	public void unzip(String zipName, String destinationPath, InstallLog iLog, Vector essentialFiles)
		throws InstallCriticalException
	{
		boolean logged=true;
		if (iLog==null) logged=false;
		File source = new File(zipName);
		Debug.out("OMAZip","Unzip","Entering function",4);
		if (source.exists() == false) {
			Debug.out("OMAZip", "unzip:", "file "+zipName+" does not exist.", 1);
			throw new InstallCriticalException("Error during unzip file "+zipName+"Does not exist", "21", zipName);
		}

		ZipFile zp = null;

		try
		{
			zp=new ZipFile(source);
		}
		catch(ZipException e)
		{
			Debug.out("OMAZip","unzip","Failed - "+e,1);
			throw new InstallCriticalException("Error during unzip "+e.getMessage(), "22", e.getMessage());
		}
		catch(IOException e)
		{
			Debug.out("OMAZip","unzip","Failed - "+e,1);
			throw new InstallCriticalException("Error during unzip "+e.getMessage(), "22", e.getMessage());
		}

		// A failure inside the loop closes the archive, and with it the entry streams, before it
		// reaches the caller.
		try
		{
		for (Enumeration en = zp.entries(); en.hasMoreElements();)
			{
				ZipEntry ze =(ZipEntry)en.nextElement();
				// A leading slash is dropped, so every entry lands under destinationPath.
				String szCurrent=ze.getName().replace('\\','/');
				if (szCurrent.startsWith("/"))
					szCurrent=szCurrent.substring(1);
				// A ".." segment stops the whole unzip. Entries already extracted stay on disk.
				if (hasParentSegment(szCurrent))
				{
					Debug.out("OMAZip", "unzip", "Entry name leaves the destination path: " + ze.getName(), 1);
					throw new InstallCriticalException("Error during unzip: invalid entry name " + ze.getName(), "22", ze.getName());
				}
				szCurrent=destinationPath.replace('\\','/') + '/'+szCurrent;
				
				//Check if we fit any jar logic
				boolean bToExtract = true;
				JarNameUtil jarUtil = new JarNameUtil();
				// Versioned jars meant for this JVM are written under their name without version;
				// those meant for other JVMs are skipped.
				if(jarUtil.doesFilePathFitJarPattern(szCurrent))
				{
					if(jarUtil.isJarRightForThisJVM(szCurrent))
					{
						//get the proper jar file name
						szCurrent = jarUtil.getJarNameWOVersion(szCurrent);
					}
					else
					{
						bToExtract = false;
					}
				}
				//skip files in the upgrade path that are already present,
				//and jars that are not meant for this JVM
				OMAInstallUtils installUtils = new OMAInstallUtils(null);
				// An entry is written unless it is both in essentialFiles' upgrade path and
				// already present, or is a skipped jar.
				if(!(installUtils.isFileInUpgradePath(essentialFiles, szCurrent)
					&&
					(new File(szCurrent)).exists())
					&&
					(bToExtract == true))
				{
					if (m_bVerbose)
						System.out.println("Extracting: " + szCurrent + "...");
					Debug.out("OMAZip", "Unzip", "Extracting: " + szCurrent + "...",5);
					File f = new File(szCurrent.substring(0,szCurrent.lastIndexOf('/')));
					//create the directories needed for this file
					
					if (!f.exists()) 
					{
						// Directories are made one level at a time from the left, and each one
						// created is logged. The first segment, such as a drive, is never created.
						String currentPath = installUtils.convertToJavaFilePath(f.getPath());
						StringTokenizer dirs = new StringTokenizer(currentPath, "/");
						String path = dirs.nextToken();
						if(currentPath.startsWith("/"))
							path = "/" + path;

						//go from the left folder to the right one
						while(dirs.hasMoreTokens()){
							path = path + "/" + dirs.nextToken();
							File aux = new File(path);
							if(!aux.isDirectory()){
								aux.mkdir();
								if (aux.exists() == false) {
									Debug.out("OMAZip", "unzip", "Failed to make the destination path (" + aux.getPath(), 1);
									throw new InstallCriticalException("Error during unzip. Failed to create directory: " + path, "23", path);
								}
								if(logged==true)
									iLog.addDir(aux.getPath());
							}
						}
					}
				
					if (ze.isDirectory() == false )
					{
						DataOutputStream dos= null;
						InputStream zis = null;
						try {
							zis = zp.getInputStream(ze);
						} catch (IOException e) {
							Debug.out("OMAZip", "unzip", "Failed to get input stream from zip file (" + e + ")", 1);
							throw new InstallCriticalException("Error during unzip " + e.getMessage(), "22", e.getMessage());
						}

						DataInputStream is=new DataInputStream(
							new BufferedInputStream(
							zis));
							
						//will use this in case we cant delete
						// When the target is locked, the data goes to the target name plus "xxx",
						// for example "a.dll" to "a.dllxxx", and is moved over the target at
						// reboot.
						String szFileNameBak = szCurrent + "xxx";
						//this indicates if the file is locked
						boolean bLockedFile = false;
						
						try
						{
							OSFile outputFile = new OSFile(szCurrent);
							if (outputFile.exists()) 
							{
								if (outputFile.delete() == false) {
									//some files might be locked i.e. dll. We are not worried because there are other versions in the os but we need to replace them
									//which will be done on restart
									Debug.out("OMAZip", "unzip", "File already exists but could not delete " + szCurrent, 4);
									// On Linux and NetWare an existing file that cannot be deleted
									// stops the unzip; elsewhere the side file is written instead.
									if(iSystemType == OSClass.LINUX || iSystemType == OSClass.NETWARE)
									{
										//no reason to continue
										Debug.out("OMAZip", "unzip", "File already exists but could not delete " + szCurrent+" OS not widows so out", 1);
										throw new InstallCriticalException("Error during unzip: Unable to delete file ", "22", szCurrent);
										
									}
									else
									{
										dos = new DataOutputStream(
										new FileOutputStream(
										new OSFile(szFileNameBak)));
										bLockedFile = true;
									}
								}
								else
								{
									dos = new DataOutputStream(
									new FileOutputStream(
									outputFile));									
								}
							}
							else
							{
								dos = new DataOutputStream(
								new FileOutputStream(
								outputFile));
							}
						}
						catch(IOException e)
						{
							Debug.out("OMAZip","unzip","Failed to create output file "+szCurrent,1);
							throw new InstallCriticalException("Error during unzip "+e.getMessage(), "22", e.getMessage());
						}

						try
						{

							int parcelation=16384;//16KB
							int read=0;
							// Copies ze.getSize() bytes in chunks of at most 16384. For 40000
							// bytes that is 16384, 16384, then 7232.
							int fileSize=(int) ze.getSize();
							int accum=0;

							//read and write
							String str = ze.getName();
							// On Linux, CR LF in .ini and .sh entries becomes LF. A CR followed by
							// any other byte is kept with that byte.
							if (iSystemType == OSClass.LINUX && (str.endsWith(".ini") || str.endsWith(".sh")) )
							{
								//take out the carriage return for linux machines
								boolean bEOF = false;
								do
								{
									int b = is.read();
									if (b != -1 && b != 13)
									{
										dos.write(b);
										continue;
									}
									else if (b != -1 && b == 13)
									{
										//maybe we have a '\r' followed by a line feed, take the '\r' out
										int bb =  is.read();
										
										if (bb != -1 && bb!=10)
										{
											//not a line feed.
											//write the '\r' because its content
											dos.write(b);
											//write the other one
											dos.write(bb);
											continue;
										}
										else if (bb != -1 && bb==10)
										{
											//write the line feed
											dos.write(bb);
											continue;
										}
									}
									bEOF = true;
								
								} while (bEOF == false);
								
							}
							else
							{
								//carriage return omission not a problem, do a transparent file copy
								 
								byte[] buffer= new byte[parcelation];
								do
								{
									parcelation=16384;
									//modify buffer size if the file is smaller
									if (fileSize - accum < parcelation ) parcelation = fileSize - accum;

									//read a parcelation of the file
									read=is.read(buffer,0, parcelation);
	
									//put to the outputstream
									if (read >= 0)
									{
										dos.write(buffer, 0,read);
									}
	
									//sum read bytes to accumulator
									accum+=read;
	
								}while(fileSize > accum);
							}

							dos.flush();
							dos.close();

							zis.close();

							if (iSystemType == OSClass.LINUX && str.endsWith(".sh")){
								OSFile ofile = new OSFile(szCurrent);
								ofile.chmod(5, 5, 5);
							}

						}
						catch(IOException e)
						{
							try { dos.close(); } catch(IOException ioe) {}
							Debug.out("OMAZip","unzip",e.toString(),1);
							throw new InstallCriticalException("Error during unzip "+e.getMessage(), "22", e.getMessage());
						}
						
						// Logged under the final name even when the bytes went to the side file.
						if(logged==true)
							iLog.addFile(szCurrent);

						//if we desire to save the file and move it later....
						if (bLockedFile && (iSystemType == OSClass.WIN32 || iSystemType == OSClass.WIN64))
						{
							Debug.out("OMAZip","unzip","File was locked need to copy upon reboot: "+szCurrent,4);
							//ask the registry to move the file upon reboot
							 OMARegistry  oRegistry = new OMARegistry();			
							 if (oRegistry.moveFileUponReboot(
										installUtils.convertToWindowsFilePath(szFileNameBak),
										installUtils.convertToWindowsFilePath(szCurrent))==0)
							 {
								Debug.out("OMAZip","unzip","Could not copy files upon reboot "+szCurrent,1);
								throw new InstallCriticalException("Error during unzip: Could not copy file upon reboot: " + szCurrent, "24", szCurrent);
							 }	
							//we know a reboot will be necessary since we extracted the files in the temp 				
							RebootNotifier.setRebootNecessary();
						}
						
						
					} //if this is a directory don't write anything
				}
				else
				{
					Debug.out("OMAZip","unzip","File not extraced due to upgrade: "+szCurrent,4);
				}
			}
		}
		catch(InstallCriticalException e)
		{
			try { zp.close(); } catch(IOException ioe) {}
			throw e;
		}
			try
			{
				zp.close();
			}
			catch(IOException e)
			{
				Debug.out("OMAZip", "unzip", "Failed. to close zip file (" + e + ")", 1);
				throw new InstallCriticalException("Error during unzip " + e.getMessage(), "22", e.getMessage());
			}
				Debug.out("OMAZip","unzip","Exiting Function",4);

	}

	/**
	 * Only a whole ".." segment counts, so "a..b" passes. Callers convert backslashes to slashes
	 * first.
	 */
	private static boolean hasParentSegment(String szName_)
	{
		StringTokenizer st = new StringTokenizer(szName_, "/");
		while (st.hasMoreTokens())
		{
			if (st.nextToken().equals(".."))
				return true;
		}
		return false;
	}

	// TEST OUTPUT
	public static void main(String[] args)
	{
		OMAZip ozip= new OMAZip();
		ozip.zip("c:\\temp\\test1.zip","c:\\temp\\JAVA\\");
		return;
	}

	private boolean m_bVerbose=false;

}
