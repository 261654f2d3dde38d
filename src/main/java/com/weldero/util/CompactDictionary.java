package com.weldero.util;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.tools.profile.Profile;
import com.weldero.search.tools.profile.ProfileLevel;
import com.weldero.search.tools.profile.ProfileType;
import com.weldero.search.tools.profile.Profileable;
import com.weldero.search.util.IntVector;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Implementation of a Dictionary that stores its data compactly.
 *
 */
public class CompactDictionary implements Dictionary
{	
	private static final double LOG2=Math.log(2);
	
	private static final int FLAT_NODE_MAXSIZE=8;
	private static final int FLAT_NODE_RATIO=12;
	
	/**
	 * Every node starts with a preamble of 3+SIZE_NODEID bytes: level*2 plus this type bit, the
	 * parent node id, the index of the parent entry that leads here, and the entry count. A flat
	 * node then lists each entry as a length byte, its remaining bytes and a token id. A normal
	 * node lists the first bytes of its entries in ascending order, then valueCount+1 two-byte
	 * entry pointers, then for each entry its shared bytes, an optional token id and an optional
	 * sub-node id.
	 */
	private static final int NODETYPE_MASK=1;
	private static final int NODETYPE_NORMAL=0;
	private static final int NODETYPE_FLAT=1;
	
	private int SIZE_NODEID=4, SIZE_TOKENID=4;   //32 bit values
	private int NULL_NODEID=-1, NULL_TOKENID=-1;
	
	//indexed by the two low flag bits of an entry pointer (1= entry has a sub-node id, 2= entry has a token id)
	//fStringSizeAdjustment[0]= 0
	//fStringSizeAdjustment[1]= node id size
	//fStringSizeAdjustment[2]= token id size
	//fStringSizeAdjustment[3]= nodeid size + token id size
	private int [] fStringSizeAdjustment=null;
	
	private int fEntriesCount=0;
	private SuccinctBlockStore fDictionaryData=null;
	private byte [] fIdMap=null;
	
	private int fTopNode=NULL_NODEID;
	private int fMaxTokenLength=0;
	
	private boolean fUseCounts;
	private IntVector fCounts;
	
	//a token of the length zero is always represented using a special fEmptyStringId token rather than a tree-node
	private int fEmptyStringId=NULL_TOKENID;
	
	//to handle addition of tokens when the CompactDictionary already exists
	private UTF8Dictionary fDynamicDictionary=null;
	private int fDynamicIdRangeStart=0;
	
	//construct a CompactDictionary with no token counts 
	public CompactDictionary()
	{
		this(false);
	}

	//construct a CompactDictionary, with the option to include token counts
	public CompactDictionary(boolean useCounts)
	{
		fUseCounts=useCounts;
	}
	
	private void ensureDynamicDictionaryCreated()
	{
		if (fDynamicDictionary==null)
			fDynamicDictionary=new UTF8Dictionary(fUseCounts);
	}
	
	/** {@inheritDoc} */
	public int add(String token)
	{
		// Tokens not in the compact part go to the dynamic dictionary, with ids shifted by
		// fDynamicIdRangeStart so they never overlap compact ids. Existing compact tokens only
		// have their count raised.
		byte [] buffer=UTF8.convert(token); 
		int id=getInternalId(buffer, 0, buffer.length);
		if (id==NULL_TOKENID)
		{
			ensureDynamicDictionaryCreated();
			id=fDynamicDictionary.add(buffer, 0, buffer.length) + fDynamicIdRangeStart;
		}
		else if (fUseCounts) 
			fCounts.incValue(id, 1);
		
		return id;		
	}
	
	/** {@inheritDoc} */
	public int add(byte[] buffer, int start, int length)
	{
		int id=getInternalId(buffer, start, length);	
		if (id==NULL_TOKENID)
		{
			ensureDynamicDictionaryCreated();
			id=fDynamicDictionary.add(buffer, start, length) + fDynamicIdRangeStart;
		}
		else if (fUseCounts)
			fCounts.incValue(id, 1);
		
		return id;
	}
	
	/** {@inheritDoc} */
	public int[] add(Dictionary dict)
	{
		// Maps each source id to the id in this dictionary, sized by the source's index range.
		int [] idMap=new int[dict.indexRange()];
		
		for (UTF8Iterator i=dict.getUTF8Iterator(); i.next(); )
			idMap[i.getID()]=add(i.getBuffer(), i.getStart(), i.getLength());
			
		return idMap;
	}
	
	/** {@inheritDoc} */
	public int getID(String token)
	{
		byte [] buffer=UTF8.convert(token); 
		return getID(buffer, 0, buffer.length);
	}
	
	/** {@inheritDoc} */
	public int getID(byte[] buffer, int start, int length)
	{
		int id=getInternalId(buffer, start, length);		
		if (id==NULL_TOKENID)
		{
			if (fDynamicDictionary!=null)
			{
				id=fDynamicDictionary.getID(buffer, start, length);
				if (id>=0)
					id+=fDynamicIdRangeStart;
			}
			else
				id=-1;
		}

		return id;
	}
	
	/** {@inheritDoc} */
	public boolean contains(String token)
	{
		if (getID(token)>=0)
			return true;
		else
			return (fDynamicDictionary!=null) ? fDynamicDictionary.contains(token):false;
	}
	
	/** {@inheritDoc} */
	public boolean contains(byte[] buffer, int start, int length)
	{
		if (getInternalId(buffer, start, length)!=NULL_TOKENID)
			return true;
		else
			return (fDynamicDictionary!=null) ? fDynamicDictionary.contains(buffer, start, length):false;
	}

	/** {@inheritDoc} */
	public int getCount(String token)
	{
		int count=0;
		if (fUseCounts)
		{
			byte [] buffer=UTF8.convert(token);
			int id=getInternalId(buffer, 0, buffer.length);			
			if (id!=NULL_TOKENID)
				count=fCounts.get(id);
			else if (fDynamicDictionary!=null)
				count=fDynamicDictionary.getCount(buffer, 0, buffer.length);
		}
		else
			count=-1;
		return count;
	}
	
	/** {@inheritDoc} */
	public int getCount(byte[] buffer, int start, int length)
	{
		int count=0;
		if (fUseCounts)
		{
			int id=getInternalId(buffer, start, length);
			if (id!=NULL_TOKENID)
				count=fCounts.get(id);
			else if (fDynamicDictionary!=null)
				count=fDynamicDictionary.getCount(buffer, start, length);
		}
		else
			count=-1;

		return count;
	}
	
	/** {@inheritDoc} */
	public int getCount(int id)
	{
		int count=0;
		if (fUseCounts)
		{
			if (id<fDynamicIdRangeStart)
				count=fCounts.get(id);
			else if (fDynamicDictionary!=null)
				count=fDynamicDictionary.getCount(id-fDynamicIdRangeStart);
		}
		else
			count=-1;
		return count;
	}
	
	/**{@inheritDoc} */
	public String get(int id)
	{
		if (id<fDynamicIdRangeStart)
		{
			// fMaxTokenLength covers every compact token, so this buffer is always large enough.
			byte [] temp=new byte[fMaxTokenLength];
			int length=fillBuffer(id, temp, 0);
			return (length>=0) ? UTF8.convert(temp, 0, length):(String)null;	
		}
		
		return (fDynamicDictionary!=null) ? fDynamicDictionary.get(id-fDynamicIdRangeStart):null;
	}

	/**
	 * With nullTerminate the buffer needs room for the token plus one byte. An unknown compact id
	 * yields 0.
	 */
	public int fillBufferWithContent(int id, byte [] buffer, boolean nullTerminate)
	{
		int length=0;
		if (id<fDynamicIdRangeStart)
		{			
			length=fillBuffer(id, buffer, 0);
			if (length>=0&&nullTerminate)
				buffer[length]=0;
			else if (length<0)
				length=0;
		} 
		else if (fDynamicDictionary!=null)
			length=fDynamicDictionary.fillBufferWithContent(id-fDynamicIdRangeStart, buffer, nullTerminate);
	
		return length;
	}
	
	public int fillBufferWithContent(int id, char [] buffer, boolean nullTerminate)
	{
		int length=0;
		if (id<fDynamicIdRangeStart)
		{
			byte [] token=getUTF8(id);
			if (token!=null)
			{
				length=UTF8.convert(token, 0, token.length, buffer);
				if (length>=0&&nullTerminate)
					buffer[length]=0;
			}
			
		} 
		else if (fDynamicDictionary!=null)
			length=fDynamicDictionary.fillBufferWithContent(id-fDynamicIdRangeStart, buffer, nullTerminate);
	
		return length;
	}
	
	/** {@inheritDoc} */
	public byte [] getUTF8(int id)
	{
		byte [] result=null;
		if (id<fDynamicIdRangeStart)
		{
			int length=getTokenSizeInBytes(id);
			if (length>=0)
			{
				result=new byte[length];
				if (fillBuffer(id, result, 0)!=length)
					throw new SearchRuntimeException("Sanity check failed! CompactDictionary: getTokenSizeInBytes and fillBuffer do not return the same token length");
			}
		}
		else if (fDynamicDictionary!=null)
			result=fDynamicDictionary.getUTF8(id-fDynamicIdRangeStart);
		
		return result;
	}
	
	/** {@inheritDoc} */
	public int indexRange()
	{
		return fDynamicIdRangeStart+ (fDynamicDictionary!=null ? fDynamicDictionary.indexRange():0);
	}

	/** {@inheritDoc} */
	public int size()
	{
		return fEntriesCount + (fDynamicDictionary!=null ? fDynamicDictionary.size():0);
	}

	/** {@inheritDoc} */
	public int getMaximumUTF8Length()
	{
		return Math.max(fMaxTokenLength, (fDynamicDictionary!=null ? fDynamicDictionary.getMaximumUTF8Length():0));
	}
		
	/**{@inheritDoc} */
	public Dictionary.UTF8Iterator getUTF8Iterator()
	{
		return (fDynamicDictionary!=null) ? new InterleavedIterator(fDynamicDictionary.getUTF8Iterator()): new DictionaryIterator();
	}  

	/**{@inheritDoc} */
	public long getSpace()
	{
		if (fDictionaryData==null)		
			return 0;
		else
			return fDictionaryData.getSpace()+ fIdMap.length + (fDynamicDictionary!=null ? fDynamicDictionary.getSpace():0);
	}

	/** {@inheritDoc} */
	public void profile(ProfileType type, Profile profile)
	{
		profile.setClassId(CompactDictionary.class.getName());		
		profile.set("patTree",ProfileLevel.DICTIONARY_DETAILS, fDictionaryData);		
		profile.set("dynamicDictionary",ProfileLevel.DICTIONARY_DETAILS, fDynamicDictionary);
		profile.set("counts",ProfileLevel.DICTIONARY_DETAILS, fCounts);
	    
		if (type.isType(ProfileType.MEMORY))
	    {
	    	long bytesUsed=32;
	    	if (fIdMap!=null) bytesUsed+=fIdMap.length;
	    	
	    	profile.set("memoryAllocated", ProfileType.MEMORY, 2, bytesUsed);
	    }
	}

	/** {@inheritDoc} */
	public void clear()
	{
		SIZE_NODEID=4;
		SIZE_TOKENID=4;
		NULL_NODEID=-1;
		NULL_TOKENID=-1;
		fEmptyStringId=NULL_TOKENID;
		fStringSizeAdjustment = null;
		fEntriesCount=0;
		fDictionaryData = null;
		fIdMap = null;
		fTopNode = NULL_NODEID;
		fMaxTokenLength = 0;
		fDynamicDictionary = null;
		fDynamicIdRangeStart = 0;
	}

	/** {@inheritDoc} */
	public void reset(Dictionary source)
	{
		int entryCount=source.size();
		byte [][] values=new byte[entryCount][];
		int [] tokenIds=new int[entryCount];
		int [] counts=new int[entryCount];
	
		int i=0;
		for (UTF8Iterator iterator=source.getUTF8Iterator(); iterator.next(); i++)
		{
			// buildNode scans for this zero byte, so a token containing a zero byte would be cut
			// off there.
			values[i]=new byte[iterator.getLength()+1];  //1 extra byte holds the terminating zero
			System.arraycopy(iterator.getBuffer(), iterator.getStart(), values[i], 0, iterator.getLength());			
			tokenIds[i]=iterator.getID();
			counts[i]=iterator.getCount();
		}

		// The three-argument reset needs ascending unsigned byte order, so the source iterator
		// must deliver its tokens in that order.
		reset(values, tokenIds, counts);
	}
	
	/** {@inheritDoc} */
	public void reset(byte [][]values, int [] counts)
	{
		int entryCount=values.length;		
		
		byte [][] tokensWithId=new byte[entryCount][];
		
		for (int index=0; index<entryCount; index++){
			if (values[index] != null) {

				int tokenSize=values[index].length;
				
				// Each copy gets a zero terminator followed by its original index as 4 bytes. The
				// index survives the sort and is read back from the last four bytes.
				byte []tokenImage=tokensWithId[index]=new byte[tokenSize + 5];
				System.arraycopy(values[index], 0, tokenImage, 0, tokenSize );
				tokenImage[tokenSize]=0;
				Array.writeInt(tokenImage, tokenSize + 1 ,index);
			}
		}
		
		
		// Unsigned byte order with nulls last. The 0 terminator sorts a token before its own
		// extensions, and identical tokens are ordered by their appended index.
		Arrays.sort(tokensWithId, new Comparator(){
			public int compare(Object v1, Object v2){
				if(v1==null || v2== null)
					return v1==null?1:-1;
				int len1=((byte[]) v1).length;
				int len2=((byte[]) v2).length;
				int n=len1 < len2 ? len1 : len2;
				
				for(int index=0; index<n;index++){
					if(((byte[])v1)[index] != ((byte[])v2)[index])
						return (((byte[])v1)[index] & 0xFF ) - (((byte[])v2)[index] & 0xFF );
				}
				return len1-len2;
			}
		});
		
		int [] sortedCount=new int[tokensWithId.length];
		int [] sortedTokenIds=new int[tokensWithId.length];

		int count = 0;
		for(;count<tokensWithId.length && tokensWithId[count] != null;count++){
			int index=Array.readInt(tokensWithId[count], tokensWithId[count].length - 4);
			sortedCount[count]=counts[index];
			sortedTokenIds[count]=index;
		}
		
		// Slots that held null values get id -1 and a zero count.
		for(;count<tokensWithId.length;count++){
			sortedCount[count]=0;
			sortedTokenIds[count]=-1;
		}
				
		reset(tokensWithId, sortedTokenIds, sortedCount);
	}
	/**{@inheritDoc} */
	public void reset(byte [][]values, int [] tokenIds, int [] counts)
	{
		// values must be in ascending unsigned byte order, each ending in a zero byte with no zero
		// inside. tokenIds[i] and counts[i] belong to values[i].
		fEntriesCount=values.length-1;
		//trailing null entries are not counted
		while (fEntriesCount>=0&&values[fEntriesCount]==null)
			fEntriesCount--;
		fEntriesCount++;

		// With no entries the existing state is left as it is.
		if (fEntriesCount==0) return;
		
		fDynamicIdRangeStart=0;
		
		if (fUseCounts){		
			fCounts=new IntVector.ByteSliced();
			
			for (int i=0; i<tokenIds.length; i++)
			{				
				fCounts.set(tokenIds[i], counts[i]);
				
				if (fDynamicIdRangeStart<tokenIds[i])
					fDynamicIdRangeStart=tokenIds[i];
			}
		}
		else
		{
			for (int i=0; i<tokenIds.length; i++)
				if (fDynamicIdRangeStart<tokenIds[i])
					fDynamicIdRangeStart=tokenIds[i];
		}
		
		// The range start becomes the largest token id plus one, so ids from the dynamic
		// dictionary come after every compact id.
		fDynamicIdRangeStart++;
		
		SIZE_TOKENID=(int)Math.floor(Math.log(fDynamicIdRangeStart)/LOG2/8)+1;		
		// NULL_TOKENID is the all-ones pattern of SIZE_TOKENID bytes taken unsigned, so it equals
		// what readInt returns for that pattern. SIZE_TOKENID is sized for the largest id plus
		// one, so no real id has this pattern. A largest id of 254 gives 255, one byte and
		// NULL_TOKENID 255. A largest id of 255 gives 256, log2 is 8, so two bytes are used.
		NULL_TOKENID=(-1)>>>((4-SIZE_TOKENID)*8);
		
		fEmptyStringId=NULL_TOKENID;
		
		int firstEntry=0;
		// Because the values are sorted, an empty token can only be first. It gets no tree node
		// and is kept in fEmptyStringId.
		if (values[0][0]==0){
			firstEntry++;
			fEmptyStringId=tokenIds[0];
		}
		

		// First pass: the allocator only counts node sizes and nothing is written. Node ids are
		// counted as block references rather than bytes because SIZE_NODEID is only known once all
		// nodes are counted.
		SuccinctBlockStoreAllocator allocator=new SuccinctBlockStoreAllocator();		
		fDictionaryData=allocator;
		buildNode(values, tokenIds, firstEntry, fEntriesCount, 0, NULL_NODEID, 0, true);
	
		SIZE_NODEID=allocator.getReferenceSize();
		NULL_NODEID=(-1)>>>((4-SIZE_NODEID)*8);
		
		fStringSizeAdjustment = new int []{ 0,SIZE_NODEID, SIZE_TOKENID, (SIZE_NODEID + SIZE_TOKENID)};
		// Holds SIZE_NODEID bytes per token id, naming the node that holds that token. It must
		// exist before the second pass, which fills it.
		fIdMap=new byte[SIZE_NODEID*fDynamicIdRangeStart];
		
		// The working store only has slots of the sizes counted in the first pass, so the second
		// pass must request exactly the same sizes. SIZE_TOKENID and the values must not change
		// between the two buildNode calls.
		fDictionaryData=allocator.getWorkingStore();
		
		// The root gets NULL_NODEID as its parent, which ends the upward walk in fillBuffer.
		fTopNode=buildNode(values, tokenIds, firstEntry, fEntriesCount, 0, NULL_NODEID, 0, false);

		fDynamicDictionary=null;
	}
	
//**************************************************************************************************************************************************************		
//* The following methods are responsible for looking up tokens and filling various buffers with the data of a specified token						        
//**************************************************************************************************************************************************************		
	private int getInternalId(byte []buffer, int start, int length)
	{
		// Walks from the root, consuming the key. A match needs the key to end exactly at an entry
		// that carries a token id. An empty key is answered only through fEmptyStringId.
		int tokenId=NULL_TOKENID, nodeId=fTopNode; //start traversion from root node
		
		if (length==0&&fEmptyStringId!=NULL_TOKENID)
			tokenId=fEmptyStringId;
		else if (fDictionaryData!=null)		
			while (nodeId!=NULL_NODEID&&length>0) //while another node exists AND we have not encountered the end of the specified string
			{
				//prepare to read the node
				byte[] nodeBuffer=fDictionaryData.getBuffer(nodeId);				
				int nodeOffset=fDictionaryData.getOffset(nodeId);
				
				int nodeTypeAndLevel=nodeBuffer[nodeOffset]&0xFF;
				int valueCount=  nodeBuffer[nodeOffset+2+SIZE_NODEID]&0xFF;
				nodeOffset+=3+SIZE_NODEID;
				
				tokenId=NULL_TOKENID;
				nodeId=NULL_NODEID;
				
				if ((nodeTypeAndLevel&NODETYPE_MASK)==NODETYPE_FLAT)
				{
					// A flat entry holds the whole remaining suffix, so only an exact length match
					// counts.
					for (int i=0;i<valueCount;i++)
					{
						int stringLength=  nodeBuffer[nodeOffset++]&0xFF;
						
						if (stringLength==length)
						{	
							int k=0; 
							for (k=0; k<stringLength&&buffer[start+k]==nodeBuffer[nodeOffset+k]; k++);
							if (k==stringLength)
							{
								tokenId=  readInt(nodeBuffer, nodeOffset+stringLength, SIZE_TOKENID);							
								length=0;
								break;
							}
						}
						nodeOffset+=stringLength+SIZE_TOKENID;
					}
				} 
				else // NODETYPE_NORMAL
				{
					//binarySearch
					int currentByte=buffer[start]&0xFF;
					int low=0, high=valueCount-1, mid=0;
					
					while (low<=high)
					{
						mid = (low+high)>>1;
						int midVal = nodeBuffer[nodeOffset+mid] &0xFF;
						if (midVal<currentByte)
							low=mid+1;
						else if (midVal>currentByte)
							high=mid-1;
						else
							break;
					}

					if (low<=high) //we break out of loop when midVal==currentByte, thus low<=high
					{
						// The matched first byte lives in the first-byte array, not in the entry
						// data.
						length--;
						start++;
						
						int midValOffset = readInt(nodeBuffer, nodeOffset+valueCount+mid*2, 2);
						int nextValOffset = readInt(nodeBuffer, nodeOffset+valueCount+(mid+1) *2, 2);					
	
						// An entry pointer is the data offset times four plus two flag bits, and
						// the pointer after the last entry marks the end of the data. Example with
						// SIZE_NODEID=2 and SIZE_TOKENID=3: pointers 163 (offset 40, both flags)
						// and 200 (offset 50) leave 50-40-5=5 string bytes.
						int stringLength = (nextValOffset>>2)-(midValOffset>>2)- fStringSizeAdjustment[midValOffset&3];
						
						if ((midValOffset&1)==1)
							nodeId=  readInt(nodeBuffer, nodeOffset + (nextValOffset>>2) -SIZE_NODEID, SIZE_NODEID);
						if ((midValOffset&2)==2)					
							tokenId=  readInt(nodeBuffer, nodeOffset + (midValOffset>>2) + stringLength, SIZE_TOKENID);
						
						// The key ends inside this entry's bytes, so no token can match.
						if (length<stringLength)
						{
							tokenId=NULL_TOKENID;
							break;  //token not in dictionary, string too short for traversal through current node							
						}
						//compare relevant portion of string against stored value
						for (int k=0; k<stringLength; k++)
						{					
							if (buffer[start+k]!=nodeBuffer[nodeOffset+(midValOffset>>2)+k])
							{
								tokenId=NULL_TOKENID;
								nodeId=NULL_NODEID;
								break;
							}
						}
						
						// On a mismatch tokenId is already NULL_TOKENID, so the result is not
						// found even when length reaches zero here.
						length-=stringLength;
						start+=stringLength;
					}
					else
						break;  // (token not in dictionary)
				}
			}
		
		//Check if specified length has been exhausted. If the complete string has not been matched, return NULL_TOKENID
		return (length==0)?tokenId:NULL_TOKENID;
	}
	
	//fills buffer from specified start point
	private int fillBuffer(int tokenId, byte []buffer, int start)
	{
		// Rebuilds the token from its own node upward through parent links. Each node writes its
		// bytes at start plus its level, so fragments land in place in any visiting order. The
		// length is fixed at the token's own node. buffer must hold start plus the token length.
		int length = -1;
		
		if (tokenId==fEmptyStringId)
			length=0;
		else if (fDictionaryData!=null&&fIdMap!=null)
		{
			int nodeId = readInt(fIdMap,tokenId*SIZE_NODEID,SIZE_NODEID);
			
			int parentEntryId=-1;		
			
			// parentEntryId is -1 only before the first node and afterwards a byte 0..255, so the
			// walk runs until the root's NULL_NODEID parent.
			while(nodeId!=NULL_NODEID&&(parentEntryId!=-1||length==-1))  //keep iterating upwards through the parent nodes until the root node has been processed
			{
				int entryId=parentEntryId;	//-1 in the token's own node, otherwise the entry leading to the previously visited node
				
				byte [] nodeBuffer=fDictionaryData.getBuffer(nodeId);				
				int nodeOffset=fDictionaryData.getOffset(nodeId);

				int nodeTypeAndLevel=nodeBuffer[nodeOffset]&0xFF;
				int appendPosition = (start + nodeTypeAndLevel/2);
			
				nodeId = readInt(nodeBuffer, nodeOffset+1, SIZE_NODEID);						
						
				parentEntryId=nodeBuffer[nodeOffset+1+SIZE_NODEID]&0xFF;
				
				int valueCount=  nodeBuffer[nodeOffset+2+SIZE_NODEID]&0xFF;
				nodeOffset+=3+SIZE_NODEID;
				
				if ((nodeTypeAndLevel&NODETYPE_MASK)==NODETYPE_FLAT) //in a flat node, find the token by iterating through the node
				{
					for (int i=0;i<valueCount;i++)
					{
						int stringLength=  nodeBuffer[nodeOffset++]&0xFF;
						
						int nodeTokenId= readInt(nodeBuffer, nodeOffset+stringLength, SIZE_TOKENID);
						
						if (nodeTokenId==tokenId)
						{							
							System.arraycopy(nodeBuffer, nodeOffset, buffer, appendPosition, stringLength);
							length=appendPosition+stringLength;
							break;
						}
						nodeOffset+=stringLength+SIZE_TOKENID;
					}
				}
				else
				{
					int 
					thisValueOffset=0, 
					nextValueOffset=0,
					stringLength=-1;	// the length of this section
				
				if (entryId==-1)
				{						
					//in the token's own node, iterate through the node to find the entry holding the token
					nextValueOffset=  readInt(nodeBuffer, nodeOffset+(valueCount), 2);
	
					for (entryId=0; entryId<valueCount; entryId++)
					{
						thisValueOffset=nextValueOffset;
						nextValueOffset=readInt(nodeBuffer, nodeOffset+(valueCount)+(entryId+1)*2, 2);	
	
						stringLength=(nextValueOffset>>2)-(thisValueOffset>>2)-fStringSizeAdjustment[thisValueOffset&3];							
						
						if ((thisValueOffset&2)==2&&
								readInt(nodeBuffer, nodeOffset+(thisValueOffset>>2)+stringLength, SIZE_TOKENID)==tokenId)
							break;
						else
							stringLength=-1;	// negative stringLength indicates this does not contain our current token part
					}	
				}
				else
				{
					thisValueOffset=readInt(nodeBuffer, nodeOffset+(valueCount)+entryId*2, 2);
					nextValueOffset=readInt(nodeBuffer, nodeOffset+(valueCount)+(entryId+1)*2, 2);
					
					stringLength=(nextValueOffset>>2)-(thisValueOffset>>2)- fStringSizeAdjustment[thisValueOffset&3];
				}
					
				//a negative stringLength means the entry was not found in this node
				if (stringLength>=0)
				{
					// The extra one is the entry's first byte. An entry at level 2 with 3 more
					// bytes gives length 6.
					if (length==-1) length=appendPosition+stringLength+1;
					
					buffer[appendPosition++]=nodeBuffer[nodeOffset+entryId];
					System.arraycopy(nodeBuffer, nodeOffset+(thisValueOffset>>2), buffer, appendPosition, stringLength);
				}
				}
			}
		}
					
		return length;		
	}

	//returns the length of the specified token in bytes, or -1 if the token is not found
	private int getTokenSizeInBytes(int tokenId)
	{
		// Only the token's own node is needed, because its level equals the number of bytes above
		// it.
		int length=-1;
		
		if (tokenId==fEmptyStringId)
			length=0;
		else if (fDictionaryData!=null&&fIdMap!=null)
		{
			int nodeId = readInt(fIdMap,tokenId*SIZE_NODEID,SIZE_NODEID);
			if (nodeId!=NULL_NODEID)
			{
				byte [] nodeBuffer=fDictionaryData.getBuffer(nodeId);
				int nodeOffset=fDictionaryData.getOffset(nodeId);
		
				int nodeTypeAndLevel= (nodeBuffer[nodeOffset+0]&0xFF);
							
				nodeId= readInt(nodeBuffer, nodeOffset+1, SIZE_NODEID);			
				
				int valueCount=  nodeBuffer[nodeOffset+2+SIZE_NODEID]&0xFF;
				nodeOffset+=3+SIZE_NODEID;
				
				if ((nodeTypeAndLevel&NODETYPE_MASK)==NODETYPE_FLAT) //in a flat node, find the token by iterating through the node
				{
					for (int i=0;i<valueCount;i++)
					{
						int strLength=  nodeBuffer[nodeOffset++]&0xFF;
						
						if (readInt(nodeBuffer, nodeOffset+strLength, SIZE_TOKENID)==tokenId)
						{							
							length=(nodeTypeAndLevel/2)+strLength;
							break;
						}
						nodeOffset+=strLength+SIZE_TOKENID;
					}
				}				
				else
				{			
					int 
					thisValueOffset=0, 
					nextValueOffset=  readInt(nodeBuffer, nodeOffset + valueCount,2);
				
					for (int entryId=0; entryId<valueCount; entryId++){
						thisValueOffset=nextValueOffset;
						nextValueOffset=readInt(nodeBuffer, nodeOffset+valueCount+(entryId +1)*2, 2);
		
						int strLength=(nextValueOffset>>2)-(thisValueOffset>>2)- fStringSizeAdjustment[thisValueOffset&3];
		
						if ((thisValueOffset&2)==2&&
								readInt(nodeBuffer, nodeOffset+(thisValueOffset>>2)+strLength, SIZE_TOKENID)==tokenId){
							// Normal entries add one for the first byte. Flat entries store all
							// their bytes inline.
							length=(nodeTypeAndLevel/2)+strLength+1;
							break; //token has been found
						}
					}
				}
			}
		}
		
		return length;
	}
	
//**************************************************************************************************************************************************************		
//* The following methods constructs the tree structure of the dictionary					                
//	If callTwice is set to true, the method is used for estimating required overall size. 
//			This is used in SuccinctBlockStoreAllocator
//**************************************************************************************************************************************************************		

	//Creates the entire tree structure of the dictionary
	private int buildNode(byte [][] values, int [] tokenIds, int start, int end, int level, int parentNodeId, int parentValueIndex, boolean callTwice)
	{
		// Builds the node for values[start..end), which all share their first `level` bytes, and
		// returns its id. With callTwice true it only counts allocations and writes nothing.
		int nodeId=NULL_NODEID;
	
		//if only a few values remain, a flat-node (in which the entries are not indexed) may be created instead of a normal node
		if (end-start<FLAT_NODE_MAXSIZE)
		{
			int charCount=0, byteChanges=0, lastEntryEnd=-1;					
			
			for (int i=start; i<end; i++)
			{
				int charNo=level;
				while (values[i][charNo]!=0)
				{			
					charCount++;				
					if (lastEntryEnd>-1&&
							charNo<=lastEntryEnd&&
							values[i][charNo]!=values[i-1][charNo]) byteChanges++;
					charNo++;
				}
				
				lastEntryEnd=charNo;
			}
			
			// A flat node needs fewer than 8 values and chars per differing byte below 12. For
			// example, 30 chars with 2 differing positions gives 15, so a normal node is built.
			if (byteChanges==0||charCount/byteChanges<FLAT_NODE_RATIO)
			{
								
				// Static size is the 3 preamble bytes, all chars, and a length byte plus a token
				// id per value. The one block reference is the parent node id.
				nodeId=fDictionaryData.allocate(3+charCount + (end-start)*(SIZE_TOKENID+1), 1);
				
				byte[] nodeBuffer=fDictionaryData.getBuffer(nodeId);
				int nodeOffset=fDictionaryData.getOffset(nodeId);
				
				if (!callTwice){
					nodeOffset=writePreamble(nodeBuffer, nodeOffset, NODETYPE_FLAT, level, parentNodeId, parentValueIndex, end-start);
					
					for (int i=start; i<end; i++)
					{
						int charNo=level;
						while (values[i][charNo]!=0)
						{
							nodeBuffer[++nodeOffset]=values[i][charNo++];
						}
										
						// Chars were written from nodeOffset+1 on, leaving nodeOffset free for the
						// length byte, which is written here before stepping past the last char.
						// At level 2 with "abcd", c and d go to offset+1 and offset+2, 2 goes to
						// offset, and the token id starts at offset+3.
						nodeBuffer[nodeOffset++ -(charNo-level)]=(byte)(charNo-level);				
	
						writeInt(nodeBuffer, nodeOffset,SIZE_TOKENID, tokenIds[i]);
						nodeOffset+=SIZE_TOKENID;
						
						writeInt(fIdMap,tokenIds[i]*SIZE_NODEID,SIZE_NODEID,nodeId);
						// charNo is now the index of the terminator, that is, the full token
						// length.
						if (fMaxTokenLength<charNo) 
							fMaxTokenLength=charNo;
					}
						
				}
			}
		}
		
		if (nodeId==NULL_NODEID) //if the node has not been assigned a value, create a normal node
		{
			/// create and fill a nodes from the token string-values provided
			int charGroupsCount=0, charCount=0, tokenIdCnt=0, subNodeCnt=0;
	
			int lastGroupStart=start;
			byte currChar=values[start][level];				
			
			int [] nodeStarts=null;
			
			//for large intervals, the start of each group of values sharing the same character is recorded
			if (end-start>1024) 
			{
				nodeStarts=new int[256];
				nodeStarts[0]=start;
			}
			
			for (int i=start+1; i<=end; i++)
				if (i==end||currChar!=values[i][level]) //if we are at the end of this node (or the sequence of values sharing the same first character)
				{
					int charNo=level+1;
					charCount++;  //current character of first token substr
					
					// Groups are runs sharing the byte at `level`. Because values are sorted,
					// bytes shared by a group's first and last members are shared by all of them.
					while (values[lastGroupStart][charNo]!=0&&
						 values[lastGroupStart][charNo] == values[i-1][charNo])
					{ 
						charCount++;
						charNo++;
					}
					
					// When the shared run reaches the first member's terminator, that member ends
					// in this node and adds only a token id.
					if (values[lastGroupStart][charNo]==0)
					{
						lastGroupStart++; //only the token id is stored for this value (not part of the sub-node)
						tokenIdCnt++;
						
					}
	
					if (lastGroupStart<i) subNodeCnt++;
					charGroupsCount++;
					
					if (i<end)
					{
						currChar=values[i][level];
						lastGroupStart=i; 
					}
					
					if (nodeStarts!=null) nodeStarts[charGroupsCount]=i;
					
				}	
			
			// Static size is the preamble, valueCount+1 pointers, chars and token ids. The
			// references are the parent id plus one per sub-node.
			nodeId=fDictionaryData.allocate(3 + (charGroupsCount+1)*2 + charCount + tokenIdCnt*SIZE_TOKENID, 1+subNodeCnt);
	
			byte[] nodeBuffer=fDictionaryData.getBuffer(nodeId);
											
			int nodeOffset=fDictionaryData.getOffset(nodeId);
			if (!callTwice){
				nodeOffset=writePreamble(nodeBuffer, nodeOffset, NODETYPE_NORMAL, level, parentNodeId, parentValueIndex, charGroupsCount);
			}
				
			currChar=0;
			int groupStart=0, groupEnd=start, groupIndex=0;
			
			//entry data follows the entry characters and the entry pointers
			int dataOffset=nodeOffset + charGroupsCount + (charGroupsCount+1)*2;
			
			while (true)
			{
				if (nodeStarts!=null)
				{
					if (groupIndex==charGroupsCount) break;
					groupStart=nodeStarts[groupIndex];
					groupEnd=nodeStarts[groupIndex+1];
					currChar=values[groupStart][level];
				}
				else
				{
					if (groupEnd==end) break;
					groupStart=groupEnd++;
					currChar=values[groupStart][level];
					while (groupEnd<end&&values[groupEnd][level]==currChar) groupEnd++;
				}
				
				int charNo=level+1;
				
				while (values[groupStart][charNo]!=0&&
						 values[groupStart][charNo] == values[groupEnd-1][charNo])
				{ 												
					charNo++;				
				}
				
				int tokenId=NULL_TOKENID;
				if (values[groupStart][charNo]==0)
				{
					tokenId=tokenIds[groupStart];
					if (!callTwice)
					{
						writeInt(fIdMap,tokenId*SIZE_NODEID,SIZE_NODEID,nodeId);
						if (fMaxTokenLength<charNo) fMaxTokenLength=charNo;
					}
					groupStart++; //the token ending here is stored in this node, the remaining values of the group go to the sub-node
				}
				
				int subNodeId=NULL_NODEID;
				// The sub-node starts at charNo, the first byte the remaining members do not all
				// share.
				if (groupStart<groupEnd) subNodeId= buildNode(values, tokenIds, groupStart, groupEnd, charNo, nodeId, groupIndex, callTwice);
					
				if (!callTwice)
				{
					// Flag 2 marks a token id and flag 1 a sub-node id. The data order is token id
					// first, then sub-node id, which is what the readers expect.
					int nodeValuePtr = (dataOffset - nodeOffset)*4;
					nodeBuffer[nodeOffset + groupIndex]=values[groupEnd-1][level]; 
					
					for(int k=level+1; k< charNo; k++){
						nodeBuffer[dataOffset++]= values[groupEnd-1][k];
					}
					
					if(tokenId!=NULL_TOKENID)
					{
						nodeValuePtr+=2;
						writeInt(nodeBuffer, dataOffset, SIZE_TOKENID, tokenId);
						dataOffset+= SIZE_TOKENID;
					}
					
					if (subNodeId!=NULL_NODEID){ 
						nodeValuePtr++;
						writeInt(nodeBuffer, dataOffset, SIZE_NODEID, subNodeId);
						dataOffset += SIZE_NODEID;
					}		
					
					writeInt(nodeBuffer, nodeOffset + charGroupsCount + groupIndex*2,2, nodeValuePtr);
				}
				groupIndex++;
			}
			
			// The closing pointer marks the end of the last entry's data and is needed to compute
			// its length.
			if (!callTwice)
				writeInt(nodeBuffer, nodeOffset + charGroupsCount + groupIndex*2,2, (dataOffset - nodeOffset)*4);
		}
		
		return nodeId;
	}
	
	private int writePreamble(byte[] buffer, int offset, int nodeType, int level, int parentNodeId, int parentValueIndex, int valueCount)
	{
		// The level must stay at or below 127 to fit in the remaining 7 bits.
		buffer[offset++]=(byte)((level)*2+nodeType); //the low bit holds the node type, the remaining bits the level
		writeInt(buffer, offset, SIZE_NODEID,parentNodeId);
		offset+=SIZE_NODEID;   
		
		// Both fields are single bytes. First bytes in a normal node are 1..255, because a token
		// ending at this level is stored in its parent entry, so a node has at most 255 entries.
		buffer[offset++]=(byte)parentValueIndex; 
		buffer[offset++]=(byte)valueCount;
		return offset;
	}
	
	//intSize must be between 1 and 4 bytes (to handle intergers of 32 bits or less)
	private static int readInt(byte[]buffer, int offset, int intSize)
	{		
		// Little-endian and unsigned below 4 bytes, so a narrow all-ones field reads back equal to
		// NULL_TOKENID or NULL_NODEID.
		int value = 0;
		switch (intSize) {
		case 4 :  value = (buffer[  offset] &0xFF) | (buffer[offset+1] &0xFF)<<8 | (buffer[offset+2] &0xFF)<<16 |  (buffer[offset+3] &0xFF)<<24;
			  break;
		case 3 :  value = (buffer[  offset] &0xFF) | (buffer[offset+1] &0xFF)<<8 | (buffer[offset+2] &0xFF)<<16;
			  break;
		case 2 :  value = (buffer[  offset] &0xFF) | (buffer[offset+1] &0xFF)<<8; 
			  break;
		case 1 :  value = (buffer[  offset] &0xFF); 
			  break;
		}
		return value;
	}
	
	//intSize must be between 4 and 1 bytes (to handle intergers of 32 bits or less)
	private static void writeInt(byte[]buffer, int offset, int intSize, int value)
	{		
		// The cases fall through, so size 4 writes all four bytes and smaller sizes drop the high
		// bytes.
		switch (intSize) {
			case 4 : buffer[offset+3] = (byte)(value >>24);
			case 3 : buffer[offset+2] = (byte)(value >>16);
			case 2 : buffer[offset+1] = (byte)(value >>8);
		    case 1 : buffer[offset]   = (byte)(value);
		}
		
	}	
	
	/**
	 * An iterator for iterating through all tokens in this CompactDictionary
	 * 
	 */
	private class DictionaryIterator implements Dictionary.UTF8Iterator
	{
		private int fTokenId;
		private int fTokenLength=0;
		private byte [] fTokenBuffer=new byte[Math.max(127, fMaxTokenLength)];
		private boolean fReturnEmptyString=false;
		
		private class TreeWalkerStackFrame
		{			
			private byte [] fNodeBuffer; 
			private int fNodeOffset, fEntry, fTokenStringOffset;
			
			/** Called to initialize this tree-walker frame to the specified nodeId */
			public void init(int nodeId)
			{
				fNodeBuffer=fDictionaryData.getBuffer(nodeId);
				fNodeOffset=fDictionaryData.getOffset(nodeId);

				fEntry=0;
				// init runs after the entry's bytes are appended, so the sub-node starts from the
				// full prefix.
				fTokenStringOffset=fTokenLength;
			}
		}

		private TreeWalkerStackFrame []fWalkerStack=new TreeWalkerStackFrame[127];
		private int fStackSize=0; 

		public DictionaryIterator()
		{
			if (fDictionaryData!=null&&fTopNode!=NULL_NODEID)
				(fWalkerStack[fStackSize++]=new TreeWalkerStackFrame()).init(fTopNode);
			
			if (fEmptyStringId!=NULL_TOKENID)
				fReturnEmptyString=true;
		}

		public boolean next()
		{
			int nodeId;
			
			if (fReturnEmptyString)
			{
				fTokenLength=0;
				fTokenId=fEmptyStringId;
				fReturnEmptyString=false;
				return true;
			}
			
			// Depth-first walk. An entry's sub-node frame is pushed before its token is returned,
			// so a token precedes its extensions and output is in ascending unsigned order, after
			// the empty string.
			while(fStackSize>0)
			{
				TreeWalkerStackFrame stackFrame=fWalkerStack[fStackSize-1];
				
				byte [] nodeBuffer=stackFrame.fNodeBuffer;
				int nodeOffset=stackFrame.fNodeOffset;
				
				int nodeTypeAndLevel=nodeBuffer[nodeOffset]&0xFF;
				
				int valueCount=  nodeBuffer[nodeOffset+2+SIZE_NODEID]&0xFF;
				nodeOffset+=3+SIZE_NODEID;				
				
				if (stackFrame.fEntry==valueCount)
				{
					fStackSize--;
					continue;
				}

				fTokenLength=stackFrame.fTokenStringOffset;
				if ((nodeTypeAndLevel&NODETYPE_MASK)!=NODETYPE_NORMAL)
				{
					// Flat entries have no pointers, so the entries already returned (at most 7)
					// are skipped again on each call.
					for (int i=0; i<stackFrame.fEntry; i++)
						nodeOffset+=1+(nodeBuffer[nodeOffset]&0xFF)+SIZE_TOKENID;

					int stringLength=nodeBuffer[nodeOffset++]&0xFF;
					System.arraycopy(nodeBuffer, nodeOffset, fTokenBuffer, fTokenLength, stringLength);
					fTokenLength+=stringLength;

					fTokenId=  readInt(nodeBuffer, nodeOffset+stringLength, SIZE_TOKENID);														
					
					stackFrame.fEntry++;
					break;
				}
								
				int entryPtrOffset=nodeOffset+valueCount+stackFrame.fEntry*2;
				
				int entryStart=  readInt(nodeBuffer, entryPtrOffset, 2);
				int entryEnd=  readInt(nodeBuffer, entryPtrOffset+2, 2);
				int stringLength=(entryEnd >>2)-(entryStart >>2)- fStringSizeAdjustment[entryStart&3];										
				
				fTokenBuffer[fTokenLength++]=nodeBuffer[nodeOffset+stackFrame.fEntry];
				System.arraycopy(nodeBuffer, nodeOffset+(entryStart>>2), fTokenBuffer, fTokenLength, stringLength);
				fTokenLength+=stringLength;
	
				if ((entryStart&1)==1)
				{
					nodeId=  readInt(nodeBuffer, nodeOffset+(entryEnd>>2)-SIZE_NODEID, SIZE_NODEID);
					
					if (fWalkerStack[fStackSize]==null) 
						fWalkerStack[fStackSize]=new TreeWalkerStackFrame();
					
					fWalkerStack[fStackSize++].init(nodeId);

				}

				stackFrame.fEntry++;
				
				if ((entryStart&2)==2)
				{

					fTokenId=  readInt(nodeBuffer, nodeOffset+(entryStart>>2) + stringLength , SIZE_TOKENID);
					break;
				}
			}
			
			// After a break the frame that produced the token is still on the stack. The result is
			// false only once every frame is popped.
			return fStackSize>0;
		}

		public byte[] getBuffer()
		{
			return fTokenBuffer;
		}

		public int getLength()
		{
			return fTokenLength;
		}
		
		public int getStart()
		{
			return 0;
		}

		public int getCount()
		{
			return (fUseCounts) ? fCounts.get(fTokenId):-1;
		}
		
		public int getID()
		{
			return fTokenId;
		}
	}

	/**
	 * An iterator for iterating through the union of tokens in both the CompactDictionary and it's UTF8Dictionary (when present)
	 * 
	 */
	private class InterleavedIterator extends DictionaryIterator
	{
		private Dictionary.UTF8Iterator fExternalIterator=null;
		boolean fHasMoreInternal, fHasMoreExternal, fGetFromInternal=true, fFirstCall=true;
		public InterleavedIterator(UTF8Iterator externalIterator)
		{
			super();
			fExternalIterator=externalIterator;
			fHasMoreInternal=fHasMoreExternal=true;
		}
		
		public boolean next()
		{
			// Merges two sorted sequences. fGetFromInternal names the side that is current now and
			// advances on the next call. Ties go to the internal side first.
			if (fFirstCall)
			{
				fHasMoreInternal=super.next();
				fHasMoreExternal=fExternalIterator.next();
				fFirstCall=false;
			}
			else if (fGetFromInternal)
				fHasMoreInternal=super.next();
			else
				fHasMoreExternal=fExternalIterator.next();
			
			
			if (fHasMoreInternal&fHasMoreExternal)
			{
				if (UTF8String.compare(super.getBuffer(), super.getStart(), super.getLength(), fExternalIterator.getBuffer(), fExternalIterator.getStart(), fExternalIterator.getLength())<=0)				
					fGetFromInternal=true;				
				else				
					fGetFromInternal=false;
				
				return true;
			}
			else		
			{
				// Once one side is exhausted, only the other is served.
				fGetFromInternal=fHasMoreInternal; 
				return (fHasMoreInternal|fHasMoreExternal);
			}
		} 

		public byte[] getBuffer()
		{
			return (fGetFromInternal) ?  super.getBuffer():fExternalIterator.getBuffer();
		}

		public int getCount()
		{
			return (fGetFromInternal) ? super.getCount():fExternalIterator.getCount();
		}

		public int getID()
		{
			// External ids are shifted the same way as in add.
			return (fGetFromInternal) ? super.getID():fExternalIterator.getID()+fDynamicIdRangeStart;
		}

		public int getLength()
		{
			return (fGetFromInternal) ? super.getLength():fExternalIterator.getLength();
		}

		public int getStart()
		{
			return (fGetFromInternal) ? super.getStart():fExternalIterator.getStart();
		}
	}
	
//**************************************************************************************************************************************************************		
//* The following methods and classes are responsible for handling space allocation for the tree		                         
//**************************************************************************************************************************************************************		
	/**
	 * A succinct but fixed-space Block structure holding multiple block-slots of the same space-size.
	 * Slots of different sizes are allocated from separate memory blocks.
	 * Allocated slots are referenced (from an external vector) using a consistent format called Block Reference
	 * 
	 * 
	 */
	private interface SuccinctBlockStore extends Profileable
	{
		/** 
		 * Allocates a block of specified size, and returns a block reference.
		 * @param staticSize
		 * @param blockReferences
		 * @return block reference to allocated block
		 */
		public int		allocate(int staticSize, int blockReferences);
		
		/** 
		 * Returns the byte-buffer holding the specified block 
		 */
		public byte[]	getBuffer(int blockReference);
		
		/**
		 * Returns the offset of the specified block in the byte array returned by getBuffer()
		 * @param blockReference
		 * @return offset of specified block in buffer
		 */
		public int		getOffset(int blockReference);
		
		/**
		 * Returns the total amount of space occupied by this SuccinctBlockStore
		 * @return size of SBS in bytes
		 */
		public long 	getSpace();		
	}
	
	/**
	 * An implementation of SuccinctBlockStore. This SuccinctBlockStore implementation can
	 * only be constructed using information from an existing SuccinctBlockStoreAllocator.
	 * Blocks are stored in multiple fixed-size blocks of memory (one per block size).
	 *
	 */
	private static class SuccinctBlockStoreImpl implements SuccinctBlockStore
	{
		private int [] fBlockSizes, fBlockIdStarts, fBlocksUsed;
		private byte [][] fBlocks;
		private int fReferenceSize=0;
		private long fStoreSize;
		
		public SuccinctBlockStoreImpl(int [] allocCounts, int entryCount, int referenceSize)
		{
			fReferenceSize=referenceSize;
		    
			fBlockSizes=new int [entryCount]; 
			fBlockIdStarts=new int [entryCount];
			fBlocksUsed=new int[entryCount];
			fBlocks=new byte [entryCount][];
			
			int sizeBaseId=0, entry=0;
			// One array per distinct slot size, in ascending size order. Ids are numbered
			// consecutively across sizes, so fBlockIdStarts is ascending too.
			for (int i=0; i<allocCounts.length; i++)
			{
				if (allocCounts[i]>0)
				{
					fBlockSizes[entry]=i;
					fBlocks[entry]=new byte[allocCounts[i]*fBlockSizes[entry]];
					fBlockIdStarts[entry]=sizeBaseId;
					sizeBaseId+=allocCounts[i];
					fStoreSize+=12+fBlocks[entry].length;
					entry++;
				}
			}			
		}
			
		/**
		 * {@inheritDoc}
		 */
		public int allocate(int staticSize, int blockReferences)
		{
			// The size must be one counted by the allocator, otherwise the binary search gives a
			// negative index.
			int slotIndex=getSlotIndexFromSize(staticSize+blockReferences*fReferenceSize);
			int slotInternalId=fBlocksUsed[slotIndex]++;
			int id = fBlockIdStarts[slotIndex]+slotInternalId;
			
			return id;
		}

		/**
		 * {@inheritDoc}
		 */
		public byte [] getBuffer(int id)
		{
			return fBlocks[getSlotIndexFromId(id)];
		}

		/**
		 * {@inheritDoc}
		 */
		public int getOffset(int id)
		{
			int slotIndex=getSlotIndexFromId(id);
			return (id-fBlockIdStarts[slotIndex])*fBlockSizes[slotIndex];

		}
		
        public long getSpace()
        {
            return fStoreSize;
        }
		
	    public void profile(ProfileType type, Profile profile)
		{  
	    	profile.setClassId(SuccinctBlockStoreImpl.class.getName());		
	    								
	    	if (type.isType(ProfileType.MEMORY))
	    		profile.set("memoryAllocated", ProfileType.MEMORY, 2, fStoreSize);
		}
	    
	    private int getSlotIndexFromId(int id)
	    {
	    	int index=Arrays.binarySearch(fBlockIdStarts, id); 
	    	
	    	// On a miss, the insertion point minus one is the group whose range contains the id.
	    	// Starts [0,10,25] with id 12 gives -3, then 1.
	    	if (index<0)
			    index =-(index+2);

	    	return index;
	    }
		
		private int getSlotIndexFromSize(int size)
		{
			return Arrays.binarySearch(fBlockSizes,size );
		}
	}

	/**
	 * An allocater class for building a dictionary using a SuccinctBlockStore implementation.
	 * A typical application using this class would perform an initial single allocation phase
	 * (by allocating space for a set of nodes), and then construct a SuccinctBlockStoreImpl
	 * using with a working store using getWorkingStore(). This working-store is then used for 
	 * the actual construction of the dictionary.
	 * 
	 *
	 */
	private static class SuccinctBlockStoreAllocator implements SuccinctBlockStore
	{
		//allocation counts, indexed by static size and number of block references
		int [][] fAllocationCounts=new int[128][];
		int				fNextId=0;
		
		public int allocate(int staticSize, int blockReferences)
		{			
			if (staticSize>= fAllocationCounts.length)
			{
				int [][] temp = new int[Math.max(staticSize+1, fAllocationCounts.length*2)][];
				System.arraycopy(fAllocationCounts, 0, temp, 0, fAllocationCounts.length);
				fAllocationCounts=temp;
			}
			
			if (fAllocationCounts[staticSize]==null)
				fAllocationCounts[staticSize]= new int[Math.max(blockReferences+1, 32)];
			else if (blockReferences>= fAllocationCounts[staticSize].length)
			{			
				int [] temp = new int[Math.max(blockReferences+1, fAllocationCounts[staticSize].length*2)];
				System.arraycopy(fAllocationCounts[staticSize], 0, temp, 0, fAllocationCounts[staticSize].length);
				fAllocationCounts[staticSize]=temp;
			}
				
			fAllocationCounts[staticSize][blockReferences]++;
			
			return fNextId++;
		}

		public byte [] getBuffer(int blockReference)
		{
			return null; //not implemented by this class
		}

		public int getOffset(int blockReference)
		{	
			return 0; //not implemented by this class
		} 
		
        public long getSpace()
        {
            return 0;
        }
		
	    public void profile(ProfileType type, Profile profile)
		{  
	    	throw new SearchRuntimeException("The Profileable interface is not implemented for SuccinctBlockStoreAllocator");
		}

		public int getReferenceSize()
		{
			// Node ids run 0..n-1 and the all-ones NULL_NODEID pattern stays unused. 255 nodes
			// need 1 byte and 256 need 2.
			return (int)Math.floor(Math.log(fNextId)/LOG2/8)+1;
		}
		
		public SuccinctBlockStore getWorkingStore()
		{
			int entriesCount=0, referenceSize=getReferenceSize();

			int [] allocCounts=new int[1024];
			
			for (int i=0; i<fAllocationCounts.length; i++)
			{
				if (fAllocationCounts[i]!=null)
					for (int j=0; j<fAllocationCounts[i].length; j++)
						if (fAllocationCounts[i][j]>0)
						{
							// Slot size is the static size plus width times references. Pairs with
							// equal totals share one group, and entriesCount counts distinct
							// sizes.
							int nodeSize=i+referenceSize*j;
							if (nodeSize>=allocCounts.length) 
								allocCounts=GeneralUtils.changeIntArraySize(allocCounts, Math.max(allocCounts.length+nodeSize, allocCounts.length*2 ));
													
							entriesCount+=(allocCounts[nodeSize]>0) ? 0:1;
							allocCounts[nodeSize]+= fAllocationCounts[i][j];
						}					
			}
			
			return new SuccinctBlockStoreImpl(allocCounts, entriesCount, referenceSize);				
		}
	} 
}
