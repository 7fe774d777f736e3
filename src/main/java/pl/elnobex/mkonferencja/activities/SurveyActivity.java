/*
 * Shows one locally stored survey as a form built at runtime and posts the answers. onCreate loads
 * the survey named by the "surveyId" extra, and renderSurvey inflates a header, one block per
 * question and a footer with the send button, recording each question's input view in answerViews
 * in question order. The send button first checks the survey's time window, then submitAnswers
 * walks answerViews and builds a JSON array of {"id", "a"} objects, sending nothing if any
 * question is unanswered. After the server accepts the answers, the survey is deleted locally,
 * marked in the "survey" preferences, result code 100 is set and the activity finishes.
 */
package pl.elnobex.mkonferencja.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.ConfigCallback;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.config.DateFormats;
import pl.elnobex.mkonferencja.config.SurveyApi;
import pl.elnobex.mkonferencja.model.Answer;
import pl.elnobex.mkonferencja.model.Question;
import pl.elnobex.mkonferencja.model.Survey;
import pl.elnobex.mkonferencja.util.AppUtils;

public class SurveyActivity extends BaseActivity {

	private ProgressDialog progressDialog;
	/**
	 * Holds one input view per rendered question of type 1, 2 or 3: the EditText, tagged with the
	 * question id, or the RadioGroup, tagged with the Question itself. Questions of any other type
	 * add nothing and are never submitted.
	 */
	private ArrayList<View> answerViews = new ArrayList<>();
	/**
	 * Used as the anchor view for every snackbar.
	 */
	private View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey);
		rootView = findViewById(R.id.linearSurvey);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		// A missing "surveyId" extra gives id 0. Any exception while loading or rendering is
		// swallowed here.
		try {
			int surveyId = getIntent().getIntExtra("surveyId", 0);
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			Survey survey = dbHelper.getSurvey(surveyId);
			dbHelper.close();

			if (survey == null) {
				finish();
			}

			setTitle(survey.name);
			renderSurvey(survey);
		} catch (Exception ignored) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Overridden so that every exit, whether the up button or closing after a successful send,
	 * plays the slide-out animation.
	 */
	@Override
	public void finish() {
		super.finish();
		SurveyActivity.this.overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
	}

	private void showProgress() {
		// Each call creates a new dialog, and hideProgress dismisses only the one most recently
		// stored.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.sending));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void renderSurvey(final Survey survey) {
		answerViews.clear();
		LinearLayout linearSurvey = (LinearLayout) findViewById(R.id.linearSurvey);
		// Clearing first means a repeated render rebuilds the form instead of appending a second
		// copy; answerViews is reset for the same reason.
		linearSurvey.removeAllViews();

		View headerView = View.inflate(this, R.layout.item_survey_header, null);
		linearSurvey.addView(headerView);
		TextView textViewSurveyTitle = (TextView) headerView.findViewById(R.id.textViewSurveyTitle);
		textViewSurveyTitle.setText(survey.name);

		TextView textViewSurveyDescription = (TextView) headerView.findViewById(R.id.textViewSurveyDescription);
		textViewSurveyDescription.setText(survey.description);
		if (TextUtils.isEmpty(survey.description)) {
			textViewSurveyDescription.setVisibility(View.GONE);
		}


		TextView textViewSurveyDate = (TextView) headerView.findViewById(R.id.textViewSurveyDate);
		// The end part is empty when formatting endDate yields null or an empty string, so an
		// open-ended survey shows only its start. Otherwise the end text is appended after a
		// leading space.
		textViewSurveyDate.setText(getString(R.string.survey_date_alert,
				DateFormats.formatTimestamp(survey.startDate, DateFormats.dateTimeMinutes),
				AppUtils.isNullOrEmpty(DateFormats.formatTimestamp(survey.endDate, DateFormats.dateTimeMinutes)) ? "" :
						" " + getString(R.string.survey_date_alert_to,
								DateFormats.formatTimestamp(survey.endDate, DateFormats.dateTimeMinutes))));

		// The counter goes up for every question, including types that render nothing. For
		// example, questions of types 1, 4 and 2 are labelled "1." and "3.".
		int questionNumber = 0;

		for (Question question : survey.questions) {
			questionNumber++;
			if (question.questionType == 1) {
				View openQuestionView = View.inflate(this, R.layout.item_survey_question_open, null);
				linearSurvey.addView(openQuestionView);

				TextView textViewQuestionOpenTitle = (TextView) openQuestionView.findViewById(R.id.textViewQuestionOpenTitle);
				textViewQuestionOpenTitle.setText(String.format("%d. %s", questionNumber, question.question));

				EditText editText = (EditText) openQuestionView.findViewById(R.id.editTextQuestionOpen);
				// submitAnswers casts this tag back to an int to get the question id.
				editText.setTag(question.id);

				answerViews.add(editText);
			}
			if (question.questionType == 2) {
				//single choice
				View singleQuestionView = View.inflate(this, R.layout.item_survey_question_single, null);
				linearSurvey.addView(singleQuestionView);
				TextView textViewQuestionSingleTitle = (TextView) singleQuestionView.findViewById(R.id.textViewQuestionSingleTitle);
				textViewQuestionSingleTitle.setText(String.format("%d. %s", questionNumber, question.question));

				RadioGroup radioGroupSurvey = (RadioGroup) singleQuestionView.findViewById(R.id.radioGroupSurvey);

				// The whole Question is stored so that submitAnswers can read its type and id, and
				// each button carries its answer id as a tag.
				radioGroupSurvey.setTag(question);
				for (Answer answer : question.answers) {
					RadioButton radioButton = (RadioButton) View.inflate(this, R.layout.item_survey_radio_button, null);
					radioGroupSurvey.addView(radioButton, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					radioButton.setText(answer.answer);
					radioButton.setTag(answer.id);
				}
				answerViews.add(radioGroupSurvey);
			}
			// Reuses the single-choice layout. RadioGroup enforces a single selection only among
			// RadioButton children, so these CheckBoxes stay independent, and submitAnswers tells
			// the two kinds apart by question type.
			if (question.questionType == 3) {
				//multiple choice
				View singleQuestionView = View.inflate(this, R.layout.item_survey_question_single, null);
				linearSurvey.addView(singleQuestionView);
				TextView textViewQuestionSingleTitle = (TextView) singleQuestionView.findViewById(R.id.textViewQuestionSingleTitle);
				textViewQuestionSingleTitle.setText(String.format("%d. %s", questionNumber, question.question));

				RadioGroup radioGroupSurvey = (RadioGroup) singleQuestionView.findViewById(R.id.radioGroupSurvey);

				radioGroupSurvey.setTag(question);
				for (Answer answer : question.answers) {
					CheckBox answerValue = (CheckBox) View.inflate(this, R.layout.item_survey_checkbox, null);
					radioGroupSurvey.addView(answerValue, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					answerValue.setText(answer.answer);
					answerValue.setTag(answer.id);
				}
				answerViews.add(radioGroupSurvey);
			}
		}

		View footerView = View.inflate(this, R.layout.item_survey_footer, null);
		linearSurvey.addView(footerView);

		Button buttonSendSurvey = (Button) footerView.findViewById(R.id.buttonSendSurvey);
		buttonSendSurvey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside the survey's time window, the same date message as the header is shown
				// instead of sending.
				if (!isSurveyOpen(survey)) {
					AppUtils.showSnackbar(rootView, SurveyActivity.this.getString(R.string.survey_date_alert, DateFormats.formatTimestamp(survey.startDate, DateFormats.dateTimeMinutes),
							AppUtils.isNullOrEmpty(DateFormats.formatTimestamp(survey.endDate, DateFormats.dateTimeMinutes)) ? "" :
									" " + SurveyActivity.this.getString(R.string.survey_date_alert_to, DateFormats.formatTimestamp(survey.endDate, DateFormats.dateTimeMinutes))));
				} else {
					// false means a question was left unanswered or an answer could not be put
					// into JSON; nothing has been sent.
					if (!submitAnswers(survey.id)) {
						AppUtils.showSnackbarResId(SurveyActivity.this, rootView, R.string.no_survey);
					}
				}
			}
		});

	}

	/**
	 * Both dates are formatted and parsed again at minute precision before being compared. With no
	 * end, the survey is open only strictly after the start; with an end, both bounds are
	 * inclusive. For example, start 10:00, end 11:00 and now 11:00:30 gives end earlier than now,
	 * so the survey is closed. A parse failure returns false.
	 */
	private boolean isSurveyOpen(Survey survey) {
		boolean open = false;
		try {


			Date start = DateFormats.dateTimeMinutes.parse(DateFormats.formatTimestamp(survey.startDate, DateFormats.dateTimeMinutes));
			Date end = AppUtils.isNullOrEmpty(DateFormats.formatTimestamp(survey.endDate, DateFormats.dateTimeMinutes)) ? null :
					DateFormats.dateTimeMinutes.parse(DateFormats.formatTimestamp(survey.endDate, DateFormats.dateTimeMinutes));

			Date now = new Date();

			if (end == null) {
				if (start.compareTo(now) < 0) {
					open = true;
				}
			} else {
				if (start.compareTo(now) <= 0 && end.compareTo(now) >= 0) {
					open = true;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return open;
	}

	private boolean submitAnswers(final int surveyId) {
		boolean result = false;

		JSONArray answerArray = new JSONArray();

		// every question must be answered, otherwise nothing is sent
		for (View answerView : answerViews) {
			// Matches only when the runtime class is exactly AppCompatEditText; an EditText of any
			// other class, a subclass included, is skipped and its question is left out of the
			// payload.
			if (answerView.getClass() == AppCompatEditText.class) {
				EditText editText = (EditText) answerView;
				// One empty text field ends the whole method with false before anything is sent.
				if (!TextUtils.isEmpty(editText.getText().toString())) {
					int questionId = (int) answerView.getTag();
					JSONObject object = new JSONObject();
					try {
						object.put("id", questionId);
						object.put("a", editText.getText().toString());
						answerArray.put(object);
					} catch (JSONException ignored) {
						return result;
					}
				} else {
					return result;
				}
			} else if (answerView.getClass() == RadioGroup.class) {
				RadioGroup radioGroup = (RadioGroup) answerView;
				Question question = (Question) radioGroup.getTag();
				if (question.questionType == 2) {
					int radioButtonId = radioGroup.getCheckedRadioButtonId();
					// -1 is the RadioGroup value for nothing selected, which counts as unanswered.
					if (radioButtonId == -1) {
						return result;
					}
					RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioButtonId);

					int questionId = question.id;
					int answerValue = (int) radioButton.getTag();
					JSONObject object = new JSONObject();
					try {
						object.put("id", questionId);
						object.put("a", answerValue);
						answerArray.put(object);
					} catch (JSONException ignored) {
						return result;
					}
				} else {
					int checkboxCount = radioGroup.getChildCount();
					ArrayList<CheckBox> checkBoxes = new ArrayList<>();
					for (int i = 0; i < checkboxCount; i++) {
						View view = radioGroup.getChildAt(i);
						// Only CheckBox children are collected; AppCompatCheckBox is itself a
						// CheckBox.
						if (view instanceof CheckBox || view instanceof AppCompatCheckBox) {
							checkBoxes.add((CheckBox) view);
						}
					}
					JSONArray multipleChoice = new JSONArray();
					for (int i = 0; i < checkBoxes.size(); i++) {
						CheckBox checkBox = checkBoxes.get(i);
						if (checkBox.isChecked()) {
							// The tags are answer ids, so checking answers 7 and 9 gives "a":
							// [7,9]. No box checked counts as unanswered.
							multipleChoice.put(checkBox.getTag());
						}
					}
					if (multipleChoice.length() == 0) {
						return result;
					}
					JSONObject object = new JSONObject();
					try {
						object.put("id", question.id);
						object.put("a", multipleChoice);
						answerArray.put(object);
					} catch (JSONException ignored) {
						return result;
					}
				}
			}
		}

		// Reached only when every entry produced an object. true reports that validation passed,
		// not that the asynchronous send succeeded.
		result = true;

		showProgress();

		SurveyApi surveyApi = new SurveyApi(this);
		// The body is the array as a string, for example
		// [{"id":5,"a":"text"},{"id":6,"a":12},{"id":7,"a":[3,4]}].
		surveyApi.submitAnswers(surveyId, answerArray.toString(), new ConfigCallback() {
			@Override
			public void onSuccess() {
				hideProgress();
				AppUtils.showSnackbarResId(SurveyActivity.this, rootView, R.string.survey_send_ok);

				DatabaseHelper dbHelper = new DatabaseHelper(SurveyActivity.this);
				dbHelper.deleteSurvey(surveyId);
				dbHelper.close();

				// Records the sent survey in the "survey" preferences under its id as a string
				// with value 1; id 42 is stored as "42" = 1.
				SharedPreferences preferences = getSharedPreferences("survey", MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt(String.valueOf(surveyId), 1);
				editor.commit();

				// Result code 100 tells the calling activity that the survey was submitted.
				setResult(100);

				finish();
			}

			@Override
			public void onError(VolleyError volleyError) {
				// On failure the activity stays open with the answers intact, so the user can
				// press send again.
				hideProgress();
				AppUtils.showSnackbarResId(SurveyActivity.this, rootView, R.string.survey_send_error);
			}
		});

		return result;
	}

}
