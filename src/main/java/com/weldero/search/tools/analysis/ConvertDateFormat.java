package com.weldero.search.tools.analysis;

import com.weldero.util.GeneralUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;

/**
	Reads lines from standard input and replaces a leading millisecond
	timestamp (the whole line or the part before the first ':') by a
	readable date. Other lines are echoed unchanged.
*/
public
abstract class ConvertDateFormat
{
	public static
	void main (String[] args)
		throws IOException
	{
		DateFormat df = DateFormat.getDateTimeInstance ();

		BufferedReader in = new BufferedReader (new InputStreamReader (System.in));
		String longdate;
		while (null != (longdate=in.readLine ()))
		{
			int i = longdate.indexOf (':');
			// i > 0 requires a non-empty prefix; a line starting with ':' is echoed.
			if (i > 0)
			{
				String date = longdate.substring (0, i);
				if (GeneralUtils.isInteger (date))
				{
					Date d = new Date (Long.parseLong (date));
					// The last three digits of the timestamp are appended, e.g. 1000:x prints the
					// date, then 000, then :x.
					System.out.print (df.format (d) + " " + date.substring (Math.max (0, date.length()-3)));
					System.out.println (longdate.substring (i));
				}
				else
				{
					System.out.println (longdate);
				}
			}
			else
			{
				if (GeneralUtils.isInteger (longdate))
				{
					Date d = new Date (Long.parseLong (longdate));
					System.out.println (df.format (d));
				}
				else
				{
					System.out.println (longdate);
				}
			}
		}
	}
}
