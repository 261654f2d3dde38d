/*
 * Gathers the pieces of each value as SingleBlockIterators over the caller's buffers. When the
 * next object starts or done is called, it turns the pieces into an object with the BlockFactory
 * and passes id and object to the ValueCallback. Ids come either absolute from nextObject or as a
 * delta from the previous id. An object with no pieces is never reported.
 */
package com.weldero.search.util.store;

public class FactoryVisitor
		implements Store.ValueVisitor
{
	int	fCurrentId = -1;
	
	BlockFactory fFactory;
	ValueCallback fCallback;

	/**
	 * Iterator objects are kept and reset for later values; the array doubles when full, from 16
	 * to 32.
	 */
	SingleBlockIterator[] fReusableBlockIterators = new SingleBlockIterator[16];
	int fValidIderatorCount = 0;

	public FactoryVisitor(BlockFactory factory, ValueCallback callback)
	{
		fFactory = factory;
		fCallback = callback;
	}

	public void nextObject(int id)
	{
		flushValue();
		fCurrentId = id;
	}
	
	public void nextObjectDelta(int idDelta)
	{
		flushValue();
		// The delta is added to the last id: nextObject(10) followed by nextObjectDelta(3) gives
		// 13.
		fCurrentId += idDelta;
	}
	
	public void handleNextValuePiece(byte[] buffer, int offset, int length)
	{
		if (fValidIderatorCount == fReusableBlockIterators.length)
		{
			SingleBlockIterator[] tempBlockIterators = new SingleBlockIterator[fValidIderatorCount*2];
			System.arraycopy(fReusableBlockIterators, 0, tempBlockIterators, 0, fValidIderatorCount);
			fReusableBlockIterators = tempBlockIterators;
		}
		if (fReusableBlockIterators[fValidIderatorCount] == null)
		{
			fReusableBlockIterators[fValidIderatorCount] = new SingleBlockIterator(buffer, offset, length);
		}
		else
		{
			fReusableBlockIterators[fValidIderatorCount].reset(buffer, offset, length);
		}
		++fValidIderatorCount;
	}
	
	public void done()
	{
		flushValue();
		fCallback.done();
	}
	
	private void flushValue()
	{
		Object value = null;
		if (fValidIderatorCount > 0)
		{
			if (fValidIderatorCount == 1)
			{
				value = fFactory.create(fReusableBlockIterators[0]);
			}
			else if (fValidIderatorCount > 1)						
			{						
				MultiBlockIterator multiBlockIterator = new MultiBlockIterator(fValidIderatorCount);
				for (int i=0; i<fValidIderatorCount; i++)
				{
					multiBlockIterator.appendSub(fReusableBlockIterators[i]);
				}
				value = fFactory.create(multiBlockIterator);
			}
			fValidIderatorCount = 0;
			fCallback.nextObject(fCurrentId, value);
		}
	}
	
	public interface ValueCallback
	{
		public void nextObject(int id, Object value);
		public void done();
	}
}
