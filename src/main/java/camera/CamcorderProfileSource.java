/*
 * Lookup of camcorder profiles by camera id and quality level.
 */
package camera;

import android.media.CamcorderProfile;

public interface CamcorderProfileSource {
    boolean hasCamcorderProfile(int cameraId, int quality);

    CamcorderProfile getCamcorderProfile(int cameraId, int quality);
}
