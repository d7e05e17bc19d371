/*
 * Appends log lines that begin with a LogCategory prefix to the file log, returning true when a
 * line was written and false otherwise.
 */
package com.zenritec.rave.ife.utils;

import com.zenritec.rave.ife.enums.LogCategory;
import logging.core.AppLogger;
import com.zenritec.rave.ife.server.ServerConfig;

public class RemoteLogSender {


    public static boolean send( String data ) {


        // Both the parsed literal and ServerConfig.isLogToFile() must be true. The literal "false"
        // parses to false, so as written every call returns false.
        if( Boolean.parseBoolean( "false" ) && ServerConfig.isLogToFile() )
        {
            for (LogCategory category : LogCategory.values()) {
                if (data.startsWith(category.getPrefix())) {
                    AppLogger.appendToFile(data.substring(0, category.getPrefix().length()));
                    return true;
                }
            }

            return false;
        }
        else {
            return false;
        }


    }

}
