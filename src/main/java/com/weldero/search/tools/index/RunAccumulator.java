/*
 * Reads the text file named by the first argument, joins its lines into one string and hands it to
 * an Accumulator as the text of object 0. It prints the accumulator's maximum internal object ID
 * between start and end markers.
 */
package com.weldero.search.tools.index;

import com.weldero.search.index.accumulator.Accumulator;
import com.weldero.search.iterators.IDSpaceSearcher;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.util.StreamUTF8Reader;
import com.weldero.util.Ini;

public class RunAccumulator
{

	/**
	 * Reports field i as the maximum internal object ID and builds the all and inverse iterators
	 * over that range; i starts at 0 here.
	 */
	public static class IDSpace implements IDSpaceSearcher
	{
		public int i;

		public int getMaxInternalObjectID()
		{
			return i;
		}

		public ObjectIterator getAllIterator(boolean computeScore)
		{
			return ObjectIteratorUtils.getAll(getMaxInternalObjectID(),
											  computeScore);
		}

		public ObjectIterator getInverseIterator(ObjectIterator iterToInvert, boolean computeScore)
		{
			return ObjectIteratorUtils.invert(iterToInvert,
												  getMaxInternalObjectID(), computeScore);
		}
	}

	private IDSpace idSpace = new IDSpace();
	private Accumulator accumulator;
	private StreamUTF8Reader sur;
	/**
	 * Starts with room for 1024*1024 characters and grows if the file's text is longer.
	 */
	private StringBuffer sb = new StringBuffer(1024*1024);

	public RunAccumulator(String[] args)
	{
		accumulator = new Accumulator(idSpace, 40*1000*1000L, new Ini().getSection("InsertFakeNameHere"), null);
		sur = new StreamUTF8Reader(args[0]);
		String temp;
		// Each line is followed by a newline, so lines "ab" and "cd" stay separate words.
		while ((temp = sur.readLine()) != null)
		{
			sb.append(temp).append('\n');
		}
		System.out.println("Starting set");
		// Sets the whole joined text at object ID 0.
		accumulator.set(0, sb.toString(), false);
		System.out.println(accumulator.getMaxInternalObjectID());
		System.out.println("Ending set");
	}

	public static void main(String[] args)
	{
		new RunAccumulator(args);
	}

}
