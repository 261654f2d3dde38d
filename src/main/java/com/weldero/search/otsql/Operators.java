/*
 * Builds query filter trees and result iterators from boolean and proximity operator names.
 * Operator names are interned constants compared by reference. The create methods turn an operator
 * token and IFilter operands into BinaryOperator or Prox nodes. A node's getIterator later
 * combines its operands' iterators through createIterator, which returns one side alone when the
 * other is EmptyIterator.instance. More than two operands are paired from both ends inwards, and
 * the halved list is combined again.
 */
package com.weldero.search.otsql;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.iterators.AndNotObjectIterator;
import com.weldero.search.iterators.AndObjectIterator;
import com.weldero.search.iterators.CMOrObjectIterator;
import com.weldero.search.iterators.EmptyIterator;
import com.weldero.search.iterators.ObjectIterator;
import com.weldero.search.iterators.OrObjectIterator;
import com.weldero.search.iterators.SOrObjectIterator;
import com.weldero.search.iterators.XOrObjectIterator;

import java.util.List;

public class Operators {
  public static class InvalidOperatorException extends SearchRuntimeException {
    public InvalidOperatorException(String opTok) {
      super("Invalid operator "+opTok+".");
    }
  }

  /**
   * Matched with ==, so callers must pass these constants or other interned strings; an equal but
   * uninterned "and" is not recognised.
   */
  public static final String myAnd = "and".intern();
  public static final String myOr  = "or".intern();
  public static final String mySOr  = "sor".intern();
  public static final String myXOr  = "xor".intern();
  public static final String myAndNot = "and-not".intern();
  public static final String myProx = "prox".intern();
// hidden operator, not reported by isOperator
  public static final String myCMOr  = "cmor".intern();

  /**
   * A runtime-built string equal to "and" returns false unless it has been interned.
   */
  public static boolean isOperator(String op) {
    return (op == myAnd) || (op == myOr) || (op == mySOr) ||  (op == myXOr) ||  (op == myAndNot) ||  (op == myProx);
  }

  public static IFilter create(String opTok, IFilter left, IFilter right,
			       int distance, boolean bHasDirection) {
    // cmor is accepted here even though isOperator rejects it; distance and direction are used
    // only for prox.
    if ((opTok == myAnd) || (opTok == myOr) || (opTok == mySOr) ||
        (opTok == myXOr) || (opTok == myAndNot) || (opTok == myCMOr))
      return new BinaryOperator(opTok, left, right);
    else if (opTok == myProx)
      return new Prox(left, right, distance, bHasDirection);
    throw new InvalidOperatorException(opTok);
  }

  public static IFilter create(String opTok, IFilter[] filters) {
    return create(opTok, filters, 0, filters.length);
  }

  public static IFilter create(String opTok, IFilter[] filters, int offset, int length)
  {
    if (length == 0)
      throw new SearchRuntimeException("Empty filter not supported.");

    // A single operand is returned unchanged, with no operator node.
    if (length == 1)
      return filters[offset];

    if (length == 2)
      return create(opTok, filters[offset], filters[offset+1], 0, false);

    // and-not and prox are accepted only with exactly two operands.
    if ((opTok == myAndNot) || (opTok == myProx))
      throw new InvalidOperatorException(opTok+" is not valid for > 2 iterators.");

    // pair the filters from both ends inwards, then combine the halved list
    int newLength = (int)Math.ceil(length / 2.0);
    IFilter[] newFilters = new IFilter[newLength];
    int i = 0;
    // For length 5, newLength is 3: i=0 pairs 0 with 4, i=1 pairs 1 with 3, and i=2 carries the
    // middle filter alone. The 3-element list then pairs 0 with 2, and the final pair becomes one
    // node.
    while (i <= (length - i - 1)) {
      if (i != (length - i - 1))
        newFilters[i] = create(opTok, filters[offset+i], filters[offset+(length-i-1)], 0, false);
      else
        newFilters[i] = filters[offset+i];
      i++;
    }
    return create(opTok, newFilters);
  }

  public static ObjectIterator createIterator(String opTok,
      ObjectIterator left, ObjectIterator right,
      boolean bReturnCount) {
    if (opTok == myAnd) {
      // An empty side makes the conjunction empty, so no AndObjectIterator is built.
      if ((left == EmptyIterator.instance) || (right == EmptyIterator.instance))
        return EmptyIterator.instance;
      return new AndObjectIterator(left, right);
    } else if ((opTok == myOr) || (opTok == mySOr) ||  (opTok == myXOr)) {
      // For union-like operators an empty side adds nothing, so the other side is returned
      // directly.
      if (left == EmptyIterator.instance)
        return right;
      if (right == EmptyIterator.instance)
        return left;
      if (opTok == myOr)
        return new OrObjectIterator(left, right, bReturnCount);
      if (opTok == mySOr)
        return new SOrObjectIterator(left, right);
      return new XOrObjectIterator(left, right);
    } else if (opTok == myAndNot) {
      // Only an empty right side is dropped; an empty left side still gets an
      // AndNotObjectIterator.
      if (right == EmptyIterator.instance)
        return left;
      return new AndNotObjectIterator(left, right);
    } else if (opTok == myCMOr)
      return new CMOrObjectIterator(left, right);

    // prox also ends here, because proximity iterators come from ISearchable through
    // Prox.getIterator.
    throw new SearchRuntimeException("Unknown operator '"+opTok+"'.");
  }

  public static ObjectIterator createIterator(String opTok, ObjectIterator[] iterators) {
    return createIterator(opTok, iterators, iterators.length);
  }

  public static ObjectIterator createIterator(String opTok, ObjectIterator[] iterators, int length) {
    // Unlike create, zero operands give an empty iterator instead of an exception.
    if (length == 0)
      return EmptyIterator.instance;

    if (length == 1)
      return iterators[0];
    
    if (length == 2)
      return createIterator(opTok, iterators[0], iterators[1], false);

    if ((opTok == myAndNot) || (opTok == myProx))
      throw new InvalidOperatorException(opTok+" is not valid for > 2 iterators.");

    // pair the iterators from both ends inwards, then combine the halved list
    int newLength = (int)Math.ceil(length / 2.0);
    ObjectIterator[] newIterators = new ObjectIterator[newLength];
    int i = 0;
    // For length 4, i=0 pairs 0 with 3 and i=1 pairs 1 with 2; the two results are then combined.
    while (i <= (length - i - 1)) {
      if (i != (length - i - 1))
        newIterators[i] = createIterator(opTok, iterators[i], iterators[(length-i-1)], false);
      else
        newIterators[i] = iterators[i];
      i++;
    }
    return createIterator(opTok, newIterators);
  }

  // Specific IFilter implementations

  public static class BinaryOperator implements IFilter {

    /**
     * fName is one of the interned operator constants, and equals compares it by reference.
     */
    protected String fName;
    protected IFilter fLeft;
    protected IFilter fRight;

    public BinaryOperator(String name, IFilter left, IFilter right) {
      fName = name;
      fLeft = left;
      fRight = right;
    }

    public String getName() { return fName; }

    public boolean equals(Object test) {
      // Compares exact classes, so a Prox never equals a plain BinaryOperator with the same
      // operands.
      if (getClass() != test.getClass())
        return false;
      BinaryOperator t = (BinaryOperator)test;
      return (getName() == t.getName()) && fLeft.equals(t.fLeft) &&
             fRight.equals(t.fRight);
    }

    /**
     * Searches depth-first (this node, then the left subtree, then the right) and returns the
     * first equal subtree, or null if none matches.
     */
    public IFilter getMatchingSubtree(IFilter test) {
      if (equals(test))
        return this;
      IFilter leftMatch = fLeft.getMatchingSubtree(test);
      if (leftMatch != null)
        return leftMatch;
      return fRight.getMatchingSubtree(test);
    }

    public void setScoreable() {
      fLeft.setScoreable();
      fRight.setScoreable();
    }

    public List getTerms(List original) {
      // Terms under the right side of and-not are left out; other operators collect the left
      // terms, then the right terms.
      if (fName == myAndNot)
        return fLeft.getTerms(original);
      return fRight.getTerms(fLeft.getTerms(original));
    }

    public int getDepth() {
      // One more than the deeper operand.
      return Math.max(fLeft.getDepth(), fRight.getDepth())+1;
    }

    public ObjectIterator getIterator(ISearchable ic) {
      // Builds a new iterator tree from the operands on each call.
      return createIterator(fName, fLeft.getIterator(ic), fRight.getIterator(ic), false);
    }
  }

  static class Prox extends BinaryOperator {

    protected int fDistance;
    protected boolean fbHasDirection;

    public Prox(IFilter left, IFilter right, int distance, boolean bHasDirection) {
      super(myProx, left, right);

      // A non-Term left operand fails here with SearchRuntimeException, so InvalidProxException
      // below is thrown only for a non-Term right operand.
      if (!(left instanceof Term))
        throw new SearchRuntimeException("Operators must act on Terms.");
      if (!(left instanceof Term) || !(right instanceof Term))
        throw new InvalidProxException();

      fDistance = distance;
      fbHasDirection = bHasDirection;
    }

    public boolean equals(Object test) {
      if (!super.equals(test))
        return false;
      // The cast holds because super.equals has already required the same class.
      Prox t = (Prox)test;
      return (fDistance == t.fDistance) && (fbHasDirection == t.fbHasDirection);
    }

    public ObjectIterator getIterator(ISearchable ic) {
      // Proximity matching is done by the searchable itself, on the two Terms.
      return ic.getProxIterator((Term)fLeft,(Term)fRight, fDistance, fbHasDirection);
    }
  }
  public static class  InvalidProxException
    extends OTStartsParser.InvalidStatementException {

    public InvalidProxException() {
      super("Invalid number of prox operators.");
    }
  }
}
