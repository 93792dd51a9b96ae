package com.elbelio.lanvivan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of a program (the RMI server's settings file).
 */
public class SanProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	public SanProperties()
	{
	}

	public SanProperties(File file) throws IOException
	{
		try ( InputStream is = new FileInputStream(file) ) {
			load(is);
		}
	}
}
