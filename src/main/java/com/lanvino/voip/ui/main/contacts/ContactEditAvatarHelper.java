/*
 * Turns an image URI returned by another activity into a square avatar bitmap, optionally passing
 * it through an external crop activity, and hands the result to observers. A host activity
 * forwards its results to onActivityResult. Results for requests 210 and 211 set or reuse the
 * cached image URI and call callCropApplication, which either starts a crop activity with request
 * code 212 or reports that none is usable. A 212 result is read back from the crop temp file. The
 * image URI is shared state held in mImageCaptureUri and reset by clearResources once a flow ends,
 * and all decoding goes through getSmallerImage, which subsamples toward sImgSize pixels.
 */
package com.lanvino.voip.ui.main.contacts;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.core.os.BuildCompat;

import com.lanvino.common.mdm.Factories;
import com.lanvino.common.mdm.IOFactory;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.CropOption;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.voip.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates logic responsible for getting avatars from camera or gallery,
 * and cropping them before inserting into contact
 */
public class ContactEditAvatarHelper {

    /**
     * HasCropApp means a crop activity was started and a 212 result will follow. NoCropApp tells
     * the caller to use the uncropped image itself. NeedGphotosPermission means the image URI has
     * the com.google.android. content prefix and no crop app can be used without that permission.
     */
    public enum CropResult {
        HasCropApp, NoCropApp, NeedGphotosPermission
    }

    private static final String TAG = "ContactEditAvatarHelper";

    @NonNull
    private final Context mContext;
    /**
     * Observers receive the final bitmap through fireOnContactImageSelected; outside code
     * registers through getObservable.
     */
    private SyncObservableDelegate<IContactEditAvatarHelperObserver> mObservers =
            new SyncObservableDelegate<IContactEditAvatarHelperObserver>();

    /**
     * Null until getImageCaptureUri builds one or setImageCaptureUri stores a result URI;
     * clearResources sets it back to null.
     */
    private Uri mImageCaptureUri;

    /**
     * Both names are fixed, so every flow reuses and overwrites the same two files in the pictures
     * subfolder.
     */
    private static final String TEMP_PHOTO_FILE = "BriaTempContactPhoto.jpg";
    private static final String TEMP_CROP_FILE = "CropTemp.jpg";

    // Edge length in pixels of the resulting avatar image
    private static int sImgSize = 350;

    /**
     * Constructor
     *
     * @param context
     */
    public ContactEditAvatarHelper(@NonNull Context context) {

        mContext = context;

    }

    /**
     * getImageCaptureUri
     *
     * @return - the current image URI, or one pointing to the temp photo file if none is set
     */
    public Uri getImageCaptureUri() {

        // Built lazily once and then cached, so later calls return the same URI even if the file
        // was deleted in between; it stays null when external storage is not mounted.
        if (mImageCaptureUri == null) {
            final File tmpFile = getTempFile(false);
            if (tmpFile != null) {
                // From Android N on, a file URI handed to another app fails, so a FileProvider URI
                // is used, with the package name as its authority.
                if (BuildCompat.isAtLeastN()) {
                    mImageCaptureUri = FileProvider.getUriForFile(mContext, mContext.getPackageName(), tmpFile);
                } else {
                    mImageCaptureUri = Uri.fromFile(tmpFile);
                }
            }
        }

        return mImageCaptureUri;
    }

    /**
     * Setter
     *
     * @param uri
     */
    public void setImageCaptureUri(final Uri uri) {
        mImageCaptureUri = uri;
    }

    /**
     * Get a local temp file
     *
     * @param isCropFile
     * @return
     */
    private File getTempFile(boolean isCropFile) {
        // Returning null here makes both URI getters return null.
        if (isExternalStorageMounted()) {
            final IOFactory ioFactory = Factories.getIOFactory();
            final File picturesDir = ioFactory.newFile(mContext.getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES), "BriaImages");
            // mkdir returns false when the folder already exists, and that result is ignored.
            picturesDir.mkdir();

            final File file;

            if (isCropFile) {
                file = ioFactory.newFile(picturesDir, TEMP_CROP_FILE);
            } else {
                file = ioFactory.newFile(picturesDir, TEMP_PHOTO_FILE);
            }

            try {
                // createNewFile does nothing if the file exists; on failure the error is only
                // logged and the File is still returned, so callers always get a path when storage
                // is mounted.
                file.createNewFile();
            } catch (IOException ioe) {
                Log.e(TAG, "create new file " + TEMP_PHOTO_FILE +
                        " was unsuccessful.", ioe);
            }
            return file;
        } else {
            return null;
        }
    }

    /**
     * URI of the temp crop file; a plain file URI when world readable or below Android N,
     * otherwise a FileProvider URI.
     */
    private Uri getCropImageCaptureUri(boolean isWorldReadable) {
        final File tmpFile = getTempFile(true);
        if (tmpFile != null) {
            // Passing true always yields a file URI; onActivityResult reads the crop result
            // through that form.
            return isWorldReadable || !BuildCompat.isAtLeastN() ? Uri.fromFile(tmpFile) : FileProvider.getUriForFile(mContext, mContext.getPackageName(), tmpFile);
        } else {
            return null;
        }
    }

    private boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Clean up temp resources
     */
    private void clearResources() {

        Uri uri;

        try {
            // If building the URI throws a NullPointerException, the cache is reset and no file is
            // deleted.
            uri = getImageCaptureUri();
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.i(TAG, "Failed to get Image Uri");
            setImageCaptureUri(null);
            return;
        }

        if (uri != null && uri.getPath() != null) {

            // Only the temp photo file is deleted, never a picked image the URI points at. The
            // cached URI is then reset so the next call creates a fresh one.
            final File file = Factories.getIOFactory().newFile(getImageCaptureUri().getPath());
            final File tempFile = getTempFile(false);
            // Only a URI whose path equals the temp photo file is deleted, so a picked image
            // stored elsewhere is left in place.
            if (file != null && file.exists() && file.equals(tempFile)) {
                file.delete();
            }
        }

        // Reset in every branch so the next flow starts from a fresh URI.
        setImageCaptureUri(null);
    }

    private void clearCropResources(boolean isWorldReadable) {
        // Resolving the URI goes through getTempFile, which recreates an empty crop file if it is
        // missing, so whenever storage is mounted the exists check passes and the file is deleted.
        final Uri uri = getCropImageCaptureUri(isWorldReadable);
        if (uri != null && uri.getPath() != null) {
            final File cropFile = Factories.getIOFactory().newFile(getCropImageCaptureUri(isWorldReadable).getPath());
            if (cropFile != null && cropFile.exists()) {
                cropFile.delete();
            }
        }
    }

    /**
     * Use the current capture URI and resize it.
     *
     * @return
     */
    private Bitmap getSmallerImage() {
        return getSmallerImage(getImageCaptureUri(), sImgSize);
    }

    /**
     * Resize a given URI if we have to...
     *
     * @param imageUri
     * @param size
     * @return
     */
    private Bitmap getSmallerImage(Uri imageUri, int size) {

        int inSampleSize;
        Bitmap resizedBitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the dimensions; no pixels are allocated.
            options.inJustDecodeBounds = true;
            try (InputStream boundsStream = mContext.getContentResolver()
                    .openInputStream(imageUri)) {
                BitmapFactory.decodeStream(boundsStream, null, options);
            }

            int width = options.outWidth;
            int height = options.outHeight;

            // The longer edge sets the factor; for 1400x1000 and size 350, 1400/350 = 4 gives a
            // 350x250 decode. For 1000x800 the factor is 2, giving 500x400. Images under 350 give
            // 0, which the decoder treats as no subsampling.
            if (width > height) {
                inSampleSize = width / size;
            } else {
                inSampleSize = height / size;
            }

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = inSampleSize;
            // The stream is opened a second time because the bounds pass has already consumed the
            // first one.
            try (InputStream imageStream = mContext
                    .getContentResolver().openInputStream(imageUri)) {
                resizedBitmap = BitmapFactory.decodeStream(imageStream, null, options2);
            }

            return resizedBitmap;
        } catch (Exception e) {
            Log.e(TAG, "getSmallerImage2 could not get smaller image from "
                    + imageUri.getPath() + " error message:" + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Call an image cropping application
     *
     * @return
     */
    private CropResult callCropApplication(@NonNull Activity activity, ClipData clipData) {

        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        // The grant flags apply to the URIs in both the data and the clip data, so the crop app
        // can read the source and write the output.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        final String noCropAppMsg = activity.getString(R.string.tCantFindCropApp);
        List<ResolveInfo> cropApps;
        try {
            // A failing query is reported through CrashInDebug and treated the same as finding no
            // crop app.
            cropApps = activity.getPackageManager().queryIntentActivities(
                    intent, 0);
        } catch (Exception e) {
            CrashInDebug.with(TAG, e);
            Toast.makeText(activity, noCropAppMsg, Toast.LENGTH_SHORT).show();
            return CropResult.NoCropApp;
        }
        int cropAppCount = cropApps.size();

        if (cropAppCount == 0) {
            Toast.makeText(activity, noCropAppMsg, Toast.LENGTH_SHORT).show();
            return CropResult.NoCropApp;
        }

        final Uri uri = getImageCaptureUri();
        final String photoUri = uri.toString();

        intent.setData(uri);

        intent.putExtra("outputX", sImgSize);
        intent.putExtra("outputY", sImgSize);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        // No bitmap comes back in the result intent; the 212 branch of onActivityResult decodes
        // the output file instead.
        intent.putExtra("return-data", false);
        intent.putExtra("crop", "true");
        intent.putExtra("scaleUpIfNeeded", true);
        // The output extra always carries the file-form crop URI, while the clip fallback below
        // uses the FileProvider form from Android N on.
        intent.putExtra("output", getCropImageCaptureUri(true));

        if (clipData != null) {
            intent.setClipData(clipData);
        } else {
            intent.setClipData(ClipData.newRawUri("output", getCropImageCaptureUri(false)));
        }

        if (cropAppCount == 1) {
            final ResolveInfo res = cropApps.get(0);

            final String packageName = res.activityInfo.packageName;

            try {
                // With the single app, a URI under the com.google.android. prefix is only usable
                // if the app's taskAffinity occurs in the URI string or the photos permission is
                // held; otherwise the caller is asked for that permission.
                if (isGooglePhoto(photoUri) && !photoUri.contains(res.activityInfo.taskAffinity) && !checkGphotosPermission(activity)) {
                    Log.e(TAG, "callCropApplication - unexpected case, ask for google photos permission (1). photoUri:" + photoUri + " cropApp:" + res.activityInfo.taskAffinity);
                    return CropResult.NeedGphotosPermission;
                }
                final Intent i = new Intent(intent);
                i.setComponent(new ComponentName(packageName, res.activityInfo.name));
                activity.startActivityForResult(i, 212);
                return CropResult.HasCropApp;
            } catch (Exception e) {
                Log.fail(TAG, "crop app with package name= " + packageName
                        + " do not have permission for crop image");
                Toast.makeText(
                        activity,
                        activity.getString(R.string.tUnknownError),
                        Toast.LENGTH_SHORT).show();
                return CropResult.NoCropApp;
            }

        } else {
            // When this is true, every crop app is offered; otherwise only apps whose taskAffinity
            // appears in the photo URI string remain.
            final boolean includeAll = !isGooglePhoto(photoUri) || checkGphotosPermission(activity);

            final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
            for (final ResolveInfo res : cropApps) {
                if (includeAll || photoUri.contains(res.activityInfo.taskAffinity)) {
                    final CropOption co = new CropOption();
                    co.title = activity
                            .getPackageManager()
                            .getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon = activity.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    co.appIntent = new Intent(intent);
                    co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    cropOptions.add(co);
                }
            }

            // An empty list means the URI has the prefix and no app matched, so the permission is
            // needed.
            if (cropOptions.isEmpty()) {
                final StringBuilder cropAppsLog = new StringBuilder("cropApps:");
                for (final ResolveInfo res : cropApps) {
                    cropAppsLog.append(" ").append(res.activityInfo.taskAffinity).append(";");
                }
                Log.e(TAG, "callCropApplication - unexpected case, ask for google photos permission (" + cropApps.size() + "). photoUri:" + photoUri + " [" + cropAppsLog.toString() + "]");
                return CropResult.NeedGphotosPermission;
            } else if (cropOptions.size() == 1) {
                // Only one crop app qualifies, launch it directly
                activity.startActivityForResult(cropOptions.get(0).appIntent, 212);
            } else {
                // The chooser is built from the base intent, so cropOptions only decides which of
                // the three branches runs; the system lists every matching activity itself.
                final Intent i = new Intent(intent);
                i.setDataAndType(getImageCaptureUri(), "image/*");
                i.putExtra("output", getCropImageCaptureUri(true));
                i.putExtra("return-data", false);
                activity.startActivityForResult(
                        Intent.createChooser(i,
                                mContext.getString(R.string.tChooseCropApp)),
                        212);
            }

            return CropResult.HasCropApp;
        }
    }

    public void onActivityResult(@NonNull Activity activity, final int requestCode, final int resultCode, final Intent i) {

        Log.d(TAG, "respondToIntent, requestCode=" + requestCode
                + " resultCode=" + resultCode);

        switch (requestCode) {

            // For 210 the result intent carries the image URI and may carry clip data, both of
            // which are forwarded to the crop call.
            case 210: {
                if (resultCode == Activity.RESULT_OK) {
                    // Get the image URI
                    setImageCaptureUri(i.getData());
                    // Use this URI in the crop application call
                    final CropResult cropResult = callCropApplication(activity, i.getClipData());
                    // With no crop app, the subsampled original goes straight to the observers and
                    // the temp state is cleared.
                    if (cropResult == CropResult.NoCropApp) {
                        fireOnContactImageSelected(getSmallerImage());
                        clearResources();
                    } else if (cropResult == CropResult.NeedGphotosPermission) {
                        // This exception propagates out of onActivityResult to the host activity.
                        throw new RuntimeException("respondToIntent - unexpected case, need permission com.google.android.apps.photos.permission.GOOGLE_PHOTOS");
                    }
                } else {
                    clearResources();
                }
                break;
            }
            // For 211 the image is expected at the cached capture URI, so only NoCropApp is
            // handled here, and without the result's clip data the crop file URI is used as the
            // clip.
            case 211: {
                if (resultCode == Activity.RESULT_OK) {
                    final CropResult cropResult = callCropApplication(activity, null);
                    if (cropResult == CropResult.NoCropApp) {
                        fireOnContactImageSelected(getSmallerImage());
                        clearResources();
                    }
                } else {
                    clearResources();
                }
                break;
            }
            case 212: {
                if (resultCode == Activity.RESULT_OK) {
                    // Get the smaller version of the cropped image here
                    Bitmap bitmap = getSmallerImage(getCropImageCaptureUri(true), sImgSize);

                    if (bitmap != null) {
                        // A 500x400 decode is scaled to exactly 350x350 without filtering, so
                        // aspect ratio is not kept.
                        if (bitmap.getWidth() != sImgSize) {
                            // If the crop app hasn't complied, resize the bitmap ourselves.
                            Bitmap tempBitmap = bitmap;
                            bitmap = Bitmap.createScaledBitmap(tempBitmap, sImgSize, sImgSize, false);
                            // The width differs, so the scaled bitmap is a new object and the
                            // source can be recycled.
                            tempBitmap.recycle();
                        }
                        // Deliver the avatar after a short delay
                        final Bitmap finalBitmap = bitmap;
                        // The bitmap is already decoded in memory, so clearing the temp files
                        // below before the delayed delivery does not affect it.
                        ThreadExecutors.scheduleForegroundWork(() -> fireOnContactImageSelected(finalBitmap), 700);
                    }
                }
                // Runs on cancel and on decode failure too, so both temp files and the cached URI
                // are cleared whenever request 212 returns.
                clearCropResources(true);
                clearResources();
                break;
            }
        }
    }


    private boolean isGooglePhoto(@NonNull String packageName) {
        // Called with the image URI string despite the parameter name; it is a plain prefix test.
        return packageName.startsWith("content://com.google.android.");
    }

    private boolean checkGphotosPermission(Activity activity) {
        // The result comes from the shared PermissionHandler, queried for this permission string.
        return PermissionHandler.checkPermission(activity, "com.google.android.apps.photos.permission.GOOGLE_PHOTOS");
    }

    // Events
    private void fireOnContactImageSelected(final Bitmap avatar) {

        // Each call asks the delegate to run onContactImageSelected with the same bitmap, which
        // may be null.
        mObservers.notifyObservers(new INotificationAction<IContactEditAvatarHelperObserver>() {
            @Override
            public void execute(IContactEditAvatarHelperObserver observer) {
                observer.onContactImageSelected(avatar);
            }
        });
    }

    /**
     * The delegate itself is returned, so callers register with the same instance that
     * fireOnContactImageSelected notifies.
     */
    public IObservable<IContactEditAvatarHelperObserver> getObservable() {
        return mObservers;
    }
}
