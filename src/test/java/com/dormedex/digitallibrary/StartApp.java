/*
 * Runs the launcher activity under Robolectric against a StandInServer from MainActivityTest,
 * waits until the shelf list holds more than one item, then prints the visible view tree and saves
 * a PNG of the decor view. main runs this same test through JUnitCore, so it can be started as a
 * plain program; it exits with 0 or 1. start calls dump to walk the views recursively and
 * distinctColors to judge whether the drawn bitmap is blank. The server is stopped before that
 * judgement can throw.
 */
package com.dormedex.digitallibrary;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stubs.server.StandInServer;

/**
 * Starts the server stand-in and the launcher activity in Robolectric, prints the visible view tree
 * and writes a PNG of the window. Not picked up by `mvn test` (name does not match *Test). Run with
 * `mvn -q test-compile exec:exec@start` (main method below) or `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  public static void main(String[] args) {
    // Runs the single start test with the runner named by @RunWith; each failure's trace goes to
    // stderr, so a non-zero exit shows why.
    Result r = JUnitCore.runClasses(StartApp.class);
    for (Failure f : r.getFailures()) {
      System.err.println(f.getTrace());
    }
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    // Qualifiers must be set before the activity is built so that its resources and window size
    // follow them; an empty property is ignored, the same as a missing one.
    String qualifiers = System.getProperty("demo.qualifiers"); // e.g. w411dp-h891dp-xxhdpi
    if (qualifiers != null && !qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
    StandInServer server = MainActivityTest.startStandIn();
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // let the first run register, sync and fill the shelf; the services it starts run as the system would run them
    androidx.recyclerview.widget.RecyclerView shelf = activity.findViewById(R.id.list_recycler);
    // Waits for an adapter that holds at least two items; the null check covers the time before
    // the adapter is attached.
    MainActivityTest.runUntil(() -> shelf.getAdapter() != null && shelf.getAdapter().getItemCount() > 1);
    ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS); // the splash goes
    View root = activity.getWindow().getDecorView();
    System.out.println("== " + activity.getClass().getName() + "  window " + root.getWidth() + "x" + root.getHeight());
    dump(root, 0);

    // The bitmap takes the decor view's laid-out size, so layout must already have run:
    // createBitmap rejects a zero width or height.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path comes from demo.screenshot and defaults to target/screenshot.png under the working
    // directory. It is made absolute so that getParentFile has a directory to create and the
    // printed path is unambiguous.
    File out = new File(System.getProperty("demo.screenshot", "target/screenshot.png")).getAbsoluteFile();
    out.getParentFile().mkdirs();
    try (OutputStream os = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    int colours = distinctColors(bitmap);
    System.out.println("== screenshot: " + out + " (" + out.length() + " bytes, " + colours + " distinct colours)");
    server.stop();
    // Fewer than three sampled colours counts as a blank render: a plain background plus one other
    // colour still fails.
    if (colours < 3) throw new AssertionError("screenshot looks blank: " + colours + " colours");
  }

  /**
   * Prints one line per visible view, indented two spaces per level: the class name, the resource
   * entry name or hex id, the on-screen rect, and the text for TextViews. A view that is not
   * VISIBLE is skipped together with its whole subtree.
   */
  private static void dump(View v, int depth) {
    if (v.getVisibility() != View.VISIBLE) return;
    Rect r = new Rect();
    v.getGlobalVisibleRect(r);
    StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
    if (v.getId() != View.NO_ID) {
      try {
        sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
      } catch (Resources.NotFoundException e) {
        sb.append(" #0x").append(Integer.toHexString(v.getId()));
      }
    }
    sb.append(' ').append(r.toShortString());
    if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
    System.out.println(sb);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
    }
  }

  /**
   * Samples every fourth pixel in both directions, so a 1080x2400 window is read at 270x600 =
   * 162000 points; a colour found only in unsampled pixels is not counted.
   */
  private static int distinctColors(Bitmap b) {
    java.util.Set<Integer> colors = new java.util.HashSet<>();
    for (int y = 0; y < b.getHeight(); y += 4)
      for (int x = 0; x < b.getWidth(); x += 4) colors.add(b.getPixel(x, y));
    return colors.size();
  }
}
