package com.weldero.util.usage;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to manage the scanning of command line arguments given a usage specification.
 * If any inconsistencies are found in the command line arguments given a usage specification,
 * an {@link InvalidArgumentsException} is thrown.  Generally, these three main steps are performed
 * <ol>   
 * <li>An ArgumentUtil object is instantiated with a usage specification. An {@link UsageSpecificationError}
 * is thrown if an error in the usage specification is found.</li>
 * <li>The <code>storeArgs</code> is called to store the arguments. An {@link InvalidArgumentsException} 
 * is thrown if any of the command line args are in any way invalid given the specification.</li>
 * <li>The get<ArgType>Arg methods can then be called to grab a specific argument, according
 * to a specific type.  There is also the <code>argExists</code> method for 
 * determining if a flag (binary switch) is set.</li>
 * </ol>
 * In a usage specification:
 * <ul>
 * <li>Bare words are matched positionally against the command line words that do not
 * follow a hyphenated argument.</li>
 * <li>Flags or named arguments are preceded by a hyphen and are referred to by that
 * string minus the hyphen.</li>
 * <li>Parentheses group required choices, separated by '|'.</li>
 * <li>Square brackets mark optional groupings.</li>
 * </ul>
 * The TestCases class lists examples of valid and invalid usage specifications.
*/
public class ArgumentUtil {
    
    protected String argSpec; // the String given
    protected String[] args; // the given args
    protected SimpleNode root;
    /**
     * Keys are flag names without the hyphen, bareword names and alt-key names. A flag given
     * without a value maps to null.
     */
    protected HashMap keyedArgs; // value can be null
    /**
     * Maps a flag name without its hyphen to the name of its value. E.g. "-scriptfilename
     * scriptpath" maps scriptfilename to scriptpath.
     */
    protected HashMap altKeyMap;
    /**
     * Bareword names in specification order. The n-th bare command-line word is stored under the
     * n-th name.
     */
    protected ArrayList barewords;
    /**
     * Index of the last filled bareword name, or -1 when none is filled.
     */
    protected int barewordIndex;
    /**
     * Command-line words matched during validation. It must end equal to args.length.
     */
    protected int countOfArgsUsed;
    /**
     * The flag whose value enum and alt-key nodes check during validation. It is null outside a
     * dash node.
     */
    protected String contextKey;
    
    /** Creates an ArgumentUtil class using the usage specification
    * string given (described above).  If the usage specification is
    * invalid, an UsageSpecificationError is thrown.
    */
    public ArgumentUtil(String usageSpecification) {
        this.argSpec = usageSpecification;
        try
        {
            Usage u = new Usage(new BufferedReader(new StringReader(usageSpecification)));
            this.root = u.parse();
            
            this.barewordIndex = -1;
            this.countOfArgsUsed = 0;
            // init barewords, altKeyMap
            this.barewords = new ArrayList(); 
            this.altKeyMap = new HashMap(); 
            // Done once per specification. storeArgs relies on barewords and altKeyMap.
            scanTreeForInitialization(root);
            
        }
        catch(ParseException e)
        {
            // The constructor declares no checked exceptions, so specification errors surface as
            // the unchecked UsageSpecificationError.
            throw new UsageSpecificationError(e); 
        }
        catch(TokenMgrError e)
        {
            throw new UsageSpecificationError(e); 
        }
    }
    
    /**
     * Post-order walk, children before the node itself, so bareword names are collected left to
     * right as written.
     */
    protected void scanTreeForInitialization(SimpleNode node) {
        int numkids = node.jjtGetNumChildren();
        SimpleNode n;
        // recursively scan children first, then this node
        for (int i = 0; i < numkids; i++)
        {
            n = (SimpleNode)node.jjtGetChild(i);
            scanTreeForInitialization(n);
        }
        
        // add bare word to list of barekeys
        if (node.id == UsageTreeConstants.JJTWORDBAREKEY)
            this.barewords.add(node.key);
        
        // and deal with bareword altkeys:
        else if (node.id == UsageTreeConstants.JJTDASH)
        {
            // Only a dash with a single alt-key child names its value. A plain switch or an enum
            // choice adds nothing here.
            if (numkids == 1) {
                SimpleNode altword = (SimpleNode)node.jjtGetChild(0);
                if (altword.id == UsageTreeConstants.JJTWORDALTKEY) {
                    // leave  '-' out of key
                    this.altKeyMap.put(node.key.substring(1), altword.key);
                }
            }
        }
    }
    
    /**
     * Stores and validates the command line arguments; call this after constructing
     * an ArgumentUtil with a usage specification.
     * @param args any command line to the module, including all hyphens
     * and option flags.
     * @exception InvalidArgumentsException on invalid arguments given
     * the usage specification
     */
    public void storeArgs(String[] args)
        throws InvalidArgumentsException
    {
        this.args = args;
        // A fresh map on every call, so nothing carries over from an earlier command line.
        this.keyedArgs = new HashMap();
        this.barewordIndex = -1; // accessing goes thru keyedArgs anyway
        this.countOfArgsUsed = 0;
        // Storage runs first. Validation only reads keyedArgs and the tree.
        naiveStorage(args);
        argumentValidation();
    }
    
    // performs simple storage of command line, allowing ambiguity, if any:
    protected void naiveStorage(String[] args)
        throws InvalidArgumentsException
    {
        String currentArg;
        String k;
        // A local variable, separate from the contextKey field used during validation.
        String contextKey = null;
        for (int i = 0; i < args.length; i++)
        {
            currentArg = args[i];
            // Any word starting with a hyphen is a flag, so "-5" becomes a flag named 5, not a
            // value.
            if (currentArg.startsWith("-")) {
                k = currentArg.substring(1); // leave hyphen out of key
                // A flag maps to null at first, and a following word replaces that with its value.
                // A repeated flag overwrites its earlier entry.
                storeAsSingleton(k);
                contextKey = k;
            }
            // a word not following a flag is a bare word:
            else if (contextKey == null) {
                storeWithBareKey(currentArg);
            }
            else {
                // Any word right after a flag becomes its value, even when the specification has
                // the flag as a plain switch. E.g. "-foo bar" stores foo=bar; spec "-foo" then
                // counts 1 word of 2 and rejects the line.
                storeWithAltKey(currentArg, contextKey);
                contextKey = null;
            }
        }
    }
    
    protected void storeAsSingleton(String key) {
        // for flags, value == null
        keyedArgs.put(key, null);
    }
    
    protected void storeWithBareKey(String value)
        throws InvalidArgumentsException
    {
        // Fills bareword names in order. E.g. spec "[configfile]" with args "a.cfg b.cfg": a.cfg
        // fills configfile, and b.cfg throws.
        int numBareWordsInArgSpec = barewords.size();
        if (this.barewordIndex < numBareWordsInArgSpec - 1 &&
            numBareWordsInArgSpec > 0) {
            this.barewordIndex += 1;
            this.keyedArgs.put((String)this.barewords.get(barewordIndex), value);
        }
        else
            throw new InvalidArgumentsException("Argument not expected: " + value);
    }
    
    protected void storeWithAltKey(String value, String key) {
        String altKey;
        // Stored under the flag name, and also under its alt-key name when one exists. E.g.
        // "-index /data" with spec "-index indexpath" stores both index and indexpath.
        this.keyedArgs.put(key, value);
        // store under the alternate key too
        altKey = (String)this.altKeyMap.get(key);
        if (null != altKey)
            this.keyedArgs.put(altKey, value);
    }
    
    
    /** Return the argument value of the key specified as a String,
        or def if the key does not exist.  If the key exists as a flag
        without a value, this returns null.
    */
    public String getStringArg(String key, String def) {
        // def is used only for an absent key. A flag present without a value returns null.
        if (keyedArgs.containsKey(key))
            return (String)keyedArgs.get(key);
        else
            return def;
    }
    
    /** Return the argument value of the key specified as a String.
        Use this version if you ensure the arg exists (using argExists)
        beforehand.  Note that if this exists via a flag, and that
        value is meaninless/non-existent, this returns null.
    */
    public String getStringArg(String key) {
        return getStringArg(key, null);
    }
    
    public int getIntArg(String key)
        throws InvalidArgumentsException
    {
        String v = getStringArg(key);
        // A missing key or a valueless flag passes null to parseInt, which throws
        // NumberFormatException, as does a non-numeric value.
        return Integer.parseInt(v);
    }
    
    /**
        Returns def if the key doesn't exist.
     */
    public int getIntArg(String key, int def) {
        // def covers only an absent key. A value that is present but not numeric throws
        // NumberFormatException.
        if (keyedArgs.containsKey(key))
        {
            String v = (String)keyedArgs.get(key);
            int i = Integer.parseInt(v);
            return i;
        }
        else
            return def;
    }
    
    public int getIntArg(String key, int lower, int upper)
        throws InvalidArgumentsException
    {
        if (keyedArgs.containsKey(key))
        {
            String v = (String)keyedArgs.get(key);
            int i = Integer.parseInt(v);
            // Bounds are inclusive, e.g. lower 1 and upper 3 accept 1, 2 and 3.
            if (i >= lower && i <= upper)
                return i;
        }    
        // Reached both for an absent key and for a value out of range. A non-numeric value throws
        // NumberFormatException instead.
        throw new InvalidArgumentsException(key + " is not between " +
                            String.valueOf(lower) + " and " + String.valueOf(upper));
    }
    
    public double getDoubleArg(String key, double def) {
        // Same rule as getIntArg(key, def): def only for an absent key, otherwise the value must
        // parse.
        if (keyedArgs.containsKey(key))
        {
            String v = (String)keyedArgs.get(key);
            double i = Double.parseDouble(v);
            return i;
        }
        else
            return def;
    }
    
    public float getFloatArg(String key, float def) {
        // def only for an absent key, otherwise the value must parse.
        if (keyedArgs.containsKey(key))
        {
            String v = (String)keyedArgs.get(key);
            float i = Float.parseFloat(v);
            return i;
        }
        else
            return def;
    }
    
    public long getLongArg(String key, long def) {
        // def only for an absent key, otherwise the value must parse.
        if (keyedArgs.containsKey(key))
        {
            String v = (String)keyedArgs.get(key);
            long i = Long.parseLong(v);
            return i;
        }
        else
            return def;
    }
    
    public boolean getBoolArg(String key, boolean def) {
        if (keyedArgs.containsKey(key))
        {
            String v = (String)keyedArgs.get(key);
            // Case-insensitive, so "TRUE" or "False" count. Any other text falls back to def.
            if (v != null && 0 == v.compareToIgnoreCase("true"))
                return true;
            if (v != null && 0 == v.compareToIgnoreCase("false"))
                return false;
        }
        return def;
    }
    
    /**
    * Returns true if this argument key already exists
    */
    public boolean argExists(String key) {
        // True alike for plain flags, flags with values, alt-key names and filled bareword names.
        return keyedArgs.containsKey(key);
    }
    
////////////////////////////////////////////////////
// argument validation using the stored usage spec
// in the tree data structure
////////////////////////////////////////////////////    


    
    protected void argumentValidation()
        throws InvalidArgumentsException
    {
        this.contextKey = null;
        // _root throws on the first top-level element that fails, so each top-level element must
        // match unless it is an optional grouping.
        boolean success = _root(this.root, this.root.jjtGetNumChildren());
        if (!success)
            throw new InvalidArgumentsException("Invalid arguments noted at " +
                    this.contextKey);
        // every given arg must have been used exactly once
        if (this.countOfArgsUsed < this.args.length)
            throw new InvalidArgumentsException("Either too many args," +
                    " or an incomplete optional grouping");
        else if (this.countOfArgsUsed > this.args.length)
                    throw new InvalidArgumentsException("Interpretation of some args is ambiguous." +
                    "  Arguments parsed, but not valid.");
    }
    
    protected boolean _root(SimpleNode node, int numkids) 
        throws InvalidArgumentsException
    {
        SimpleNode n;
        for (int i = 0; i < numkids; i++)
        {
            n = (SimpleNode)node.jjtGetChild(i);
            if (false == recursiveValidation(n))
                throw new InvalidArgumentsException("Failure at " + n.toString());
        }
        return true;
    }
    
    protected boolean _dash(SimpleNode node, int numkids) {
        // Drops the leading hyphen to match the keys stored by naiveStorage.
        String nodekey = node.key.substring(1);
        String origContextKey = this.contextKey;
        // Lets the child node look up this flag's value.
        this.contextKey = nodekey;
        boolean success = false;
        SimpleNode n;
        switch(numkids) {
            case 0:
                // A plain switch only needs to be present. A value it picked up is not counted
                // here.
                success = this.keyedArgs.containsKey(nodekey);
                break;
            case 1:
                n = (SimpleNode)node.jjtGetChild(0); // only 1 child
                // The single child decides whether the flag's value fits the specification.
                success = recursiveValidation(n);
                break;
            default: // dash has only 0 or 1 children
                throw new Error("coding error in argumentutil");
        }
        // restore context if failed:
        if (success) {
            this.contextKey = null; // cancel context
            // The flag counts as one word, and its value was already counted by the child, e.g.
            // "-type full" counts 2 for two words.
            this.countOfArgsUsed += 1;
        }
        else {
            // On failure, the outer context is restored so a sibling alternative is checked
            // against it.
            this.contextKey = origContextKey;
        }
        return success;
    }
    
    
    /**
     * Always succeeds. A failing child has its count and context rolled back on its own, while
     * children that matched stay counted.
     */
    protected boolean _option(SimpleNode node, int numkids) {
        // no-fail, but be sure to fix contexts
        String origContextKey = this.contextKey;
        SimpleNode n;
        for (int i = 0; i < numkids; i++)
        {
           n = (SimpleNode)node.jjtGetChild(i);
           int countBeforeChild = this.countOfArgsUsed;
           boolean success = recursiveValidation(n);
           if (!success) {
                this.contextKey = origContextKey;
                this.countOfArgsUsed = countBeforeChild;
           }
        }
        return true;
    }
    
    /**
     * Alternatives are tried in order and the first match wins. Later ones are never tried after a
     * success, so order in the specification matters.
     */
    protected boolean _or(SimpleNode node, int numkids) {
        boolean success = false; // none succeeded yet
        String origContextKey = this.contextKey;
        int origCountArgsUsed = this.countOfArgsUsed;
        SimpleNode n;
        for (int i = 0; i < numkids; i++)
        {
            n = (SimpleNode)node.jjtGetChild(i);
            success = recursiveValidation(n);
            if (success) 
                break;
            // unwind context to try to validate elsewhere
            this.contextKey = origContextKey;
            this.countOfArgsUsed = origCountArgsUsed;
        }
        // fails only if none succeeded
        return success;
    }
    
    /**
     * A sequence: every child must match, and any failure rolls back the count and context of the
     * whole sequence.
     */
    protected boolean _orelement(SimpleNode node, int numkids) {
        String origContextKey = this.contextKey;
        int origCountArgsUsed = this.countOfArgsUsed;
        boolean b = false;
        SimpleNode n;
        for (int i = 0; i < numkids; i++)
        {
            n = (SimpleNode)node.jjtGetChild(i);
            b = recursiveValidation(n);
            if (!b) break;
        }
        if (!b) { // unwind all frames
            this.contextKey = origContextKey;
            this.countOfArgsUsed = origCountArgsUsed;
        }
        return b;
    }
    
    /**
     * The flag's value must also be stored under the alt-key name. storeWithAltKey puts the same
     * string under both, and a flag with no value fails.
     */
    protected boolean _wordaltkey(SimpleNode node, int numkids) {
        String arg = (String)this.keyedArgs.get(this.contextKey);
        String argViaAlt = (String)this.keyedArgs.get(node.key);
        if (arg == null || argViaAlt == null || !arg.equals(argViaAlt))
            return false;
        else {
            this.countOfArgsUsed += 1;
            return true;
        }
    }
    
    protected boolean _wordbarekey(SimpleNode node, int numkids) {
        // Matches whenever the name is a key in keyedArgs, normally filled by a bare word during
        // storage.
        boolean success = this.keyedArgs.containsKey(node.key);
        if (success)
            this.countOfArgsUsed += 1;
        return success;
    }
    
    protected boolean _wordenum(SimpleNode node, int numkids) {
        String value = (String)this.keyedArgs.get(contextKey);
        if (null == value) // skipped this argument
            return false;
        // Exact, case-sensitive comparison, e.g. "full" matches the choice full but "Full" does
        // not.
        boolean success = value.equals(node.key);
        if (success)
            this.countOfArgsUsed += 1;
        return success;
    }
    
    /**
     * Dispatches on node id. Root, void and unknown ids fail here; _root handles the root itself.
     */
    protected boolean recursiveValidation(SimpleNode node) {
        int numkids = node.jjtGetNumChildren();
        switch (node.id)
        {
            case (UsageTreeConstants.JJTOR):
                return _or(node, numkids);
            case (UsageTreeConstants.JJTORELEMENT):
                return _orelement(node, numkids);
            case (UsageTreeConstants.JJTOPTION):
                return _option(node, numkids);
            case (UsageTreeConstants.JJTDASH):
                return _dash(node, numkids);
            case (UsageTreeConstants.JJTWORDBAREKEY):
                return _wordbarekey(node, numkids);
            case (UsageTreeConstants.JJTWORDENUM):
                return _wordenum(node, numkids);
            case (UsageTreeConstants.JJTWORDALTKEY):
                return _wordaltkey(node, numkids);
            // not JJTROOT
            default:
                return false;
        }
    }
}
