package pl.elnobex.mkonferencja.util;

/**
 * Names shared by the chat code.
 */
public class BaseApp {
    /** Prefix of the per-user chat cache database; the user id is appended. */
    public static final String DATABASE_NAME = "chat";
}
