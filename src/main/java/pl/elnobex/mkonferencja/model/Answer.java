/*
 * Holds one option; questionId holds the id of the Question it belongs to.
 */
package pl.elnobex.mkonferencja.model;

/**
 * One answer option of a survey question.
 */
public class Answer {
    public int id;
    public int questionId;
    public String answer;
    public int position;
}
