/*
 * Shows one agenda item in detail and lets the user rate it, ask a question, share it and open its
 * attached materials. onCreate takes the item from the launching intent, or loads it from the
 * local database by id, and closes the screen if no usable item results. It then fills the
 * speakers, materials, time, room, description, rating and question sections, hiding each one that
 * has no data or is turned off. Ratings and questions go to the server through
 * ConferenceDataLoader callbacks. A successful rating is kept in the "agenda" shared preferences,
 * so a later visit shows it read-only. Materials are opened from a local file, or downloaded first
 * when no file is there.
 */
package pl.elnobex.mkonferencja.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.adapter.MaterialAdapter.MaterialActionListener;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.ConfigCallback;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DateFormats;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.config.MaterialDownloader;
import pl.elnobex.mkonferencja.config.MaterialDownloader.DownloadListener;
import pl.elnobex.mkonferencja.dialog.MessageDialog;
import pl.elnobex.mkonferencja.model.AgendaItem;
import pl.elnobex.mkonferencja.model.Conference;
import pl.elnobex.mkonferencja.model.Material;
import pl.elnobex.mkonferencja.model.Speaker;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mkonferencja.view.CircleImageView;
import pl.elnobex.mmlogin.auth.AccountApi;

/**
 * Hosts the detail screen and receives the material adapter's download and share actions, which it
 * routes to the same handling as the buttons it builds itself.
 */
@SuppressWarnings("unused")
@SuppressLint("NewApi")
public class AgendaDetailActivity extends BaseActivity implements MaterialActionListener {
	private ScrollView mainScrollView;
	private EditText questionEdit;
	private Button sendQuestionButton;
	
	private TextView rateTitle;
	private AppCompatRatingBar ratingBar;
	private TextInputLayout commentLayout;
	private TextInputEditText commentEdit;
	private Button sendRateButton;
	
	/**
	 * Set once in onCreate and read by every click listener and callback afterwards; its id keys
	 * the saved rating, the saved comment and the server requests.
	 */
	private AgendaItem agendaItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agenda_detail);
		
		mainScrollView = (ScrollView) findViewById(R.id.detailMainScrollView);
		
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setElevation(0);
		}
		catch (NullPointerException npe) {
			//Do nothing
		}
		
		Intent intent = getIntent();
		
		// A default of -1 marks a missing id, and the database lookup below only runs for positive
		// ids.
		int agendaItemId = intent.getIntExtra("tag_agenda_item_id", -1);
		
		agendaItem = (AgendaItem) intent.getSerializableExtra("tag_agenda_item");
		// A serialized item in the intent takes priority; the database is only used when none was
		// passed.
		if(agendaItem == null && agendaItemId > 0) {
			DatabaseHelper helper = new DatabaseHelper(this);
			agendaItem = helper.getAgendaItem(agendaItemId);
			agendaItem.speakers = helper.getAgendaItemSpeakers(agendaItemId);
			agendaItem.favorite = helper.isFavorite(agendaItemId);
			helper.close();
		}
		// An unknown id gives an empty item without a start date, and nothing can be shown for it.
		if(agendaItem == null || agendaItem.startDate == null) {
			finish();
			return;
		}
		
		LinearLayout linearRate = (LinearLayout) findViewById(R.id.linearRate);
		LinearLayout linearSpeakers = (LinearLayout) findViewById(R.id.linearSpeakers);
		linearSpeakers.setVisibility(View.GONE);
		LinearLayout linearSpeakersDetails = (LinearLayout) findViewById(R.id.linearSpeakersDetails);
		linearSpeakersDetails.setVisibility(View.GONE);
		
		rateTitle = (TextView) findViewById(R.id.textViewRateTitle);
		ratingBar = (AppCompatRatingBar) findViewById(R.id.ratingBarRate);
		commentLayout = (TextInputLayout) findViewById(R.id.textInputLayoutRate);
		commentEdit = (TextInputEditText) findViewById(R.id.editTextRateComment);
		sendRateButton = (Button) findViewById(R.id.buttonRateSend);
		sendRateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRating(agendaItem.id, ratingBar.getRating(), commentEdit.getText().toString());
			}
		});
		
		// The keys "rate_<id>" and "comment_<id>" are written by sendRating after the server
		// accepts a rating; a stored rate of 0 means the item has not been rated yet.
		SharedPreferences preferences = getSharedPreferences("agenda", MODE_PRIVATE);
		String comment = preferences.getString("comment_" + agendaItem.id, null);
		int rate = preferences.getInt("rate_" + agendaItem.id, 0);
		
		final TextView textViewRatingDisabled = (TextView) findViewById(R.id.textViewRatingDisabled);
		if(ConfigManager.moduleRating.enabled && agendaItem.ratable) {
			Date now = new Date();
			// Rating is locked until the day the item takes place
			if(rate == 0 && agendaItem.startDate.getTime() >= now.getTime() && !DateUtils.isToday(agendaItem.startDate.getTime())) {
				textViewRatingDisabled.setVisibility(View.VISIBLE);
				// startDate is converted from milliseconds to whole seconds before formatting,
				// e.g. 1,700,000,000,000 ms becomes 1,700,000,000.
				textViewRatingDisabled.setText(getString(R.string.agenda_rating_disabled, DateFormats.formatTimestamp((int) (agendaItem.startDate.getTime() / 1000), DateFormats.dateOnly)));
				commentEdit.setEnabled(false);
				ratingBar.setEnabled(false);
				sendRateButton.setVisibility(View.GONE);
			}
			else {
				textViewRatingDisabled.setVisibility(View.GONE);
				sendRateButton.setVisibility(View.VISIBLE);
				// An earlier accepted rating is shown read-only instead of as an editable form.
				if(rate != 0) {
					showRating(rate, comment);
				}
			}
		}
		else {
			linearRate.setVisibility(View.GONE);
		}
		
		// The screen width is used by the speaker click handler to compute the hero image height
		// for the next screen.
		Display display = getWindowManager().getDefaultDisplay();
		final Point screenSize = new Point();
		display.getSize(screenSize);
        
		OnClickListener speakerClickListener = new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Speaker speaker = (Speaker) v.getTag();
    			if(speaker != null) {
	    			Intent nIntent = new Intent(AgendaDetailActivity.this, NewsDetailActivity.class);
	    			nIntent.putExtra("tag_speaker", speaker);
	    			Bitmap bitmap = ImageLoader.getCachedBitmap(speaker.photo);
	    			
	    			if(bitmap != null) {
	    				// Scales the cached photo to the full screen width while keeping its
	    				// aspect ratio, e.g. width 1080 and a 400x300 bitmap give 1080*300/400 =
	    				// 810. Multiplying before dividing keeps the integer result accurate.
	    				nIntent.putExtra("tag_image_height", screenSize.x * bitmap.getHeight() / bitmap.getWidth());
	    			}
	    			// The shared-element transition needs a cached bitmap to animate and is only
	    			// requested on Lollipop or newer; otherwise a plain slide animation is used.
	    			if(bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
	    			            AgendaDetailActivity.this, v.findViewById(R.id.imgSpeaker), "news");
	    			    startActivity(nIntent, options.toBundle());
	    			}
	    			else {
	    				startActivity(nIntent);
	    				AgendaDetailActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
	    			}
    			}
    		}
    	};
    	
		// A serialized item may arrive without speakers. They are then read from the database using
		// the item's own id.
		if(agendaItem.speakers == null) {
			DatabaseHelper helper = new DatabaseHelper(this);
			agendaItem.speakers = helper.getAgendaItemSpeakers(agendaItem.id);
			helper.close();
		}
		ArrayList<Speaker> speakers = agendaItem.speakers;
		
		if (speakers != null && speakers.size() > 0) {
	        linearSpeakers.setVisibility(View.VISIBLE);
	        linearSpeakersDetails.setVisibility(View.VISIBLE);
	        for(int i=0;i < speakers.size();i++) {
	        	Speaker speaker = speakers.get(i);
	        	LinearLayout linearSpeaker = (LinearLayout) View.inflate(this, R.layout.speaker, null);
	        	TextView txtSpeakerName = (TextView) linearSpeaker.findViewById(R.id.textViewSpeakerName);
	        	TextView txtSpeakerTitle = (TextView) linearSpeaker.findViewById(R.id.textViewSpeakerTitle);
	        	ImageView imgSpeaker = (ImageView) linearSpeaker.findViewById(R.id.imgSpeaker);
	    		txtSpeakerName.setText(!AppUtils.isNullOrEmpty(speaker.name) ? speaker.name : "");
	    		txtSpeakerTitle.setText(!AppUtils.isNullOrEmpty(speaker.title) ? speaker.title : "");
	        	// The literal string "null" and an empty URL both mean no image. photo itself
	        	// must not be null here.
	        	if(speaker.photo.compareTo("null") != 0 && speaker.photo.length() > 0) {
	        		ImageLoader.display(imgSpeaker, speaker.photo);
	        	}
        		// The tag carries the speaker to the shared click listener, which reads it back
        		// with getTag.
        		linearSpeaker.setTag(speaker);
        		linearSpeaker.setOnClickListener(speakerClickListener);
        		linearSpeakersDetails.addView(linearSpeaker);
	        }
        }
		else {
			// An empty list lets the role label code below call size() without a null check.
			speakers = new ArrayList<Speaker>();
		}
		
		DatabaseHelper helper = new DatabaseHelper(this);
		// The result is used without a null check, so getMaterialsForAgendaItem is expected to
		// return a list, possibly an empty one.
		ArrayList<Material> materials = helper.getMaterialsForAgendaItem(agendaItem.id);
		helper.close();
		
		LinearLayout linearMaterials = (LinearLayout) findViewById(R.id.linearMaterials);
		
        if(materials.size() > 0) {
        	LinearLayout linearMaterialsDetails = (LinearLayout) findViewById(R.id.linearMaterialsDetails);
        	for(int i=0;i < materials.size();i++) {
        		final Material material = materials.get(i);
	        	final View layout = View.inflate(this, R.layout.item_material_agenda, null);
	        	TextView txtFileName = (TextView) layout.findViewById(R.id.textViewFileName);
	        	ImageView imgFileIcon = (ImageView) layout.findViewById(R.id.imageViewFileIcon);
	        	ImageButton downloadButton = (ImageButton) layout.findViewById(R.id.imageButtonFileDownload);
	        	ImageButton shareButton = (ImageButton) layout.findViewById(R.id.imageButtonFileShare);
	        	Button openButton = (Button) layout.findViewById(R.id.buttonFileOpen);
	        	linearMaterialsDetails.addView(layout);
	        	
	        	shareButton.setOnClickListener(new OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				Material m = (Material) v.getTag();
	    				onShare(m);
	    			}
	    		});
	        	downloadButton.setOnClickListener(new OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				Material m = (Material) v.getTag();
	    				onDownload(m, v);
	    			}
				});
	        	openButton.setOnClickListener(new OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				// The row's download button is handed on so that openMaterial can hide it
	    				// once the file has been downloaded.
	    				openMaterial(material, downloadButton);
	    			}
				});
	        	// The share and download listeners read the material back from these tags.
	        	downloadButton.setTag(material);
	        	shareButton.setTag(material);
	        	downloadButton.setVisibility(View.VISIBLE);
	        	
		        // A file already stored locally needs no download, so the button is hidden.
		        if(MaterialDownloader.materialFileExists(this, material.url)) {
		        	downloadButton.setVisibility(View.GONE);
		        }
		        
	    		// The size is appended only when present, e.g. "Slides (2 MB)"; otherwise only the
	    		// name is shown.
	    		txtFileName.setText(material.name + ( TextUtils.isEmpty(material.size) ? "" : " (" + material.size + ")" ) );
	    		imgFileIcon.setImageResource(R.drawable.ic_file_default);
		        
        		// The checks use substring matching and each later match overrides the icon set by
        		// an earlier one. For example, "talk.pptx" contains ".ppt" and gets the
        		// presentation icon, and a URL containing both ".pdf" and ".xls" ends up with the
        		// spreadsheet icon.
        		if(material.url.contains(".pdf")) {
        			imgFileIcon.setImageResource(R.drawable.ic_file_pdf);
	    		}
        		if(material.url.contains(".doc") || material.url.contains(".docx")) {
        			imgFileIcon.setImageResource(R.drawable.ic_file_doc);
	    		}
        		if(material.url.contains(".ppt") || material.url.contains(".pptx") || material.url.contains(".pps") || material.url.contains(".ppsx")) {
        			imgFileIcon.setImageResource(R.drawable.ic_file_ppt);
	    		}
	    		if(material.url.contains(".xls") || material.url.contains(".xlsx")) {
	    			imgFileIcon.setImageResource(R.drawable.ic_file_xls);
	    		}
	        	
	        }
        }
        else {
        	linearMaterials.setVisibility(View.GONE);
        }
		
		
		TextView txtTitle = (TextView) findViewById(R.id.txtAgendaDetailTitle);
		TextView textViewAgendaDetailTime = (TextView) findViewById(R.id.textViewAgendaDetailTime);
		TextView textViewAgendaDetailRoom = (TextView) findViewById(R.id.textViewAgendaDetailRoom);
		TextView textViewAgendaDetailText = (TextView) findViewById(R.id.textViewAgendaDetailText);
		TextView textViewSpeakers = (TextView) findViewById(R.id.textViewSpeakers);
		LinearLayout linearAgendaDetailTime = (LinearLayout) findViewById(R.id.llAgendaDetailTime);
		LinearLayout linearAgendaDetailRoom = (LinearLayout) findViewById(R.id.llAgendaDetailRoom);

		txtTitle.setText(agendaItem.title);
		textViewAgendaDetailTime.setText(DateFormats.formatTimestamp((int)(agendaItem.startDate.getTime() / 1000), DateFormats.timeOnly));
		if(agendaItem.endDate != null) {
			// Duration in whole minutes, e.g. an end 5,400,000 ms after the start gives 90. A
			// duration of 0 hides the whole time row, start time included.
			int minutes = (int) ((agendaItem.endDate.getTime() - agendaItem.startDate.getTime()) / 1000 / 60);
			textViewAgendaDetailTime.append(", " + minutes + " " + getString(R.string.minutes));
			if(minutes == 0) {
				linearAgendaDetailTime.setVisibility(View.GONE);
			}
		}
		if(agendaItem.room != null) {
			textViewAgendaDetailRoom.setText(agendaItem.room.name);
		}
		else {
			linearAgendaDetailRoom.setVisibility(View.GONE);
		}
		
		if(!AppUtils.isNullOrEmpty(agendaItem.descriptionText)) {
			textViewAgendaDetailText.setText(AppUtils.htmlToSpannable(agendaItem.descriptionText));
		}
		else {
			textViewAgendaDetailText.setVisibility(View.GONE);
		}
		
        int speakersCount = speakers.size();
        
        if(speakersCount < 1) {
        	textViewSpeakers.setVisibility(View.GONE);
        }
        else {
        	// Singular or plural follows the count. Types 1 and 3 to 7 pick a specific role, and
        	// any other type keeps the default speaker wording.
        	String role = speakersCount == 1 ? getString(R.string.speaker) : getString(R.string.speakers);
			switch(agendaItem.speakerType) {
				case 1:
					role = speakersCount == 1 ? getString(R.string.speaker) : getString(R.string.speakers);
					break;
				case 3:
					role = speakersCount == 1 ? getString(R.string.chairman) : getString(R.string.chairmen);
					break;
				case 4:
					role = speakersCount == 1 ? getString(R.string.moderator) : getString(R.string.moderators);
					break;
				case 5:
					role = speakersCount == 1 ? getString(R.string.panelist) : getString(R.string.panelists);
					break;
				case 6:
					role = speakersCount == 1 ? getString(R.string.conductor) : getString(R.string.conductors);
					break;
				case 7:
					role = speakersCount == 1 ? getString(R.string.expert) : getString(R.string.experts);
					break;
				default:
					break;
			}
        	textViewSpeakers.setText(role);
        }
		
        // Extra speakers given as HTML text get a name-only row, with no photo or title, added
        // after the regular speakers.
        if(!TextUtils.isEmpty(agendaItem.additionalSpeakers)) {
    	LinearLayout linearSpeaker = (LinearLayout) View.inflate(this, R.layout.speaker, null);
    	TextView txtSpeakerName = (TextView) linearSpeaker.findViewById(R.id.textViewSpeakerName);
    	TextView txtSpeakerTitle = (TextView) linearSpeaker.findViewById(R.id.textViewSpeakerTitle);
    	CircleImageView imgSpeaker = (CircleImageView) linearSpeaker.findViewById(R.id.imgSpeaker);
    	txtSpeakerName.setText(AppUtils.htmlToSpannable(agendaItem.additionalSpeakers));
    	txtSpeakerTitle.setVisibility(View.GONE);
    	imgSpeaker.setVisibility(View.GONE);
    	linearSpeakersDetails.addView(linearSpeaker);
        }
		
		LinearLayout linearQuestion = (LinearLayout) findViewById(R.id.linearQuestion);
		questionEdit = (EditText) findViewById(R.id.editTextQuestionComment);
		sendQuestionButton = (Button) findViewById(R.id.buttonQuestionSend);
		// Starts disabled, and the watcher below enables it only while the field holds at least
		// one character, so empty questions are never sent.
		sendQuestionButton.setEnabled(false);

		// The section is hidden when the app-wide questions resource flag is off or when the item
		// does not accept questions.
		if (!getResources().getBoolean(R.bool.module_questions) || !agendaItem.askable) {
			linearQuestion.setVisibility(View.GONE);
		}
		
		questionEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				sendQuestionButton.setEnabled(s.length() > 0);
			}
		});
		
		sendQuestionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendQuestion(agendaItem.id, questionEdit.getText().toString());
			}
		});
		
		// Posted so that it runs after the views added above have been laid out; the screen then
		// opens at the top of the content.
		mainScrollView.post(new Runnable() {
			@Override
			public void run() {
				mainScrollView.scrollTo(0, 0);
			}
		});
		
		// Makes links in the HTML description clickable.
		textViewAgendaDetailText.setMovementMethod(LinkMovementMethod.getInstance());
		textViewAgendaDetailText.setClickable(true);
		
	}

	/**
	 * Applies the reverse slide animation on every close, including the early finish in onCreate
	 * and the home button.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_agenda, menu);
		return true;
	}
	
	/**
	 * Home closes the screen, share opens a chooser with the item's text, and any other item is
	 * passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_share:
			Intent shareIntent = Intent.createChooser(createShareIntent(), getString(R.string.share));
			startActivity(shareIntent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
	
	/**
	 * Builds plain text made of the conference name, a blank line, the title and the start date in
	 * Date's default string form, then the description with its HTML converted to plain text when
	 * one exists.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.setType("text/plain");
		
		DatabaseHelper helper = new DatabaseHelper(this);
		Conference conference = helper.getConference();
		helper.close();
		
		String text = conference.name + "\n\n" + agendaItem.title + " " + agendaItem.startDate;
		
		if(!AppUtils.isNullOrEmpty(agendaItem.descriptionText)) {
			text = text + "\n\n" + AppUtils.htmlToSpannable(agendaItem.descriptionText).toString();
		}
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		return shareIntent;
	}
	
	/**
	 * Switches the rating section to read-only. The comment field stops taking focus, the bar
	 * becomes an indicator and the send button disappears. An empty comment hides the comment box
	 * entirely.
	 */
	private void showRating(int rating, String comment) {
		rateTitle.setText(getString(R.string.agenda_rated));
		commentEdit.setFocusable(false);
		if(TextUtils.isEmpty(comment)){
			commentLayout.setVisibility(View.GONE);
		}
		commentLayout.setHint(getString(R.string.agenda_rated_comment));
		commentEdit.setText(comment);
		ratingBar.setIsIndicator(true);
		ratingBar.setRating(rating);
		sendRateButton.setVisibility(View.GONE);
	}
	
	/**
	 * A rating of 0 means no stars were chosen, so nothing is sent. Otherwise a non-cancelable
	 * progress dialog blocks input until the server callback arrives.
	 */
	private void sendRating(int agendaItemId, final float rating, final String comment) {
		if(rating == 0) {
			Toast.makeText(this, getString(R.string.agenda_no_rated), Toast.LENGTH_SHORT).show();
		}
		else {
			final ProgressDialog progressDialog = new ProgressDialog(this);
		    progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.sending));
			progressDialog.show();
			
			ConfigCallback listener = new ConfigCallback() {
				@Override
				public void onSuccess() {
					try {
						progressDialog.dismiss();
					}
					catch(Exception e) {
						//Do nothing
					}
					// The rating is truncated to an int for both storage and display, e.g. 3.5
					// becomes 3. The comment is stored only when it is non-empty.
					SharedPreferences.Editor editor = getSharedPreferences("agenda", MODE_PRIVATE).edit();
					if (!TextUtils.isEmpty(comment)) {
						editor.putString("comment_" + agendaItem.id, comment);
					}
					editor.putInt("rate_" + agendaItem.id, (int) rating);
					// commit writes synchronously, so the saved rating is already in place when
					// showRating runs.
					editor.commit();
					showRating((int) rating, comment);
					Toast.makeText(AgendaDetailActivity.this, getString(R.string.agenda_rated_send_ok), Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onError(VolleyError error) {
					try {
						progressDialog.dismiss();
					}
					catch(Exception e) {
						// Ignore
					}
					MessageDialog dialog = new MessageDialog(null, getString(R.string.error), getString(R.string.agenda_rated_send_error));
					dialog.show(getFragmentManager(), "Dialog");
				}
			};
			
			ConferenceDataLoader loader = new ConferenceDataLoader(this);
			loader.rateAgendaItem(agendaItemId, (int) rating, comment, listener);
		}
	}
	
	/**
	 * Sends the question text as typed, behind a non-cancelable progress dialog until the server
	 * callback arrives.
	 */
	private void sendQuestion(int agendaItemId, final String question) {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.sending));
		progressDialog.show();

		ConfigCallback listener = new ConfigCallback() {
			@Override
			public void onSuccess() {
				try {
					progressDialog.dismiss();
				}
				catch(Exception e) {
					//Do nothing
				}
				// Clearing the field also leaves it empty for the text watcher, and the button is
				// disabled explicitly as well.
				questionEdit.setText(null);
				sendQuestionButton.setEnabled(false);
				AppUtils.showSnackbarResId(AgendaDetailActivity.this, mainScrollView, R.string.agenda_question_send_ok);
			}
			
			@Override
			public void onError(VolleyError error) {
				try {
					progressDialog.dismiss();
					MessageDialog dialog = new MessageDialog(null, getString(R.string.error), getString(R.string.agenda_question_send_error));
					dialog.show(getFragmentManager(), "Dialog");
				}
				catch(Exception e) {
					// Ignore
				}
			}
		};

		ConferenceDataLoader loader = new ConferenceDataLoader(this);
		loader.askAgendaItemQuestion(agendaItemId, question, listener);
	}
	
	/**
	 * The adapter's download action goes through the same login, permission and download handling
	 * as the row buttons.
	 */
	@Override
	public void onDownload(Material material, View view) {
		openMaterial(material, view);
	}

	/**
	 * Only the material's URL is shared, as plain text, through a chooser.
	 */
	@Override
	public void onShare(Material material) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.setType("text/plain");
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, material.url);
		
		shareIntent = Intent.createChooser(shareIntent, getString(R.string.share));
		startActivity(shareIntent);
	}
	
	/**
	 * Without write-storage permission this call only asks for it, using request code 1, and
	 * returns without opening anything. With the permission granted it checks the login rule, then
	 * either opens the local file or downloads it first.
	 */
	private void openMaterial(Material material, View downloadButton) {
		if(!AppUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
		else {
			AccountApi api = new AccountApi(this);
			// An onlyLogged value of 1 blocks materials for users who are not logged in.
			if(material.onlyLogged == 1 && !api.isLoggedIn()) {
				Toast.makeText(this, getString(R.string.alert_material_logged), Toast.LENGTH_LONG).show();
			}
			else {
				if(MaterialDownloader.materialFileExists(this, material.url)) {
					// The MIME type comes from the URL's extension, e.g. "slides.pdf" gives "pdf"
					// and then "application/pdf", so an app matching that file type can be chosen.
					Intent target = new Intent(Intent.ACTION_VIEW);
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String ext = MimeTypeMap.getFileExtensionFromUrl(material.url);
					target.setDataAndType(Uri.fromFile(MaterialDownloader.getMaterialFile(this, material.url)), mime.getMimeTypeFromExtension(ext));
					target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						startActivity(target);
					}
					catch (ActivityNotFoundException e) {
						// With no app able to view this file type, a toast is shown instead of
						// letting the exception end the activity.
						Toast.makeText(this, getString(R.string.no_file_handler), Toast.LENGTH_LONG).show();
					}
				}
				else {
					// The downloader takes a list, so the single material is wrapped in one.
					ArrayList<Material> list = new ArrayList<Material>();
					list.add(material);
					final MaterialDownloader downloader = new MaterialDownloader(this);
					final ProgressDialog dialog = new ProgressDialog(this);
					dialog.setTitle(material.name);
					dialog.setCancelable(false);
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// Progress values from the downloader are shown against a maximum of 100.
					dialog.setMax(100);
					// Cancel closes the dialog and stops the download; the download button keeps
					// its visibility.
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							downloader.cancelDownload();
						}
					});
					dialog.show();
					
					downloader.startDownload(new DownloadListener() {
						@Override
						public void onProgress(int progress, String fileName) {
							// The title follows the file currently being downloaded.
							dialog.setProgress(progress);
							dialog.setTitle(fileName);
						}
						@Override
						public void onFinished(boolean result) {
							dialog.dismiss();
							// A failed download keeps the button for another try.
							if(result) {
								downloadButton.setVisibility(View.GONE);
							}
							
						}
					}, list);
				}
			}
		}
	}
	
}
