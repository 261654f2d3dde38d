/*
 * Turns log calls into text on a PrintWriter through three interchangeable formatters, each used
 * via its shared instance. When a file log opens, writeVersion writes a version line, and
 * parseVersion reads the number back from such a line. Null writes nothing. Readable writes the
 * action and extra as plain text lines. File writes one colon-separated record per call and turns
 * colons inside the text into semicolons, so a reader can split each record on ':'.
 */
package com.weldero.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public interface LogFormatter
{
    public void writeVersion(PrintWriter out) throws IOException;
  
    /**
     * Parse the version number from a line, or -1 if it has none.
     * @param line  A line that's expected to contain version information
     * @return int
     */
    public int parseVersion(String line);
      
    public void write( PrintWriter out,
                       String action, 
                       String extra,
                       int    logLevel)
    throws IOException;
      
    public void write(PrintWriter out, 
            String extraDesc, 
            Throwable e,
            int logLevel) throws IOException;
      
      /**
       * Discards every call, so a log that uses it produces no output, and parseVersion always
       * returns -1.
       */
      public static class Null implements LogFormatter
      {
        private Null() {}
        
        public void writeVersion(PrintWriter out){}
      
        public int parseVersion(String line){return -1;}
      
        public void write(PrintWriter out,
                    String action, 
                    String extra,
                    int    logLevel){}
      
      public void write(PrintWriter out, 
                 String extraDesc, 
                 Throwable e,
                 int logLevel){}
        
        public static final LogFormatter instance = new Null();
      }
      
      public static class Readable implements LogFormatter
      {
        private Readable() {}
        
        public void writeVersion(PrintWriter out)  throws IOException
        {
          out.println(GeneralUtils.getTime() + ":" + sVersionPrefix + versionNum);
        }
      
        public int parseVersion(String line)
        {
          int location = -1;
          // The version is all the text after the prefix up to the end of the line: a line ending
          // in the prefix followed by 1 gives 1. A missing prefix, or a tail that is not a plain
          // integer (trailing spaces, for example), gives -1.
          if ((location = line.indexOf(sVersionPrefix)) >= 0)
          {
            try
            {
              return Integer.parseInt(line.substring(location + sVersionPrefix.length()));
            }
            catch(NumberFormatException e)
            {
            }
          }
          return -1;
        }
        
        public void write(PrintWriter out,
                    String action, 
                    String extra,
                    int    logLevel)
        throws IOException
        {
          // An empty action writes nothing at all, even when extra is set. A non-empty extra is
          // appended after " - ", and each line is flushed at once.
          if (action.length() > 0)
          {
            out.write(action);
            if (extra.length() > 0)
            {
              out.write(" - ");
              out.write(extra);
            }
            out.println();
            out.flush();
          }
        }
      
        public void write(PrintWriter out, 
                          String extraDesc, 
                          Throwable e,
                          int logLevel)throws IOException
        {
          // Writes the description on its own line and then the stack trace, with no time, thread
          // or level.
          out.println(extraDesc);
            e.printStackTrace(out);
        }
      
        public static String sVersionPrefix = "Open Text Log Readable Format. Version ";
        public static int versionNum = 1; 
        public static final LogFormatter instance = new Readable();
      }
      
      public static class File implements LogFormatter
      {
        private File() {}
        
        public void writeVersion(PrintWriter out)throws IOException
        {
          out.println(GeneralUtils.getTime() + ":" + sVersionPrefix + versionNum);
        }
      
        public int parseVersion(String line)
        {
          int location = -1;
          if ((location = line.indexOf(sVersionPrefix)) >= 0)
          {
            try
            {
              return Integer.parseInt(line.substring(location + sVersionPrefix.length()));
            }
            catch(NumberFormatException e)
            {
            }
          }
          return -1;
        }
        
        public void write(PrintWriter out,
                    String action, 
                    String extra,
                    int    logLevel)
        throws IOException
        {
          // The record holds the time in milliseconds, thread name, level, action and extra, and
          // ends with "\n". For action "a:b" and extra "x" at level 3 on thread main, it gives
          // T:main:3:a;b:x, with T the time. A null action or extra passes through escape
          // unchanged, and PrintWriter prints it as null.
          Date d = new Date();
          out.print(String.valueOf(d.getTime()));
            out.print(":");
            String threadName = Thread.currentThread().getName();
            if (threadName != null)
               out.print(EscapingWriter.escape(threadName));
            out.print(":");
            out.print(Integer.toString(logLevel));
            out.print(":");
            out.print(EscapingWriter.escape(action));
            out.print(":");
            out.print(EscapingWriter.escape(extra));
            out.print("\n");
        }
      
      public void write(PrintWriter printOut, 
                 String extraDesc, 
                 Throwable e,
                 int logLevel) throws IOException
        {
          // The fields go through the escaping wrapper, while the separators go straight to
          // printOut so that they stay colons. A PrintWriter built on a Writer adds no buffer of
          // its own, so both kinds of write reach printOut in call order. The word Exception
          // stands where the action would be, and the stack trace follows over several lines.
          EscapingWriter out = new EscapingWriter(printOut);
          Date d = new Date();
          out.print(String.valueOf(d.getTime()));
            printOut.print(":");
            String threadName = Thread.currentThread().getName();
            if (threadName != null)
               out.print(threadName);
            printOut.print(":");
            out.print(Integer.toString(logLevel));
            printOut.print(":Exception:");
            out.print(extraDesc);
            printOut.print(":");
            e.printStackTrace(out);
        }
        
        /**
         * Replaces ':' with ';' in every String passed to print, println or write, so logged text
         * cannot add field separators. Only these String overloads are overridden.
         */
        public static class EscapingWriter extends PrintWriter
      {
        public static String escape(String s)
        {
          if (s == null)
            return s;
          return s.replace(':', ';');
        }
        
          public EscapingWriter(PrintWriter out)
               {
                 super(out);
               }
      
               public void println(String s)
               {
                 super.println(EscapingWriter.escape(s));
               }
      
               public void print(String s)
               {
                 super.print(EscapingWriter.escape(s));
               }
      
               public void write(String s)
               {
                 super.write(EscapingWriter.escape(s));
               }
        }
        public static String sVersionPrefix = "Open Text Log File Format. Version ";
        public static int versionNum = 1; 
        public static final LogFormatter instance = new File();
      }
}
