/*
 * Receives each possible ZXing result point found during a scan.
 */
package me.gall.totalpay.android.plugin.scan.point;

import com.google.zxing.ResultPoint;

public interface PointListener {
    void onPossibleResultPoint(ResultPoint point);
}
