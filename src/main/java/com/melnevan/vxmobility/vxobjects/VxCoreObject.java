/*
 * Lets listed objects report whether they are a camera or an area.
 */
package com.melnevan.vxmobility.vxobjects;

public interface VxCoreObject
{
	public abstract boolean isCamera();
	public abstract boolean isArea();
}
