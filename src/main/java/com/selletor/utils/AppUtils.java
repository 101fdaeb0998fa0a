/*
 * Stateless helpers that colour text, tint an edit field, and open an app's system settings screen
 * or its launch activity.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

public class AppUtils {
    public static CharSequence styledTitle(Context context, String text, int color) {
        SpannableString styled = new SpannableString(text);
        // The span covers the whole text, and its exclusive ends keep text inserted at either end
        // uncoloured.
        styled.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    public static CharSequence tintText(Context context, String text, int color) {
        // Gives the same result as styledTitle.
        return styledTitle(context, text, color);
    }

    public static void tintEditText(EditText editText, int color) {
        editText.setTextColor(color);
        // Sets both the text colour and the background tint, which recolours the field's
        // underline.
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
    }

    public static void openAppSettings(String packageName, Context context) {
        // Builds a "package:" URI, such as package:com.example.maps, for the app details screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        context.startActivity(intent);
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launch activity gives null, and then nothing is started.
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
