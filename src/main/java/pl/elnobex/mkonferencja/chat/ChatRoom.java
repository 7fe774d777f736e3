/*
 * Serializable room holder; after readRoom, messageCount holds the local unread count and empty
 * reflects the server's count.
 */
package pl.elnobex.mkonferencja.chat;

import java.io.Serializable;

public class ChatRoom implements Serializable {

    public int id;
    public String name;
    public int type;
    public int position;
    public int messageCount;
    public int createdBy;
    public int interlocutor;
    public int timestamp;
    public boolean empty;
    public String avatar;

}
