package com.weldero.search.grid.updatedistributor;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.metadata.MetadataFieldValueList;
import com.weldero.util.UTF8;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Update operations and batches of them, as handled by the update distributor.
 */
public class UpdateData {

	public static final int UndefinedType = 0;

	public static final int AddOrReplaceType = 1;

	public static final int DeleteType = 2;

	public static final int AddOrModifyType = 3;

	private static HashSet globalMetadataFieldNames;

	/**
	 * Initialize the global field names.
	 * 
	 * @param fields
	 *          a collection containing the global field names as Strings
	 */
	public static void initGlobalFieldNames(Collection fields) {
		// Each call replaces the previous set rather than adding to it.
		globalMetadataFieldNames = new HashSet();
		globalMetadataFieldNames.addAll(fields);
	}

	/**
	 * Gets the String version of an update operation.
	 */
	public static String getOperationString(int id) {

		switch (id) {
			case AddOrReplaceType:
				return "AddOrReplace";
			case DeleteType:
				return "Delete";
			case AddOrModifyType:
				return "AddOrModify";
		}
		return "unknown operation";
	}

	/**
	 * Returns a subset of the given MetadataFieldValueList, only containing
	 * fields marked as global.
	 * 
	 * @param fvl
	 *          a FieldValueList (may be null)
	 * @return the FieldValueList stripped of any non-global fields or null if
	 *         fvl was null
	 */
	protected static MetadataFieldValueList getGlobalMetadata(
		MetadataFieldValueList fvl) {

		if (fvl == null) {
			return null;
		}

		MetadataFieldValueList gfvl = new MetadataFieldValueList();

		// initGlobalFieldNames must run first; otherwise the set is null and this throws
		// NullPointerException.
		Iterator i = globalMetadataFieldNames.iterator();
		while (i.hasNext()) {
			String name = (String) i.next();
			List values = fvl.get(name);
			if (values != null) {
				gfvl.put(name, values);
			}
		}
		return gfvl;
	}

	/**
	 * Stores a single update for transfer to the data distributor.
	 */
	public static class Single {
		/**
		 * The operation to be performed on the Document
		 */
		public int fOp;

		public int fType = UndefinedType; // type as determined by fOp

		/**
		 * The ID of the Document in its raw byte form.
		 */
		public byte[] fID;

		/**
		 * The ID of the Document, converted to a Java String.
		 */
		public String fIDString;

		/**
		 * The raw metadata associated with the Document.
		 */
		public byte[] fMetadata;

		public MetadataFieldValueList fMetadataFVL;

		public MetadataFieldValueList fGlobalMetadataFVL;

		/**
		 * The content of the Document (if needed).
		 */
		public byte[] fContent;

		public Single(String op, byte[] id, byte[] metadata, byte[] content) {

			// Names are matched ignoring case. "Add" and "Replace" map to AddOrReplace, and
			// "Modify" maps to AddOrModify.
			if (op.equalsIgnoreCase("AddOrReplace") || op.equalsIgnoreCase("Add")
				|| op.equalsIgnoreCase("Replace")) {
				fOp = AddOrReplaceType;

			}
			else if (op.equalsIgnoreCase("AddOrModify") || op.equalsIgnoreCase("Modify")) {
				fOp = AddOrModifyType;

			}
			else if (op.equalsIgnoreCase("Delete")) {
				fOp = DeleteType;
			}
			fType = getType();

			fID = id;
			fIDString = UTF8.convert(id);
			if (fIDString == null) {
				throw new SearchRuntimeException("ID is not UTF-8");
			}

			fMetadata = metadata;
			fContent = content;
		}

		private int getType() {
			// Only types 1 to 3 are valid. An op string matching no name leaves fOp at 0, so
			// construction fails with "Unknown operation 0".
			if (fOp > 0 && fOp < 4) {
				return fOp;
			}
			else {
				throw new SearchRuntimeException("Unknown operation " + fOp);
			}
		}

		public void parseMetadata() {
			fMetadataFVL = (new MetadataFieldValueList()).parse(fMetadata);
			// Raw metadata is dropped after parsing to free memory. From here on,
			// getMetadataLength returns 0.
			fMetadata = null;
			fGlobalMetadataFVL = getGlobalMetadata(fMetadataFVL);
		}

		/**
		 * Returns the size of the metadata Byte Array or 0 if none if given.
		 */
		public int getMetadataLength() {
			return (null == fMetadata ? 0 : fMetadata.length);
		}

		/**
		 * Returns the size of the content Byte Array or 0 if none if given.
		 */
		public int getContentLength() {
			return (null == fContent ? 0 : fContent.length);
		}

	}

	/**
	 * Stores a list of updates of the same update type
	 */
	public static class Multiple {
		public int fMetaAndContentSize; // sum of sizes of ops

		public int fType; // type of all ops contained

		List ops;

		HashSet ids;

		{
			fMetaAndContentSize = 0;
			fType = UndefinedType;
			ops = new LinkedList();
			ids = new HashSet();
		}

		/**
		 * inserts a new update into the batch
		 * 
		 * @param s
		 *          the operation to insert
		 * @return returns true, if the operation has the same type as the current
		 *         batch and was inserted. returns false, if the type is different;
		 *         the object is not inserted then.
		 */
		public boolean add(Single s) {
			// The first op fixes the batch type. An op of another type is rejected and left for
			// the caller to put in a new batch.
			if (fType == UndefinedType) {
				fType = s.fType;
			}
			else if (fType != s.fType) {
				return false;
			}

			ops.add(s);
			// A duplicate ID is stored twice in ops but only once in ids, so contains stays true
			// for it.
			ids.add(s.fIDString);
			// For example, 200 bytes of metadata plus 5000 bytes of content add 5200. Ops with
			// neither add 0.
			fMetaAndContentSize += s.getMetadataLength() + s.getContentLength();
			return true;
		}

		public boolean contains(String id) {
			return ids.contains(id);
		}

		/**
		 * The type is reset too, so the next add fixes a new batch type.
		 */
		public void clear() {
			ops.clear();
			ids.clear();
			fType = UndefinedType;
			fMetaAndContentSize = 0;
		}

		public int size() {
			return ops.size();
		}

		public void parseMetadata() {
			Iterator iter = ops.iterator();
			while (iter.hasNext()) {
				((Single) iter.next()).parseMetadata();
			}
		}

		public Single get(int index) {
			return (Single) ops.get(index);
		}

		public GlobalUpdate getGlobalUpdate() {
			// Slot i holds the op at position i of the batch, which lets per-index partition
			// answers map back to batch entries.
			GlobalUpdate gu = new GlobalUpdate(ops.size());
			int i = 0;
			Iterator iter = ops.iterator();
			while (iter.hasNext()) {
				Single s = (Single) iter.next();
				MetadataFieldValueList met = null;
				// An empty global field list is sent as null, so partitions see null whenever an
				// op has no global fields.
				if (s.fGlobalMetadataFVL != null && s.fGlobalMetadataFVL.size() > 0) {
					met = s.fGlobalMetadataFVL;
				}
				else {
					met = null;
				}
				gu.set(i, s.fOp, s.fID, met);
				i++;
			}
			return gu;
		}

		public Iterator iterator() {
			return ops.iterator();
		}
	}

	/**
	 * Operations, IDs and global metadata of a batch, as sent to every partition.
	 */

	public static class GlobalUpdate implements Serializable {

		public GlobalUpdate() {
		}

		public GlobalUpdate(int size) {
			op = new int[size];
			id = new byte[size][];
			metadata = new MetadataFieldValueList[size];
		}

		public void set(int index, int op, byte[] id,
			MetadataFieldValueList metadata) {
			this.op[index] = op;
			this.id[index] = id;
			this.metadata[index] = metadata;
		}

		public int size() {
			return op.length;
		}

		public int[] op;

		public byte[][] id;

		public MetadataFieldValueList[] metadata;
	}
}
