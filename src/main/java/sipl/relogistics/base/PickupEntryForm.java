/*
 * Runs a form screen where the user fills up to three photo slots from the camera and one
 * signature slot from SignatureActivity, showing each result in its ImageView. A photo button
 * marks exactly one slot flag and goes through PickupEntryFormPermissionsDispatcher, which calls
 * captureImage once camera and storage permission are held. captureImage creates a temp JPEG,
 * stores its path in mCurrentPhotoPath and asks the camera app to write into it. onActivityResult
 * then decodes that file into the flagged slot, or decodes the signature bytes. The path and flags
 * go through onSaveInstanceState and onCreate so the result still reaches the right slot if the
 * activity is recreated while the camera is open.
 */
package sipl.relogistics.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.sipl.relogistics.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import permissions.dispatcher.PermissionRequest;

public class PickupEntryForm extends AppCompatActivity {


    LinearLayout linearlayoutImage1,linearlayoutImage2,linearlayoutImage3,linearlayoutSignature,llnPaymentMode,llnPayment;
    ImageView imgEnPhoto1,imgEnPhoto2,imgEnPhoto3,imgEnSignature;
    ImageButton imgBt_scan,btnEnImage1,btnEnImage2,btnEnImage3,btnSignature;
    Button btn_getRate;

    WebView webView;
    String Shipper_Collection_Amount = "", ShowList1 = "", encodedImage1 = "", encodedImage2 = "", encodedImage3 = "", encodedImage4 = "",AwbNo="",deliveryType= "";

    /**
     * Slot selector for the next camera result: each photo button sets exactly one of these and
     * clears the other two.
     */
    boolean isImage1 = false,isImage2 = false,isImage3 =false;
    /**
     * Decoded previews and signature; each stays null until its result arrives and is replaced on
     * every new capture.
     */
    Bitmap bitmapImg1 =null,bitmapImg2 =null,bitmapImg3 =null,bitmapSignature = null;

    AutoCompleteTextView autoDeliveryB;
    Toolbar toolbar;
    EditText editEDBoxNo,txtRcTime,editCardDigits,txtRemarks,txtRcDate,txt_SignedBy,txt_RcRelation,txt_AWBNo,editTranscation,txt_collectionAmount,tvcollectionAmount;
    TextView toolbar_title,tvDeliveryStatus,tvReason,txtPaymentTypeBothName,tv24hrss;
    Spinner spnDeliveryType,spnReason,spnPaymentTypes,spnPaymentMode;
    LinearLayout linearLayoutReason,linearLayoutRadipGrp,rcTime;
    ImageButton toolbar_save;
    RecyclerView recycler;
    RadioButton radioBtn1,radioBtn2;
    RadioGroup radioGroup;

    String ImageType1 = "",ImageType2 = "",ImageType3 = "",ImageType4 = "";
    /**
     * Empty until createImageFile runs; each capture overwrites it, so it always names the most
     * recent photo file only.
     */
    private String mCurrentPhotoPath="";
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final int BAR_SCANNER_CODE = 49374;
    public static final int SIGNATURE_ACTIVITY = 1;
    /**
     * Target size used by resizeBase64Image for any image wider or taller than 400 px; both are
     * non-final statics shared by every caller.
     */
    public static int REQUIRE_HEIGHT = 1000;
    public static int REQUIRE_WIDTH = 800;

    Handler hand = new Handler(Looper.getMainLooper());

    private int IsCollectionAmount = 0;
    private String AWBPcs = "";
    int totalAWBPcs = 0;

    Uri fileUri;
    private Uri fileProvider;
    File photoFile;
    public static EditText editAWBNoBoxNo;

    Dialog pd;
    /************************ GPS FUNC ************************/
    public double latitude = 0.0, longitude = 0.0;
    private FusedLocationProviderClient mFusedLocationClient;
    GoogleApiClient mGoogleApiClient;
    static final int REQUEST_CHECK_SETTINGS = 999;
    LocationRequest mLocationRequestHighAccuracy;
    LocationRequest mLocationRequestBalancedPowerAccuracy;
    /************************ GPS FUNC ************************/


    AlertDialog alertDialog;

    List<String> listStatus = new ArrayList<>(), barcodeFormat = new ArrayList<>();
    List<String> DeliveryStatus = new ArrayList<>();
    List<String> DeliveryBranch = new ArrayList<>();
    List<String> rcRemarks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_entry_form);
        findViewByIds();
        clickListner();
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("photo_path", "");
            isImage1 = savedInstanceState.getBoolean("is_image1");
            isImage2 = savedInstanceState.getBoolean("is_image2");
            isImage3 = savedInstanceState.getBoolean("is_image3");
        }
    }

    public void findViewByIds(){

        webView = findViewById(R.id.webView);

        editEDBoxNo = findViewById(R.id.editExBoxNo);
        txt_collectionAmount = findViewById(R.id.txt_collectionAmount);


        linearlayoutImage1 = findViewById(R.id.linearlayoutImage1);
        linearlayoutImage2 = findViewById(R.id.linearlayoutImage2);
        linearlayoutImage3 = findViewById(R.id.linearlayoutImage3);
        linearlayoutSignature = findViewById(R.id.linearlayoutSignature);
        imgEnPhoto1 = findViewById(R.id.imgEnPhoto1);
        imgEnPhoto2 = findViewById(R.id.imgEnPhoto2);
        imgEnPhoto3 = findViewById(R.id.imgEnPhoto3);
        imgEnSignature = findViewById(R.id.imgEnSignature);
        btnEnImage1 = findViewById(R.id.btnEnImage1);
        btnEnImage2 = findViewById(R.id.btnEnImage2);
        btnEnImage3 = findViewById(R.id.btnEnImage3);
        btnSignature = findViewById(R.id.btnSignature);


    }

    /**
     * Photo buttons go through captureImageWithCheck rather than captureImage so permissions are
     * checked before the camera is opened.
     */
    public void clickListner(){

        btnEnImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the other two flags matters because onActivityResult previews every
                // slot whose flag is set.
                isImage1 = true;
                isImage2 = false;
                isImage3 = false;
                PickupEntryFormPermissionsDispatcher.captureImageWithCheck(PickupEntryForm.this);

            }
        });



        btnEnImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isImage1 = false;
                isImage2 = true;
                isImage3 = false;
                PickupEntryFormPermissionsDispatcher.captureImageWithCheck(PickupEntryForm.this);

            }
        });

        btnEnImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isImage1 = false;
                isImage2 = false;
                isImage3 = true;
                PickupEntryFormPermissionsDispatcher.captureImageWithCheck(PickupEntryForm.this);

            }
        });

        // SignatureActivity is started for a result under SIGNATURE_ACTIVITY, which
        // onActivityResult matches to take the drawn bytes.
        btnSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PickupEntryForm.this, SignatureActivity.class);
                startActivityForResult(intent, SIGNATURE_ACTIVITY);

            }
        });

    }


    /**
     * Reached from the dispatcher once both permissions are held. Nothing launches if no app
     * handles ACTION_IMAGE_CAPTURE or if the temp file can't be created; any other exception, such
     * as FileProvider rejecting the file, is caught and ignored, so the camera is simply not
     * opened.
     */
    public void captureImage(){
        try {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {}

                if (photoFile != null) {

                    // EXTRA_OUTPUT needs a content URI from the FileProvider with this authority
                    // so the camera app may write the full-size photo into the app's file instead
                    // of returning a thumbnail.
                    Uri photoURI = FileProvider.getUriForFile(PickupEntryForm.this,
                            "sipl.SVLogistics.provider",
                            photoFile);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
                    }
                }
            }

        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * createTempFile adds a unique part between prefix and suffix, so two captures in the same
     * second, e.g. both prefixed IMG_ plus the same timestamp and an underscore, still get
     * distinct .jpg files. Setting mCurrentPhotoPath here is the side effect the preview methods
     * rely on.
     */
    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", fileUri);
        // The camera app may outlive this activity; keep what onActivityResult needs.
        outState.putString("photo_path", mCurrentPhotoPath);
        // Without these flags a recreated activity would see all three false and drop the camera
        // result.
        outState.putBoolean("is_image1", isImage1);
        outState.putBoolean("is_image2", isImage2);
        outState.putBoolean("is_image3", isImage3);
    }

    /**
     * Called by the dispatcher when the system says a rationale should be shown; Allow requests
     * the permissions again through proceed, Deny ends in showDeniedForCamera through cancel.
     */
    void showRationaleForCamera(final PermissionRequest request) {
        alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.permission_camera_rationale)
                .setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .create();
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the answer to the dispatcher, which matches its own request code and either
        // captures or calls a denied handler.
        PickupEntryFormPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);

    }

    /**
     * A plain denial leaves the form as it was.
     */
    void showDeniedForCamera() {
    }

    /**
     * Reached when permission is refused and the system no longer offers the prompt, so app
     * settings are the only place left to grant it.
     */
    void showNeverAskForCamera() {
        goToAppSetting();
    }


    public void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI for this app makes the settings screen open on its own details page.
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);

    }


    private boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
       if (requestCode == SIGNATURE_ACTIVITY) {
            try {
                if (resultCode == RESULT_OK) {
                    // The signature result must carry a status extra and the drawn image as a byte
                    // array named draw; a missing extra throws inside the try and is silently
                    // ignored.
                    String status = data.getExtras().getString("status");
                    if (status.equalsIgnoreCase("done")) {
                        // The same bytes are decoded twice, giving one Bitmap for the view and a
                        // separate one kept in bitmapSignature.
                        InputStream inputStream = new ByteArrayInputStream(data.getExtras().getByteArray("draw"));
                        Bitmap bit = BitmapFactory.decodeStream(inputStream);
                        imgEnSignature.setImageBitmap(bit);

                        byte[] byteArray = data.getExtras().getByteArray("draw");
                        bitmapSignature = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    }
                }
            } catch (Exception e) {

            }
        } else if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    // Checked independently, but since each button sets exactly one flag only one
                    // preview runs per capture.
                    if(isImage1) {
                        previewCapturedImage1();
                    }
                    if(isImage2) {
                        previewCapturedImage2();
                    }
                    if(isImage3) {
                        previewCapturedImage3();
                    }

                } catch (Exception e) {

                }
            }
        }

    }

    /**
     * Shows the file just written by the camera in the first slot. inSampleSize 12 makes the
     * decoder subsample the full photo, e.g. a 4000x3000 picture divided by 8 per side (the
     * decoder may round the factor down to a power of two) becomes about 500x375, keeping preview
     * memory small.
     */
    private void previewCapturedImage1() {
        try {
            imgEnPhoto1.setVisibility(View.VISIBLE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 12;

            bitmapImg1 = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            imgEnPhoto1.setImageBitmap(bitmapImg1);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same decoding as slot 1; it reads the shared mCurrentPhotoPath, so it shows whichever file
     * the latest capture created.
     */
    private void previewCapturedImage2() {
        try {
            imgEnPhoto2.setVisibility(View.VISIBLE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 12;
            bitmapImg2 =  BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            imgEnPhoto2.setImageBitmap(bitmapImg2);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same decoding as slot 1, filling the third preview from the latest captured file.
     */
    private void previewCapturedImage3() {
        try {
            imgEnPhoto3.setVisibility(View.VISIBLE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 12;
            bitmapImg3 = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            imgEnPhoto3.setImageBitmap(bitmapImg3);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    /**
     * The bitmap must be non-null. It is first written as PNG, where the quality argument has no
     * effect, and Base64 encoded with line breaks, then passed to resizeBase64Image, so small
     * images come back as wrapped PNG text and larger ones as unwrapped JPEG text.
     */
    public static String encodeFromString(Bitmap inputBitmap) {
        String encodedString = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        inputBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byt = baos.toByteArray();
        encodedString = Base64.encodeToString(byt, Base64.DEFAULT);
        encodedString = resizeBase64Image(encodedString);
        return encodedString;
    }

    /**
     * The input must decode to an image, since bmp is dereferenced without a null check. When both
     * sides are 400 px or less the original string is returned unchanged.
     */
    public static String resizeBase64Image(String base64image) {
        byte[] encodeByte = Base64.decode(base64image.getBytes(), Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        Bitmap bmp = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length, options);

        if (bmp.getHeight() <= 400 && bmp.getWidth() <= 400) {
            return base64image;
        }

        // Any larger image is scaled to exactly REQUIRE_WIDTH by REQUIRE_HEIGHT without keeping
        // its aspect ratio, e.g. 1200x900 and 401x100 both become 800x1000.
        bmp = Bitmap.createScaledBitmap(bmp, PickupEntryForm.REQUIRE_WIDTH, PickupEntryForm.REQUIRE_HEIGHT, false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Re-encoded as JPEG at quality 75 and Base64 without line breaks, unlike the wrapped
        // encoding of the unchanged case.
        bmp.compress(Bitmap.CompressFormat.JPEG, 75, baos);
        byte[] b = baos.toByteArray();
        System.gc();
        return Base64.encodeToString(b, Base64.NO_WRAP);

    }

}
