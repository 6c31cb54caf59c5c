/*
 * Supplies RecyclerView rows in one of two modes, fixed by which constructor is used. The
 * three-argument constructor sets kind 0 and keeps the activity. The two-argument constructor sets
 * kind 1 and stores the row list itself in the activityOrRows field. In kind 0 every row becomes a
 * home option card; in kind 1 getItemViewType reads the stored list and onCreateViewHolder picks a
 * layout by the resulting type. Each layout's child views are looked up one at a time and bundled
 * into a holder object handed to a view holder.
 */
package org.galsatia.yuzu_emu.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import club.nordalix.mobile.R;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;


import org.galsatia.yuzu_emu.databinding.CardHomeOptionBinding;
import org.galsatia.yuzu_emu.databinding.CardInstallableIconBinding;
import org.galsatia.yuzu_emu.databinding.ItemReleaseBinding;
import org.galsatia.yuzu_emu.model.GameProperty;
import org.galsatia.yuzu_emu.model.SubmenuProperty;

public final class HomeSettingAdapter extends ListAdapter {
    // 0: home option cards, 1: game property list held in activityOrRows
    public final int adapterKind;
    /**
     * Holds an AppCompatActivity in kind 0 but the ArrayList of rows in kind 1, so any code that
     * casts it must check adapterKind first.
     */
    public final Object activityOrRows;
    public final LifecycleOwner viewLifecycle;

    /**
     * Kind 0 constructor: the list goes to the superclass, and getItemViewType defers to the
     * superclass for every position.
     */
    public HomeSettingAdapter(AppCompatActivity activity, LifecycleOwner viewLifecycle, List list) {
        super(list);
        this.adapterKind = 0;
        this.activityOrRows = activity;
        this.viewLifecycle = viewLifecycle;
    }

    @Override
    public int getItemViewType(int position) {
        switch (adapterKind) {
            case 1:
                // Example: for the list [SubmenuProperty, plain GameProperty], positions 0 and 1
                // get types 0 and 1. A non-GameProperty element makes the cast throw; a null
                // element passes the cast and counts as type 1.
                return !((GameProperty) ((ArrayList) activityOrRows).get(position) instanceof SubmenuProperty) ? 1 : 0;
            default:
                return super.getItemViewType(position);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (adapterKind) {
            // viewType is ignored here, so every row in kind 0 gets the option card.
            case 0: {
                View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_home_option, parent, false);
                MaterialCardView root = (MaterialCardView) inflate;
                // i always holds the id about to be looked up, so when a lookup returns null the
                // exception below names the first view that was missing.
                int i = R.id.option_description;
                MaterialTextView optionDescription = ViewBindings.findChildViewById(inflate, R.id.option_description);
                if (optionDescription != null) {
                    i = R.id.option_detail;
                    MaterialTextView optionDetail = ViewBindings.findChildViewById(inflate, R.id.option_detail);
                    if (optionDetail != null) {
                        i = R.id.option_icon;
                        ImageView optionIcon = ViewBindings.findChildViewById(inflate, R.id.option_icon);
                        if (optionIcon != null) {
                            i = R.id.option_layout;
                            LinearLayout optionLayout = ViewBindings.findChildViewById(inflate, R.id.option_layout);
                            if (optionLayout != null) {
                                i = R.id.option_title;
                                MaterialTextView optionTitle = ViewBindings.findChildViewById(inflate, R.id.option_title);
                                if (optionTitle != null) {
                                    // Bundles the card root with description, detail, icon and
                                    // title; optionLayout is only checked for presence and is not
                                    // passed on.
                                    CardHomeOptionBinding optionCardViews = new CardHomeOptionBinding(root, optionDescription, optionDetail, optionIcon, optionTitle, 7);
                                    return new AddonAdapter.AddonViewHolder(this, optionCardViews, 5);
                                }
                            }
                        }
                    }
                }
                // Reached only when one of the five lookups failed. For example, if option_detail
                // is absent, i still equals R.id.option_detail and its resource name ends the
                // message.
                throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
            }
            // Covers kind 1 and any kind other than 0. Here viewType comes from getItemViewType: 0
            // marks a SubmenuProperty row and 1 marks any other property.
            default: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType != 0) {
                    View inflate = inflater.inflate(R.layout.card_installable_icon, parent, false);
                    int i = R.id.button_export;
                    Button buttonExport = ViewBindings.findChildViewById(inflate, R.id.button_export);
                    if (buttonExport != null) {
                        i = R.id.button_install;
                        Button buttonInstall = ViewBindings.findChildViewById(inflate, R.id.button_install);
                        if (buttonInstall != null) {
                            i = R.id.description;
                            MaterialTextView description = ViewBindings.findChildViewById(inflate, R.id.description);
                            if (description != null) {
                                i = R.id.icon;
                                ImageView icon = ViewBindings.findChildViewById(inflate, R.id.icon);
                                if (icon != null) {
                                    i = R.id.title;
                                    MaterialTextView title = ViewBindings.findChildViewById(inflate, R.id.title);
                                    if (title != null) {
                                        MaterialCardView root = (MaterialCardView) inflate;
                                        // Bundles the card root with both buttons, the
                                        // description, the icon and the title.
                                        CardInstallableIconBinding installableViews = new CardInstallableIconBinding(root, buttonExport, buttonInstall, description, icon, title, 5);
                                        return new AppletAdapter.AppletViewHolder(installableViews, 1);
                                    }
                                }
                            }
                        }
                    }
                    throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
                }
                // SubmenuProperty rows (type 0) use the release item binding, inflated against
                // parent.
                ItemReleaseBinding binding = ItemReleaseBinding.inflate(inflater, parent);
                return new AddonAdapter.AddonViewHolder(this, binding, 4);
            }
        }
    }

    /**
     * Kind 1 constructor: the same list goes both to the superclass and into activityOrRows, which
     * getItemViewType later indexes by position.
     */
    public HomeSettingAdapter(LifecycleOwner viewLifecycle, ArrayList list) {
        super(list);
        this.adapterKind = 1;
        this.viewLifecycle = viewLifecycle;
        this.activityOrRows = list;
    }
}
