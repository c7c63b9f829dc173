/*
 * Wraps the roster title bar found in a given root view: a title text, a week number, and Save and
 * Copy buttons with a divider between them. Each button sends its clicks to one replaceable
 * OnTitleButtonClick listener; clicks before any listener is set do nothing, and exceptions the
 * listener throws are printed instead of passed on. Setters change the text, the approved styling
 * and which buttons are visible. The constructor uses the Save and Copy buttons at once without
 * null checks, so the root view must contain them.
 */
package com.meltevel.lokitime.roster;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltevel.lokitime.R;

public class RosterTitle {
    private static final String TAG = "RosterTitle";

    private View mRootView;
    private TextView mTitle;
    private TextView mWeekNumber;
    private Button mCopyButton;
    private Button mSaveButton;
    private View mButtonDivider;

    /**
     * Null until setButtonListeners runs; both click handlers check it before calling.
     */
    private OnTitleButtonClick mButtonListener = null;

    public interface OnTitleButtonClick {
        public void onSaveClick();
        public void onCopyClick();
    }

    public interface OnApprovedUpdate {
        public void approved();
    }

    public RosterTitle(View rootView) {
        handleViews(rootView);
    }

    private void handleViews(View rootView) {
        mRootView = rootView;
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mWeekNumber = (TextView) rootView.findViewById(R.id.week_number);
        mSaveButton = (Button) rootView.findViewById(R.id.button_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonListener != null) {
                    try {
                        mButtonListener.onSaveClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        mCopyButton = (Button) rootView.findViewById(R.id.button_copy);
        mCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonListener != null) {
                    try {
                        mButtonListener.onCopyClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        mButtonDivider = rootView.findViewById(R.id.button_divider);
    }

    public void setTitle(String title) {
        // The text is parsed as HTML, so markup in it is shown styled, not as plain characters.
        mTitle.setText(Html.fromHtml(title), TextView.BufferType.SPANNABLE);
    }

    public void setButtonVisible(boolean copy, boolean save) {
        mCopyButton.setVisibility(copy ? View.VISIBLE : View.GONE);
        mSaveButton.setVisibility(save ? View.VISIBLE : View.GONE);
        // The divider shows only when both buttons do; copy true with save false hides it.
        mButtonDivider.setVisibility(copy && save ? View.VISIBLE : View.GONE);
    }

    /**
     * Approved disables Copy and gives Save the approved label and the saved background; not
     * approved reverses all three.
     */
    public void setButtonApproved(boolean isApproved) {
        if (isApproved) {
            mCopyButton.setEnabled(false);
            mSaveButton.setText(R.string.action_save_approved);
            mSaveButton.setBackgroundResource(R.drawable.roster_button_bg);
        } else {
            mCopyButton.setEnabled(true);
            mSaveButton.setText(R.string.action_save);
            mSaveButton.setBackgroundResource(R.drawable.roster_unsaved_button_bg);
        }
    }

    /**
     * Unlike setButtonVisible, shows or hides both buttons and the divider together.
     */
    public void setButtonVisibility(boolean isBusinessAdmin) {
        if (isBusinessAdmin) {
            mCopyButton.setVisibility(View.VISIBLE);
            mSaveButton.setVisibility(View.VISIBLE);
            mButtonDivider.setVisibility(View.VISIBLE);
        } else {
            mCopyButton.setVisibility(View.GONE);
            mSaveButton.setVisibility(View.GONE);
            mButtonDivider.setVisibility(View.GONE);
        }
    }

    public void setButtonListeners(OnTitleButtonClick listener) {
        mButtonListener = listener;
    }

    public void setWeekNumber(int weekNumber) {
        mWeekNumber.setText(Integer.toString(weekNumber));
    }

    /**
     * Redraws the Copy button, then asks the whole root view for a new layout pass.
     */
    public void requestLayout() {
        mCopyButton.invalidate();
        mRootView.requestLayout();
    }
}
