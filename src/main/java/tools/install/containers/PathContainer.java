/*
 * Pairs an install path with an or'ed mask of OSClass systems; isForThisOS ands the mask with the
 * inherited iSystemType, so a path for LINUX | WIN32 is taken on either system and a mask of 0
 * never is.
 */
package tools.install.containers;

import tools.install.engines.OSClass;

/**
 * A path of an application's install, for the systems in its OS mask.
 */
public class PathContainer extends OSClass
{
	private String path;
	private int osMask;

	/**
	 * @param path the path
	 * @param osMask the OSClass values (WIN32, LINUX, ...) of the systems the path is for, or'ed
	 */
	public PathContainer(String path, int osMask)
	{
		this.path = path;
		this.osMask = osMask;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isForThisOS()
	{
		return (osMask & iSystemType) != 0;
	}
}
