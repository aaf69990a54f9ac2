/*
 * Thin static wrappers over typed Android platform calls: reading intent and bundle extras with an
 * explicit class, building package-manager flag objects, configuring ImageReader and
 * SurfaceControl builders, and acting on views and back dispatchers. No method holds state and
 * each makes one call on its argument, so the caller controls order; the ImageReader setters only
 * take effect on a builder from f before that builder is built.
 */
package com.zalvevio.permissionhandler;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.dexterous.flutterlocalnotifications.ForegroundServiceStartParameter;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class b {
  /**
   * Reads the chosen-component extra as a ComponentName; the typed lookup yields null when the
   * extra is absent or of another class.
   */
  public static Object v(Intent intent) {
    return intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
  }

  public static Object j(Intent intent) {
    return intent.getParcelableExtra("notification", Notification.class);
  }

  /**
   * Accepts any Parcelable element type, so callers cast the elements of the "selectedItems" list
   * themselves.
   */
  public static ArrayList k(Bundle args) {
    return args.getParcelableArrayList("selectedItems", Parcelable.class);
  }

  /**
   * The key is the parameter class's full name, and the value comes back only if it is a
   * ForegroundServiceStartParameter.
   */
  public static Serializable i(Intent intent) {
    return intent.getSerializableExtra(
        "com.dexterous.flutterlocalnotifications.ForegroundServiceStartParameter",
        ForegroundServiceStartParameter.class
    );
  }

  /**
   * Requests application info including its meta-data bundle.
   */
  public static PackageManager.ApplicationInfoFlags c() {
    return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
  }

  public static PackageManager.ResolveInfoFlags d() {
    // Zero flags gives the default resolve query; u instead keeps only activities that accept the
    // default category.
    return PackageManager.ResolveInfoFlags.of(0);
  }

  public static PackageManager.ResolveInfoFlags u() {
    return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY);
  }

  /**
   * Starts a builder of the given size; x, y, o and w then set usage, image count and format on
   * it.
   */
  public static ImageReader.Builder f(int width, int height) {
    return new ImageReader.Builder(width, height);
  }

  public static void x(ImageReader.Builder builder) {
    builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
  }

  public static void y(ImageReader.Builder builder) {
    // Caps the images held at once at 4; o sets 7 instead, and whichever setter runs last wins.
    builder.setMaxImages(4);
  }

  public static void o(ImageReader.Builder builder) {
    builder.setMaxImages(7);
  }

  public static void w(ImageReader.Builder builder) {
    // PRIVATE leaves the pixel layout device-defined, so images are not read on the CPU.
    builder.setImageFormat(ImageFormat.PRIVATE);
  }

  public static void p(SurfaceControl.Builder builder) {
    // Makes the surface visible as soon as it is created.
    builder.setHidden(false);
  }

  public static void q(SurfaceControl.Transaction transaction, SurfaceControl surface,
      Rect crop) {
    // The crop takes effect only when the caller applies the transaction.
    transaction.setCrop(surface, crop);
  }

  public static void n(SyncFence fence) {
    // Blocks the calling thread until the fence signals, with no timeout.
    fence.awaitForever();
  }

  public static void r(View view) {
    view.setAutoHandwritingEnabled(false);
  }

  public static void t(OnBackInvokedDispatcher dispatcher,
      OnBackInvokedCallback callback) {
    // At default priority, callbacks registered with a higher priority receive the back event
    // first.
    dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
  }

  public static void m() {}
}
