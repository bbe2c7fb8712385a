package com.dornevia.whitebox.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.TextView;

import com.dornevia.whitebox.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {

    private Utils() {
    }

    /**
     * Fills the OEM placeholders {box_name}, {boxes_name} and {system_name} with the brand's names
     * from the string resources.
     */
    private static String replaceOEMString(Context context, String text) {
        return text.replace("{box_name}", context.getString(R.string.box_name))
                .replace("{boxes_name}", context.getString(R.string.boxes_name))
                .replace("{system_name}", context.getString(R.string.system_name));
    }

    public static String replaceOEMString(Context context, int resId) {
        return replaceOEMString(context, context.getString(resId));
    }

    /**
     * Replaces the placeholders in the text the view holds now, e.g. the one from its layout.
     */
    public static void replaceOEMString(Context context, TextView textView) {
        textView.setText(replaceOEMString(context, textView.getText().toString()));
    }

    /**
     * Null or empty input fails before the pattern is applied.
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Rounds half up to the given decimal places, e.g. 20.25 to one place gives 20.3.
     */
    public static double round(Double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
