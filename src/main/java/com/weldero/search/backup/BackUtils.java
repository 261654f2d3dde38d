package com.weldero.search.backup;

import com.weldero.search.index.content.subindex.SearchCheckSum;
import com.weldero.search.util.StreamUTF8Reader;
import com.weldero.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 * Contains utility methods for backup classes
 */
public class BackUtils {
   /** the local file separator */ 
	public static String fs = System.getProperty("file.separator");
	/** closes a channel, ignoring any error */
	private static void closeQuietly(FileChannel c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}
	/** copies a portion of a file to another file, returning the check sum.
	 * @param src the source file
	 * @param dest the destination file
	 * @param fileSize the number of bytes to copy
	 * @return the check sum, or -1 on failure
	 */
	public static long copyAndSumPartFile(String src, String dest, long fileSize) {
		byte[] bytes  = new byte[8192];
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		Log.log.write("copying " + String.valueOf(fileSize) + " bytes from " + src + " to " + dest,
		          4);		
		SearchCheckSum fileSum = new SearchCheckSum();
		buff.clear();
		FileChannel srcChannel;
		try {
		  srcChannel = new RandomAccessFile(src, "r").getChannel();
		} catch (IOException e ) {
		  Log.log.write("can't open " + src, 2);
		  return -1;
		}
		FileChannel destChannel;
		try {
		  destChannel = new RandomAccessFile(dest, "rw").getChannel();
		} catch (IOException e) {
		  Log.log.write( "can't open " + dest, 2);
		  closeQuietly(srcChannel);
		  return -1;
		}
		try {
	    long numBytes;

	    while ((numBytes = srcChannel.read(buff)) != -1) {
	      buff.flip();
	      // only write what is left of the requested byte count
	      if (fileSize < numBytes) {
	        numBytes = fileSize;
	        buff.limit((int) numBytes);
	      }
	      while (buff.hasRemaining()) {
	        destChannel.write(buff);
	      }
	      fileSum.update(bytes,0,(int) numBytes);
	      buff.clear();	      
	      fileSize -= numBytes;
	      // Stop once the count is met; a shorter source ends the loop earlier at end of file.
	      if (fileSize <= 0)
	    	  break;
	    }
	    
	    srcChannel.close();
	    destChannel.close();
	  } catch(IOException e) {
		  Log.log.write("error copying " + src + " to " + dest, 2);
		  closeQuietly(srcChannel);
		  closeQuietly(destChannel);
		  Log.log.write(e.getMessage(),2);
		  return -1;
		}
		long sum = fileSum.getValue();
		// A real sum of -1 would read as failure, so it is reported as 123456 instead.
		return (sum == -1)?123456L:sum;
	}
	/** copies a file to another file, returning the check sum.
	 * @param src the source file
	 * @param dest the destination file
	 * @return the check sum, or -1 on failure
	 */
	public static long copyAndSumFile(String src, String dest) {
		byte[] bytes  = new byte[8192];
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		Log.log.write("copying " + src + " to " + dest, 4);		
		SearchCheckSum fileSum = new SearchCheckSum();
		buff.clear();
		FileChannel srcChannel;
		try {
			srcChannel = new RandomAccessFile(src, "r").getChannel();
		} catch (IOException e) {
			Log.log.write("can't open " + src, 2);
			return -1;
		}
		FileChannel destChannel;
		try {
			destChannel = new RandomAccessFile(dest, "rw").getChannel();
		} catch (IOException e) {
			Log.log.write("can't open " + dest, 2);
			closeQuietly(srcChannel);
			return -1;
		}
		try {
			long numBytes;
			// The buffer is cleared every pass, so a read returns 0 only at end of data, and
			// stopping on 0 loses nothing.
			while ((numBytes = srcChannel.read(buff)) > 0) {
				buff.flip();
				while (buff.hasRemaining()) {
					destChannel.write(buff);
				}
				fileSum.update(bytes,0,(int) numBytes);
				buff.clear();
			}
			srcChannel.close();
			destChannel.close();
		} catch(IOException e) {
			Log.log.write("error copying "+src+" to "+dest, 2);
			closeQuietly(srcChannel);
			closeQuietly(destChannel);
			Log.log.write(e.getMessage(),2);
			return -1;
		}
		long sum = fileSum.getValue();
		return (sum == -1)?123456L:sum;
	}
	/** copies a file to another file, returning the check sum.
	 * @param src source file or dir
	 * @param dest destination file or dir
	 * @return the check sum, or -1 on failure
	 */
	public static long copyAndSumFile(File src, File dest) {
		String fs = File.separator;
		long sumAll;
		long sumTotal = 0;
		if (!src.exists()) {
			Log.log.write(src.getName() + " not found", 2);
			return -1;
		}
		if (src.isFile()) {
			// An existing destination is refused rather than overwritten.
			if (dest.exists()) {
				Log.log.write(dest.getName() + " exists!", 2);
				return -1;
			}
			try {
				dest.createNewFile();
			} catch (IOException e) {
				Log.log.write("could not create file "+dest.getName(), 2);
				return -1;
			}
			try {
				return copyAndSumFile(src.getCanonicalPath(), dest.getCanonicalPath());
			} catch (IOException e) {
				Log.log.write("error getting path", 2);
				Log.log.write(e.getMessage(),2);
				return -1;
			}
		}
		if (!src.isDirectory()) {
			Log.log.write(src.getName() + " is not a dir or file", 2);
			return -1;
		}
		File[] targets = src.listFiles();
		if (targets == null) {
			Log.log.write("could not list " + src.getName(), 2);
			return -1;
		}
		try {
			if (dest.exists()) {
				Log.log.write(dest.getCanonicalPath() + " exists", 2);
				return -1;
			}
		}  catch (IOException e) {
			Log.log.write("error getting path", 2);
			return -1;
		}
		// This creates any missing parent directories as well.
		dest.mkdirs();
		//-- copy everthing in this directory
		for (int i = 0; i < targets.length; i++) {
			File f = targets[i];
			String name = f.getName();
			try {
				sumAll = copyAndSumFile(f, 
        	  new File(dest.getCanonicalPath()+fs+name));
			} catch (IOException e) {
				Log.log.write("error getting path",2);
				return -1;				
			}
			// One failed entry stops the copy; entries already copied stay.
			if (sumAll == -1) {
				Log.log.write("error copying" + name, 2);
				return -1;
			}
			// A directory's sum is the sum of its entries' sums, so the result does not depend on
			// listing order.
			sumTotal += sumAll;
		}
		return (sumTotal == -1)?123456L:sumTotal;
	}
  // -- below here is stuff related to label formatting --
	static DateFormatSymbols dfSym = null;
	/** possible label format write directives */
	public static final String fmtChars = "YymdwjHIMSpPaAbB" ;

	
	
	/** parses an xml file (into DateFormatSymbols) giving language-
	 * specific data	
	 * @param name name of the xml file with language data
	 * @return 0 on success, or -1 on error.
	 */
	static int parseLangFile(String name) {
		boolean oops = false;
		boolean modDays = false;
		boolean modMonths = false;
		boolean modAmPm = false;
		boolean modEra = false;
		// Symbols are reset to the defaults on every call, so a null name gives the default
		// symbols and an error still leaves the defaults in place.
		dfSym = new DateFormatSymbols();
		if (name == null)
			return 0;
		StreamUTF8Reader br;
		try {
			br = 
		    new StreamUTF8Reader(name);
		} catch (RuntimeException e) {
			Log.log.write(e.getMessage(), 2);
			return -1;
		}
		String line;
		String[] result;
    // These arrays are edited in place and written back at the end, only for the kinds that
    // appeared.
    String[] lMonths = dfSym.getMonths();
    String[] sMonths = dfSym.getShortMonths();
    String[] lDays = dfSym.getWeekdays();
    String[] sDays = dfSym.getShortWeekdays();
    String[] ampm = dfSym.getAmPmStrings();
    String[] era = dfSym.getEras();
		while ((line = br.readLine()) != null) {
		  String lf,sf;
	    int num;
		  // Splitting on spaces, quotes, '=', '<' and '>' turns <month number="1"
		  // longformat="January" /> into ["", "month", "number", "1", "longformat", "January",
		  // "/"], so [1] is the kind, [3] the number and attribute pairs start at [4].
		  result = line.split("[ \"=<>]+");
		  lf = null;
		  sf = null;
		  num = -1;
		  if (result.length < 5 || result[2].compareTo("number") != 0)
		    continue;
		  try {
		    num = Integer.parseInt(result[3]);
		  } catch (NumberFormatException e) {
		    Log.log.write("Bad int value in lang file", 2);
		    oops = true;
		    break;
		  }
		  int i=4;
		  while (i < result.length) {
		    if (result[i].compareTo("longformat") == 0) {
		      lf = result[i+1];
		      i += 2;
		    } else if (result[i].compareTo("shortformat") == 0) {
		      sf = result[i+1];
		      i += 2;
		    } else if (result[i].compareTo("/") == 0) {
		      i += 2;
		    } else {
		      Log.log.write("Bad token in lang file " + result[i],2);
		      oops = true;
		      break;
		    }
		  }
 		  // Months 1..12 go to index num-1, but days 1..7 use num directly, because
 		  // DateFormatSymbols weekday arrays follow Calendar.SUNDAY (1) to SATURDAY (7) and leave
 		  // element 0 unused.
 		  if (result[1].compareTo("month") == 0 && num > 0 && num <=12) {
 		    if (sf != null) sMonths[num-1] = sf;
 		    if (lf != null) lMonths[num-1] = lf;
 		    modMonths = true;
 		  } else if (result[1].compareTo("day") == 0 && num > 0 && num <=7) {
 		    if (sf != null) sDays[num] = sf;
 		    if (lf != null) lDays[num] = lf;
 		    modDays = true;
 		  } else if (result[1].compareTo("era") == 0 && num > 0 && num <= 2) {
 		    if (sf != null) era[num-1] = sf;
 		    modEra = true;		    
 		  } else if (result[1].compareTo("timeperiod") == 0 && num > 0 && num <= 2) {
 		    if (sf != null) ampm[num-1] = sf;
 		    modAmPm = true;		    
 		  } else {
 		    Log.log.write("bad parm or range error for "+result[1],2);
 		  }		    
		}
		br.close();
		// On a bad number or token none of the parsed names are applied.
		if (oops)
		  return -1;
		if (modEra)
		  dfSym.setEras(era);
		if (modAmPm)
	    dfSym.setAmPmStrings(ampm);
		if (modDays) {
		  dfSym.setWeekdays(lDays);
	    dfSym.setShortWeekdays(sDays);
 	  }
		if (modMonths) {
		  dfSym.setMonths(lMonths);
	    dfSym.setShortMonths(sMonths);
		}
		return 0;
	}
		
	/** shortcut for makeLabel */
	public static String makeLabel(String input) {
		return makeLabel(input,null);
	}
	/** makes a label from a format string, replacing %T with the backup
	 * type and the date directives with the current date
	 * @param input string with date formats like "%Y, %P"
	 * @param backup the backup whose type replaces %T, or null
	 * @return the label, or null on a bad format
	 */
  public static String makeLabel(String input, Backup backup) {
		StringBuffer sb = new StringBuffer(128);
		int i;
	  int start = 0;
	  char fmtSpec = ' ';
	  String xlt;
	  int index;
	  Date now = new Date();
	  // %T is replaced before scanning, so the type text becomes literal label text; "_" stands in
	  // when there is no backup.
	  input = input.replaceAll("%T",backup != null ? backup.getTypeString() : "_" );
	  //--
		while (start < input.length()) {
			i = input.indexOf("%",start);
			if (i == -1) 
			  i = input.length();
			// Literal text is wrapped in single quotes for SimpleDateFormat; after %% the quote is
			// still open, so no new one is added. For example, "bk_%Y%m" becomes "'bk_'yyyyMM".
			if ((i > start || input.startsWith("%%",i)) && fmtSpec != '%')
			  sb.append("'"); 
			if (i == input.length()) {
			  fmtSpec = ' ';
			} else {
			  // a directive right after %% closes its quoted run
			  if (i == start && fmtSpec == '%' && !input.startsWith("%%",i))
			    sb.append("'");
			  if (i+1 == input.length())
			    return null;
			  fmtSpec = input.charAt(i+1);
			  // %% copies the text up to and including one '%' and keeps the quoted run open.
			  if (fmtSpec == '%') {
			    sb.append(input.substring(start,++i));
			    start = i+1;
			    continue;
			  }
			}
			if (start < i)  {
			  sb.append(input.substring(start,i)+"'");
			}
			start = i+2;
			// A directive outside fmtChars is dropped with no output.
			index = fmtChars.indexOf(fmtSpec);
      if (index == -1)
        continue;
      if (fmtSpec == 'Y')
        xlt = "yyyy";
      else if (fmtSpec == 'y')
        xlt = "yy";
      else if (fmtSpec == 'm')
        xlt = "MM";
      else if (fmtSpec == 'b')
        xlt = "MMM";
      else if (fmtSpec == 'B')
        xlt = "MMMM";
      else if (fmtSpec == 'd')
        xlt = "dd";
      else if (fmtSpec == 'w')
        xlt = "E";
      else if (fmtSpec == 'a')
        xlt = "EEE";
      else if (fmtSpec == 'A')
        xlt = "EEEE";
      else if (fmtSpec == 'j')
        xlt = "DDD";
      else if (fmtSpec == 'H')
        xlt = "HH";
      else if (fmtSpec == 'I')
        xlt = "hh";
      else if (fmtSpec == 'M')
        xlt = "mm";
      else if (fmtSpec == 'S')
        xlt = "ss";
      else if (fmtSpec == 'p')
        xlt = "a";
      else if (fmtSpec == 'P')
        xlt = "GGG";
      else
        return null;
      sb.append(xlt);
		}
		// so does the end of the input
		if (fmtSpec == '%')
		  sb.append("'");
		String outFormat = sb.toString();
    SimpleDateFormat sdf;
    try {
      // This needs dfSym set by parseLangFile; with it null, or with a bad pattern, the
      // constructor throws and null is returned.
      sdf = new SimpleDateFormat(outFormat,dfSym);
    } catch (Exception e) {
      Log.log.write("Error, date got " + outFormat, 2);
      return null;
    }
    return sdf.format(now);
	}
	/* for testing: prints a label for each line read from stdin */
	public static void main(String[] args) {
		int i = parseLangFile("backlabel.xml");
		System.out.println(String.valueOf(i));
		BufferedReader reader;
		try {
			reader = new BufferedReader(
			    new InputStreamReader(System.in,"UTF-8"));
			String inbuf;
			String outbuf;
			while ((inbuf = reader.readLine()) != null ) {
				outbuf = makeLabel(inbuf);
			  System.out.println(outbuf);
			}
		} catch (IOException e) {
			System.out.println("oops");
		}
	}
}
