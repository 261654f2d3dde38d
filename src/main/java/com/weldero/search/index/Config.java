/*
 * Loads, holds and writes an index's config file: a version line, one block per subindex, then an
 * Index block of log numbers, offsets, checkpoint data and timestamps. Readers open the file
 * through LockableStreamUTF8Reader, which takes a shared lock on the whole file. With bSharedLock
 * true that lock is kept until release() or switchToNewConfig; otherwise it is dropped right after
 * reading. Callers change the in-memory subindex list with the add, insert, delete or
 * modifySubIndexes methods, then writeConfig saves it under a new name and switchToNewConfig moves
 * the lock onto that file. The sici field is reused as scratch by the lookup loops.
 */
package com.weldero.search.index;

import com.weldero.search.exceptions.SearchRuntimeException;
import com.weldero.search.index.content.subindex.SubIndexCommonInfo;
import com.weldero.search.index.content.subindex.SubIndexMaker;
import com.weldero.search.tools.analysis.IndexEngineLogAnalyzer;
import com.weldero.search.util.StreamUTF8Reader;
import com.weldero.search.util.StreamUTF8Writer;
import com.weldero.util.FileUtils;
import com.weldero.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/*
 * The Config object is used to represent the Index Config file.
 * The config file describes the index.  It also stores a location and
 * related information for each subIndex so they can be found without scanning
 * the disk.
 *
 * subIndexes should *always* use SubIndexCommonInfo objects.
 *
 * Version 2
 * New - CheckPointCheckSum
 */
public class Config implements IndexConstants
{
	//change this if the format of the Config object changes.
	//on the first line of the config file is the word Version + sVersion.
	private static int sVersion = 2;

	/**
	 * Ordered SubIndexCommonInfo entries; writeConfig saves them in this order and readInConfig
	 * restores it.
	 */
	private LinkedList subIndexes = new LinkedList();
	public String indexDir;
	public String indexName;
	public String configName;
	public int checkPointVersion;
	private String fs = System.getProperty("file.separator");
	private SubIndexCommonInfo sici;
	public int numberOfReaders = 1;
	/**
	 * Highest subIndexNumber ever added or read; deleting an entry never lowers it.
	 */
	private long lastIndexNumber = 0;
	private LockableStreamUTF8Reader lsur;
    /**
     * When true, lsur stays open and keeps its shared lock on the current config file until
     * release() or a switch.
     */
    private boolean fBSharedLock;

	//location infomation
	public long accumLogNumber, accumOffset;
	public long metaNumber, metaOffset;
	public long checkPointSize;
	public long checkPointCheckSum;
	public long timeStamp;
	public String lastModifiedDate;

	/**
	 * Opens and locks the existing file, then parses it. On a parse failure the reader is closed
	 * before rethrowing, so the lock is not left held. Without bSharedLock the reader is closed as
	 * soon as parsing succeeds.
	 */
	public Config(String indexDir, String indexName, String configName, boolean bSharedLock)
	{
		this.indexDir = new File(indexDir).getAbsolutePath();
		this.indexName = indexName;
		this.configName = configName;
		this.fBSharedLock = bSharedLock;
		initConfig();
		try
		{
			readInConfig();
		}
		catch (RuntimeException e)
		{
			lsur.close();
			throw e;
		}
		if (!this.fBSharedLock)
		{
			lsur.close();
		}
	}

	/**
	 * Creates a fresh config named indexName plus ".0", so "idx" gives "idx.0" and getCfgNumber
	 * returns 0. The file is written before initConfig because the locking reader needs it to
	 * exist, and the shared lock is then kept.
	 */
	public Config(String indexDir, String indexName)
	{
		this.indexDir = new File(indexDir).getAbsolutePath();
		this.indexName = indexName;
		this.configName = indexName + ".0";
		this.fBSharedLock = true;
		setValuesForEmptyConfig();
		writeConfig(indexDir,configName);
		initConfig();
	}

	/**
	 * Drops the kept shared lock only once; later calls do nothing because fBSharedLock is
	 * cleared.
	 */
	public void release() {
	    if (fBSharedLock)
	    {
	        this.lsur.close();
	        fBSharedLock = false;
	    }
	}

	/**
	 * Copies the log positions and the same SubIndexCommonInfo objects from oldCfg and stamps the
	 * current time. It opens no reader, and leaves indexDir, indexName, configName and
	 * lastModifiedDate unset.
	 */
	public Config(Config oldCfg)
	{
		this.accumLogNumber = oldCfg.accumLogNumber;
		this.accumOffset = oldCfg.accumOffset;
		this.metaNumber = oldCfg.metaNumber;
		this.metaOffset = oldCfg.metaOffset;
		this.checkPointSize = oldCfg.checkPointSize;
		this.checkPointCheckSum = oldCfg.checkPointCheckSum;
		this.fBSharedLock = false;
		//record the time the index was modified
		this.timeStamp = new Date().getTime();
		Iterator it = oldCfg.getSubIndexIterator();
		while(it.hasNext())
		{
			addSubIndexInfo((SubIndexCommonInfo)it.next());
		}
	}

	/**
	 * Parses the text after the first dot as an int, so "idx.12" gives 12; a remainder that is not
	 * an integer throws NumberFormatException.
	 */
	public int getCfgNumber()
	{
		return Integer.parseInt(configName.substring(configName.indexOf(".") + 1));
	}

	public void addSubIndexInfo(SubIndexCommonInfo sici)
	{
		subIndexes.add(sici);
		if (sici.subIndexNumber > lastIndexNumber)
			lastIndexNumber = sici.subIndexNumber;
	}

	/**
	 * Tries the names in beforeSubIndexName in order and inserts before the first list entry
	 * matching one of them. With [a,b,c] and names [x,b], x is absent and b sits at index 1,
	 * giving [a,new,b,c]. If nothing matches, the entry is appended.
	 */
	public void insertSubIndexInfo(SubIndexCommonInfo sici, String beforeSubIndexName[])
	{
		boolean added = false;
		for (int i = 0; !added && i < beforeSubIndexName.length;i++)
		{
			Iterator it = getSubIndexIterator();
			int j=0;
			while (!added && it.hasNext())
			{
				SubIndexCommonInfo siciNext = (SubIndexCommonInfo)it.next();
				if (siciNext.subIndexName.compareTo(beforeSubIndexName[i]) == 0)
				{
					subIndexes.add(j,sici);
					added = true;
				}
				j++;
			}
		}
		if (!added)
		{
			subIndexes.add(sici);
		}
		if (sici.subIndexNumber > lastIndexNumber)
			lastIndexNumber = sici.subIndexNumber;
	}

	/**
	 * Linear search by exact name; returns null when absent.
	 */
	public SubIndexCommonInfo getSubIndexInfo(String subIndexName)
	{
		Iterator it = getSubIndexIterator();
		while (it.hasNext())
		{
			sici = (SubIndexCommonInfo)it.next();
			if (sici.subIndexName.compareTo(subIndexName) == 0)
			{
				return sici;
			}
		}
		return null;
	}

	/**
	 * Sums every subindex size plus the valid accumLog and metaLog offsets and the checkpoint
	 * size. Sizes 100 and 50, offsets 10 and 5 and a 20 checkpoint give 185.
	 */
	public long getIndexDiskSize()
	{
		Iterator it = getSubIndexIterator();
		long ret = 0;
		while (it.hasNext())
		{
			sici = (SubIndexCommonInfo)it.next();
			ret += sici.subIndexSize;
		}
		return ret + accumOffset + metaOffset + checkPointSize;
	}

	public boolean containsSubIndex(String subIndexName)
	{
		SubIndexCommonInfo sici = getSubIndexInfo(subIndexName);
		return sici != null;
	}

	/**
	 * Removes only the first entry with that name, and does nothing if none matches.
	 */
	public void deleteSubIndexConfig(String subIndexName)
	{
		Iterator it = getSubIndexIterator();
		int i=0;
		while (it.hasNext())
		{
			sici = (SubIndexCommonInfo)it.next();
			if (sici.subIndexName.compareTo(subIndexName) == 0)
			{
				// The iterator is not used again after this removal because the loop breaks at
				// once.
				subIndexes.remove(i);
				break;
			}
			i++;
		}
	}

	//Applies the requested changes
	public void modifySubIndexes(SubIndexMaker si)
	{
		// The new subindex directory must already exist on disk under its indexDir.
		if (!FileUtils.directoryExists(si.sici.indexDir + FileUtils.fs + si.sici.subIndexName))
		{
			throw new SearchRuntimeException("Subindex does not exist " + si.sici.indexDir);
		}
		if (si.oldIndexes!=null)
		{
			// Insertion comes before deletion because the new entry's position is found from the
			// old names, so it takes the place of the first old subindex still listed.
			insertSubIndexInfo(si.sici,si.oldIndexes);
			for (int i=0;i<si.oldIndexes.length;i++)
			{
				deleteSubIndexConfig(si.oldIndexes[i]);
			}
		}
		else
		{
			addSubIndexInfo(si.sici);
		}
	}

	/**
	 * The Index block keys are written in the exact order that readInConfig and getValue expect.
	 * configName changes only after done() closes the file, and lsur is not touched here.
	 */
	protected void writeConfig(String location, String newConfigName)
	{
		String fullyQualifiedConfigName = location + fs + newConfigName;
		Log.log.write("Writing config file " + fullyQualifiedConfigName,5);
		StreamUTF8Writer suw = new StreamUTF8Writer(fullyQualifiedConfigName);
		suw.write("Version " + String.valueOf(sVersion));

		int count = 0;
		for (Iterator it = subIndexes.listIterator();it.hasNext();)
		{
			count++;
			suw.write("SubIndex");
			((SubIndexCommonInfo)it.next()).writeInfoToConfig(suw);
		}
		Log.log.write(IndexEngineLogAnalyzer.numberOfIndexesString + "=" + String.valueOf(count), 5);

		suw.write("Index");
		suw.write("AccumLog " + String.valueOf(accumLogNumber));
		suw.write("AccumLogValidOffset " + String.valueOf(accumOffset));
		suw.write("MetaLog " + String.valueOf(metaNumber));
		suw.write("MetaLogValidOffset " + String.valueOf(metaOffset));
		suw.write("CheckpointSize " + String.valueOf(checkPointSize));
		suw.write("CheckpointCheckSum " + String.valueOf(checkPointCheckSum));
		suw.write("TimeStamp " + String.valueOf(timeStamp));
		suw.write("LastModifiedDate " + lastModifiedDate);
		suw.done(); //closes
		configName = newConfigName;
	}

	protected void switchToNewConfig(String newConfigName)
	{
		// The new file is opened and locked before the old reader is closed, so a failure here
		// leaves the current lock in place.
		LockableStreamUTF8Reader temp =
				new LockableStreamUTF8Reader(indexDir + fs + newConfigName);
		//need to close old config
		   if (this.fBSharedLock)
		   {
			 	this.lsur.close();
		   }
		lsur = temp;
		// Without shared locking, the new lock is dropped straight after it is taken.
		if (!this.fBSharedLock)
		{
			lsur.close();
		}
		configName = newConfigName;
	}

	public String getMetaCheckpointFilePrefix()
	{
		// With indexDir /data/idx on Unix, this gives /data/idx/checkpoint. and the other prefixes
		// follow the same pattern.
		return indexDir + fs + "checkpoint" + ".";
	}
	public String getMetaLogFilePrefix()
	{
		return indexDir + fs + "metaLog" + ".";
	}
	public String getAccumLogFilePrefix()
	{
		return indexDir + fs + "accumLog" + ".";
	}

	public Iterator getSubIndexIterator()
	{
		return new SubIndexCommonInfoIterator(subIndexes);
	}

	public SubIndexCommonInfo getSubIndexCommonInfoAt(int i)
	{
		return (SubIndexCommonInfo)subIndexes.get(i);
	}

	/**
	 * Wraps the list's iterator. remove() does nothing, so entries cannot be removed through it,
	 * and size() reports the whole list rather than what is left.
	 */
	public class SubIndexCommonInfoIterator implements Iterator
	{
		LinkedList ll;
		Iterator it;
		SubIndexCommonInfoIterator(LinkedList l)
		{
			ll = l;
			it = l.iterator();
		}

		public boolean hasNext()
		{
			return it.hasNext();
		}

		public Object next()
		{
			return it.next();
		}

		public void remove()
		{
		}

		public int size()
		{
			return ll.size();
		}
	}

	public int numberOfSubIndexes()
	{
		return subIndexes.size();
	}

	public long lastIndex()
	{
		return lastIndexNumber;
	}

	private void initConfig()
	{
		lsur = new LockableStreamUTF8Reader(indexDir + fs + configName);
	}

	private void readInConfig()
	{
		String line;
		if ((line = lsur.readLine()) != null)
		{
			if (!line.startsWith("Version "))
			{
				throw new SearchRuntimeException("Invalid Config, not version (" + line + ").",1);
			}
		}
		else
		{
			throw new SearchRuntimeException("Invalid Config, it ended too early.",1);
		}
		// The characters from offset 8 follow "Version ". A version above sVersion is rejected,
		// while older ones are read.
		checkPointVersion = Integer.parseInt(line.substring(8));
		if (checkPointVersion > sVersion)
		{
			throw new SearchRuntimeException("Config file has an unknown version (" + line + ").",1);
		}
		// Consumes SubIndex blocks until the first other line, which must be "Index"; reaching end
		// of file inside this loop is an error.
		while (true)
		{
			if ((line = lsur.readLine()) != null)
			{
				if (line.equals("SubIndex"))
				{
					sici = new SubIndexCommonInfo(indexDir);
					sici.readFromConfig(lsur);
					subIndexes.add(sici);
					if (sici.subIndexNumber > lastIndexNumber)
						lastIndexNumber = sici.subIndexNumber;
				}
				else
				{
					break;
				}
			}
			else
			{
				throw new SearchRuntimeException("Invalid Config, it ended too early.",1);
			}
		}

		if (line.equals("Index"))
		{
			accumLogNumber = Long.parseLong(getValue("AccumLog",lsur));
			accumOffset = Long.parseLong(getValue("AccumLogValidOffset",lsur));
			metaNumber = Long.parseLong(getValue("MetaLog",lsur));
			metaOffset = Long.parseLong(getValue("MetaLogValidOffset",lsur));
			checkPointSize = Long.parseLong(getValue("CheckpointSize",lsur));
			// Version 1 files have no CheckpointCheckSum line, so the checksum defaults to 0.
			if (this.checkPointVersion >= 2) {
				this.checkPointCheckSum = Long.parseLong(getValue("CheckpointCheckSum", lsur));
			} else {
				this.checkPointCheckSum = 0;
			}
			timeStamp = Long.parseLong(getValue("TimeStamp",lsur));
			lastModifiedDate = getValue("LastModifiedDate",lsur);
		}
		else
		{
			throw new SearchRuntimeException("Invalid Config (" + line + ").",1);
		}

		//this should be the end of the file
		if ((line = lsur.readLine()) != null)
		{
			throw new SearchRuntimeException("Invalid Config, it was too long (" + line + ").",1);
		}
	}

	/**
	 * Reads one line that must start with key and returns what follows the key and one separator
	 * character, so "AccumLog 7" gives "7". A missing line or a different key throws.
	 */
	public static String getValue(String key, StreamUTF8Reader sur)
	{
		String line;
		if (((line = sur.readLine()) != null) && (line.startsWith(key)))
			return line.substring(key.length() + 1);
		else
			throw new SearchRuntimeException("Invalid Config missing " + key,1);
	}

	/*
	 * Note, the time stamp is set to now instead of 0.
	 */
	private void setValuesForEmptyConfig()
	{
		accumLogNumber = 0;
		accumOffset = 0;
		metaNumber = 0;
		metaOffset = 0;
		checkPointSize = 0;
		checkPointCheckSum = 0;
		timeStamp = new Date().getTime();
		lastModifiedDate = "";
	}

	/**
	 * Takes a shared lock over the whole file, from position 0 to Long.MAX_VALUE, on the stream's
	 * channel. Other shared holders may coexist, but an exclusive lock cannot be granted while it
	 * is held.
	 */
	static class LockableStreamUTF8Reader extends StreamUTF8Reader
	{
		private FileChannel fc;
		private FileLock fl;
		private String fFilename;

		public LockableStreamUTF8Reader(String filename)
		{
			super(filename);
			this.fFilename = filename;
			this.fc = super.getChannel();
			try
			{
				this.fl = this.fc.lock(0, Long.MAX_VALUE, true);
			}
			catch (IOException e)
			{
				// On lock failure the channel and stream are closed before throwing, so no file
				// handle stays open.
				try
				{
					this.fc.close();
				}
				catch (IOException ce)
				{
					// the lock error below is the one reported
				}
				super.close();
				throw new SearchRuntimeException("Couldn't get shared lock on " + this.fFilename,e,1);
			}
		}

		/**
		 * Releases the lock first, then closes the channel, then the stream; each field is set to
		 * null once its step succeeds.
		 */
		public void close()
		{
	        try
            {
		        this.fl.release();
		        this.fl = null;
            } catch (IOException e)
            {
                throw new SearchRuntimeException("Couldn't release shared lock on " + this.fFilename,e,1);
            }

            try
            {
                this.fc.close();
                this.fc = null;
            } catch (IOException e)
            {
                throw new SearchRuntimeException("Couldn't release file channel on " + this.fFilename,e,1);
            }

			super.close();
		}
	}
}
