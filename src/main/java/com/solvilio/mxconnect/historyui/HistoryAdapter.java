/*
 * Shows history events as rows in a RecyclerView, with at most one row expanded at a time to
 * reveal its details. onCreateViewHolder inflates a row and caches three colors; onBindViewHolder
 * sets the expanded state and chevron, then passes the event, serial filter and colors to
 * EventViewHolder.bind. A row whose device serial equals the filter gets the transparent
 * background and every other row gets grey. setEvents, setSerialFilter and row clicks each change
 * adapter state and then call notifyDataSetChanged, so every visible row is rebound.
 */
package com.solvilio.mxconnect.historyui;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilio.mxconnect.R;
import com.solvilio.mxconnect.history.model.HistoryEvent;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying the list of Update History events.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.EventViewHolder> {

    /**
     * Rows appear in the order of this list; setEvents stores the caller's list reference as is,
     * so ordering is up to the caller.
     */
    private List<HistoryEvent> events = new ArrayList<>();
    /**
     * Serial number whose rows keep a transparent background; when null, no row matches and every
     * row is drawn grey.
     */
    private String serialNumberFilter;
    /**
     * Adapter position of the only expanded row, or -1 when every row is collapsed.
     */
    private int expandedPosition = -1;
    /**
     * These colors are zero until the first holder is created; bind only runs on holders from
     * onCreateViewHolder, so it always receives resolved values.
     */
    private int accentColor;
    private int transparentColor;
    private int greyColor;

    /**
     * Clicking the expanded row collapses everything, and clicking any other row makes it the only
     * expanded one: with row 2 expanded, a click on row 5 sets 5, and a second click on 5 sets -1.
     * The full rebind is what collapses the previously expanded row.
     */
    private void toggleExpanded(int position, boolean expanded, View view) {
        expandedPosition = expanded ? -1 : position;
        notifyDataSetChanged();
    }

    /**
     * A view holder to hold the history item views
     */
    static class EventViewHolder extends RecyclerView.ViewHolder {

        private ImageView chevronView;
        private LinearLayout detailsLayout;
        private TextView eventTypeView;
        private TextView dateTimeView;
        private TextView firmwareVersionView;
        private TextView serialNumberView;
        /**
         * This field shadows RecyclerView.ViewHolder.itemView but holds the same root view passed
         * to the constructor.
         */
        private View itemView;
        private TextView additionalInfoView;

        /**
         * Create a view holder object which contains references to the subviews of the history items.
         * @param itemView the parent view of the history item
         */
        EventViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            eventTypeView = itemView.findViewById(R.id.eventTypeTv);
            dateTimeView = itemView.findViewById(R.id.dateTimeTv);
            chevronView = itemView.findViewById(R.id.chevronIv);
            detailsLayout = itemView.findViewById(R.id.detailsLL);
            additionalInfoView = itemView.findViewById(R.id.additionalInfoTv);
            firmwareVersionView = itemView.findViewById(R.id.firmwareVersionTv);
            serialNumberView = itemView.findViewById(R.id.serialNumberTv);
        }

        /**
         * Finds specific pre-defined titles listed in HistoryEvent.ADDITIONAL_INFO_TITLES and formats
         * each title by setting the font weight to bold and the color to the given color
         * @param additionalInfo the string returned by HistoryEvent.describeAdditionalInfo and wherein the
         *                       titles should appear
         * @param color the color to use for the title text
         * @return An additional info string with titles appropriately formatted
         */

        private Spannable highlightTitles(String additionalInfo, int color) {
            Spannable textToBeHighlighted = new SpannableString(additionalInfo);
            // Each title found gets a colour span and a bold span over the same range, so the two
            // styles always cover identical characters.
            for (String title: HistoryEvent.ADDITIONAL_INFO_TITLES) {
                if (additionalInfo.contains(title)){
                    // indexOf finds only the first occurrence, so a title that appears twice is
                    // styled once; for example, a 7-character title at index 12 is styled over 12
                    // to 19.
                    int startIndex = additionalInfo.indexOf(title);
                    textToBeHighlighted.setSpan(new ForegroundColorSpan(color),
                            startIndex, startIndex + (title.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textToBeHighlighted.setSpan(new StyleSpan(Typeface.BOLD),
                            startIndex, startIndex + (title.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return textToBeHighlighted;
        }

        void bind(@NonNull final HistoryEvent event, final String serialNumberFilter, int accentColor,
                  int transparentColor, int greyColor) {
            final String historyEventLabel = HistoryEventLabels.labelFor(event.getHistoryEventType());
            eventTypeView.setText(historyEventLabel);
            // The filter is compared with equals, so the match is exact and case-sensitive, and an
            // event with a null serial never matches.
            if (serialNumberFilter != null && serialNumberFilter.equals(event.getDeviceSerial())) {
                itemView.setBackgroundColor(transparentColor);
            } else {
                itemView.setBackgroundColor(greyColor);
            }

            // The timestamp uses the device locale's medium date-time style, so the displayed text
            // varies with locale.
            String dateString = event.getDateTime().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM));
            dateTimeView.setText(dateString);

            String firmwareVersionString = event.getFirmwareVersion();
            firmwareVersionView.setText(firmwareVersionString);

            String serialNumberString = event.getDeviceSerial();
            serialNumberView.setText(serialNumberString);

            String additionalInfo = event.describeAdditionalInfo();
            // Rows without additional info use GONE rather than clearing the text alone, so
            // recycled holders do not keep the space or the text of an earlier event.
            if (additionalInfo != null && !additionalInfo.isEmpty()){
                additionalInfoView.setText(highlightTitles(additionalInfo, accentColor));
                additionalInfoView.setVisibility(View.VISIBLE);
            } else {
                additionalInfoView.setText("");
                additionalInfoView.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Colors are resolved from the parent's context when a holder is created. They are kept in
        // fields so onBindViewHolder can pass them to bind.
        accentColor = androidx.core.content.ContextCompat.getColor(viewGroup.getContext(), R.color.solvilio_blue);
        transparentColor = androidx.core.content.ContextCompat.getColor(viewGroup.getContext(), R.color.transparent);
        greyColor = androidx.core.content.ContextCompat.getColor(viewGroup.getContext(), R.color.lighter_grey);

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.history_item, viewGroup, false);

        return new EventViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        // Details show only for the row matching expandedPosition, and every bind resets
        // visibility, so recycled holders never keep an earlier row's expanded state.
        boolean isExpanded = position == expandedPosition;
        holder.detailsLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        // The listener captures this bind's position and expanded flag; since every change
        // triggers a full rebind, the captured values are refreshed before the next click.
        holder.itemView.setOnClickListener(v -> {
            toggleExpanded(position, isExpanded ,v);
        });

        if ( isExpanded ) {
            holder.chevronView.setImageResource(R.drawable.ic_chevron_up);
        } else {
            holder.chevronView.setImageResource(R.drawable.ic_chevron_down);
        }

        // position ranges from 0 to getItemCount() - 1, which is events.size() - 1.
        final HistoryEvent event = events.get(position);

        holder.bind(event, serialNumberFilter, accentColor, transparentColor, greyColor);
    }

    /**
     * Changing the filter only alters row backgrounds, but a full rebind is needed because any row
     * may change between grey and transparent.
     */
    void setSerialFilter(String serialNumberFilter) {
        this.serialNumberFilter = serialNumberFilter;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * A null list would make getItemCount throw; HistoryFragment only passes a non-null sorted
     * copy.
     */
    void setEvents(List<HistoryEvent> events) {
        this.events = events;
        notifyDataSetChanged();
    }

}
