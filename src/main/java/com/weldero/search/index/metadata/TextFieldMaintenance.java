/*
 * Compacts the dictionaries of memory-based text fields. It counts how often each word, mapping
 * and non-word id occurs in the stored partitions, then renumbers each dictionary so the most used
 * entries get the lowest ids and unused entries are dropped. It then rewrites every partition with
 * the new ids and runs the field's rebuild service. The steps must run in that order, because the
 * rewrite reads the translations that the renumbering fills in. The three DictionaryData objects
 * are shared by every step and by the scan callbacks, and are cleared at the start of each field.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.tokenizer.LivelinkPartitionBuilder;
import com.weldero.search.tokenizer.Mapper;
import com.weldero.search.tokenizer.Partition;
import com.weldero.search.tokenizer.PartitionBuilder;
import com.weldero.search.tokenizer.PartitionWalker;
import com.weldero.search.tokenizer.Tokenizer;
import com.weldero.search.tools.index.MaintenanceOperation;
import com.weldero.search.util.IntVector;
import com.weldero.search.util.store.FactoryVisitor;
import com.weldero.search.util.store.Store;
import com.weldero.util.Dictionary;
import com.weldero.util.Log;
import com.weldero.util.UTF8;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;

public class TextFieldMaintenance implements MaintenanceOperation {
	
	/**
	 * mxid is the highest object id the rebuild service visits; the working vectors are sized
	 * later, per field.
	 */
	public TextFieldMaintenance (int mxid, MetadataPart mdp) {
		fmxid = mxid;
		fmdp = mdp;
		fMappedWords = new DictionaryData();
		fUnmappedWords = new DictionaryData();
		fNonWords = new DictionaryData();
	}

	/**
	 * Any field that is not a memory-based text field is left untouched.
	 */
	public void visitField (Field field) {
		if (field instanceof TextField)
		{
			TextField textField = (TextField)field;
			if (textField.fStorage instanceof TextFieldStorageMemory)
			{
				final TextFieldStorageMemory storage = (TextFieldStorageMemory)textField.fStorage;
				Log.log.write (MessageFormat.format ("Processing Field {0}", field.fName), 5);

				// Each vector is sized from its dictionary's index range, so counts and
				// translations are indexed by the old ids.
				fMappedWords.clear (storage.fTokenDict.indexRange());
				fUnmappedWords.clear (storage.fMappingDict.indexRange());
				fNonWords.clear (storage.fWSPunct.indexRange());

				// Kept in a local because fContent is replaced below while the old partitions
				// still have to be scanned a second time.
				Store oldPartitionStore = storage.fContent;
				oldPartitionStore.scan (new FactoryVisitor (storage.fPartitionFactory, 
													new FactoryVisitor.ValueCallback ()
				{
					public void nextObject (int id, Object value)
					{
						// First pass only counts; nothing is written.
						countTokens ((Partition)value);
					}
					public void done () {};
				}));

				// Process mapped forms. Any word whose mapping generates tokens with lower ids than that
				// word for example, Living-Room generates "living" and "room" and has a mapping of "living"
				// and "room" therefore the mapping form of "living-room" is "living" which has a lower id value
				// and therefore might not be found in our working set or word list.
				Mapper mapper = storage.fTokenizer.getMapper();
				Dictionary unmappedEntries = storage.fMappingDict;
				// Mapping indexes are dictionary ids plus 3, the same offset passed to
				// resetDictionary below. When the mapper now yields an index below 3, the entry's
				// count becomes -1 and its translation becomes that index. resetDictionary then
				// drops the entry, and the rewrite stores that low index instead.
				Dictionary.UTF8Iterator tokenIterator = unmappedEntries.getUTF8Iterator ();
				while (tokenIterator.next ())
				{
					String token = UTF8.convert (tokenIterator.getBuffer(), tokenIterator.getStart(), tokenIterator.getLength());
					mapper.map(token, 0, token.length());
					if (mapper.getMappingIndex () < 3)
					{
						fUnmappedWords.fTokenCount.set (tokenIterator.getID() + 3 , -1);
						fUnmappedWords.fIdTranslator.set (tokenIterator.getID() + 3 , mapper.getMappingIndex());
					}
				}

				// Each call renumbers one dictionary and fills its translator, which the rewrite
				// pass reads, so all three must finish before the second scan.
				resetDictionary (storage.fTokenDict, fMappedWords, 0);
			    resetDictionary (storage.fMappingDict, fUnmappedWords, 3);  // arguments vary from given above...
			    resetDictionary (storage.fWSPunct, fNonWords, 0);
		
			    // replace the storage store with a new empty one then rebuild ...
			    storage.fContent = Store.Factory.create(0);

				// ... build the content into the store ...
				oldPartitionStore.scan (new FactoryVisitor (storage.fPartitionFactory, new
						PartitionRebuildCallback (storage.fContent, storage.fTokenizer, storage.fWSPunct)));

				// ... and get rid of the old copy ...
			    oldPartitionStore.free ();

			    // Requested only after the content and dictionaries are replaced, so it works on
			    // the renumbered state.
			    Field.FieldService service = storage.getRebuildService(fmdp);
			    
			    // ... and now rebuild it on the fields object working set ...
			    service.serviceBegin(fmxid);
			    // Visits every id from 0 through fmxid inclusive, between serviceBegin and
			    // serviceDone.
			    for (int i = 0; i <= fmxid; i++)
			    	service.doObject(i);
			    service.serviceDone();
			}
		}
	}

	public void done () {};

	/**
	 * Second pass: translates the ids in each old partition and writes the result under the same
	 * object id in the new store.
	 */
	private class PartitionRebuildCallback implements FactoryVisitor.ValueCallback {
		PartitionRebuildCallback(Store targetStore, Tokenizer tokenizer, Dictionary nonWordDictionary) {
			fPartitionBuilder = new LivelinkPartitionBuilder(tokenizer.getMapper(), nonWordDictionary);
			fSetIterator = targetStore.getSetIterator();
		}
		
		public void nextObject(int id, Object value) {
			fReusableWalker.reset((Partition) value);
			// Sizes the builder from the walker's estimate; a guess of 5 words gives an initial
			// size of 50.
			fPartitionBuilder.initialize(fReusableWalker.guessWordCount() * 10);
			while (fReusableWalker.next()) {
				if (fReusableWalker.isWord()) {
					// Words translate both the token id and the mapping index; re-mapped indexes
					// come out as the low index recorded earlier.
					int tokenId = fMappedWords.fIdTranslator.get(fReusableWalker.getTokenId());
					int mappingIndex = fUnmappedWords.fIdTranslator.get(fReusableWalker.getMappingIndex());
					fPartitionBuilder.addWord(tokenId, mappingIndex);
				} else {
					// add nonword token
					int tokenId = fNonWords.fIdTranslator.get(fReusableWalker.getTokenId());
					fPartitionBuilder.addNonWord(tokenId);
				}
			}
			Partition partition = fPartitionBuilder.finalizePartition();
			fSetIterator.set(id, partition.getBlockIterator());
			fCallbackCounts++;
		}
		
		/**
		 * Closes the set iterator once the scan has delivered every partition.
		 */
		public void done() {
			fSetIterator.done();
		}
		
		private int fCallbackCounts = 0;
		private Store.SetIterator fSetIterator;
		private PartitionWalker fReusableWalker = new PartitionWalker();
		private PartitionBuilder fPartitionBuilder;
	}

	/**
	 * Renumbers dict by usage. Slots below elementOffset keep their positions, the rest are
	 * ordered by decreasing count, and each slot with a positive count gets its rank as the new
	 * id. The dictionary is then reset to hold only the counted entries.
	 */
	private void resetDictionary (Dictionary dict, DictionaryData data, int elementOffset)
	{
		// sort 'data' by (setf idtrans id) in decreasing count order
		int[][] sorted = new int[data.fTokenCount.size()][];
		for (int cnt = 0; cnt < sorted.length; cnt++)
			sorted[cnt] = new int[]{cnt, data.fTokenCount.get(cnt)};

		// The sort starts at elementOffset, clamped to the array length, so the reserved low slots
		// stay in place.
		Arrays.sort (sorted, elementOffset < sorted.length ? elementOffset : sorted.length, sorted.length, new Comparator ()
		{
			public int compare (Object o1, Object o2)
				{ return (((int[])o2)[1] - ((int[])o1)[1]); }
		});

		// ... and fill in idtrans as needed.
		int usedTokenCount = 0;
		// Sorting puts non-positive counts last, so the loop stops at the first one after the
		// reserved slots. Example: offset 3 and counts [0,0,0,2,7,0] keep slots 0 to 2 as they
		// are, map slot 4 to 3 and slot 3 to 4, and give slot 5 no translation.
		for (int cnt = 0; cnt < sorted.length && (cnt < elementOffset || sorted[cnt][1] > 0); cnt++)
		{
			// setf idtrans id
			data.fIdTranslator.set (sorted[cnt][0], cnt);
			usedTokenCount++;
		}

		byte[][] tokens = new byte[usedTokenCount][];
		int[] tokenIds = new int[usedTokenCount];
		int[] counts = new int[usedTokenCount];
		int tokenCount = 0;
		
		Dictionary.UTF8Iterator tokenIterator = dict.getUTF8Iterator ();
		while (tokenIterator.next ())
		{

			// Dictionary id d is counted at slot d + elementOffset; entries never seen, or marked
			// -1 by the mapping step, are left out.
			if (data.fTokenCount.get(tokenIterator.getID() + elementOffset) <= 0)
				continue;
			
			// Removes the offset again, so in the example dictionary id 1 (slot 4, count 7) gets
			// new id 0 and id 0 (slot 3, count 2) gets 1.
			tokenIds[tokenCount] = data.fIdTranslator.get(tokenIterator.getID() + elementOffset) - elementOffset;
			if(tokenIds[tokenCount] < 0)
				System.out.println("TextFieldMaintenance.resetDictionary()");
			
			counts[tokenCount] = data.fTokenCount.get(tokenIterator.getID() + elementOffset);

			// The copy is one byte longer than the token, and the extra byte stays 0.
			tokens[tokenCount] = new byte[tokenIterator.getLength() + 1];
			System.arraycopy (tokenIterator.getBuffer(), tokenIterator.getStart(), tokens[tokenCount], 0, tokenIterator.getLength());
			tokenCount++;
		}

		dict.reset (tokens, tokenIds, counts);
	}

	/**
	 * Metadata handed to each field's rebuild service.
	 */
	MetadataPart fmdp;
	/**
	 * Highest object id, inclusive, that the rebuild service visits.
	 */
	int fmxid;
	
	///////////////////////////////////////////////////////////////////////////////
	//	This service counts tokens and identifies unused entries ...
	///////////////////////////////////////////////////////////////////////////////
	private void countTokens (Partition partition)
	{
		// Words add to both the token count and the mapping-index count; any other token adds to
		// the non-word count.
		PartitionWalker iterator = new PartitionWalker (partition);
		while (iterator.next())
		{
			if (iterator.isWord())
			{
				fMappedWords.fTokenCount.incValue (iterator.getTokenId(), 1);
				fUnmappedWords.fTokenCount.incValue (iterator.getMappingIndex(), 1);
			}
			else
				fNonWords.fTokenCount.incValue (iterator.getTokenId(), 1);
		}
	}

	private DictionaryData fMappedWords, fUnmappedWords, fNonWords;
	/**
	 * Working arrays for one dictionary: a usage count per old id and the old-to-new id
	 * translation filled by resetDictionary.
	 */
	private static class DictionaryData {
		public void clear (int size)
		{
			// Both vectors are replaced, which discards the previous field's data.
			fTokenCount = new IntVector.Basic (size);
			fIdTranslator = new IntVector.Basic (size);
		}
		
		IntVector fTokenCount, fIdTranslator;
		
	}

}
