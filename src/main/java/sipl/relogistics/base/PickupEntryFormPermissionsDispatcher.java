/*
 * Gates PickupEntryForm.captureImage behind the CAMERA and WRITE_EXTERNAL_STORAGE permissions.
 * captureImageWithCheck captures at once when both are held, otherwise shows the activity's
 * rationale dialog or asks the system directly. The system's answer returns through the activity's
 * onRequestPermissionsResult into this class, which captures or picks a denied handler.
 */
package sipl.relogistics.base;

import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PickupEntryFormPermissionsDispatcher {

  private static final int REQUEST_CAPTUREIMAGE = 1;

  private static final String[] PERMISSION_CAPTUREIMAGE = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private PickupEntryFormPermissionsDispatcher() {
  }

  static void captureImageWithCheck(PickupEntryForm target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CAPTUREIMAGE)) {
      target.captureImage();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREIMAGE)) {
        target.showRationaleForCamera(new CaptureImagePermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_CAPTUREIMAGE, REQUEST_CAPTUREIMAGE);
      }
    }
  }

  static void onRequestPermissionsResult(PickupEntryForm target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CAPTUREIMAGE:
        // When the app targets an SDK below M, the current permission state is checked instead of
        // grantResults.
        if (target.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CAPTUREIMAGE)) {
          target.showDeniedForCamera();
          break;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.captureImage();
        } else {
          // No rationale after a refusal means the user chose not to be asked again, so settings
          // are offered instead.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CAPTUREIMAGE)) {
            target.showNeverAskForCamera();
          } else {
            target.showDeniedForCamera();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class CaptureImagePermissionRequest implements PermissionRequest {

    /**
     * Weak so a pending rationale dialog doesn't keep a destroyed activity alive; both callbacks
     * do nothing once it's gone.
     */
    private final WeakReference<PickupEntryForm> weakTarget;

    private CaptureImagePermissionRequest(PickupEntryForm target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      PickupEntryForm target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CAPTUREIMAGE, REQUEST_CAPTUREIMAGE);
    }

    @Override
    public void cancel() {
      PickupEntryForm target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForCamera();
    }
  }
}
