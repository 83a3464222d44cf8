/*
 * RecyclerView adapter listing currency-rate rows, each with a currency text, a rate text and a
 * country flag. onCreateViewHolder inflates the row layout and the ViewHolder caches its three
 * views and listens for taps on the whole row. onBindViewHolder copies the RateMapItem at the
 * bound position into those views, looking the flag drawable up from the item's country code. Taps
 * are forwarded with the adapter position to the listener given to setClickListener. The
 * constructor keeps the caller's list itself, so later changes to it show once the owner notifies
 * the adapter.
 */
package com.privorix.PrivoRix.Extras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;
import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

import java.util.ArrayList;

public class RateRecyclerView extends RecyclerView.Adapter<RateRecyclerView.ViewHolder> {

    private ArrayList<RateMapItem> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context = null;

    // data is passed into the constructor
    public RateRecyclerView(Context context, ArrayList<RateMapItem> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.home_rate_layout, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the texts in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // With an empty list nothing is bound, and getItemCount reports zero rows anyway.
        if (mData != null && mData.size() > 0) {
            // The bottom text gets the currencies string and the top text gets the rate.
            holder.textBottom.setText(mData.get(position).currencies);
            holder.textTop.setText(mData.get(position).rate);
            holder.flag.setImageDrawable(Utility.Formatting.GetDrawableFlag(context, mData.get(position).countryCode));
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MaterialTextView textBottom;
        MaterialTextView textTop;
        ImageView flag;

        ViewHolder(View itemView) {
            super(itemView);
            textTop = itemView.findViewById(R.id.HomeRateTextTop);
            textBottom = itemView.findViewById(R.id.HomeRateTextBottom);
            flag = (ImageView) itemView.findViewById(R.id.HomeRateFlag);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // With no listener set the tap is ignored. The position can be
            // RecyclerView.NO_POSITION (-1) while the row is being removed.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Constructor arguments come in the order currencies, rate, countryCode, which differs from
     * the field order.
     */
    public static class RateMapItem{
        public String countryCode = "";
        public String currencies = "";
        public String rate = "";

        public RateMapItem(String currencies, String rate, String countryCode){
            this.countryCode = countryCode;
            this.currencies = currencies;
            this.rate = rate;
        }
    }
}
