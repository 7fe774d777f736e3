/*
 * Public-field record of one session, filled field by field by other code. It is Serializable as a
 * whole only if the speakers, materials and room it holds are Serializable too; Material and Room
 * are.
 */
package pl.elnobex.mkonferencja.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One session of the agenda. start and end are epoch seconds (end 0 = no end); startDate and
 * endDate are built from them by the database reads, endDate stays null without an end.
 */
public class AgendaItem implements Serializable {
    public int id;
    public int categoryId;
    public int roomId;
    public int speakerType;
    public String additionalSpeakers;
    public String title;
    public String descriptionText;
    /**
     * Seconds as an int, so building a Date needs a multiplication by 1000 as a long; for example
     * 3600 becomes 3,600,000 milliseconds.
     */
    public int start;
    public int end;
    public boolean ratable;
    public boolean showRate;
    public boolean askable;
    public Date startDate;
    public Date endDate;
    public ArrayList<Speaker> speakers;
    public ArrayList<Material> materials;
    public Room room;
    public boolean favorite;
    public String color;
    public String categoryName;
    // Speaker ids as sent by the server (parse only).
    public int[] speakerIds = new int[0];
    // Sync status from the server; "d" means deleted.
    public String status;
}
