/*
 * Lets the signed-in user view and edit their profile: name, gender, age and kiss count are filled
 * in from the saved user, and a new picture can come from the camera or the gallery. Both image
 * sources end in photoFile, which showSelectedBitmap decodes at the profile frame's size into
 * selectedBitmap. Saving uploads that bitmap, and the magnifier shows it; when no picture has been
 * picked, the magnifier shows the saved image instead. Saving checks the fields and sends them,
 * and on success it stores the returned user, passes it to helperUtils.joinAndUpdate and asks the
 * dashboard to refresh its table.
 */
package com.garravel.spinthebottle.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.garravel.spinthebottle.R;
import com.garravel.spinthebottle.activities.DashboardActivity;
import com.garravel.spinthebottle.api.APIClient;
import com.garravel.spinthebottle.api.responses.LoginResponse;
import com.garravel.spinthebottle.fragments.base.BaseFragment;
import com.garravel.spinthebottle.models.SPKUser;
import com.garravel.spinthebottle.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class MyProfileFragment extends BaseFragment implements View.OnClickListener {
    ImageView ivProfileImage;
    EditText etProfileName;
    RadioGroup genderGroup;
    EditText etProfileAge;
    EditText etProfileKisses;
    RelativeLayout profileFrame;
    /**
     * Picture picked on this screen; while it is null, saving sends no image and the magnifier
     * shows the stored one.
     */
    Bitmap selectedBitmap;

    /**
     * Request codes that tell onActivityResult which picker answered; only their being distinct
     * matters.
     */
    private final int REQUEST_CAMERA = 1000;
    private final int REQUEST_GALLERY = 2000;
    /**
     * The file the camera writes into, or the gallery picture's path; it is kept as a field so
     * onActivityResult can read it after the picker returns.
     */
    private File photoFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helperUtils.trackScreenName("My Profile Screen");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivProfileImage = (ImageView)view.findViewById(R.id.iv_profile_image);
        etProfileName = (EditText)view.findViewById(R.id.et_profile_name);
        genderGroup = (RadioGroup)view.findViewById(R.id.radio_gender);
        etProfileAge = (EditText)view.findViewById(R.id.et_profile_age);
        etProfileKisses = (EditText)view.findViewById(R.id.et_profile_kisses);
        profileFrame = (RelativeLayout)view.findViewById(R.id.layout_profile_frame);

        view.findViewById(R.id.btn_close).setOnClickListener(this);
        view.findViewById(R.id.iv_profile_image_frame).setOnClickListener(this);
        view.findViewById(R.id.btn_view_friends).setOnClickListener(this);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        view.findViewById(R.id.btn_magnify).setOnClickListener(this);

        // The form starts from the locally saved user, not from the server.
        SPKUser user = SPKUser.getSavedUser();
        etProfileName.setText(user.username);
        genderGroup.check(user.isMale() ? R.id.radio_male: R.id.radio_female);
        etProfileAge.setText(String.valueOf(user.age));
        etProfileKisses.setText(String.valueOf(user.kiss_count));
        helperUtils.loadImage(ivProfileImage, user.userimage, R.drawable.img_blank_avatar);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_close) {
            baseActivity.onBackPressed();
        } else if (v.getId() == R.id.iv_profile_image_frame) {
            showImageDialog();
        } else if (v.getId() == R.id.btn_view_friends) {
            viewMyFriends();
        } else if (v.getId() == R.id.btn_save) {
            saveMyProfile();
        } else if (v.getId() == R.id.btn_magnify) {
            showFullImage();
        }
    }

    /**
     * Builds a three-item chooser. Each choice is identified by comparing the tapped label with
     * the localized strings, so the three strings must differ.
     */
    private void showImageDialog() {
        String takePhoto = getResources().getString(R.string.Take_Photo);
        String fromLibrary = getResources().getString(R.string.Choose_from_Library);
        String cancel = getResources().getString(R.string.Cancel);
        final CharSequence[] items = { takePhoto, fromLibrary, cancel };

        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
        builder.setCancelable(true);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(takePhoto)) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera is started only if some app can handle the capture intent;
                    // otherwise the tap does nothing.
                    if (takePictureIntent.resolveActivity(baseActivity.getPackageManager()) != null) {
                        try {
                            photoFile = helperUtils.createTempFileInsideExternalDir();
                        } catch (IOException ex) {
                            // No file: the camera is not started, so it cannot write over an
                            // earlier picture.
                            photoFile = null;
                        }
                        if (photoFile != null) {
                            // EXTRA_OUTPUT makes the camera write the full picture to photoFile,
                            // so onActivityResult reads that file rather than the result intent.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                        }
                    }
                } else if (items[item].equals(fromLibrary)) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    // The result comes back as a content URI, which onActivityResult turns into a
                    // file path.
                    startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_GALLERY);
                } else if (items[item].equals(cancel)) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void viewMyFriends() {
        baseActivity.addFragment(R.id.fragment_container, new MyFriendsFragment(), true);
    }

    private void saveMyProfile() {
        String userName = etProfileName.getText().toString();
        String userGender = "female";
        if (genderGroup.getCheckedRadioButtonId() == R.id.radio_male) {
            userGender = "male";
        }
        String ageString = etProfileAge.getText().toString();
        // An empty age field becomes 0, which then fails the age check below.
        Integer userAge = 0;
        if (ageString.length() != 0) {
            userAge = Integer.parseInt(ageString);
        }
        // Checks run in order and only the first failing field shakes; the age must be 18 to 91
        // inclusive, so 17 and 92 are both rejected.
        if (userName.length() == 0) {
            helperUtils.shakeForError(etProfileName);
        } else if (userAge > 91 || userAge < 18) {
            helperUtils.shakeForError(etProfileAge);
        } else {
            String imageFile = null;
            // Only a newly picked picture is sent, encoded as a string by BitmapUtils; otherwise
            // imageFile stays null.
            if (selectedBitmap != null)
                imageFile = BitmapUtils.convertBitmapToString(selectedBitmap);

            baseActivity.showProgress();
            Call<LoginResponse> call = APIClient.getAPIService().updateProfile(userName, userGender, userAge, imageFile);
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Response<LoginResponse> response, Retrofit retrofit) {
                    baseActivity.hideProgress();
                    // An empty error string means success; the returned user then replaces the
                    // saved one before the rest of the app is told about the change.
                    if (response.body().error.length() == 0) {
                        response.body().result.user.saveToStorage();
                        helperUtils.joinAndUpdate(response.body().result.user);
                        DashboardActivity activity = (DashboardActivity)baseActivity;
                        if (activity != null) {
                            activity.updateTable();
                        }
                    } else {
                        helperUtils.showMessage(response.body().error);
                    }
                }
                @Override
                public void onFailure(Throwable t)
                {
                    baseActivity.hideProgress();
                    helperUtils.showMessage("");
                }
            });
        }
    }

    private void showFullImage() {
        FullImageFragment fragment;
        if (selectedBitmap != null) {
            fragment = FullImageFragment.newInstance(selectedBitmap);
        } else {
            fragment = FullImageFragment.newInstance(SPKUser.getSavedUser().userimage);
        }
        fragment.show(getChildFragmentManager(), "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers are ignored, so the earlier selection stays in place.
        if (resultCode == baseActivity.RESULT_OK) {
            if (requestCode == REQUEST_GALLERY) {
                Uri selectedImageUri = data.getData();
                // If no file path can be found for the gallery URI, photoFile and the shown
                // picture are left unchanged.
                String path = helperUtils.getRealPathFromURI(selectedImageUri, baseActivity);
                if (path != null) {
                    photoFile = new File(path);
                    showSelectedBitmap();
                }
            } else if (requestCode == REQUEST_CAMERA) {
                // The camera wrote into the photoFile that was set before it started, so that file
                // is read directly.
                showSelectedBitmap();
            }
        }
    }

    private void showSelectedBitmap() {
        // Decodes the file for the frame's current width and height; the same bitmap is shown here
        // and uploaded later on save.
        selectedBitmap = BitmapUtils.loadImageFromFile(photoFile, profileFrame.getWidth(), profileFrame.getHeight());
        ivProfileImage.setImageBitmap(selectedBitmap);
    }
}
