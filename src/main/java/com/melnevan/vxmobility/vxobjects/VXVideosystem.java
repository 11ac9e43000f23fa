package com.melnevan.vxmobility.vxobjects;

/**
 * Plain holder for one "vxvideosystems" entry, in the style of VXConnection.
 */
public class VXVideosystem
{
	private String m_id;
	private String m_name;
	private String m_serveur_id;

	public void set_id(String id)
	{
		m_id = id;
	}

	public String get_name()
	{
		return m_name;
	}

	public void set_name(String name)
	{
		m_name = name;
	}

	public String get_serveur_id()
	{
		return m_serveur_id;
	}

	public void set_serveur_id(String serveur_id)
	{
		m_serveur_id = serveur_id;
	}
}
