/*
 * Holds the per-user data shared by every object's user fields: userIDMap turns an external user
 * ID into a dense internal user ID (add returns the internal ID, get returns the external one),
 * and two TextUserFieldGlobals keep the name and login text for each internal user ID. dumpGlobal
 * and addGlobal stream all users in one format, while doPersist and doHydrate write and read the
 * same five objects in a fixed order. Name and login queries match internal user IDs first, then
 * turn them into object IDs through the integer field that stores each object's internal user ID.
 */
package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.otsql.Term;
import com.weldero.search.util.IntHashSet;
import com.weldero.search.util.IntVector;
import com.weldero.search.util.ObjectVector;
import com.weldero.util.IntIterator;
import com.weldero.util.Reference;
import com.weldero.util.UTF8;
import com.weldero.util.VarLengthInt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <code>UserGlobals</code> holds the per-user data shared by the
 * fields of a {@link UserField}: the map of external user IDs to
 * internal user IDs and the user name and user login values.
 * <br>
 * Each user value is kept in a TextField, with a primary value index
 * per user.
 *
 * @see UserField
 */

public class UserGlobals {

  /**
   * The user ID map needs to be a one-to-one relationship of internal to external
   * user ID's.
   */

  public IntHashSet userIDMap;

  protected class TextUserFieldGlobals {
    protected TextField values;
    protected IntVector primaryValue = new IntVector.ByteSliced(1); // indexed by internal user ID

    public TextUserFieldGlobals(String name) {
      values = new TextField(name + "_TextUserGlobals",null,true);
    }

    /**
     * Writes a value count, then each value as its UTF-8 byte length followed by the bytes; a user
     * with no value list is written as a count of 0.
     */
    public void dumpGlobal(int internalUserID, OutputStream out) {
      try {
        ObjectVector valueList = values.getAll(internalUserID);
        int length;
        if (valueList == null) {
          length = 0;
        } else {
          length = valueList.size();
        }
        VarLengthInt.write(length,out);
        for (int i = 0; i < length; i++) {
          byte bytes[] = UTF8.convert((String) valueList.get(i));
          VarLengthInt.write(bytes.length,out);
          out.write(bytes);
        }
      } catch (IOException e) {
        throw new SearchRuntimeException(e);
      }
    }

    /**
     * Reads the format written by dumpGlobal, but each value goes through set, which clears
     * earlier values, so only the last one read survives; a count of 2 with "a" then "b" leaves
     * the user holding just "b".
     */
    public void addGlobal(int internalUserID, InputStream in) {
      try {
        Reference.Int length = new Reference.Int();
        Reference.Int bytelength = new Reference.Int();
        VarLengthInt.read(length,in);
        for (int i = 0; i < length.value; i++) {
          VarLengthInt.read(bytelength,in);
          byte bytes[] = new byte[bytelength.value];
          // readFully keeps reading until all bytelength bytes arrive, so a short stream ends in
          // an IOException rather than a partly filled array.
          new DataInputStream(in).readFully(bytes);
          set(internalUserID,UTF8.convert(bytes));
        }
      } catch (IOException e) {
        throw new SearchRuntimeException(e);
      }
    }

    /**
     * Removes only the first "? " and only when it is past position 0: "Jo? hn" becomes "John",
     * while "? x" is kept as is. Clearing first and then setting leaves exactly one value, so its
     * primary index is 0.
     */
    public void set(int internalUserID, String value) {
      int x = value.indexOf("? ");
      if (x > 0) {
        value = value.substring(0,x) + value.substring(x+2);
      }
      values.clear(internalUserID);
      values.set(internalUserID,value);
      values.doneSet();
      primaryValue.set(internalUserID,0);
    }

    /**
     * -1 is the default that callers read from the user ID field when an object has no user, so
     * such objects get null.
     */
    public String get(int internalUserID) {
      if (internalUserID == -1)
        return null;

      int index = primaryValue.get(internalUserID);
      if (index == -1)
        return null;
      
      return values.get(internalUserID,index);
    }

    public ObjectVector getAll(int internalUserID) {
      return values.getAll(internalUserID);
    }

    /**
     * The value match runs on the positive form of the term over internal user IDs 0 to
     * userSize-1; any negation is applied afterwards over object IDs, and the term's sign is
     * restored before returning so the caller sees the term as it came in.
     */
    public ObjectIterator getIterator(Term term, IntegerField field, int maxInternalObjectID) {
      int userSize = userIDMap.size();
      boolean negative = term.isNegative();
      term.makePositive();
      ObjectIterator userIDMatches = values.getIterator(term,userSize-1);
      ObjectIterator internalObjectIDMatches = field.getIterator(userIDMatches,userSize,maxInternalObjectID,term.fIsScoreable);
      ObjectIterator retVal = ObjectIteratorUtils.transform(negative,internalObjectIDMatches,maxInternalObjectID,term.fIsScoreable);
      if (negative)
        term.makeNegative();
      return retVal;
    }

    public long getSpace() {
      return values.getSpace() + primaryValue.getSpace();
    }

    /**
     * Rewriting each user's primary value through set drops every other value and resets the
     * primary index to 0.
     */
    public void removeMultiValues() {
      for (int i = 0; i <= values.getMaxID(); i++) {
        String x = get(i);
        if (x != null) {
          set(i,x);
        }
      }
    }

    /**
     * A primary index above 0 for any user means a user still holds several values, so one full
     * rewrite is run and the scan stops.
     */
    private void removeMultiValuesIfExist() {
      int length = primaryValue.size();
      for (int i = 0; i < length; i++) {
        if (primaryValue.get(i) > 0) {
          removeMultiValues();
          break;
        }
      }
    }
  }

  public TextUserFieldGlobals userNameGlobals, userLoginGlobals;

  /**
   * userIDMap has no initializer, so this check is true on construction and reset builds the map
   * and both text globals.
   */
  public UserGlobals() {
    if (userIDMap == null)
      reset();
  }

  /**
   * doHydrate reads these objects back in exactly this order, so the two lists must be changed
   * together.
   */
  protected void doPersist(MetadataPersist.Output output, int type) throws IOException {
    switch (type) {
    case 201:
      output.doTypeAndObject(100,userIDMap);
      output.doTypeAndObject(226,userNameGlobals.values);
      output.doTypeAndObject(101,userNameGlobals.primaryValue);
      output.doTypeAndObject(226,userLoginGlobals.values);
      output.doTypeAndObject(101,userLoginGlobals.primaryValue);
      break;

    default:
      throw new SearchRuntimeException("Unknown type specified.");
    }
  }

  protected void doHydrate(MetadataPersist.Input input, int type) throws IOException, ClassNotFoundException {
    switch (type) {
    case 201:
      input.doTypeAndObject(100,userIDMap);
      input.doTypeAndObject(MetadataPersist.sTextFieldVersions,userNameGlobals.values);
      input.doTypeAndObject(101,userNameGlobals.primaryValue);
      // Each user's values are collapsed right after its primary index is read, before the login
      // data is loaded.
      userNameGlobals.removeMultiValuesIfExist();
      input.doTypeAndObject(MetadataPersist.sTextFieldVersions,userLoginGlobals.values);
      input.doTypeAndObject(101,userLoginGlobals.primaryValue);
      userLoginGlobals.removeMultiValuesIfExist();
      break;

    default:
      throw new SearchRuntimeException("Unknown type specified.");
    }
  }

  protected void reset() {
    userIDMap = new IntHashSet();
    userNameGlobals = new TextUserFieldGlobals("UserName");
    userLoginGlobals = new TextUserFieldGlobals("UserLogin");
  }

  public void dumpGlobal(OutputStream out) {
    try {
      IntIterator iter = userIDMap.indexIterator();
      while (iter.hasNext()) {
        int internalUserID = iter.next();
        VarLengthInt.write(userIDMap.get(internalUserID),out);
        userNameGlobals.dumpGlobal(internalUserID,out);
        userLoginGlobals.dumpGlobal(internalUserID,out);
      }
      // -1 ends the stream; addGlobal stops reading users when it reads it.
      VarLengthInt.write(-1,out);
    } catch (IOException e) {
      throw new SearchRuntimeException(e);
    }
  }

  public void addGlobal(InputStream in) {
    try {
      Reference.Int userID = new Reference.Int();
      while (true) {
        VarLengthInt.read(userID,in);
        if (userID.value == -1)
          break;

        int internalUserID = userIDMap.add(userID.value);
        userNameGlobals.addGlobal(internalUserID,in);
        userLoginGlobals.addGlobal(internalUserID,in);
      }
    } catch (IOException e) {
      throw new SearchRuntimeException(e);
    }
  }
}
