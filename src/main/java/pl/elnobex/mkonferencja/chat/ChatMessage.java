/*
 * Plain holder for one cached message; read is 0 until markRead sets 1.
 */
package pl.elnobex.mkonferencja.chat;

public class ChatMessage {

    public int id;
    public int roomId;
    public String message;
    public int createdBy;
    public int read = 0;
    public int timestamp;

}
