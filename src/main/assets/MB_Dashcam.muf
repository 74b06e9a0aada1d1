PLACEHOLDER FIRMWARE IMAGE - NOT A REAL DASH CAM FIRMWARE.
This file stands in for MB_Dashcam.muf, the firmware image that the app uploads to the
dash cam over FTP (FirmwareFragment). It is plain text, carries no executable content, and
exists only so that the upload, size check and update flow can run against the stand-in
dash cam. Replace it with the real image when building a release.
