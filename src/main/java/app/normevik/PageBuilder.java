/*
 * Builds a themed, scrolling single-column page and installs it as the activity's content view.
 * The constructor picks light or dark colors, wraps a vertical LinearLayout in a ScrollView, and
 * colors the system bars to match. On Android 15 and later it also pads the content for system bar
 * insets. The add methods then append styled views to that column in call order, and dp converts
 * every size from density-independent pixels.
 */
package app.normevik;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normevik.mobile.R;

public final class PageBuilder {
    public final Activity activity;
    public final boolean dark;
    public final int textColor;
    public final int secondaryTextColor;
    public final int backgroundColor;
    public final int borderColor;
    /**
     * This is the column every add method appends to, and InsetsPaddingListener also resets its
     * padding.
     */
    public final LinearLayout content;

    public PageBuilder(Activity activity, boolean dark) {
        this.activity = activity; this.dark = dark;
        // All colors are fixed here from the dark flag, so a page cannot change theme after
        // construction.
        textColor = Color.parseColor(dark ? "#EEF2F0" : "#18231E");
        secondaryTextColor = Color.parseColor(dark ? "#A2ADA6" : "#59645B");
        backgroundColor = Color.parseColor(dark ? "#101713" : "#F3F2EC");
        borderColor = Color.parseColor(dark ? "#35443B" : "#CDD2C9");
        ScrollView scroll = new ScrollView(activity);
        // Filling the viewport lets the column stretch to the full screen height when its content
        // is shorter.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(backgroundColor);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // These are the base padding values. InsetsPaddingListener repeats them plus the insets,
        // so both places must change together.
        content.setPadding(dp(24), dp(24), dp(24), dp(28));
        scroll.addView(content);
        // Replaces whatever content view the activity had before.
        activity.setContentView(scroll);
        activity.getWindow().setStatusBarColor(backgroundColor);
        activity.getWindow().setNavigationBarColor(backgroundColor);
        // Dark status bar icons on the light theme.
        int appearance = dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // setSystemUiVisibility replaces every flag, so on the dark theme this also clears the
        // light-status-bar flag.
        activity.getWindow().getDecorView().setSystemUiVisibility(appearance);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Add the reported system bar insets to the page padding.
            content.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this));
        }
    }

    public final TextView addText(String value, int size, boolean secondary) {
        // The label is returned so the caller can change its text later.
        TextView label = createText(value, size, secondary); content.addView(label); return label;
    }

    public final void addHeader() {
        // The header row is a 36 dp logo followed by the bold app name, both centered vertically.
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity); logo.setImageResource(R.drawable.ic_normevik);
        row.addView(logo, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView name = createText("NormeVik", 24, false); name.setTypeface(null, android.graphics.Typeface.BOLD);
        name.setPadding(dp(12), 0, 0, 0); row.addView(name); content.addView(row);
    }

    public final Button addButton(String text, boolean primary) {
        Button button = new Button(activity); button.setText(text); button.setAllCaps(false);
        button.setTextSize(15); button.setMinHeight(dp(50));
        // Primary buttons get an inverted fill and text color, while secondary buttons reuse the
        // page background with a 1 dp border.
        button.setTextColor(primary ? Color.parseColor(dark ? "#10241D" : "#F3F2EC") : textColor);
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? Color.parseColor(dark ? "#62E3B1" : "#18231E") : backgroundColor);
        background.setCornerRadius(dp(4)); if (!primary) background.setStroke(dp(1), borderColor);
        button.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each button spans the full width with 10 dp of space above it.
        params.topMargin = dp(10); content.addView(button, params); return button;
    }

    public final void addDivider() {
        View line = new View(activity); line.setBackgroundColor(borderColor);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        // The 1 dp line gets 22 dp of space above and below.
        params.topMargin = params.bottomMargin = dp(22); content.addView(line, params);
    }

    public final EditText addInput(String description, int type) {
        // type is used as an InputType value exactly as given. No hint is set, so the description
        // serves only as the accessibility label.
        EditText input = new EditText(activity); input.setContentDescription(description); input.setInputType(type);
        input.setSingleLine(true); input.setTextSize(16); input.setTextColor(textColor); input.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable background = new GradientDrawable(); background.setColor(Color.parseColor(dark ? "#18231E" : "#FFFFFF"));
        background.setCornerRadius(dp(4)); background.setStroke(dp(1), borderColor); input.setBackground(background); content.addView(input); return input;
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 24 dp gives 66 and 1 dp gives 3.
     */
    public final int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    public final TextView createText(String value, int size, boolean secondary) {
        TextView label = new TextView(activity); label.setText(value); label.setTextSize(size);
        // Adds 3 dp of extra line spacing with a multiplier of 1, plus 10 dp of padding above and
        // below each label.
        label.setTextColor(secondary ? secondaryTextColor : textColor); label.setLineSpacing(dp(3), 1);
        label.setPadding(0, dp(10), 0, dp(10)); return label;
    }
}
