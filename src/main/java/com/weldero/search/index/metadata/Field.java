package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.otsql.Term;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.tools.profile.Profileable;
import com.weldero.search.util.ObjectVector;
import com.weldero.util.UTF8;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Abstract class for the different formats that a field can take. A field
 * provides different methods for the user to set, get and delete the different
 * values that correspond to them. There are different implementations of the
 * Field interface to allow different types of fields, such as text and dates.
 * 
 */
abstract public class Field implements Profileable {
	/**
	 * A valid storage strategy name
	 */
	public static final String STORAGESTRATEGY_MEMORY = "RAM";
	/**
	 * A valid storage strategy name.
	 */
	public static final String STORAGESTRATEGY_DISK = "DISK";
	
	/**
	 * Initial score for TF/IDF-like search by the fields
	 * without by-term frequency.
	 */
	public static final float FoundScore = 0.5f;

	/**
	 * The name for the field.
	 */
	public String fName;

	/**
	 * The character sequence that marks the beginning of a field value in an
	 * XML/Meta document string.
	 */
	public String fStartTag;

	/**
	 * The character sequence that marks the end of a field value in an XML/Meta
	 * document string.
	 */
	public String fEndTag;

	/**
	 * The type of the field.
	 */
	public String fType;
	
	/**
	 * The UTF8 coded type string.
	 */
	public byte [] fTypeUTF8;

	/**
	 * Indicates if the field is internal or external. Internal fields only need
	 * to support operations that are used internally by Search, such as late
	 * binding, not the spread of other more complex operations that are used in
	 * searching and sorting.
	 */
	public boolean fIsInternal;

	/**
	 * An indication of whether the field is discardable or not. This means that
	 * it is possible to discard the field if the resources are needed elsewhere
	 * without losing important data.
	 */
	public boolean fDiscard;

	/**
	 * Construct a field with the given name and type.
	 * 
	 * @param name
	 *            The name of the field; may be null
	 * @param type
	 *            The field type
	 */
	public Field(String name, String type) {
		// A null name skips setName, so fName stays null and the space check is never run.
		if (name != null) {
			setName(name);
		}
		// The tags are set here as well so they exist even for a null name; string concatenation
		// then gives "<null>" and "</null>".
		fStartTag = "<" + name + ">";
		fEndTag = "</" + name + ">";
		fType = type;
		// The UTF-8 copy is made once; assigning fType later does not update fTypeUTF8.
		fTypeUTF8 = UTF8.convert(type);
		fIsInternal = false;
		fDiscard = false;
	}

	/**
	 * Indicate if this field exists two indices. One is local index,
	 * and another one is global index. 
	 * @return true if field keeps two set of index
	 */
	public boolean isGlobal(){
		return false;
	}

	/**
	 * Indicate if this field is trimming metadata to reflect the 
	 * index size restrictions in MSL/GSL.
	 * 
	 * @return true if this field is trimming
	 */
	public boolean trims(){
		return false;
	}
	
	/**
	 * Set the name of the given field.
	 * 
	 * @param name
	 *            Name of field
	 */
	public void setName(String name) {
		// Only the plain space character is rejected; tabs and other whitespace pass. The tags are
		// rebuilt below so they always follow the current name.
		if (name.indexOf(' ') != -1) {
			throw new SearchRuntimeException("Invalid field name ("
					+ name
					+ ") cannot contain spaces.");
		}
		fName = name;
		fStartTag = "<" + name + ">";
		fEndTag = "</" + name + ">";
	}

	/**
	 * If the field is a global indexed field, supply value to another set of
	 * fields. By default, this is no-op.
	 * @param _values The value
	 * @param _others The other values
	 */
	public void setGlobal(String _values, MetadataFieldValueList _others) {
	}
	
	/**
	 * Set a value into a field. The field must be a supported type. Once all
	 * values are added to the field, appropriate index construction operations
	 * will be carried out.
	 * 
	 * @param objectID
	 *            The document's object ID to be set
	 * @param value
	 *            The new value that must be set for the given document
	 */
	abstract public void set(int objectID, String value);

	/**
	 * For indexing services that do operations after a document is added,
	 * start up the after-adding operations. 
	 */
	public void doneSet(){
	}
	
	/**
	 * Delete the entry from a field for a particular document. It does not throw
	 * an exception if *value* does not exist for the object ID.
	 * 
	 * @param objectID
	 *            The object ID of the document for which the deletion is to be
	 *            carried out
	 */
	abstract public void delete(int objectID);

	/**
	 * Clear the value of a field with the provided object ID. Default
	 * implementation is to delete.
	 * 
	 * @param objectID
	 *            The internal object ID
	 */
	public void clear(int objectID) {
		// By default, clearing and deleting are the same operation.
		delete(objectID);
	}

	/**
	 * Outputs the field value in a pre-marked up format i.e. in HTML/XML style.
	 * If the value is not set to a value the field is skipped. Writes to the
	 * supplied PrintStream.
	 * 
	 * @param objectID
	 *            The internal object ID
	 * @param out
	 *            The PrintStream to which the marked up string is to be added.
	 */
	public void outputTaggedValue(int objectID, PrintStream out) {
		// This version prints the tagged string, so the stream's own charset encodes it. The
		// SingleValue and MultiValue overrides write the value as UTF-8 bytes instead.
		out.print(this.getTaggedValue(objectID));
	}

	/**
	 * Returns the field value for a given object ID directly from the
	 * appropriate internal data structures.
	 * 
	 * @param objectID -
	 *            The object ID
	 * @return A string to contain the field on which this method was called for
	 *         the specified object
	 */
	public String getTaggedValue(int objectID) {
		// The default get returns null, and StringBuffer appends that as "null", giving
		// "<name>null</name>". SingleValue and MultiValue override this to return null for an
		// unset value.
		return new StringBuffer().append(fStartTag).append(get(objectID)).append(
				fEndTag).toString();
	}

	/**
	 * Returns the field value in a raw format without any tags. By default,
	 * returns null.
	 * 
	 * @param objectID
	 *            The internal object ID
	 */
	public String get(int objectID) {
		return null;
	}

	/**
	 * Returns an estimate of how much space is used by the field in this
	 * implementation. The result will be in bytes.
	 * 
	 * @return amount of space used by the field measured in bytes
	 */
	abstract public long getSpace();

	/**
	 * Retrieves the name of the storage strategy being used by the field. This
	 * is useful when logging the construction of a field. It is designed to
	 * allow different implementations of the field to be used.
	 * 
	 * @return for straight to memory is returned as "RAM"
	 */
	public String getStorageStrategyName() {
		// This name appears in the creation log line written by FieldMap.addField; override it to
		// report another strategy.
		return STORAGESTRATEGY_MEMORY;
	}

	/**
	 * Fill in the profile with the class, the field name and, for memory
	 * profiles, the space allocated by the field.
	 * 
	 * @param type
	 *            The kind of profile requested
	 * @param profile
	 *            The profile to fill in
	 */
	public void profile(ProfileType type, Profile profile) {
		// The class ID is always Field's own name, whatever the runtime subclass is.
		profile.setClassId(Field.class.getName());
		profile.setName(fName);
		// getSpace is computed only for memory profiles.
		if (type.isType(ProfileType.MEMORY)) {
			profile.set("memoryAllocated", ProfileType.MEMORY, 2, getSpace());
		}
	}

	/**
	 * Interface to be implemented by fields that provide search capabilities.
	 * 
	 * 
	 */
	public interface SearchableText {
		/**
		 * Returns a proximity iterator for two terms in the field.
		 */
		ObjectIterator getProxIterator(Term phrase0, Term phrase1,
				int n0, int n1, boolean ordered);

		/**
		 * Return an iterator for a Has expression.
		 * 
		 * @param complement
		 *            If true, return objectIDs that do not have a value
		 *            assigned for the field.
		 * @return An unweighted (score of 1.0) iterator of the objectIDs that
		 *         have values, or not
		 */
		ObjectIterator getHasValueIterator(boolean complement);
	}

	/**
	 * Base class for a field that has a single value for an entry.
	 * 
	 * 
	 */
	public static abstract class SingleValue extends Field {

		/**
		 * Construct a SingleValue field
		 * 
		 * @param name
		 *            The name of the field
		 * @param type
		 *            The field type
		 */
		public SingleValue(String name, String type) {
			super(name, type);
		}

		/**
		 * Nothing is written, not even empty tags, when the field has no value. The tags go
		 * through print, while the value is written as raw UTF-8 bytes.
		 */
		public void outputTaggedValue(int objectID, PrintStream out) {
			String s = get(objectID);
			if (s == null) {
				return;
			}
			out.print(fStartTag);
			try {
				// write(byte[]) declares IOException, so it is rethrown as the unchecked
				// SearchRuntimeException.
				out.write(UTF8.convert(s));
			} catch (IOException ioe) {
				throw new SearchRuntimeException(ioe);
			}
			out.print(fEndTag);
		}

		/**
		 * Unlike the base class, an unset value gives null rather than tags around the text
		 * "null".
		 */
		public String getTaggedValue(int objectID) {
			String s = get(objectID);
			if (s == null) {
				return null;
			}
			return new StringBuffer().append(fStartTag).append(s).append(fEndTag).toString();
		}
	}

	/**
	 * Base class for a field that supports multiple values for an entry.
	 * 
	 * 
	 */
	public static abstract class MultiValue extends Field {
		/**
		 * Constructs a MultiValue field
		 * 
		 * @param name
		 *            The name of the field
		 * @param type
		 *            The field type
		 */
		public MultiValue(String name, String type) {
			super(name, type);
		}

		/**
		 * For a given object ID, get all its entries for this field. The values
		 * are in a Vector of Strings. If no entries are set, null should be
		 * returned.
		 * 
		 * @param objectID
		 *            The object ID of the given document
		 * 
		 * @return The field entries for the document with the given object ID
		 */
		public ObjectVector getAll(int objectID) {
			// By default a multi-value field reports no values, so get and both tagged outputs
			// yield nothing.
			return null;
		}

		/**
		 * Each non-null value gets its own tag pair; for example, ["a","b"] on field f writes
		 * "<f>a</f><f>b</f>". Null entries and empty lists write nothing.
		 */
		public void outputTaggedValue(int objectID, PrintStream out) {
			ObjectVector v = getAll(objectID);
			if (v == null) {
				return;
			}
			int z = v.size();
			String s;
			for (int i = 0; i < z; i++) {
				s = (String) v.get(i);
				if (s == null) {
					continue;
				}
				out.print(fStartTag);
				try {
					out.write(UTF8.convert(s));
				} catch (IOException ioe) {
					throw new SearchRuntimeException(ioe);
				}
				out.print(fEndTag);
			}
		}

		public String getTaggedValue(int objectID) {
			ObjectVector v = getAll(objectID);
			if (v == null) {
				return null;
			}
			int z = v.size();
			// An empty list gives null, but a list holding only nulls gives the empty string.
			if (z == 0) {
				return null;
			}
			String s;
			StringBuffer ret = new StringBuffer();
			for (int i = 0; i < z; i++) {
				s = (String) v.get(i);
				if (s == null) {
					continue;
				}
				ret.append(fStartTag).append(s).append(fEndTag);
			}
			return ret.toString();
		}

		public String get(int objectID) {
			ObjectVector v = getAll(objectID);
			if (v == null) {
				return null;
			}
			int z = v.size();
			if (z == 0) {
				return null;
			}
			// A single value is returned as it is, without markers, and may itself be null.
			if (z == 1) {
				return (String) v.get(0);
			}
			String s;
			StringBuffer ret = new StringBuffer();
			for (int i = 0; i < z; i++) {
				s = (String) v.get(i);
				if (s == null) {
					continue;
				}
				// Several values are joined with empty tag names; for example, ["a", null, "b"]
				// gives "<>a</><>b</>".
				ret.append("<>").append(s).append("</>");
			}
			return ret.toString();
		}

		/**
		 * Add an array of entries to a multi-valued field for a given object
		 * ID. This should never be used to add a set of values for an object
		 * that already has a set of values.
		 * 
		 * @param objectID
		 *            The object ID for the document to which the values are to
		 *            be added
		 * @param values
		 *            An array of values to add to the field
		 */
		abstract public void set(int objectID, String values[]);
	}

	/**
	 * Indicates a FieldService of some sort, a way of implementing
	 * operations on a field in an extensible fashion. FieldServices may
	 * be passed arguments in other method calls in the master object.
	 * 
	 *
	 */
	public static abstract class FieldService {
		/**
		 * If true, the class is a writing operation on the field. 
		 */
		public abstract boolean isWriter();
		/**
		 * Returns the short name of this service, as invoked from a fieldrule.
		 * @return the short name of the service
		 */
		public abstract String getName();
		/**
		 * At the start of the stream of objects, perform startup.
		 */
		public void serviceBegin(int maxId) {
		}
		/**
		 * At a given internal object, perform any processing.
		 * @param objectId Contains a non-deleted Document.
		 */
		public void doObject(int objectId) {
		}
		/**
		 * Shutdown the service.
		 */
		public void serviceDone() {
		}
	}
	/**
	 * Returns a FieldService to verify the validity of any field data structures
	 * under the parent partition. By default, returns null
	 * @return a FieldService or null
	 */
	public FieldService getVerifyService(boolean throwException) {
		return null;
	}

	/**
	 * Returns a FieldService to rebuild any field data structures under
	 * the parent partition. By default, returns null.
	 * @param mp the parent MetadataPart
	 * @return a FieldService or null.
	 */
	public FieldService getRebuildService(MetadataPart mp) {
		return null;
	}
	
	/**
	 * Retrieves an iterator of the objectIDs that match the given search.
	 * 
	 * @param expr -
	 *            the search expression
	 * @param searchOptions -
	 *            set of search options to control how this method creates the
	 *            ObjectIterator
	 * @return iterator containing object IDs matching the given search
	 */
	abstract public ObjectIterator getIterator(Term expr, int searchOptions);
}
