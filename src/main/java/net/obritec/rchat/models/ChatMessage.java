/*
 * Each message is stamped with the time it is constructed. Everything else is set afterwards, and
 * createInfoMessage is the shortcut for INFO rows.
 */
package net.obritec.rchat.models;

import net.obritec.rchat.lib.utils.DateUtils;

/**
 * One row of the chat: an info line, or a text or picture from this peer or the other one. Gson
 * stores the list of them with the chat state.
 */
public class ChatMessage {

    public enum Source {
        INFO, FROM_ME, FROM_ANO
    }

    public enum Type {
        TEXT, IMAGE
    }

    private String id;
    private String text;
    private String deliveryStatus;
    /**
     * Null until set; only createInfoMessage assigns a source by itself.
     */
    private Source source;
    /**
     * Starts as TEXT; only setType changes it, so an IMAGE row must be marked explicitly.
     */
    private Type type = Type.TEXT;
    private byte[] bitmap;
    private String fileUrl;
    /**
     * Formatted by DateUtils from the Unix timestamp at construction, and never changed afterwards
     * since there is no setter.
     */
    private String time;

    public ChatMessage() {
        this.time = DateUtils.getDateString(DateUtils.getUnixTimeStamp());
    }

    /**
     * The row gets no id, delivery status or picture, and its type stays TEXT.
     */
    public static ChatMessage createInfoMessage(String text) {
        ChatMessage message = new ChatMessage();
        message.setSource(Source.INFO);
        message.setText(text);
        return message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public byte[] getBitmap() {
        return bitmap;
    }

    public void setBitmap(byte[] bitmap) {
        this.bitmap = bitmap;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getTime() {
        return time;
    }
}
