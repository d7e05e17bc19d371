/*
 * Reads an input stream to its end and returns the bytes decoded as a String with the platform
 * default charset. A null stream gives an empty string.
 */
package com.zenritec.rave.ife.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility for handling stream
 */
public class StreamUtils {

    public static String readToString(InputStream is) throws IOException {
        if( is == null )
            return "";

        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(is);
            ByteArrayOutputStream result = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at the end of the stream, which ends the loop.
            while ((length = bis.read(buffer)) >= 0) {
                result.write(buffer, 0, length);
            }

            return result.toString();
        } finally {
            // Closing the buffered wrapper also closes the caller's stream, and this happens even
            // when reading throws.
            if( null != bis )
                bis.close();
        }
    }

}
