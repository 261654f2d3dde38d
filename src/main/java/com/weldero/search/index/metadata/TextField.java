/*
 * Exposes a multi-valued text metadata field by parsing its configuration string and then handing
 * storage, lookup, iteration and persistence to a storage strategy that is either memory-based or
 * disk-based. The constructor reads the field name and an optional tokenizer class, then builds
 * the strategy, passing that tokenizer class to it. Hydration may swap the strategy to match the
 * persisted kind, and conversionDone swaps it after a conversion. fStorage is therefore the one
 * mutable piece of state that every delegating method reads.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.otsql.Term;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.util.ObjectVector;
import com.weldero.search.util.WordIter;
import com.weldero.util.UTF8StringRange;

import java.io.IOException;
import java.util.StringTokenizer;

public class TextField extends Field.MultiValue implements Field.SearchableText
{
	/**
	 * Replaced rather than changed in place when hydration reads the other strategy kind or a
	 * conversion finishes; other classes in this package read it directly, so they see the swap on
	 * their next access.
	 */
	protected TextFieldStorageStrategy fStorage;
	/**
	 * Only needed to build a disk strategy; with memory storage it may be null.
	 */
	private final MetadataOnDisk fMOD;
	/**
	 * Null when the arguments name no tokenizer class; passed unchanged to every strategy this
	 * field creates.
	 */
	private final Class fTokenizerClass;

	/////////////////////////////////////////////////////////////////////////////
	//	Constructor
	/////////////////////////////////////////////////////////////////////////////
	public TextField (String args)
	{
		// Null args set no name, and memory storage needs no disk store.
		this (args, null, true);
	}

	public TextField (String args, MetadataOnDisk mod, boolean useMemoryStorage)
	{
		// The name passed up is null; when args are given it is set from their first token below.
		super (null, "Text");
		
		// If we are going to make a disk based field we better have a MultipleReadWriteStore
		assert useMemoryStorage || mod != null;
		
		fMOD = mod;

		if (args != null) {
			// Arguments are whitespace-separated. For example "Title MyTokenizer" names the field
			// Title and loads that class, while "Title" alone leaves the tokenizer null.
			StringTokenizer st = new StringTokenizer (args);
			// An all-whitespace string yields zero tokens and is rejected; a null string skips
			// parsing altogether.
			if (st.countTokens() < 1) {
				throw new SearchRuntimeException("Invalid arguments, found " + Integer.toString(st.countTokens()) + " expected 1 or more (TagName, optional tokenizer class name)");
			}

			// First is the tag
			setName (st.nextToken());

			// Next is the tokenizer class name, if specified
			if (st.hasMoreTokens()) {
				try {
					// The class is only loaded, not instantiated; a missing class is wrapped in a
					// runtime exception, so construction fails.
					fTokenizerClass = Class.forName (st.nextToken());
				} catch (ClassNotFoundException e) {
					throw new SearchRuntimeException(e);
				}
			} else {
				fTokenizerClass = null;
			}
		} else {
			fTokenizerClass = null;
		}
		
		// Runs last because the strategy receives this field and needs fTokenizerClass already
		// assigned.
		fStorage = createStorageStrategy(useMemoryStorage);
	}
	
	/**
	 * Both the constructor and hydration create strategies through this overridable method.
	 */
	protected TextFieldStorageStrategy createStorageStrategy(boolean useMemoryStorage) {
		TextFieldStorageStrategy storageStrategy = null;
		if (useMemoryStorage) {
			storageStrategy = new TextFieldStorageMemory(this, fTokenizerClass);
		}
		else {
			storageStrategy = new TextFieldStorageDisk(this, fTokenizerClass, fMOD);
		}
		return storageStrategy;
	}

	/////////////////////////////////////////////////////////////////////////////
	//	MetadataPersist Utility Methods
	/////////////////////////////////////////////////////////////////////////////
	// implementation should call output.doTypeAndObject (TYPE, storage_strategy);
	protected void doPersist (MetadataPersist.Output out, int type) throws IOException
	{
		// Only type 226 is accepted. The strategy is then written under code 224 when memory-based
		// and 225 otherwise, and doHydrate reads that code back to choose the kind.
		if (type == 226) {
			if (fStorage instanceof TextFieldStorageMemory) {
				out.doTypeAndObject(224, fStorage);
			}
			else {
				out.doTypeAndObject(225, fStorage);
			}
		}
		else {
			throw new SearchRuntimeException("Unknown type specified.");
		}
	}
	
	// implementation should call input.doObject (TYPE, storage_strategy);
	protected void doHydrate (MetadataPersist.Input in, int type) throws IOException, ClassNotFoundException
	{
		if (type == 226) {
			int strategyType = in.doType();
			// When the persisted kind differs from the current one, a fresh strategy of the
			// persisted kind replaces it before its state is read; for example, a disk field
			// reading code 224 becomes memory-based.
			if ((fStorage instanceof TextFieldStorageMemory && strategyType == 225) ||
				(fStorage instanceof TextFieldStorageDisk && strategyType == 224)) {
				fStorage = createStorageStrategy(strategyType == 224);				
			}
			in.doObject(strategyType, fStorage);
		}
		else if (type == 203) {
			// Read this type into a memory based storage
			if (fStorage instanceof TextFieldStorageDisk){
				fStorage = createStorageStrategy(true);
			}
			assert (fStorage instanceof TextFieldStorageMemory);
			// The memory strategy reads this data with code 224, the same code it uses under type
			// 226.
			fStorage.doHydrate(in, 224);
		}
		else {
			throw new SearchRuntimeException("Unknown type specified.");
		}
	}

	public long getSpace() {
		return fStorage.getSpace();
	}

	public String getStorageStrategyName() {
		return fStorage.getStorageStrategyName();
	}

	public void profile (ProfileType type, Profile profile) {
		// The field name is set before the strategy adds its own figures.
		profile.setName (fName);
		fStorage.profile(type, profile);
	}

	/////////////////////////////////////////////////////////////////////////////
	//	MultiSeter, per Javadoc the object should correspond directly to an OTSQL
	//		intrinsic type, in this case "Text"
	/////////////////////////////////////////////////////////////////////////////
	public void set (int id, String value) {
		fStorage.set(id, value);
	}

	public void set(int id, String[] values) {
		fStorage.set (id, values);
	}

	public void delete (int id) {
		fStorage.delete (id);
	}

	public void clear (int id) {
		// Clearing is the same as deleting every value stored for the id.
		delete (id);
	}

	/////////////////////////////////////////////////////////////////////////////
	//	MultiGeter, per Javadoc the object should correspond directly to an OTSQL
	//		intrinsic type, in this case "Text"
	/////////////////////////////////////////////////////////////////////////////
	public ObjectVector getAll (int id) {
		return fStorage.getAll (id);
	}

	public String get (int id, int multiValueIndex) {
		return fStorage.get(id, multiValueIndex);
	}

	/////////////////////////////////////////////////////////////////////////////
	//	Iterator Methods
	/////////////////////////////////////////////////////////////////////////////
	public int getMaxID() {
		return fStorage.getMaxID();
	}

	public ObjectIterator getIterator (Term term, int maxInternalObjectID) {
		return fStorage.getIterator(term, maxInternalObjectID);
	}

	public ObjectIterator getHasValueIterator (boolean computeScore) {
		return fStorage.getHasValueIterator(computeScore);
	}

	public ObjectIterator getProxIterator(Term t1, Term t2, int scope, int maxInternalObjectId, boolean hasDirection) {
		return fStorage.getProxIterator(t1, t2, scope, maxInternalObjectId, hasDirection);
	}

	public int addAsSet (int id, String valueToAdd) {
		// Returns the index of valueToAdd among the id's values and writes only when it is absent.
		// The scan runs from the end, so with duplicates the highest match wins. With values [a,
		// b], adding b returns 1 without a write, while adding c calls set and returns 2, the old
		// count.
		final ObjectVector ov = fStorage.getAll (id);
		// A null vector counts as no values, so the loop is skipped.
		final int length = (ov == null ? 0 : ov.size());
		for (int i = length - 1; i >= 0; i--) {
			if (ov.get(i).equals(valueToAdd)) {
				return i;
			}
		}

		fStorage.set(id, valueToAdd);
		return length;
	}

	protected void conversionDone(TextFieldStorageStrategy newStrategy) {
		//make sure we had an existing memory or disk strategy, then
		//make sure we're moving to the other one
		assert (fStorage instanceof TextFieldStorageDisk) ? 
				newStrategy instanceof TextFieldStorageMemory:
				newStrategy instanceof TextFieldStorageDisk ;
		// From here on, every call delegates to the strategy the conversion built.
		fStorage = newStrategy;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//	Service Methods
	/////////////////////////////////////////////////////////////////////////////
	public Field.FieldService getVerifyService (boolean throwException) {
		return fStorage.getVerifyService(throwException);
	}

	public Field.FieldService getRebuildService(MetadataPart metadata) {
		return fStorage.getRebuildService(metadata);
	}

	/**
	 * Iterates the words of the strategy's token dictionary within the given UTF-8 range.
	 */
	public WordIter getWordIterator(UTF8StringRange range) {
		return fStorage.getWordIterator(range);
	}

	public boolean dictionaryContains(String string) {
		return fStorage.dictionaryContains(string);
	}
}
