/*
 * Holds the name, hostname, HTTPS port and id of one connection entry as strings, each null until
 * set; the port is stored as given, with no parsing or check.
 */
package com.melnevan.vxmobility.vxobjects;

public class VXConnection 
{
	private String m_name;
	private String m_hostname;
	private String m_https_port;
	private String m_id;
	
	public String get_name()
	{
		return m_name;
	}
	
	public void set_name(String name)
	{
		m_name = name;
	}
	
	public String get_hostname()
	{
		return m_hostname;
	}
	
	public void set_hostname(String hostname)
	{
		m_hostname = hostname;
	}
	
	public String get_https_port()
	{
		return m_https_port;
	}
	
	public void set_https_port(String https_port)
	{
		m_https_port = https_port;
	}
	
	public String get_id()
	{
		return m_id;
	}
	
	public void set_id(String id)
	{
		m_id = id;
	}
}
