/*
 * Shows or hides a container of connection options and relabels the toggle button to match.
 */
package app.normevik;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class ToggleOptionsListener implements View.OnClickListener {
    public final LinearLayout container;
    public final Button toggleButton;

    public ToggleOptionsListener(LinearLayout container, Button toggleButton) {
        this.container = container;
        this.toggleButton = toggleButton;
    }

    @Override
    public final void onClick(View view) {
        // Any state other than VISIBLE counts as hidden, including INVISIBLE, so from that state a
        // click always shows the container.
        boolean hidden = container.getVisibility() != View.VISIBLE;
        container.setVisibility(hidden ? View.VISIBLE : View.GONE);
        toggleButton.setText(hidden ? "Ocultar opções de conexão" : "Opções de conexão");
    }
}
