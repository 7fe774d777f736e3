/*
 * Keeps the local survey tables in step with the server and posts filled-in surveys. fetchSurveys
 * builds a GET URL that carries the saved SURVEYS_VERSION. Its listener turns each returned entry
 * into a Survey tree with parseSurvey, which also offers the entry's version to saveMaxInt as a
 * side effect. Inside one database transaction, each survey's stored questions and answer options
 * are deleted through deleteQuestions, and then the survey is either dropped or saved again with
 * its new children. submitAnswers and fetchSurveys both use errorListener, so failures reach the
 * caller's ConfigCallback in the same way.
 */
package pl.elnobex.mkonferencja.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.elnobex.mkonferencja.model.Answer;
import pl.elnobex.mkonferencja.model.Question;
import pl.elnobex.mkonferencja.model.Survey;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;

/**
 * Surveys: the versioned survey list (with questions and answer options) goes into the database,
 * and a filled-in survey is sent back. Question types: 1 open text, 2 single choice, 3 multiple
 * choice.
 */
public class SurveyApi extends BaseApiClient {

    /**
     * The context is used later for the URL query string, the "survey" preferences and the
     * database helper, all of them inside the response callbacks.
     */
    public SurveyApi(Context context) {
        this.context = context;
    }

    /**
     * Stores the surveys changed since the saved SURVEYS_VERSION, then calls onSuccess. A survey
     * with status "d", or one already answered on this device (prefs "survey", id = 1), is
     * removed locally instead. A stored survey's questions and answer options are replaced by the
     * ones in the response.
     */
    public void fetchSurveys(final ConfigCallback callback) {
        // The version is part of the path, so a saved 7 requests ".../7/surveys.json"; a version
        // never saved is read by getSavedInt.
        int surveysVer = getSavedInt("SURVEYS_VERSION");
        String url = AppConfig.apiRootUrl + "/" + surveysVer + "/surveys.json" + buildQueryString(context, true);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                AppUtils.logError(response.toString());

                // A survey counts as answered when its id, as a string key, holds 1; a missing key
                // reads as 0, so the survey is kept.
                SharedPreferences answered = context.getSharedPreferences("survey", Context.MODE_PRIVATE);
                DatabaseHelper dh = new DatabaseHelper(context);
                // Every delete and save for one response goes into a single transaction, which is
                // committed only after the whole array has been processed.
                dh.beginTransaction();
                // A response without a "surveys" array changes nothing, but it still commits,
                // closes the helper and calls onSuccess.
                JSONArray surveyArray = response.optJSONArray("surveys");
                if (surveyArray != null) {
                    for (int i = 0; i < surveyArray.length(); i++) {
                        JSONObject entry = surveyArray.optJSONObject(i);
                        // parseSurvey also passes this entry's version to saveMaxInt, even when
                        // the survey is deleted just below.
                        Survey survey = parseSurvey(entry);
                        // The old questions and answers are removed in both branches, so a kept
                        // survey ends up with exactly the children in the response and a dropped
                        // one leaves none behind.
                        deleteQuestions(dh, survey.id);
                        // compareTo(...) == 0 matches only the exact string "d"; any other status,
                        // or none, keeps the survey unless it was already answered.
                        if (AppUtils.optString(entry, "status").compareTo("d") == 0
                                || answered.getInt(String.valueOf(survey.id), 0) == 1) {
                            dh.deleteSurvey(survey.id);
                        } else {
                            dh.saveSurvey(survey);
                            for (Question question : survey.questions) {
                                dh.saveQuestion(question);
                                for (Answer answer : question.answers) {
                                    dh.saveAnswer(answer);
                                }
                            }
                        }
                    }
                }
                dh.commitTransaction();
                dh.close();

                // onSuccess runs for every response that arrives as JSON; failures come only
                // through errorListener.
                if (callback != null) callback.onSuccess();
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener(callback));

        enqueueRequest(request, null);
    }

    /**
     * Sends the answers of one survey. answers is a JSON array text of {"id": questionId, "a":
     * text, answer id or array of answer ids}. Any JSON answer counts as success.
     */
    public void submitAnswers(int surveyId, String answers, final ConfigCallback callback) {
        // Unlike the fetch URL, this one carries no version in its path.
        String url = AppConfig.apiRootUrl + "/survey-answers.json" + buildQueryString(context, true);

        JSONObject body = new JSONObject();
        // A JSONException, for example when answers is not JSON array text, is only logged, and
        // the request is still sent with the fields put so far.
        try {
            body.put("survey_id", surveyId);
            body.put("answers", new JSONArray(answers));
            body.put("device_type", "android");
            body.put("app_version", "1.6.2");
        } catch (JSONException e) {
            AppUtils.logException(e);
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response body is not read; arrival alone counts.
                if (callback != null) callback.onSuccess();
            }
        };
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener(callback));

        enqueueRequest(request, null);
    }

    /**
     * Logs the error and hands it to the callback, if any.
     */
    private Response.ErrorListener errorListener(final ConfigCallback callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                logError(error);
                if (callback != null) callback.onError(error);
            }
        };
    }

    /**
     * Removes the stored questions of the survey together with their answer options.
     */
    private void deleteQuestions(DatabaseHelper dh, int surveyId) {
        // The questions and their answers are read back from the database, so only rows already
        // stored for this survey id are removed.
        for (Question question : dh.getQuestions(surveyId)) {
            for (Answer answer : question.answers) {
                dh.deleteAnswer(answer.id);
            }
            dh.deleteQuestion(question.id);
        }
    }

    /**
     * Builds one Survey with its questions and answer options from a response entry. Missing
     * numbers read as 0, and published becomes 1 for true and 0 otherwise.
     */
    private Survey parseSurvey(JSONObject entry) {
        Survey survey = new Survey();

        survey.id = entry.optInt("id");
        survey.name = AppUtils.optString(entry, "name");
        survey.description = AppUtils.optString(entry, "description");
        survey.position = entry.optInt("position");
        survey.startDate = entry.optInt("start_ts");
        survey.endDate = entry.optInt("end_ts");
        survey.published = entry.optBoolean("published") ? 1 : 0;
        JSONArray questionArray = entry.optJSONArray("questions");
        if (questionArray != null) {
            for (int i = 0; i < questionArray.length(); i++) {
                JSONObject questionEntry = questionArray.optJSONObject(i);
                Question question = new Question();
                question.id = questionEntry.optInt("id");
                // Children take the parent id from the parsed parent, not from their own JSON, so
                // each row links to the survey or question it came in.
                question.surveyId = survey.id;
                question.question = AppUtils.optString(questionEntry, "question");
                question.questionType = questionEntry.optInt("type");
                question.position = questionEntry.optInt("position");
                JSONArray answerArray = questionEntry.optJSONArray("answers");
                if (answerArray != null) {
                    for (int j = 0; j < answerArray.length(); j++) {
                        JSONObject answerEntry = answerArray.optJSONObject(j);
                        Answer answer = new Answer();
                        answer.id = answerEntry.optInt("id");
                        answer.questionId = question.id;
                        answer.answer = AppUtils.optString(answerEntry, "answer");
                        answer.position = answerEntry.optInt("position");
                        question.answers.add(answer);
                    }
                }
                survey.questions.add(question);
            }
        }
        // This runs once for every survey entry, including entries that fetchSurveys deletes
        // afterwards, because each entry is parsed before that decision.
        int version = entry.optInt("version");

        // save version number for updating data
        saveMaxInt(version, "SURVEYS_VERSION");

        return survey;
    }
}
