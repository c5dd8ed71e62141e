/*
 * Keeps the page content clear of the system bars by adding their insets to PageBuilder's base
 * padding: 24 dp on the sides and top, and 28 dp at the bottom.
 */
package app.normevik;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final PageBuilder layout;

    public InsetsPaddingListener(PageBuilder layout) {
        this.layout = layout;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars());
        layout.content.setPadding(
                layout.dp(24) + bars.left,
                layout.dp(24) + bars.top,
                layout.dp(24) + bars.right,
                layout.dp(28) + bars.bottom
        );
        // The insets are returned unchanged, so other views still receive them.
        return windowInsets;
    }
}
