/*
 * Shows one hotel passed in the launching intent: its name, description, address and contact rows,
 * plus a marker on an embedded map. onCreate binds the views, wires the website, email and phone
 * rows to external apps and requests the map asynchronously. When the map is ready, updateMap
 * either uses the stored coordinates or first geocodes the street address on a background task,
 * then showHotelOnMap draws the marker. The hotel field is shared by every step, and the map's
 * touch overlay stops the surrounding scroll view from taking map gestures.
 */
package pl.elnobex.mkonferencja.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.model.Hotel;
import pl.elnobex.mkonferencja.util.AppUtils;

public class HotelDetailsActivity extends BaseActivity {

	/**
	 * Read from the "tag_hotel" extra; coordinates found by geocoding are written back into its
	 * address object.
	 */
	private Hotel hotel;
	private SupportMapFragment mapFragment;
	/**
	 * Null until onMapReady runs; showHotelOnMap dereferences it and is reached only through
	 * updateMap from that callback.
	 */
	private GoogleMap googleMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotel_details);

		// getSupportActionBar returns null when the theme has no action bar, and the catch then
		// skips the elevation change.
		try {
			getSupportActionBar().setElevation(0f);
		} catch (NullPointerException e) {
		}

		hotel = (Hotel) getIntent().getSerializableExtra("tag_hotel");

		TextView txtName = (TextView) findViewById(R.id.txtHotelName);
		TextView txtAddress = (TextView) findViewById(R.id.txtHotelAddress);
		TextView txtWww = (TextView) findViewById(R.id.txtHotelWww);
		TextView txtEmail = (TextView) findViewById(R.id.txtHotelEmail);
		TextView txtPhone = (TextView) findViewById(R.id.txtHotelPhone);
		TextView txtPromo = (TextView) findViewById(R.id.txtHotelPromo);
		LinearLayout llHotelWww = (LinearLayout) findViewById(R.id.llHotelWww);
		LinearLayout llHotelEmail = (LinearLayout) findViewById(R.id.llHotelEmail);
		LinearLayout llHotelPhone = (LinearLayout) findViewById(R.id.llHotelPhone);
		LinearLayout llHotelPromo = (LinearLayout) findViewById(R.id.llHotelPromo);

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

		// The callback arrives after hotel has been assigned above, so updateMap can read it.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap gMap) {
				googleMap = gMap;
				updateMap();
			}
		});

		txtName.setText(hotel.name);

		if (!AppUtils.isNullOrEmpty(hotel.description)) {
			llHotelPromo.setVisibility(View.VISIBLE);
			txtPromo.setText(hotel.description);
		} else {
			llHotelPromo.setVisibility(View.GONE);
		}

		// With no address, the contact rows keep their layout defaults and get no listeners, and
		// updateMap later hides the map.
		if (hotel.address != null) {
			txtAddress.setText(hotel.address.addressLine());

			txtWww.setText(hotel.address.link);
			txtEmail.setText(hotel.address.email);
			txtPhone.setText(hotel.address.phone);

			if (!AppUtils.isNullOrEmpty(hotel.address.link)) {

				llHotelWww.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						String url = hotel.address.link;

						if (!url.contains("http://") && !url.contains("https://"))
							url = "http://" + url;

						intent.setData(Uri.parse(url));

						try {
							startActivity(intent);
						} catch (Exception ex) {
							// 'Nie zainstalowano żadnej przegladarki'
						}
					}
				});
			} else {
				llHotelWww.setVisibility(View.GONE);
			}

			if (!AppUtils.isNullOrEmpty(hotel.address.email)) {
				llHotelEmail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The mailto URI lets ACTION_VIEW open a mail app addressed to the hotel.
						i.setData(Uri.parse("mailto:" + hotel.address.email));

						try {
							startActivity(i);
						} catch (Exception ex) {
							// 'Nie zainstalowano aplikacji do obslugi poczty'
						}
					}
				});
			} else {
				llHotelEmail.setVisibility(View.GONE);
			}

			if (!AppUtils.isNullOrEmpty(hotel.address.phone)) {
				llHotelPhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// ACTION_VIEW with a tel URI opens the dialer with the number filled in,
						// without placing the call.
						intent.setData(Uri.parse("tel:" + hotel.address.phone));

						try {
							// When no app handles the intent, the exception is swallowed and the
							// tap does nothing.
							startActivity(intent);
						} catch (Exception ex) {
						}
					}
				});
			} else {
				llHotelPhone.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Plays a left-to-right slide when leaving, whether finish is called from the up arrow or
		// elsewhere.
		overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: // backbutton
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void updateMap() {
		if (AppUtils.isNetworkAvailable(this) && hotel.address != null) {
			// Latitude and longitude both 0 are read as "no stored coordinates", so a hotel really
			// located at 0,0 would also be geocoded.
			if (hotel.address.latitude == 0 && hotel.address.longitude == 0) {

				// No stored coordinates: geocode the hotel address first
				new AsyncTask<Void, Void, Address>() {
					@Override
					protected Address doInBackground(Void... voids) {
						try {
							Geocoder geo = new Geocoder(HotelDetailsActivity.this);
							// The query has the form "street, postalCode city", and at most one
							// result is requested.
							List<Address> addresses = geo.getFromLocationName(
									String.format("%s, %s %s", hotel.address.street, hotel.address.postalCode,
											hotel.address.city), 1);

							// Any exception here, including from an empty or failed lookup, ends
							// in a null result.
							if (addresses.size() > 0) {
								AppUtils.logError(addresses.toString());
								return addresses.get(0);
							}
						} catch (Exception e) {

						}

						return null;
					}

					@Override
					protected void onPostExecute(Address address) {
						// onPostExecute runs on the main thread, so the coordinate writes and the
						// map calls below happen on the UI thread.
						saveCoordinates(address);
					}

					protected void saveCoordinates(Address address) {
						super.onPostExecute(address);

						// When geocoding gives nothing, the coordinates stay 0,0 and the marker is
						// placed at latitude 0, longitude 0.
						if (address != null) {
							hotel.address.longitude = address.getLongitude();
							hotel.address.latitude = address.getLatitude();
						}

						showHotelOnMap();
					}
				}.execute();

			} else {
				showHotelOnMap();
			}
		} else {
			FrameLayout frameMap = (FrameLayout) findViewById(R.id.frameMap);

			// Without network at callback time, or without an address to show, the fragment is
			// hidden and its frame collapsed, so no blank map remains.
			getSupportFragmentManager().beginTransaction().hide(mapFragment).commit();

			frameMap.setVisibility(View.GONE);
		}
	}

	private void showHotelOnMap() {
		int resp = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));

		// 0 is ConnectionResult.SUCCESS; for any other status no marker is drawn and the map stays
		// empty.
		if (resp == 0) {

			googleMap.setMyLocationEnabled(false);

			LatLng location = new LatLng(hotel.address.latitude, hotel.address.longitude);

			googleMap.addMarker(new MarkerOptions().position(location).title(hotel.address.name));

			// Zoom level 15 centres the camera on the marker at street scale.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15.0f));
			ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
			ImageView transparentImageView = ((ImageView) findViewById(R.id.transparent_image));
			// The transparent image sits over the map, so its listener sees touches first and
			// decides whether the scroll view may intercept them.
			transparentImageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							// Disallow ScrollView to intercept touch events.
							sv.requestDisallowInterceptTouchEvent(true);
							// Disable touch on transparent view
							return false;

						case MotionEvent.ACTION_UP:
							// Allow ScrollView to intercept touch events.
							sv.requestDisallowInterceptTouchEvent(false);
							// Returning true consumes the up event on the overlay, while DOWN and
							// MOVE return false and pass through to the map underneath.
							return true;

						case MotionEvent.ACTION_MOVE:
							sv.requestDisallowInterceptTouchEvent(true);
							return false;

						default:
							// Other actions, such as cancel, are consumed without changing the
							// scroll view's intercept flag.
							return true;
					}
				}
			});
		}
	}
}
