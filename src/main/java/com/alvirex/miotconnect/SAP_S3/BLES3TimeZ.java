package com.alvirex.miotconnect.SAP_S3;

import com.alvirex.miotconnect.DeviceScreenActivity;

/**
 * Opened from S3PlugUI; its own feature is not part of this project.
 */
public class BLES3TimeZ extends DeviceScreenActivity {
}
