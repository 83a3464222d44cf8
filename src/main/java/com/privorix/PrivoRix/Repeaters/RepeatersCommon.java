/*
 * Holds shared view builders for the repeaters; CreateHeaderMessage makes the centred text header
 * that TransactionsRepeater places above its rows.
 */
package com.privorix.PrivoRix.Repeaters;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.privorix.PrivoRix.R;
import com.privorix.PrivoRix.Utility;

public class RepeatersCommon {
    public static TextView CreateHeaderMessage(Context context, String headerMessage) {
        TextView textViewHeader = new TextView(context);
        textViewHeader.setText(headerMessage);
        textViewHeader.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Dimension resources come back as float pixels and are converted to int because padding
        // takes whole pixels; the side margin pads left and right, and the other pads top and
        // bottom.
        int side = Utility.Formatting.FloatToInt(context.getResources().getDimension(R.dimen.Repeaters_MarginHeaderLeftRight));
        int topBot = Utility.Formatting.FloatToInt(context.getResources().getDimension(R.dimen.Repeaters_MarginTopBottom));

        textViewHeader.setPadding(side, topBot, side, topBot);
        textViewHeader.setGravity(Gravity.CENTER);
        textViewHeader.setTextColor(ContextCompat.getColor(context, R.color.DarkGrey));
        // A plain float size is read as scaled pixels, so it follows the user's font size setting.
        textViewHeader.setTextSize(15);

        return textViewHeader;
    }
}
