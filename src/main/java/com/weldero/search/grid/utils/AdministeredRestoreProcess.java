/*
 * Supplies the admin server with what it needs to launch a restore: the main class, a command line
 * naming restore.ini in the process group's working directory, and the contents of that ini. It
 * adds nothing to search.ini. getProcessSpecificIni passes the ini's file name back through its
 * Reference argument and returns the ini to be written.
 */
package com.weldero.search.grid.utils;

import com.weldero.util.Ini;
import com.weldero.util.IniSection;
import com.weldero.util.Log;
import com.weldero.util.Reference;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Runs a restore over fSourceDir in one of three modes. Its settings are written to restore.ini,
 * which its command line names.
 */
public class AdministeredRestoreProcess extends AdministeredProcess
                                        implements GridUtilsConstants {

   public static final int option_analyze = 0;
   public static final int option_copy = 1;
   public static final int option_validate = 2;

   /**
    * Indexed by the option_ constants, so option 1 gives "copy"; an index outside 0 to 2 makes the
    * constructor throw ArrayIndexOutOfBoundsException.
    */
   final static public String[] sOptions =
   {"analyse","copy","validate"};

   protected String fSourceDir;
   protected String fOption;

   public AdministeredRestoreProcess(String adminRMIURL,String sourceDir,int option) throws
      NotBoundException,
      RemoteException,
      MalformedURLException {
      super(adminRMIURL);
      fSourceDir = sourceDir;
      fOption = sOptions[option];
   }

   public String getMainClass() {
      return "com.weldero.search.backup.Restore";
   }

   /**
    * On a RemoteException the error is logged and null is returned instead of an argument array.
    */
   public String[] getCommandLineArguments() {
      try {
         String[] retVal = new String[] {
            "-inifile",
            fAdmin.getWorkingDirectory(fProcessGroupName) +"/"
                             +"restore.ini"
         }; 
         return retVal;
      }catch (RemoteException e) {
         Log.log.write("Caught remote exception",e,0);
      }
      return null;
   }

   /**
    * Returns the ini unchanged, because all restore settings go to restore.ini.
    */
   public Ini contributeToSearchIni(Ini inifile) throws RemoteException {
      return inifile;
   }

   /**
    * The file name goes back to the caller through iniNameForReturn; the ini itself comes from the
    * admin server when it already has one for the group.
    */
   public Ini getProcessSpecificIni(Reference.Object iniNameForReturn) throws RemoteException {
      iniNameForReturn.value = "restore.ini";
      Ini retVal = fAdmin.getIni(fProcessGroupName,"restore.ini");
      // A fresh ini gets SourceDir, DestDir and the option key. An existing one keeps its other
      // keys and has only SourceDir and option overwritten.
      if (null==retVal) {
         retVal = new Ini();
      	 IniSection sect = retVal.getSection("restore");
         sect.set("otbinpath","d:/opentext/bin/fakepath");

         String rootdir = fAdmin.getWorkingDirectory(fProcessGroupName);
         // Both directories are built under the group's working directory; the destination is
         // named from getUniqueName() with "_restore_dest" appended, so its name follows this
         // process's unique name.
         sect.set("SourceDir",rootdir+"/" + fSourceDir);
         sect.set("DestDir",rootdir+"/" + getUniqueName() + "_restore_dest");
         sect.set("option",fOption);
      }else {
         IniSection sect = retVal.getSection("restore");
         String rootdir = fAdmin.getWorkingDirectory(fProcessGroupName);
         sect.set("SourceDir",rootdir+"/" + fSourceDir);
         sect.set("option",fOption);
      }
      return retVal;
   }
}
