/*
 * Plain holder of public, mutable fields with no methods or checks; callers set and read them
 * directly.
 */
package org.brinono;

public class SoftwareRelease
{
	public String name;
	public int major;
	public int minor;
	public int patch;
	public String imageurl;
	public String altlink;
	public String comment;
}
