/*
 * answers starts as an empty list, so an open-text question with no options needs no null check.
 */
package pl.elnobex.mkonferencja.model;

import java.util.ArrayList;

/**
 * Survey question. questionType: 1 open text, 2 single choice, 3 multiple choice.
 */
public class Question {
    public int id;
    public int surveyId;
    public int position;
    public String question;
    public int questionType;
    public ArrayList<Answer> answers = new ArrayList<Answer>();
}
