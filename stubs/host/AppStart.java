/*
 * Runs as one Robolectric test. start() resolves the first intent through the package manager,
 * then loops Device.start, show and Device.nextStarted until no intent is left or one leaves the
 * app. show numbers each screen through the screen field, which also names the saved PNG files.
 * print walks the view tree, and save lays out a view that has no size at 480 wide before drawing
 * it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: launches the app under Robolectric as the device would, either from the
 * launcher or, given -Durl=..., with the VIEW intent that the manifest routes to an activity. It
 * follows the activities that the app starts, and prints what each screen shows and saves a
 * screenshot of it under target/screens/. Intents for other apps are printed, not answered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private int screen = 0;

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url");
        Intent intent;
        if (url == null || url.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        if (target == null) {
            System.out.println("No activity of the app handles " + intent);
            return;
        }
        intent.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        while (intent != null) {
            Activity activity = Device.start(intent);
            show(activity);
            intent = Device.nextStarted(activity);
            if (intent != null && (intent.getComponent() == null
                    || !context.getPackageName().equals(intent.getComponent().getPackageName()))) {
                System.out.println("== The app hands over to another app: " + intent
                        + (intent.getExtras() == null ? "" : " extras " + intent.getExtras().keySet()));
                intent = null;
            }
        }
    }

    private void show(Activity activity) throws IOException {
        screen++;
        String name = activity.getClass().getSimpleName();
        System.out.println("== Screen " + screen + ": " + name + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        save(root, screen + "-" + name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  Dialog:");
            if (dialog instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                System.out.println("    " + title + ": " + message);
            }
            print(dialog.getWindow().getDecorView(), "    ");
            save(dialog.getWindow().getDecorView(), screen + "-" + name + "-dialog");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + text);
            }
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println(indent + "[image] " + view.getContentDescription());
        }
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(View view, String name) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot " + file.getPath() + ")");
    }
}
