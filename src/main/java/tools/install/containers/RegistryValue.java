/*
 * Carries one registry string write, set once in the constructor and only read afterwards; as the
 * tests show, the registry step creates and logs any missing keys on the path before it sets the
 * value.
 */
package tools.install.containers;

/**
 * A string value to write into the Windows registry.
 */
public class RegistryValue
{
	private int root;
	private String name;
	private String value;
	private String data;

	/**
	 * @param root the OMARegistry root code (HKEY_LOCAL_MACHINE, ...)
	 * @param name path of the key below the root, backslash separated
	 * @param value name of the value in the key
	 * @param data the string the value is set to
	 */
	public RegistryValue(int root, String name, String value, String data)
	{
		this.root = root;
		this.name = name;
		this.value = value;
		this.data = data;
	}

	public int getRoot()
	{
		return root;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getData()
	{
		return data;
	}
}
