/*
 * Holds codeline labels, a gigabyte-to-bytes factor and a shared chunk buffer size as constants
 * that any implementing class inherits. Of the labels, only sCodeline is referenced elsewhere in
 * this file; it selects one of the labels declared above it.
 */
package com.weldero.util;

/**
 * Constants shared across components.
 */
public interface CommonConstants {
   
    /**
     * Each codeline constant is only a text label, and nothing in this interface reads any of them
     * except the sCodeline assignment.
     */
    String sCodeline_95sp1Apr06_bug2058451_V3 = "9.5sp1Aprl06_bug2058451_V3";
    String sCodeline_95sp1Aprl06_bug2058451_V4 = "9.5sp1Aprl06_bug2058451_V4";
    
    String sCodeline_95sp1May06 = "9.5sp1May06";
    String sCodeline_95sp1May06_bug2065253_V1 = "9.5sp1May06_bug2065253_V1";
    String sCodeline_95sp1May06_LPAD9893_V1 = "9.5sp1May06_LPAD9893_V1";
    
    String sCodeline_95sp1Jun06 = "9.5sp1Jun06";
    String sCodeline_95sp1Jun06_LPAD10480_V1 = "9.5sp1Jun06_LPAD10480_V1";
    
    String sCodeline_95sp1Jul06 = "9.5sp1Jul06";
    
    String sCodeline_95sp1Sep06 = "9.5sp1Sep06";

    String sCodeline_95sp1Nov06 = "9.5sp1Nov06";
    
    String sCodeline_95sp1Dec06 = "9.5sp1Dec06";
    
    String sCodeline_955_bug2068828_V1 = "9.5.5_bug2068828_V1";
    
    String sCodeline_96May06    = "9.6May06";
    
    String sCodeline_96Jun06    = "9.6Jun06";
    
    String sCodeline_96Jun06_LPAD14590 = "9.6Jun06_with_LPAD-14590";
    String sCodeline_96Jun06_LPAD14590_and_LPAD14353 = "9.6Jun06_with_LPAD-14590_and_LPAD-14353";
    
    String sCodeline_96Jul06 = "9.6Jul06";

    String sCodeline_96Jul06_LPAD14590_and_LPAD14353 = "9.6Jul06_with_LPAD-14590_and_LPAD-14353";
    
    String sCodeline_96Sep06 = "9.6Sep06";
    
    String sCodeline_96Nov06 = "9.6Nov06";
    
    String sCodeline_96Dec06 = "9.6Dec06";
    
    String sCodeline_97 = "9.7";
    String sCodeline_97Dec06 = "9.7Dec06";
    
    String sCodeline_10_ = "10.0";
    String sCodeline_10_0_1 = "10.0.1";
        
    /**
     * The active label refers to sCodeline_10_0_1 rather than repeating the literal, so both
     * always hold the same text. Switching the codeline means changing only this assignment.
     */
    String sCodeline = sCodeline_10_0_1;

    /**
     * Constant for converting Gigabytes to Bytes.
     */
    long sBytesPerGigaByte = 1073741824;
    
    /**
     * Classes which deal with chunks of 
     * data should use this buffer size
     * so that we have optimization all 
     * the same.
     */
    int chunkBufferSize = 8192;
}
