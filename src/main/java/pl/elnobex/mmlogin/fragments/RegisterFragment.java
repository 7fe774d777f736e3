/*
 * Registration screen that collects email, nick and password, checks them, and passes them with an
 * optional avatar file to AccountApi.register while a progress dialog is shown. The avatar comes
 * from the camera or the gallery through showAvatarDialog and onActivityResult. loadAvatar crops
 * the picture to a square, writes it to a file and keeps avatarBitmap and avatarPath, which submit
 * reads later. On success a message dialog appears, and confirming it calls onRegistered on the
 * host activity, which onAttach requires to implement OnRegisterListener. On failure a toast is
 * chosen from the error text.
 */
package pl.elnobex.mmlogin.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.PrivacyPolicyActivity;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.AccountApi;
import pl.elnobex.mmlogin.auth.ResultCallback;
import pl.elnobex.mmlogin.dialog.ConfirmListener;
import pl.elnobex.mmlogin.dialog.MessageDialogFragment;

public class RegisterFragment extends Fragment {

	/**
	 * Prefilled values set by newInstance and copied into the form in onCreateView.
	 */
	private String email;
	private String password;
	/**
	 * Host activity, set in onAttach; it is notified only after the user confirms the success
	 * dialog.
	 */
	OnRegisterListener listener;
	private EditText emailField;
	private EditText nickField;
	private EditText passwordField;
	private CheckBox privacyCheckBox;
	
	/**
	 * Cropped avatar shown in avatarView; non-null only after loadAvatar succeeds, and null again
	 * after "delete". submit checks this before sending a file.
	 */
	private Bitmap avatarBitmap;
	private ImageView avatarView;
	/**
	 * Path of the file to upload: the camera's output file, or a new file holding the cropped
	 * gallery picture.
	 */
	private String avatarPath;
	
	/**
	 * Their constant initializers make these compile-time constants, so onActivityResult can use
	 * them as case labels.
	 */
	private final int cameraRequestCode = 1;
	private final int galleryRequestCode = 2;
	
	/**
	 * Replaced on each showProgress; hideProgress dismisses only the latest one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Static, so a new instance of the fragment still knows the camera's output path when the
	 * result arrives; loadAvatar also compares against it to tell camera files from gallery picks.
	 */
	private static String capturedPath;
	
	public static RegisterFragment newInstance(String email, String password) {
		RegisterFragment fragment = new RegisterFragment();
		fragment.email = email;
		fragment.password = password;
		return fragment;
	}


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
        View rootView = inflater.inflate(
                R.layout.fragment_register, container, false);
        
        emailField = (EditText) rootView.findViewById(R.id.emailEditText);
        nickField =  (EditText) rootView.findViewById(R.id.nickEditText);
        passwordField = (EditText) rootView.findViewById(R.id.passwordEditText); 
        // The nick passes through nickFilter, so whitespace can be neither typed nor pasted into
        // it.
        nickField.setFilters(new InputFilter[]{nickFilter});
        emailField.setText(email);
        passwordField.setText(password);
        
        final Button registerButton = (Button) rootView.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			submit();
    		}
    	});
        
        // Registration stays disabled until the privacy checkbox is ticked, and unticking it
        // disables the button again.
        registerButton.setEnabled(false);
        
        privacyCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxPP);
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				registerButton.setEnabled(isChecked);				
			}
		});
        
        TextView textViewRegisterInfo = (TextView) rootView.findViewById(R.id.textViewRegisterInfo);
        avatarView = (ImageView)rootView.findViewById(R.id.imageViewAvatar);
   
        final Button avatarButton = (Button) rootView.findViewById(R.id.buttonAddAvatar);
        avatarButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {    			
    			// Picking an avatar needs storage read permission. Without it, the permission is
    			// requested, and onRequestPermissionsResult opens the dialog once it is granted.
    			if(AppUtils.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
    				showAvatarDialog();
    			else
    				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    		}
    	});
        
        final Button buttonAcceptPrivacy = (Button) rootView.findViewById(R.id.buttonAcceptPrivacy);
        buttonAcceptPrivacy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the privacy policy screen, sliding in from the right.
				Intent intent = new Intent(getActivity(),PrivacyPolicyActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_from_center_to_left);
			}
		});
        
        
        
        
        
        // Lets links inside the info text react to taps.
        textViewRegisterInfo.setMovementMethod(LinkMovementMethod.getInstance());
        textViewRegisterInfo.setClickable(true);
        
        return rootView;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The request code is not checked: any grant of the first requested permission opens the
		// avatar dialog, while a denial or an empty result array does nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			showAvatarDialog();
	}
	
	
	public static interface OnRegisterListener {
    	public void onRegistered(String email);
    }
	
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
        	// Any host that does not implement OnRegisterListener fails here with a
        	// ClassCastException as soon as the fragment is attached.
        	listener = (OnRegisterListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }
	
	
	private void showProgress(){
		// Not cancelable, so the user cannot dismiss it while the request runs; both register
		// callbacks dismiss it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.register_loader));
		progressDialog.setCancelable(false);
		progressDialog.show();
		
	}

	private void hideProgress(){
		progressDialog.dismiss();
	}


	private Handler handler = new Handler();
	/**
	 * Validates the form and starts registration only when every check passes. With no network it
	 * shows a toast and returns before any field is checked.
	 */
	public void submit() {
	    boolean cancel = false;
	    View focusView = null;
	    
	    if(!AppUtils.isNetworkAvailable(getActivity())){
	    	AppUtils.showToast(getActivity().getString(R.string.error_connection), getActivity());
			return;
	    }

	    // Earlier errors on these fields are cleared before they are checked again.
	    emailField.setError(null);
	    passwordField.setError(null);

	    String email = emailField.getText().toString();
	    String nick = nickField.getText().toString();
	    String password = passwordField.getText().toString();

	    // Each failing check overwrites focusView, so the last failure wins: email beats password,
	    // and password beats nick. Example: an empty nick and a bad email both show errors, but
	    // focus goes to the email field.
	    if (TextUtils.isEmpty(nick)) {
	        nickField.setError(getString(R.string.error_field_required));
	        focusView = nickField;
	        cancel = true;
	    }
	    
	    if (TextUtils.isEmpty(password)) {
	        passwordField.setError(getString(R.string.error_field_required));
	        focusView = passwordField;
	        cancel = true;
	    }
	    
	    // Format rules apply only to a non-empty password, so an empty one shows just the
	    // required-field error.
	    if (!TextUtils.isEmpty(password) && !AppUtils.isValidPassword(password)) {
	        passwordField.setError(getString(R.string.error_invalid_password, 8));
	        focusView = passwordField;
	        cancel = true;
	    }

	    if (TextUtils.isEmpty(email)) {
	        emailField.setError(getString(R.string.error_field_required));
	        focusView = emailField;
	        cancel = true;
	    } else if (!AppUtils.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        } 

	    if (cancel) {
	        focusView.requestFocus();
	    } else {
	    	// A file is sent only when a cropped avatar is loaded. After "delete", avatarBitmap is
	    	// null and no file is sent, even though avatarPath still holds the old path.
	    	File avatarFile = avatarBitmap != null ? new File(avatarPath) : null;
	        register(email,nick,password,avatarFile);
	    }

	}
	
	public void register(final String email, final String nick, String password, final File avatarFile) {
		// The dialog stays up until one of the two callbacks below hides it.
		showProgress();
		
		AccountApi accountApi = new AccountApi(getActivity());
		
		// The fragment treats onJsonResult as success and onResult as an error text, where null
		// means a connection error.
		accountApi.register(email, nick, password, avatarFile, new ResultCallback<String>(){
		
			@Override
			public void onJsonResult(JSONObject response){
				hideProgress();	
				AppUtils.hideKeyboard(getActivity());
				// The host hears about the new account only when the user confirms this dialog,
				// and it receives the email that was registered.
				new MessageDialogFragment(new ConfirmListener() {
					@Override
					public void onConfirm() {
						listener.onRegistered(email);					
						
					}
				},getString(R.string.info), getString(R.string.message_registration_succeced, email)).show(getActivity().getFragmentManager(), "Dialog");
			}
		
		
			@Override
			public void onResult(final String response){
				hideProgress();	
				// The toast is posted through the fragment's Handler, so it runs on the looper of
				// the thread that created the fragment.
				handler.post(new Runnable() {
					@Override
					public void run() {
	                	// Matching uses substrings: a field name plus a code picks the message.
	                	// For example, text containing "nick" and "953" shows the nick-taken
	                	// message. Email pairs are tested first, so text holding "email", "nick"
	                	// and "953" shows email-used. Text matching no pair shows nothing.
	                	if(response == null)
	                        Toast.makeText(getActivity(), getString(R.string.error_connection),
	                                 Toast.LENGTH_LONG).show();
	                	else if(response.contains("email") && response.contains("950"))
	                		Toast.makeText(getActivity(), getString(R.string.error_email_not_exists),
	                                 Toast.LENGTH_LONG).show();
	                	else if(response.contains("email") && response.contains("953"))
	                		Toast.makeText(getActivity(), getString(R.string.error_email_used),
	                				Toast.LENGTH_LONG).show();
	                    else if(response.contains("nick") && response.contains("953"))
	                        Toast.makeText(getActivity(), getString(R.string.error_nick_used),
	                                Toast.LENGTH_LONG).show();
					}
				});
	        }
		});
	}
    
    

    
    /**
     * Removes every whitespace character in the inserted text (source from start to end);
     * returning null accepts the input unchanged. Typing " " yields "", so the key is ignored.
     * Pasting "a b c" yields "abc".
     */
    InputFilter nickFilter = new InputFilter() {
        
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {
            
            StringBuilder nick = new StringBuilder();
            // Only source from start to end is the inserted text; dest, the text already in the
            // field, is left untouched.
            for (int i = start; i < end; i++) {
                if (!Character.isWhitespace(source.charAt(i))) {
                    nick.append(source.charAt(i));
                }
            }
            
            return nick.length() == end - start ? null : nick.toString();
        }
    };
    

    
    /**
     * Returns the app's external cache directory, or null when external storage is not mounted or
     * the directory can't be created.
     */
    private File getAvatarDirectory() {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = getActivity().getExternalCacheDir();

            // mkdirs also returns false when the directory already exists, so the exists check
            // keeps that case from counting as a failure.
            if (dir != null && ! dir.mkdirs() && ! dir.exists()) {
                Log.d("CameraSample", "failed to create directory");
                return null;
            }
        }
        else
        	Log.v("", "External storage is not mounted READ/WRITE.");
        
        return dir;
    }
    
    private File createAvatarFile() throws IOException {
    	File dir = getAvatarDirectory();
        // With a null directory, File.createTempFile uses the system temporary directory. Each
        // call creates a new, uniquely named file starting with "avatar" and ending in ".jpg".
        return File.createTempFile("avatar", ".jpg",dir);
    }
    
    private File createCaptureFile() throws IOException{
    	File image = createAvatarFile();
    	// Records the new file as the avatar path before the camera writes to it.
    	avatarPath = image.getAbsolutePath();
    	return image;
    }
    
    public void showAvatarDialog() 
    {

        // Order matters: index 0 is the camera and index 1 the gallery in the switch below.
        final CharSequence[] items = {getString(R.string.take_a_photo), getString(R.string.get_from_gallery)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.add_avatar));
        
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
    		
            @Override
        	public void onClick(DialogInterface dialog, int which) {
            }
        });
        
        builder.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
        		
                @Override
            	public void onClick(DialogInterface dialog, int which) {
                	// Only the bitmap and the shown picture are reset; submit relies on the null
                	// bitmap to skip the upload.
                	avatarBitmap = null;
                	avatarView.setImageResource(R.drawable.ic_no_avatar);
                	dialog.cancel();
                }
        });
    	
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    		
            @Override
        	public void onClick(DialogInterface dialog, int which) {
            	switch (which) {
    		    case 0:

                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

	                try {
	                    // The camera is told to write its full picture into this new file, and
	                    // capturedPath keeps a static copy for onActivityResult.
	                    File capture = createCaptureFile();
                        avatarPath = capture.getAbsolutePath();
                        capturedPath = avatarPath;
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capture));
	                    
	                } catch (IOException e) {
    					// If the file can't be created, the camera still starts, just without an
    					// output file.
    					e.printStackTrace();
    				}
	             
	                startActivityForResult(cameraIntent, cameraRequestCode);
	                dialog.cancel();
    		        break;
    		    case 1:
    		    	Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryIntent, galleryRequestCode);
			    	dialog.cancel();
    			    break;
    		    }        }
    		});
    	builder.show();
    }


    
    
    /**
     * Looks up a content URI's file path through the MediaStore data column of the first result
     * row; a null URI gives null.
     */
    public String getPathFromUri(Uri uri){

    	String picturePath = null;
    	if(uri != null){
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getActivity().getContentResolver().query(uri,
                                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
	        cursor.close();
    	}
    	
    	return picturePath;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
        case cameraRequestCode:
            if(resultCode == Activity.RESULT_OK){
            	// The camera's returned intent is ignored and the picture is read from the file.
            	// If avatarPath is null, for instance on a new fragment instance, the static
            	// capturedPath supplies it.
            	if(avatarPath == null)
            		avatarPath = capturedPath;
            	loadAvatar(avatarPath);
            }
            break;
        	
        case galleryRequestCode:
            if(resultCode == Activity.RESULT_OK){
            	// The gallery returns the chosen image's content URI, which is turned into a file
            	// path; a null path loads nothing.
            	Uri selectedImage = data.getData();
            	
            	avatarPath = getPathFromUri(selectedImage);
            	if(avatarPath != null)
            		loadAvatar(avatarPath);
            	
            }else{
            	// Runs on cancel or any other non-OK result.
            	Log.e("result","SELECT_PICTURE: fail");
            }
            break;
        }
    }

    private void loadAvatar(String path){
		avatarBitmap = AppUtils.decodeScaledBitmap(path, 600);
		// No picture could be read (no path, or not an image): no avatar, as after "delete".
		if(avatarBitmap == null) {
			avatarView.setImageResource(R.drawable.ic_no_avatar);
			Toast.makeText(getActivity(), getString(R.string.user_photo_error), Toast.LENGTH_SHORT).show();
			return;
		}
		
		//Centre crop
		if(avatarBitmap.getWidth() >= avatarBitmap.getHeight())
			avatarBitmap = Bitmap.createBitmap(avatarBitmap,avatarBitmap.getWidth()/2 - avatarBitmap.getHeight()/2
					,0 ,avatarBitmap.getHeight(),avatarBitmap.getHeight());
		else
			avatarBitmap = Bitmap.createBitmap(avatarBitmap,0,avatarBitmap.getHeight()/2-avatarBitmap.getWidth()/2,
					avatarBitmap.getWidth(),avatarBitmap.getWidth());
		
		//save resized bitmap: over the camera's file, but an image picked from the gallery stays as
		// it is and the crop goes to a new avatar file
		try {
			if(!path.equals(capturedPath))
				avatarPath = createAvatarFile().getAbsolutePath();
			AppUtils.saveBitmap(avatarBitmap, avatarPath);
		} catch (IOException e) {
			// On failure the error is only printed and the crop is still shown; for a gallery
			// pick, avatarPath may then still point to the picked file.
			e.printStackTrace();
		}
		avatarView.setImageBitmap(avatarBitmap);
    }



    
}
