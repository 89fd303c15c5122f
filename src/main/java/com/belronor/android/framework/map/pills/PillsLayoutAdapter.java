package com.belronor.android.framework.map.pills;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.wlex.android.weather.R;
import com.belronor.android.framework.app.settings.ui.MapCarouselButtonSettings;

import java.util.List;

/**
 * Shows one pill per model followed by a single trailing "add" footer, so positions run one past
 * the model list.
 */
public class PillsLayoutAdapter extends RecyclerView.Adapter {
    private List<? extends MapCarouselButtonSettings> modelList;

    private OnItemClickListener listener;
    private int selectedPosition;

    public PillsLayoutAdapter(List<? extends MapCarouselButtonSettings> models, int selectedPos, OnItemClickListener lis) {
        modelList = models;
        listener = lis;
        selectedPosition = selectedPos;
    }

    /**
     * Only stores the position; the caller must trigger a rebind to refresh the pills.
     */
    public void setSelectedPosition(int selectedPos) {
        selectedPosition = selectedPos;
    }

    public List<? extends MapCarouselButtonSettings> getCurrentListItems() {
        return modelList;
    }

    public void updateListItems(List<? extends MapCarouselButtonSettings> models) {
        modelList = models;
        notifyDataSetChanged();
    }


    /**
     * The footer is the position just past the last model.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == modelList.size()) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != 1) {
            CustomPillView itemView = new CustomPillView(parent.getContext());
            return new ItemViewHolder(itemView);
        } else {
            View footerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pill_add_button, parent, false);
            return new FooterViewHolder(footerView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            MapCarouselButtonSettings model = modelList.get(position);
            ((ItemViewHolder) holder).bind(model, position);
        } else if (holder instanceof FooterViewHolder) {
        }
    }

    /**
     * The extra slot is the footer, present even when the list is empty.
     */
    @Override
    public int getItemCount() {
        return modelList.size() + 1;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        CustomPillView capsuleView;

        ItemViewHolder(CustomPillView itemView) {
            super(itemView);
            capsuleView = itemView;
            capsuleView.setOnClickListener(view -> {
                // The old position is refreshed before it is replaced so both pills rebind with
                // the new selection.
                notifyItemChanged(selectedPosition); // Update the previously selected item
                // Can be NO_POSITION while the adapter is changing, in which case the listener
                // call below is skipped.
                selectedPosition = getBindingAdapterPosition();
                // Update the newly selected item
                notifyItemChanged(selectedPosition);
                if (listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(modelList.get(getBindingAdapterPosition()), false, false);
                }
            });
            capsuleView.rightLayout.setOnClickListener(view -> {
                // Like the pill click, skipped without a listener or while the adapter is changing.
                if (listener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(modelList.get(getBindingAdapterPosition()), true, false);
                }
            });
        }

        /**
         * A display name of "map_button_local_radar" is treated as not yet resolved, so progress
         * is shown in place of the text.
         */
        void bind(MapCarouselButtonSettings settings, int position) {
            // A recycled view may have been a disabled local radar pill.
            capsuleView.setEnabled(true);
            if (settings.getType().equals("custom") || settings.getType().equals("special")) {
                if (settings.getName(null).equals("map_button_local_radar")) {
                    capsuleView.showProgressAndHideButton(true);
                } else {
                    capsuleView.showProgressAndHideButton(false);
                    capsuleView.setCapsuleText(settings.getName(null));
                }
            } else if (settings.getButtonId().equals("local_radar")) {
                // Setting the view disabled here makes setSelectedState below pick the disabled
                // style when this pill is unselected.
                if (!settings.isEnabled()) {
                    // A disabled local radar button gets the disabled capsule background
                    capsuleView.setEnabled(false);
                    capsuleView.setBackgroundResource(R.drawable.capsule_disabled);
                }
                String localRadarButtonText = settings.getName(null);
                if (localRadarButtonText.equals("map_button_local_radar")) {
                    capsuleView.showProgressAndHideButton(true);
                } else {
                    capsuleView.showProgressAndHideButton(false);
                    if (!settings.isEnabled()) {
                        String text = localRadarButtonText + " (Offline)";
                        capsuleView.setCapsuleText(text);
                    } else {
                        capsuleView.setCapsuleText(localRadarButtonText);
                    }
                }
            } else if (!settings.getButtonId().equals("local_radar")) {
                capsuleView.showProgressAndHideButton(false);
                capsuleView.setCapsuleText(settings.getName(capsuleView.getContext()));
            }


            capsuleView.setRightLayoutVisibility(settings.getType());
            // Runs last so the selection styling wins over the background set above.
            capsuleView.setSelectedState(selectedPosition == position);
        }
    }


    class FooterViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView addIcon;

        public FooterViewHolder(View itemView) {
            super(itemView);
            addIcon = itemView.findViewById(R.id.add_icon);
            // Reports the last model with fromAddButton true, or null with an empty model list.
            addIcon.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onItemClick(modelList.isEmpty() ? null : modelList.get(modelList.size() - 1), false, true);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(MapCarouselButtonSettings model, Boolean isEditClicked, Boolean fromAddButton);
    }
}
