package com.weldero.search.index.metadata;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.EmptyIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.ObjectIteratorUtils;
import com.weldero.search.otsql.Comparators;
import com.weldero.search.otsql.Term;
import com.weldero.search.util.BitVector;
import com.weldero.util.IntIterator;
import com.weldero.util.Log;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * <code>UserField</code> groups three fields that describe a user:
 * a user ID field, a user name field and a user login field. The
 * field tags are given as three whitespace-separated arguments
 * (IDTag, NameTag, LoginTag).
 * <p>
 * The user ID is stored per object; the name and login values are
 * kept once per user in the shared <code>UserGlobals</code> and are
 * reached through the object's internal user ID.
 *
 * @see IntegerField
 * @see TextField
 * @see UserGlobals
 */

public class UserField {

  protected UserGlobals userGlobals;
  protected UserIDField userIDField;
  protected TextBaseUserField userNameField;
  protected TextBaseUserField userLoginField;

  /**
   * <code>UserIDField</code> is an internal ID field that
   * specifies the user of an object. User ID is stored
   * as an integer using the IntegerField class.
   */

  protected class UserIDField extends IntegerField {

    /**
     * Value of the user ID already set in the current batch. Later set calls are ignored until
     * doneSet clears it, and a differing value is only logged.
     */
    String fSetAlready = null;

    /**
     * Constructor (see IntegerField for how the IntegerField works
     * internally).
     */
    public UserIDField(String name, String type) {
      super(name,type);
    }

    public boolean isGlobal() {
      return true;
    }

    /**
     * To set a global really means saving the property at a global
     * level. Then each object that needs that property gets set
     * to that property.
     */

    public void setGlobal(String value, MetadataFieldValueList othervalues) {
      // No per-object ID is stored here. The internal user ID is only handed to the name and login
      // fields, so that a value given to them in this batch is written for that user.
      int internalUserID = userGlobals.userIDMap.add(IntegerField.parseInt(value));
      userNameField.setSaved(internalUserID);
      userLoginField.setSaved(internalUserID);
    }

    /**
     * Sets the User ID field for the object to <code>value</code>.
     *
     * @param internalObjectID is the object to set.
     * @param value is the value to set the field to.
     */
    public void set(int internalObjectID, String value) {
      if (fSetAlready != null) {
        if (!fSetAlready.equals(value))
          Log.log.write("Trying to set " + fName + " twice (" + fSetAlready + ") and (" + value + ").",3);
        return;
      }

      // The object holds the internal user ID taken from userIDMap, not the external ID; get maps
      // it back.
      int internalUserID = userGlobals.userIDMap.add(IntegerField.parseInt(value));
      super.setInt(internalObjectID,internalUserID);

      // Name and login values may arrive before or after the ID. setSaved writes a value that came
      // first, and the text field's set or setGlobal writes one that comes later.
      userNameField.setSaved(internalUserID);
      userLoginField.setSaved(internalUserID);
      fSetAlready = value;
    }

    /**
     * Ends the batch, so the next object may set a different user and different values.
     */
    public void doneSet() {
      userNameField.doneSet();
      userLoginField.doneSet();
      fSetAlready = null;
    }

    /**
     * Called when a DELETE operation is fired, this deletes
     * the User ID from <code>internalObjectID</code>.
     *
     * @see IntegerField#delete(int)
     */

    public void delete(int internalObjectID) {
      // -1 is the "no user" marker that get and the text fields test for. The user's name and
      // login stay in UserGlobals, where other objects of the same user still reach them.
      super.setInt(internalObjectID,-1);
    }

    /**
     * @see MetadataField#get(int)
     */
    public String get(int internalObjectID) {
      int internalUserID = super.getInt(internalObjectID,-1);
      if (internalUserID == -1)
        return null;

      return Integer.toString(userGlobals.userIDMap.get(internalUserID));
    }

    /**
     * See IntegerField for the details.
     *
     * @see IntegerField#getIterator(Term,int)
     */

    public ObjectIterator getIterator(Term term, int maxInternalObjectID) {
      // Modifiers and multi-word phrases never match a user ID. The empty match still goes through
      // transform so that negation is applied.
      if (term.fModifier != null || term.fPhrase.length > 1)
        return ObjectIteratorUtils.transform(term.isNegative(),EmptyIterator.instance,maxInternalObjectID,term.fIsScoreable);

      String op = null;
      if (term.fComparator != null)
        op = term.fComparator.getName();

      /* No modifiers are used on UserIDField */

      IntegerField.BaseObjectIterator oi = null;

      // An empty phrase matches every object that has a user ID.
      if (term.fPhrase.length == 0) {
        return ObjectIteratorUtils.transform(term.isNegative(),new IntegerField.definedObjectIterator().init(0,maxInternalObjectID,term.fIsScoreable),maxInternalObjectID,term.fIsScoreable);
      } else {
        // Comparator names are compared by reference with the Comparators constants.
        if (op != null && op != Comparators.myEqual) {
          if (op == Comparators.myNotEqual) {
            oi = new IntegerField.neqObjectIterator();
          } else {
            // Internal IDs follow the order in which users were added, not the order of external
            // IDs. So each map entry is tested on its external value, and the matching internal
            // IDs are collected in a bit vector. For example, external 500 added as internal 0 and
            // external 20 as internal 1 give "> 100" bit 0 only.
            int value;
            try {
              value = IntegerField.parseInt(term.fPhrase[0]);
            } catch (IntegerField.NumberIsWhitespace ex) {
              // A phrase of only whitespace is treated like an empty phrase.
              return ObjectIteratorUtils.transform(term.isNegative(),new IntegerField.definedObjectIterator().init(0,maxInternalObjectID,term.fIsScoreable),maxInternalObjectID,term.fIsScoreable);
            } catch (NumberFormatException ex) {
              // A non-numeric phrase matches nothing.
              return ObjectIteratorUtils.transform(term.isNegative(),EmptyIterator.instance,maxInternalObjectID,term.fIsScoreable);
            }

            BitVector bv = new BitVector();
            if (op == Comparators.myGreater) {
              IntIterator iter = userGlobals.userIDMap.indexIterator();
              for (int id=0;iter.hasNext();) {
                if (userGlobals.userIDMap.get(id=iter.next()) > value) {
                  bv.set(id,true);
                }
              }
            } else if (op == Comparators.myGreaterOrEqual) {
              IntIterator iter = userGlobals.userIDMap.indexIterator();
              for (int id=0;iter.hasNext();) {
                if (userGlobals.userIDMap.get(id=iter.next()) >= value) {
                  bv.set(id,true);
                }
              }
            } else if (op == Comparators.myLess) {
              IntIterator iter = userGlobals.userIDMap.indexIterator();
              for (int id=0;iter.hasNext();) {
                if (userGlobals.userIDMap.get(id=iter.next()) < value) {
                  bv.set(id,true);
                }
              }
            } else if (op == Comparators.myLessOrEqual) {
              IntIterator iter = userGlobals.userIDMap.indexIterator();
              for (int id=0;iter.hasNext();) {
                if (userGlobals.userIDMap.get(id=iter.next()) <= value) {
                  bv.set(id,true);
                }
              }
            } else {
              // Any other comparator matches nothing.
              return ObjectIteratorUtils.transform(term.isNegative(),EmptyIterator.instance,maxInternalObjectID,term.fIsScoreable);
            }

            return getIterator(bv,maxInternalObjectID,term.fIsScoreable);
          }
        } else {
          oi = new IntegerField.eqObjectIterator();
        }
      }

      try {
        // Equality and inequality are resolved through the map. An external ID never added has no
        // internal ID; equality then matches nothing and inequality matches every object.
        int value = userGlobals.userIDMap.getIndex(IntegerField.parseInt(term.fPhrase[0]));
        if (value < 0)
          return ObjectIteratorUtils.transform(term.isNegative(),EmptyIterator.instance,maxInternalObjectID,term.fIsScoreable);

        return oi.init(value,maxInternalObjectID,term.fIsScoreable);
      } catch (IntegerField.NumberIsWhitespace ex) {
        // A phrase of only whitespace is treated like an empty phrase.
        return ObjectIteratorUtils.transform(term.isNegative(),new IntegerField.definedObjectIterator().init(0,maxInternalObjectID,term.fIsScoreable),maxInternalObjectID,term.fIsScoreable);
      } catch (NumberFormatException ex) {
        // A non-numeric phrase matches nothing.
        return ObjectIteratorUtils.transform(term.isNegative(),EmptyIterator.instance,maxInternalObjectID,term.fIsScoreable);
      }
    }
  }

  /**
   * Name or login field whose value is kept once per user in UserGlobals; an object reaches it
   * only through its user ID in userIDField.
   */
  protected class TextBaseUserField extends Field.SingleValue {
    protected UserGlobals.TextUserFieldGlobals tufg;
    /**
     * These hold the current batch's user and value until doneSet; -1 and null mean not yet given.
     */
    int savedInternalUserID = -1;
    protected String savedValue = null;

    protected void doPersist(MetadataPersist.Output output, int type) throws IOException {
      switch (type) {
      // Nothing is written for this field; its values are persisted with UserGlobals.
      case 208:
        break;

      default:
        throw new SearchRuntimeException("Unknown type specified.");
      }
    }

    protected void doHydrate(MetadataPersist.Input input, int type) throws IOException, ClassNotFoundException {
      switch (type) {
      case 208:
        break;

      default:
        throw new SearchRuntimeException("Unknown type specified.");
      }
    }

    protected TextBaseUserField(UserGlobals.TextUserFieldGlobals tufg, String name, String type) {
      super(name,type);
      this.tufg = tufg;
    }

    public boolean isGlobal() {
      return true;
    }

    protected void setSaved(int internalUserID) {
      // Differing users in one batch are only logged; the last one wins.
      if (savedInternalUserID != -1 && savedInternalUserID != internalUserID)
        Log.log.write("Warning: Multiple unique values for user field (" + userIDField.fName + "," + fName +").",4);
      savedInternalUserID = internalUserID;
      if (savedValue != null)
        tufg.set(internalUserID,savedValue);
    }

    public void setGlobal(String value, MetadataFieldValueList othervalues) {
      if (savedValue != null) {
        if (!savedValue.equals(value))
          Log.log.write("Trying to set a user value for " + fName + " of " + value +
            " when saved value of " + savedValue + " exists.",3);
        return;
      }
      savedValue = value;
      if (savedInternalUserID != -1)
        tufg.set(savedInternalUserID,value);
    }

    public void set(int internalObjectID, String value) {
      // Only the first value in a batch is kept. A repeat is ignored, and a differing value is
      // logged.
      if (savedValue != null) {
        if (!savedValue.equals(value))
          Log.log.write("Trying to set a user value for " + fName + " of " + value +
            " when saved value of " + savedValue + " exists.",3);
        return;
      }
      savedValue = value;
      // If the object has no user ID yet, the value waits for setSaved.
      int internalUserID = userIDField.getInt(internalObjectID,-1);
      if (internalUserID != -1)
        tufg.set(internalUserID,value);
    }

    public void doneSet() {
      savedInternalUserID = -1;
      savedValue = null;
    }

    /**
     * The user's value is left in place for other objects of the same user; only the batch state
     * is cleared.
     */
    public void delete(int internalObjectID) {
      savedInternalUserID = -1;
      savedValue = null;
    }

    public String get(int internalObjectID) {
      // An object without a user gives -1, for which tufg.get returns null.
      return tufg.get(userIDField.getInt(internalObjectID,-1));
    }

    /**
     * The space is accounted for in UserGlobals.
     */

    public long getSpace() {
      return 0;
    }

    public Field.FieldService getVerifyService(boolean throwException) {
      return tufg.values.getVerifyService(throwException);
    }

    public Field.FieldService getRebuildService(MetadataPart metadata) {
      // Each user is collapsed to a single value before the rebuild.
      tufg.removeMultiValues();
      return tufg.values.getRebuildService(metadata);
    }

    public ObjectIterator getIterator(Term term, int maxInternalObjectID) {
      return tufg.getIterator(term,userIDField,maxInternalObjectID);
    }

  }

  public UserField(final String args, MetadataPart metadata) {
    this(metadata.userGlobals,args,metadata);
  }

  protected UserField(final UserGlobals userGlobals, final String args) {
    this(userGlobals,args,null);
  }

  private UserField(final UserGlobals userGlobals, String args, MetadataPart metadata) {
    this.userGlobals = userGlobals;
    // Exactly three whitespace-separated tags are required, in the order ID, name, login.
    StringTokenizer st = new StringTokenizer(args);
    if (st.countTokens() != 3)
      throw new SearchRuntimeException("User field has invalid arguments, found " + Integer.toString(st.countTokens()) + " expected 3 (IDTag,NameTag,LoginTag)");

    userIDField = new UserIDField(st.nextToken(),"UserID");
    userNameField = new TextBaseUserField(userGlobals.userNameGlobals,st.nextToken(),"UserName");
    userLoginField = new TextBaseUserField(userGlobals.userLoginGlobals,st.nextToken(),"UserLogin");

    // Without metadata, as with the protected constructor, the fields are built but not
    // registered.
    if (metadata != null) {
      metadata.addField(userIDField);
      metadata.addField(userNameField);
      metadata.addField(userLoginField);
    }
  }
}
