package com.lanvivia.glbase.gllib;

import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * GLRangeSet is a TreeSet that is populated via strings in the following format: 82,19-25,33
 */
public final class GLRangeSet extends TreeSet<Integer>
{
	private static final long	serialVersionUID	= -2208025993688267733L;

	public GLRangeSet(final String rangeSpecs)
	{
		try
		{
			// Commas, semicolons and tildes all separate entries. For example "82;19-21~33" gives
			// {19,20,21,33,82}.
			final StringTokenizer st1 = new StringTokenizer(rangeSpecs, ",;~");
			while (st1.hasMoreTokens())
			{
				final String range = st1.nextToken();
				final int dashIndex = range.indexOf('-');
				if (dashIndex >= 0)
				{
					// The substring before the first dash is the start, so a leading minus sign
					// such as "-5" gives an empty start and a parse failure.
					final int beginValue = Integer.parseInt(range.substring(0, dashIndex));
					final int endValue = Integer.parseInt(range.substring(dashIndex + 1));
					// An inverted range such as "25-19" adds nothing. An end of Integer.MAX_VALUE
					// never stops, because l overflows.
					for (int l = beginValue; l <= endValue; l++)
					{
						add(l);
					} // for
				} // if
				else
				{
					add(Integer.parseInt(range));
				} // else
			} // while
		} // try
		catch (final Exception e)
		{
			// - blow off the exception
		} // catch
	} // constructor

	public boolean contains(final long value)
	{
		// The cast keeps only the low 32 bits, so a long outside the int range can match an
		// unrelated member.
		return contains(Integer.valueOf((int) value));
	} // method

	public boolean remove(final long value)
	{
		return remove(Integer.valueOf((int) value));
	} // method
} // class
