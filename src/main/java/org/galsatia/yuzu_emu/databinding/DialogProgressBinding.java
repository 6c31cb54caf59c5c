/*
 * Inflates the dialog_progress layout and exposes its progress bar and its status and title texts
 * through one binding, whose root is the inflated LinearLayout.
 */
package org.galsatia.yuzu_emu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import club.nordalix.mobile.R;

import androidx.viewbinding.ViewBindings;

public final class DialogProgressBinding implements ViewBinding {
    public final LinearLayout rootView;

    public final ProgressBar progressBar;

    public final TextView status;

    public final TextView title;

    public DialogProgressBinding(LinearLayout rootView, ProgressBar progressBar, TextView status, TextView title) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.status = status;
        this.title = title;
    }

    /**
     * Inflates with no parent and without attaching, then looks up progress_bar, status and title
     * in that order. i tracks the id being checked, so the exception names the first missing view,
     * for example status when the bar exists but status does not.
     */
    public static DialogProgressBinding inflate(LayoutInflater layoutInflater) {
        View inflate = layoutInflater.inflate(R.layout.dialog_progress, null, false);
        // The cast requires the layout's top view to be a LinearLayout.
        LinearLayout root = (LinearLayout) inflate;
        int i = R.id.progress_bar;
        ProgressBar progressBar = ViewBindings.findChildViewById(inflate, R.id.progress_bar);
        if (progressBar != null) {
            i = R.id.status;
            TextView status = ViewBindings.findChildViewById(inflate, R.id.status);
            if (status != null) {
                i = R.id.title;
                TextView title = ViewBindings.findChildViewById(inflate, R.id.title);
                if (title != null) {
                    return new DialogProgressBinding(root, progressBar, status, title);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
    }

    @Override
    public final View getRoot() {
        return this.rootView;
    }
}
