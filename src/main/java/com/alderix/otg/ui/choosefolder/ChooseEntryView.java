/*
 * A horizontal list row that shows a fixed folder icon followed by a one-line text label. The
 * label comes from an entry's "name" field through setFileEntry, or from a plain string through
 * setText. The row's two child views are built once in the constructor, so the setters only change
 * the existing text view.
 */
package com.alderix.otg.ui.choosefolder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alderix.otg.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class ChooseEntryView extends LinearLayout {
    public ChooseEntryView(Context context) {
        super(context);
        init(context);
    }

    private ImageView mImageView;
    private TextView mTextView;

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(5, 5, 5, 5);

        // Inflating with a null parent returns the TextView itself. It is added after the icon, so
        // the label sits to the icon's right.
        mTextView = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, null);
	mTextView.setTextColor(context.getResources().getColor(R.color.text_color));
        mImageView = new ImageView(context);
        mImageView.setImageResource(R.drawable.type_folder);
        addView(mImageView);
        addView(mTextView);
    }

    public void setFileEntry(JSONObject fileEntry) throws JSONException {
        // getString throws JSONException when "name" is missing, so the caller gets the exception
        // and the previous label stays.
        String name = fileEntry.getString("name");
        mTextView.setText(name);
    }

    public void setText(String name) {
	mTextView.setText(name);
    }

    public void setTextColor(int color) {
	mTextView.setTextColor(color);	
    }
}
