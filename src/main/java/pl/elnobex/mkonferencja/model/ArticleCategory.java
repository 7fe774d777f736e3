/*
 * Public-field record; showPublishedDate is an int flag rather than a boolean, and 0 is the value
 * that hides dates.
 */
package pl.elnobex.mkonferencja.model;

import java.io.Serializable;

/**
 * Category of news articles. showPublishedDate 0 hides the publish date of its articles.
 */
public class ArticleCategory implements Serializable {
    public int id;
    public String name;
    public int position;
    public int showPublishedDate;
    // Sync status from the server; "d" means deleted.
    public String status;
}
