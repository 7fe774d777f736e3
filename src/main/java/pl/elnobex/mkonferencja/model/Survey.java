/*
 * Data holder for one survey and its questions; the list starts empty, never null, so callers can
 * add to it at once.
 */
package pl.elnobex.mkonferencja.model;

import java.util.ArrayList;

/**
 * Survey. startDate and endDate are epoch seconds (endDate 0 = open-ended).
 */
public class Survey {
    public int id;
    public String name;
    public int position;
    public String description;
    public int startDate;
    public int endDate;
    public int published;
    public ArrayList<Question> questions = new ArrayList<Question>();
}
