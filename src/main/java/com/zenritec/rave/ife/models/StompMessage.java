package com.zenritec.rave.ife.models;

/**
 * This model class handles parsed STOMP message sent over web socket connection.
 * Functional data are sent inside body field as Server object.
 */
public class StompMessage {

    // For CONNECT & CONNECTED
    public int contentLength;
    /**
     * Which group of fields applies follows from command. Fields of other groups carry no meaning
     * for that frame.
     */
    public String version;
    public String decompressionOn;
    public String heartBeat;

    // For MESSAGE
    public String destination;
    public String messageId;
    public String subscription;
    public String contentType;
    public Server body;

    // For RECEIPT
    public String receiptId;

    // For ERROR
    public String message;

    // Contains current frame command
    public String command;
}
