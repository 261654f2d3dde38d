package com.weldero.search.index.content;

public class CommonUtilsAndSettings {
    // true if the word holds a digit, '&', '-', '.' or '_' before its null terminator
    public static boolean testOtherness(byte[] word) {
        // The word must contain a 0 byte, because the scan stops only there.
        for(int i=0; word[i] != 0; i++)
            if((word[i] >= '0' && word[i] <= '9') || word[i] == '&' ||
               word[i] == '-' || word[i] == '.' || word[i] == '_')
                return true;
        return false;
    }
}
