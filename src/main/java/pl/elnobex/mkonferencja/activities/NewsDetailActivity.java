/*
 * Shows one detail screen that draws its content from one of three sources chosen by the launching
 * Intent: a static page stored as JSON in the "pages" preferences when the "staticPage" extra is
 * nonzero, otherwise an Article or, failing that, a Speaker. onCreate fills the shared title,
 * subtitle, text and image views and hides those without data. For a speaker it also wires social
 * link buttons and builds that speaker's agenda, grouped by category and then by day, with a
 * favorite checkbox on each row that writes to the database. The fields set in onCreate are read
 * later by the menu, share and finish code, and imageHeight also decides which exit animation
 * runs.
 */
package pl.elnobex.mkonferencja.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import pl.elnobex.mkonferencja.adapter.AgendaAdapter;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.config.DateFormats;
import pl.elnobex.mkonferencja.fragments.SettingsFragment;
import pl.elnobex.mkonferencja.model.Agenda;
import pl.elnobex.mkonferencja.model.AgendaCategory;
import pl.elnobex.mkonferencja.model.AgendaItem;
import pl.elnobex.mkonferencja.model.Article;
import pl.elnobex.mkonferencja.model.ArticleCategory;
import pl.elnobex.mkonferencja.model.Conference;
import pl.elnobex.mkonferencja.model.Speaker;
import pl.elnobex.mkonferencja.util.AppUtils;

public class NewsDetailActivity extends BaseActivity {

	/**
	 * Read from the "tag_speaker" extra; when non-null it chooses the speaker share text over the
	 * article one.
	 */
	private Speaker speaker;
	private Article article;
	/**
	 * From "tag_image_height", 0 when absent; sizes the image view, gates the video buttons and
	 * selects between the shared-element exit and the slide exit.
	 */
	private int imageHeight;
	/**
	 * Taken from the "staticPage" extra; 0 means article or speaker mode, and a positive value
	 * also suppresses the options menu.
	 */
	private int staticPageId;

	/**
	 * Database reads for the speaker agenda and favorites all run here on the calling thread,
	 * before the screen is shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_news_detail);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(ConfigManager.colorPrimary);
		setSupportActionBar(toolbar);

		// getSupportActionBar can return null; the empty catch leaves the screen without an up
		// arrow instead of crashing.
		try{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setElevation(0);
		} catch (NullPointerException e) { }

		findViewById(R.id.relativeLayoutNews).setBackgroundColor(ConfigManager.colorPrimary);

		final LinearLayout llSocial = (LinearLayout) findViewById(R.id.linearSocial);
		// Hidden by default; only the speaker branch shows this row, and setupSocialLinks may hide
		// it again.
		llSocial.setVisibility(View.GONE);

		Intent intent = getIntent();
		article = (Article) intent.getSerializableExtra("tag_article");
		ArticleCategory category = (ArticleCategory) intent.getSerializableExtra("tag_article_category");
		speaker =  (Speaker) intent.getSerializableExtra("tag_speaker");
		imageHeight = intent.getIntExtra("tag_image_height", 0);

		final TextView tvTitle = (TextView) findViewById(R.id.textViewTitle);
		final TextView tvSubtitle = (TextView) findViewById(R.id.textViewSubtitle);
		final TextView tvShort = (TextView) findViewById(R.id.textViewShort);
		final TextView tvDetail = (TextView) findViewById(R.id.textViewDetail);
		final ImageView ivImage = (ImageView) findViewById(R.id.imageView);
		final ImageView imgTimerWhite = (ImageView) findViewById(R.id.imgTimerWhite);

		ivImage.setVisibility(View.VISIBLE);

		//Buttons
		ImageButton imageButtonPlay =  (ImageButton)findViewById(R.id.imageButtonPlay);
		ImageButton imageButtonPlayOpen = (ImageButton)findViewById(R.id.imageButtonPlayOpen);
		// SRC_ATOP tints only the opaque pixels of the button background, so its shape is kept
		// while the color follows the primary color.
		imageButtonPlay.getBackground().setColorFilter(ConfigManager.colorPrimary, PorterDuff.Mode.SRC_ATOP);
		//Invisible
		imageButtonPlay.setVisibility(View.GONE);
		// Both play buttons stay hidden unless a video URL exists and imageHeight is positive.
		imageButtonPlayOpen.setVisibility(View.GONE);

		// check if this is static page
		staticPageId = getIntent().getIntExtra("staticPage", 0);

		if (staticPageId != 0) {
			Display display = getWindowManager().getDefaultDisplay();
			final Point size = new Point();
			// The screen width in pixels is captured so the image callback can scale the view
			// height to the bitmap's aspect ratio.
			display.getSize(size);

			//ukrywanie nagłówka subtitle hour
			findViewById(R.id.textViewSubtitle).setVisibility(View.GONE);
			findViewById(R.id.imgTimerWhite).setVisibility(View.GONE);
			findViewById(R.id.textViewShort).setVisibility(View.GONE);

			final SharedPreferences pages = getSharedPreferences("pages", Context.MODE_PRIVATE);
			// Pages are keyed by their id as a string. An absent entry falls back to an empty
			// string, which does not parse as a JSON object and ends in the catch below with the
			// views left unfilled.
			final String pageString = pages.getString(staticPageId + "", "");
			try {
				JSONObject page = new JSONObject(pageString);

				// set page title
				final String strTitle = AppUtils.optString(page, "title");
				if (!TextUtils.isEmpty(strTitle)) {
					tvTitle.setText(AppUtils.htmlToSpannable(strTitle));
				} else {
					// Without a title the whole header block is hidden, not just the title view.
					findViewById(R.id.relativeLayoutNewsInfo).setVisibility(View.GONE);
				}

				// set image
				final String photoUrl = AppUtils.optString(page, "photo");
				if (!AppUtils.isNullOrEmpty(photoUrl)) {
					ImageLoader.displayWithListener(ivImage, photoUrl, new ImageLoader.ImageCallback() {

						@Override
						public void onBitmapReady(ImageView img, Bitmap bmp, boolean loaded) {

							if (img != null && loaded) {
								img.setVisibility(View.VISIBLE);
								RelativeLayout.LayoutParams imgLp = (RelativeLayout.LayoutParams) img.getLayoutParams();

								//Ustawianie wysokość z proporcji

								imgLp.height = size.x * bmp.getHeight() / bmp.getWidth();
								img.setLayoutParams(imgLp);
								img.invalidate();
							} else if (img != null) {
								// A failed load removes the image so no empty space is left.
								img.setVisibility(View.GONE);
							}
						}
					});
				} else {
					ivImage.setVisibility(View.GONE);
				}

				// set content
				tvDetail.setText(AppUtils.htmlToSpannable(AppUtils.optString(page, "content")));

				// set video button
				final String videoUrl = AppUtils.optString(page, "video");

				// Here imageHeight does not size the image view, yet a value of 0 still keeps the
				// video buttons hidden.
				if (!TextUtils.isEmpty(videoUrl) && imageHeight > 0) {
					imageButtonPlay.setVisibility(View.VISIBLE);
					imageButtonPlayOpen.setVisibility(View.VISIBLE);

					imageButtonPlayOpen.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtils.openUrl(videoUrl, getBaseContext());
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// resize image view
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivImage.getLayoutParams();
			params.height = imageHeight;
			ivImage.setLayoutParams(params);

			String imageUrl = null;

			if (article != null) {
				// hide time when the category does not show the published date
				if (category != null && category.showPublishedDate == 0) {
					tvSubtitle.setVisibility(View.GONE);
					imgTimerWhite.setVisibility(View.GONE);
				}

				tvTitle.setText(AppUtils.htmlToSpannable(article.title));
				// Produces "<formatted date>, <category name>"; without a category or with an
				// empty name only the date is shown. The name must be non-null for length() to
				// succeed.
				if (category != null && category.name.length() > 0) {
					tvSubtitle.setText(AppUtils.htmlToSpannable(
							DateFormats.formatTimestamp(article.publishedAt, DateFormats.dateTimeMinutes)
									+ ", " + category.name));
				} else {
					tvSubtitle.setText(AppUtils.htmlToSpannable(
							DateFormats.formatTimestamp(article.publishedAt, DateFormats.dateTimeMinutes)));
				}

				if (!AppUtils.isNullOrEmpty(article.description)) {
					tvDetail.setText(AppUtils.htmlToSpannable(article.description));
				} else {
					tvDetail.setVisibility(View.GONE);
				}

				if (!AppUtils.isNullOrEmpty(article.shortDescription)) {
					tvShort.setText(AppUtils.htmlToSpannable(article.shortDescription));
				} else {
					tvShort.setVisibility(View.GONE);
				}

				// Only recorded here; the image itself is loaded after both branches, from
				// whichever URL was set.
				imageUrl = article.photo;

				// set video
				final String videoUrl = article.video;

				if (!TextUtils.isEmpty(videoUrl) && imageHeight > 0) {
					imageButtonPlay.setVisibility(View.VISIBLE);
					imageButtonPlayOpen.setVisibility(View.VISIBLE);

					imageButtonPlayOpen.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reads the field at click time rather than the local copy; both hold
							// the same value.
							AppUtils.openUrl(article.video, getBaseContext());
						}
					});
				}

			} else if (speaker != null) {
				llSocial.setVisibility(View.VISIBLE);

				// hide time for speakers
				imgTimerWhite.setVisibility(View.GONE);
				// The subtitle keeps showing here because it holds the speaker's title, so only
				// the clock icon and short text are removed.
				tvShort.setVisibility(View.GONE);

				tvTitle.setText(AppUtils.htmlToSpannable(!AppUtils.isNullOrEmpty(speaker.name)
						? speaker.name
						: ""));

				tvSubtitle.setText(AppUtils.htmlToSpannable(!AppUtils.isNullOrEmpty(speaker.title)
						? speaker.title
						: ""));

				if (!AppUtils.isNullOrEmpty(speaker.descriptionText)) {
					tvDetail.setText(AppUtils.htmlToSpannable(speaker.descriptionText));
				} else {
					tvDetail.setVisibility(View.GONE);
				}

				// show social media links
				setupSocialLinks(speaker);

				//Wyświetlanie agendy
				DatabaseHelper dbHelper = new DatabaseHelper(this);

				//find all agendas for given speaker
				List<Agenda> agendaDays = dbHelper.getAgendaDaysForSpeaker(speaker.id);
				List<AgendaCategory> categories = dbHelper.getAgendaCategories();
				dbHelper.close();

				TypedValue outValue = null;
				// The ripple or highlight background is resolved only on Honeycomb and later; on
				// older versions outValue stays null and rows keep the layout's background.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					outValue = new TypedValue();
					getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
				}

				//Filling
				LinearLayout llAgenda = (LinearLayout) findViewById(R.id.lvDetails);

				//Find all categories that have items of this speaker
				HashMap<Integer, Integer> hasItem = new HashMap<>();

				// First pass: every category gets 0, changed to 1 if any item on any of the
				// speaker's days belongs to it. The work grows with categories times items.
				for (AgendaCategory c : categories) {

					hasItem.put(c.id, 0);

					for (int i = 0; i < agendaDays.size(); i++) {
						Agenda day = agendaDays.get(i);

						for (int q = 0; q < day.items.size(); q++) {
							if (day.items.get(q).categoryId == c.id) {
								hasItem.put(c.id, 1);
							}
						}
					}
				}

				for (AgendaCategory agendaCategory : categories) {

					// Every category id was put into the map in the first pass, so this lookup
					// never returns null and the unboxing is safe.
					int hasItems = hasItem.get(agendaCategory.id);

					if (hasItems != 0) {

						// A category heading is emitted only for categories marked 1, allowing up
						// to three lines for long names.
						TextView text = (TextView) View.inflate(this, R.layout.text_date, null);
						text.setMinLines(1);
						text.setMaxLines(3);
						text.setText(agendaCategory.name);
						llAgenda.addView(text);

						//Dni różnych konferencji
						for (int i = 0; i < agendaDays.size(); i++) {
							Agenda day = agendaDays.get(i);

							LinearLayout llDay = new LinearLayout(this);
							llDay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							llDay.setOrientation(LinearLayout.VERTICAL);

							TextView tv = (TextView) View.inflate(this, R.layout.text_date, null);
							// The day's millisecond time is reduced to whole seconds as an int,
							// matching how publishedAt is passed to the same formatter.
							tv.setText(DateFormats.formatTimestamp((int) (day.date.getTime() / 1000), DateFormats.dayMonth));
							llDay.addView(tv);
							//Items
							for (int q = 0; q < day.items.size(); q++) {

								final AgendaItem it = day.items.get(q);
								if (it.categoryId == agendaCategory.id) {

									// One row per matching item; the tag carries the item so
									// agendaClickListener can open its details.
									LinearLayout child = (LinearLayout) View.inflate(this, R.layout.item_agenda_child, null);
									child.setClickable(true);
									child.setOnClickListener(agendaClickListener);
									child.setTag(it);

									//BG
									if (outValue != null) {
										child.setBackgroundResource(outValue.resourceId);
									}
									TextView txtHour = (TextView) child.findViewById(R.id.textViewAgendaHour);
									final TextView txtDate = (TextView) child.findViewById(R.id.textViewAgendaDate);

									//KOLOR TŁA DO LICZBY MINUT

									txtDate.setBackgroundColor(ConfigManager.colorAccent);

									if (!AppUtils.isNullOrEmpty(agendaCategory.color.replace("#", ""))) {
										txtDate.setBackgroundColor(Color.parseColor(agendaCategory.color));
									}

									TextView txtText = (TextView) child.findViewById(R.id.textViewAgendaText);
									TextView txtRoom = (TextView) child.findViewById(R.id.txtAgendaRoom);
									TextView txtSpeakers = (TextView) child.findViewById(R.id.txtAgendaSpeakers);
									// Rows on this screen omit the speaker list.
									txtSpeakers.setVisibility(View.GONE);

									//Wstawianie danych

									//Temat
									txtText.setText(AppUtils.htmlToSpannable(it.title));

									//Czas
									txtHour.setText(DateFormats.formatTimestamp((int) (it.startDate.getTime() / 1000), DateFormats.timeOnly));

									if (it.endDate != null) {

										// Duration in whole minutes: a 10:00 to 11:30 item gives
										// 5,400,000 ms, then 5400 s, then "90min.". A zero
										// duration makes the label invisible but keeps its space;
										// with no end date the label keeps its layout text.
										int elap = (int) (((it.endDate.getTime() - it.startDate.getTime()) / 1000) / 60);
										txtDate.setText(elap + "min.");
										if (elap == 0) {
											txtDate.setVisibility(View.INVISIBLE);
										}
									}

									//Sala
									if (it.room != null) {
										txtRoom.setText(it.room.name);
									}

									llDay.addView(child);

									// Final copy of the id so the anonymous listener can capture
									// it.
									final int agid = it.id;

									CheckBox cb = (CheckBox) child.findViewById(R.id.chbFavorite);
									cb.setButtonDrawable(AgendaAdapter.createFavouriteDrawable(this));
									// The initial state is set before the listener, so it is not saved again.
									DatabaseHelper favDb = new DatabaseHelper(this);
									// A separate helper is opened and closed for each row just to
									// read the initial checked state.
									cb.setChecked(favDb.isFavorite(agid));
									favDb.close();
									cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
											// A new helper per toggle, closed in finally on both
											// the save and the delete path; exceptions from either
											// path are swallowed.
											DatabaseHelper dbHelper = new DatabaseHelper(NewsDetailActivity.this);

											// update database
											if (isChecked) {
												//Dodaj do tabeli

												try {
													dbHelper.saveFavorite(agid);


													Bundle favoriteBundle = new Bundle();
													// Logged only after saveFavorite returns, as a
													// SELECT_CONTENT event whose item id is the agenda
													// title and whose content type is "FAVORITE".
													favoriteBundle.putString(
															FirebaseAnalytics.Param.ITEM_ID,
															it.title);
													favoriteBundle.putString(
															FirebaseAnalytics.Param.CONTENT_TYPE,
															"FAVORITE");
													FirebaseAnalytics.getInstance(getApplicationContext()).logEvent(
															FirebaseAnalytics.Event.SELECT_CONTENT,
															favoriteBundle);

												} catch (Exception ex) {

												} finally {
													dbHelper.close();
												}
											} else {
												try {
													dbHelper.deleteFavorite(agid);


												} catch (Exception ex) {

												} finally {
													dbHelper.close();
												}
											}

											//Sprawdz czy są favorite
											notifyIfFavoritesEnabled();
										}
									});

								}//Filter child of category
							}


							//Is date
							if (llDay.getChildCount() > 1) {
								//Data
								llAgenda.addView(llDay);
							}
						}
					}
				}

				// The speaker photo is loaded by the shared image code below.
				imageUrl = speaker.photo;
			} // end if (speaker != null)

			// fill in image
			if (!AppUtils.isNullOrEmpty(imageUrl)) {
				ImageLoader.displayWithListener(ivImage, imageUrl, new ImageLoader.ImageCallback() {

					@Override
					public void onBitmapReady(ImageView img, Bitmap bmp, boolean loaded) {

						// Unlike the static page branch, success keeps the height given by
						// imageHeight instead of rescaling to the bitmap.
						if (img != null && !loaded) {
							img.setVisibility(View.GONE);
						}
					}
				});
			} else {
				ivImage.setVisibility(View.GONE);
			}

			// Makes links inside the HTML text tappable; this is set only outside static page
			// mode.
			tvShort.setMovementMethod(LinkMovementMethod.getInstance());
			tvShort.setClickable(true);

			tvDetail.setMovementMethod(LinkMovementMethod.getInstance());
			tvDetail.setClickable(true);
		}
	}

	/**
	 * The slide-out runs when the platform predates Lollipop or no image height was passed;
	 * otherwise the system's transition is left in place.
	 */
	@Override
	public void finish() {
		super.finish();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
				imageHeight == 0) {
			// no shared element transition, use the slide animation
			overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Static pages get no menu, so share is only offered for articles and speakers.
		if(staticPageId <= 0) { //Agenda menu
			inflater.inflate(R.menu.menu_agenda, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// A speaker takes precedence; in every other case the article share text is built.
			case R.id.action_share:
				if (speaker != null) { // sharing a speaker
					startActivity(Intent.createChooser(
							createSpeakerShareIntent(),
							getString(R.string.share)));
				} else { // sharing an article (default)
					startActivity(Intent.createChooser(
							createArticleShareIntent(),
							getString(R.string.share)));
				}
				return true;
			case android.R.id.home:
				// Uses the reverse shared-element transition only when an image height was given
				// on Lollipop or later; otherwise finish applies the slide animation.
				if (imageHeight > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					finishAfterTransition();
				} else {
					finish();
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads "notify_type" from preferences named after the package, defaulting to
	 * "notify_type_none", and reschedules favorite alarms only when it equals "notify_type_fav".
	 */
	private void notifyIfFavoritesEnabled(){

		SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		String notify_type = sharedPref.getString("notify_type", "notify_type_none");

		if(notify_type != null){
			if(notify_type.equals("notify_type_fav")){
				SettingsFragment.scheduleFavAlarms(this);
			}
		}
	}

	/**
	 * Hides each button whose link is null or empty and counts them; listeners are attached to all
	 * seven buttons, hidden or not, and read the speaker's fields when clicked.
	 */
	private void setupSocialLinks(final Speaker speaker) {
		LinearLayout llSocial = (LinearLayout) findViewById(R.id.linearSocial);
		AppCompatImageButton ibFacebook = (AppCompatImageButton) findViewById(R.id.imageButtonFacebook);
		AppCompatImageButton ibTwitter = (AppCompatImageButton) findViewById(R.id.imageButtonTwitter);
		AppCompatImageButton ibGoogle = (AppCompatImageButton) findViewById(R.id.imageButtonGooglePlus);
		AppCompatImageButton ibEmail = (AppCompatImageButton) findViewById(R.id.imageButtonEmail);
		AppCompatImageButton ibLinkedin = (AppCompatImageButton) findViewById(R.id.imageButtonLinkedIn);
		AppCompatImageButton ibInstagram = (AppCompatImageButton) findViewById(R.id.imageButtonInstagram);
		AppCompatImageButton ibYoutube = (AppCompatImageButton) findViewById(R.id.imageButtonYoutube);

		int hiddenCount = 0;

		if (AppUtils.isNullOrEmpty(speaker.socialFacebook)) {
			ibFacebook.setVisibility(View.GONE);
			hiddenCount++;
		}

		if (AppUtils.isNullOrEmpty(speaker.socialTwitter)) {
			ibTwitter.setVisibility(View.GONE);
			hiddenCount++;
		}

		if (AppUtils.isNullOrEmpty(speaker.socialGoogle)) {
			ibGoogle.setVisibility(View.GONE);
			hiddenCount++;
		}

		if (AppUtils.isNullOrEmpty(speaker.socialEmail)) {
			ibEmail.setVisibility(View.GONE);
			hiddenCount++;
		}

		if (AppUtils.isNullOrEmpty(speaker.socialLinkedIn)) {
			ibLinkedin.setVisibility(View.GONE);
			hiddenCount++;
		}

		if (AppUtils.isNullOrEmpty(speaker.socialInstagram)) {
			ibInstagram.setVisibility(View.GONE);
			hiddenCount++;
		}

		if (AppUtils.isNullOrEmpty(speaker.socialYouTube)) {
			ibYoutube.setVisibility(View.GONE);
			hiddenCount++;
		}

		// The 7 must match the number of checks above; adding a button without updating it would
		// leave an empty row visible.
		if (hiddenCount == 7) { // all 7 links are hidden
			llSocial.setVisibility(View.GONE);
		}

		ibFacebook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openUrl(speaker.socialFacebook, NewsDetailActivity.this);
			}
		});

		ibTwitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openUrl(speaker.socialTwitter, NewsDetailActivity.this);
			}
		});

		ibGoogle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openUrl(speaker.socialGoogle, NewsDetailActivity.this);
			}
		});

		ibEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The active conference is looked up at click time, and its name is passed to
				// sendEmail with the speaker's address.
				DatabaseHelper dbHelper = new DatabaseHelper(NewsDetailActivity.this);
				Conference activeConference = dbHelper.getConference();
				dbHelper.close();

				AppUtils.sendEmail(
						NewsDetailActivity.this,
						speaker.socialEmail,
						activeConference.name);
			}
		});

		ibLinkedin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openUrl(speaker.socialLinkedIn, NewsDetailActivity.this);
			}
		});

		ibInstagram.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openUrl(speaker.socialInstagram, NewsDetailActivity.this);
			}
		});

		ibYoutube.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openUrl(speaker.socialYouTube, NewsDetailActivity.this);
			}
		});

	}

	/**
	 * Builds "<conference name>\n\n<speaker name>", then appends "\n\n" and the description
	 * converted from HTML to plain text when one exists.
	 */
	private Intent createSpeakerShareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		DatabaseHelper dbHelper = new DatabaseHelper(this);
		Conference activeConference = dbHelper.getConference();
		dbHelper.close();

		String extraText = activeConference.name + "\n\n" + speaker.name;

		if (!AppUtils.isNullOrEmpty(speaker.descriptionText)) {
			extraText = extraText + "\n\n" + AppUtils.htmlToSpannable(speaker.descriptionText).toString();
		}

		intent.putExtra(Intent.EXTRA_TEXT, extraText);

		return intent;
	}

	/**
	 * Same layout as the speaker text, using the article title and its short description instead.
	 */
	private Intent createArticleShareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		DatabaseHelper dbHelper = new DatabaseHelper(this);
		Conference activeConference = dbHelper.getConference();
		dbHelper.close();

		String extraText = activeConference.name + "\n\n" + article.title;

		if (!AppUtils.isNullOrEmpty(article.shortDescription)) {
			extraText = extraText + "\n\n" + AppUtils.htmlToSpannable(article.shortDescription).toString();
		}

		intent.putExtra(Intent.EXTRA_TEXT, extraText);

		return intent;
	}

	/**
	 * Opens AgendaDetailActivity for the AgendaItem stored as the tag on an agenda row; a view
	 * without such a tag is ignored.
	 */
	View.OnClickListener agendaClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {

			AgendaItem it = (AgendaItem)v.getTag();
			if(it != null){

				Intent intent = new Intent(NewsDetailActivity.this, AgendaDetailActivity.class);
				intent.putExtra("tag_agenda_item", it);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
			}

		}
	};
}
