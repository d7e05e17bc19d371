/*
 * Turns a STOMP frame, received as text with its newlines still escaped, into a StompMessage. The
 * header block is split into lines: the command is taken from the first line, and known header
 * names are copied into fields. The body is then unescaped and read by Jackson as a Server object.
 * Body errors are logged and leave body null, so callers must allow a message without a body.
 */
package com.zenritec.rave.ife.utils;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenritec.rave.ife.models.Server;
import com.zenritec.rave.ife.models.StompMessage;

import java.io.IOException;

import logging.core.AppLogger;

public class StompParser {
    /**
     * One Jackson mapper is shared by every parse call, and it is used for both the unescape step
     * and the Server mapping.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    public static StompMessage parse (String message) {
        final StompMessage m = new StompMessage();
        // The regex matches the two-character text backslash-n, not a real newline. Two such pairs
        // in a row split the headers from the body.
        final String[] lines = message.split("\\\\n\\\\n");
        String[] headers = lines[0].split("\\\\n");
        // The first three characters of the first header line are dropped before the rest is
        // stored as the command.
        m.command = headers[0].substring(3);

        for(int i = 1;i < headers.length;i++) {
            // A limit of -1 keeps empty values, so "message-id:" yields an empty id. Header names
            // not listed below are ignored.
            final String[] headerParts = headers[i].split(":", -1);
            switch (headerParts[0]) {
                case "destination":
                    m.destination = headerParts[1];
                    break;
                case "subscription":
                    m.subscription = headerParts[1];
                    break;
                case "message-id":
                    m.messageId = headerParts[1];
                    break;
                case "heart-beat":
                    m.heartBeat = headerParts[1];
                    break;
                case "version":
                    m.version = headerParts[1];
                    break;
                case "content-type":
                    m.contentType = headerParts[1];
                    break;
                case "receipt-id":
                    m.receiptId = headerParts[1];
                    break;
                case "message":
                    m.message = headerParts[1];
                    break;
                case "content-length":
                    m.contentLength = Integer.parseInt(headerParts[1]);
                    break;
            }
        }

        try {
            // The last 8 characters of the body text are removed before unescaping. A frame with
            // no body section throws ArrayIndexOutOfBoundsException, which the catch below turns
            // into a null body.
            final String escapedBody = lines[1].substring(0, lines[1].length() - 8);
            if(!TextUtils.isEmpty(escapedBody)) {
                // The body is read as the JSON string it was escaped into, which unescapes it.
                final String body = mapper.readValue("\"" + escapedBody + "\"", String.class);
                m.body = mapper.readValue(body, Server.class);
            }
        } catch (NullPointerException | IOException | ArrayIndexOutOfBoundsException e){
            AppLogger.debug(e, "stomp message parsing exception: " );
        }
        AppLogger.debug("body: " + m.body);
        return m;
    }
}
