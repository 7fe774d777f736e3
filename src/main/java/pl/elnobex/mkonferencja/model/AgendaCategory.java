/*
 * Plain holder for one category's fields, set directly by parsing and database code; nothing here
 * checks or normalises the colour format.
 */
package pl.elnobex.mkonferencja.model;

/**
 * Category of agenda items. The colour comes from the server as hex without "#"; the database
 * read gives it back with "#". filter tells whether the category is shown in the agenda.
 */
public class AgendaCategory {
    public int id;
    public int position;
    public String name;
    public String color;
    public boolean filter;
    // Sync status from the server; "d" means deleted.
    public String status;
}
