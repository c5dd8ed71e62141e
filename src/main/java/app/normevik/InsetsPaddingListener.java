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
        PageBuilder pageLayout = layout;
        Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars());
        // Recomputed from the base padding on each dispatch, so repeated insets never accumulate.
        pageLayout.content.setPadding(
                pageLayout.dp(24) + bars.left,
                pageLayout.dp(24) + bars.top,
                pageLayout.dp(24) + bars.right,
                pageLayout.dp(28) + bars.bottom
        );
        // The insets are returned unconsumed, so other views still receive them.
        return windowInsets;
    }
}
