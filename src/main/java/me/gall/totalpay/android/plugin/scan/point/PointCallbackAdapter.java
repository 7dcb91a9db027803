/*
 * Adapts ZXing's result-point callback to a PointListener: each possible result point ZXing
 * reports is passed unchanged to the delegate given at construction.
 */
package me.gall.totalpay.android.plugin.scan.point;

import com.google.zxing.ResultPoint;

/**
 * 为ZXing的回调转成点监听器
 *
 */
public final class PointCallbackAdapter implements com.google.zxing.ResultPointCallback {
  
  private final PointListener delegate;
  
  public PointCallbackAdapter( final PointListener delegate ) {
    this.delegate = delegate;
  }

  @Override
  public void foundPossibleResultPoint( final ResultPoint point ) {
    delegate.onPossibleResultPoint( point );
  }
  

  
}
