/*
 * Shows details of the DataManager's current bundle wrapper and sends free-text feedback.
 * Bundle-level fields (label, total time, date, three DRM flags) come from the bundle. Album info,
 * contacts, websites and the burn flag come from the wrapper's first track only. Text is rendered
 * as HTML with clickable links. The fragment registers with the DataManager and refreshes only on
 * track updates; a missing or empty wrapper resets every field to a placeholder. Feedback is sent
 * either from the keyboard action or the send button, and the text box is cleared afterwards.
 */
package ca.raldaro.renririx.androidtablet.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.raldaro.renririx.PMPEBundle;
import ca.raldaro.renririx.PMPETrack;
import ca.raldaro.renririx.androidtablet.data.DataManager;
import ca.raldaro.renririx.androidtablet.data.PMPEBundleWrapper;

import com.renririx.androidtablet.R;

public class BundleDetailsFragment extends PMPEFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bundle_details_fragment, container, false);
    }

    public BundleDetailsFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //add this to the updatable fragments list
        getDataManager().addUpdatableFragment(this);
        // Fills the fields before the feedback listeners are attached.
        updateUI(DataManager.UPDATE_TRACKS);
        EditText feedbackText = (EditText) getView().findViewById(R.id.details_feedback_text);
        feedbackText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Acts only when a KeyEvent accompanies the action, so soft-keyboard actions
                // delivered with a null event are not handled here. Both key down and key up
                // return true, consuming the key, but only key up sends. For example, pressing
                // Enter consumes the down event without sending, then sends the text and clears
                // the box on the up event, so one press sends once.
                if ((event != null && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL))) {
                    handled = true;

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        getDataManager().sendFeedback(v.getText().toString());
                        v.setText("");
                    }
                }
                return handled;
            }
        });

        Button button = (Button) getView().findViewById(R.id.details_feedback_send_button);
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Sends the box's current text as-is, then clears the box.
                getDataManager().sendFeedback(((EditText) getView().findViewById(R.id.details_feedback_text)).getText().toString());
                ((EditText) getView().findViewById(R.id.details_feedback_text)).setText("");
            }
        });
    }

    @Override
    public void updateUI(int type) {
        // Only track updates refresh the details; other update types do nothing.
        if (type == DataManager.UPDATE_TRACKS) {
            if (isAdded()) {
                PMPEBundleWrapper wrapper = getDataManager().getCurrentBundleWrapper();

                // Needs a wrapper with at least one track; otherwise every field is reset by
                // clearFields.
                if (wrapper != null && wrapper.getTracks().size() > 0) {
                    PMPEBundle bundle = wrapper.getBundle();
                    // Track-level details are taken from the first track only. Fields that can
                    // hold links get LinkMovementMethod so anchors produced by Html.fromHtml
                    // respond to taps.
                    PMPETrack track = wrapper.getTracks().get(0).getTrack();
                    ((TextView) getView().findViewById(R.id.details_label_field)).setText(getFormattedText(bundle.getLabel()));
                    ((TextView) getView().findViewById(R.id.details_total_time_field)).setText(getFormattedText(bundle.getTotalTime()));
                    ((TextView) getView().findViewById(R.id.details_available_date_field)).setText(getFormattedText(bundle.getAvailableDate()));
                    ((TextView) getView().findViewById(R.id.details_album_info_field)).setText(getFormattedText(track.getAlbumInfo()));
                    ((TextView) getView().findViewById(R.id.details_album_info_field)).setMovementMethod(LinkMovementMethod.getInstance());
                    ((TextView) getView().findViewById(R.id.details_additional_info_field)).setText(getFormattedText(track.getGeneralInfo()));
                    ((TextView) getView().findViewById(R.id.details_additional_info_field)).setMovementMethod(LinkMovementMethod.getInstance());
                    ((TextView) getView().findViewById(R.id.details_contact_name_field)).setText(getFormattedText(track.getContactName()));
                    ((TextView) getView().findViewById(R.id.details_contact_phone_field)).setText(getFormattedText(track.getContactPhone()));
                    ((TextView) getView().findViewById(R.id.details_contact_email_field)).setText(getFormattedText(track.getContactEmail()));
                    ((TextView) getView().findViewById(R.id.details_contact_email_field)).setMovementMethod(LinkMovementMethod.getInstance());
                    ((TextView) getView().findViewById(R.id.details_artist_website_field)).setText(getFormattedText(track.getArtistWebsite()));
                    ((TextView) getView().findViewById(R.id.details_artist_website_field)).setMovementMethod(LinkMovementMethod.getInstance());
                    ((TextView) getView().findViewById(R.id.details_label_website_field)).setText(getFormattedText(track.getLabelWebsite()));
                    ((TextView) getView().findViewById(R.id.details_label_website_field)).setMovementMethod(LinkMovementMethod.getInstance());

                    // Each DRM flag is checked only when its string equals "yes" ignoring case.
                    // For example, "YES" checks the box, while null, "no" or "Y" leave it
                    // unchecked.
                    if (bundle.getPreviewDRM() != null && bundle.getPreviewDRM().toLowerCase().equals("yes")) {
                        ((CheckedTextView) getView().findViewById(R.id.drm_stream_checkview)).setChecked(true);
                    }
                    else {
                        ((CheckedTextView) getView().findViewById(R.id.drm_stream_checkview)).setChecked(false);
                    }

                    if (bundle.getDownloadDRM() != null && bundle.getDownloadDRM().toLowerCase().equals("yes")) {
                        ((CheckedTextView) getView().findViewById(R.id.drm_download_checkview)).setChecked(true);
                    }
                    else {
                        ((CheckedTextView) getView().findViewById(R.id.drm_download_checkview)).setChecked(false);
                    }
                    if (bundle.getExportDRM() != null && bundle.getExportDRM().toLowerCase().equals("yes")) {
                        ((CheckedTextView) getView().findViewById(R.id.drm_export_checkview)).setChecked(true);
                    }
                    else {
                        ((CheckedTextView) getView().findViewById(R.id.drm_export_checkview)).setChecked(false);
                    }
                    // The burn flag comes from the first track rather than the bundle.
                    if (track != null && track.getBurnDRM() != null && track.getBurnDRM().toLowerCase().equals("yes")) {
                        ((CheckedTextView) getView().findViewById(R.id.drm_burn_checkview)).setChecked(true);
                    }
                    else {
                        ((CheckedTextView) getView().findViewById(R.id.drm_burn_checkview)).setChecked(false);
                    }

                }
                else {
                    // Also clears any feedback text the user had typed.
                    clearFields();
                }

                // The spinner is hidden whether fields were filled or cleared.
                setProgressBarVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets every text field to the placeholder string, unchecks all four DRM boxes and empties
     * the feedback box. It does nothing while detached.
     */
    public void clearFields() {
        if (isAdded()) {
            String emptyField = getResources().getString(R.string.details_empty_field);

            ((TextView) getView().findViewById(R.id.details_label_field)).setText(emptyField);
            ((TextView) getView().findViewById(R.id.details_total_time_field)).setText(emptyField);
            ((TextView) getView().findViewById(R.id.details_available_date_field)).setText(emptyField);
            ((TextView) getView().findViewById(R.id.details_album_info_field)).setText(emptyField);
            ((TextView) getView().findViewById(R.id.details_additional_info_field)).setText(emptyField);
            ((TextView) getView().findViewById(R.id.details_contact_name_field)).setText(emptyField);
            ((TextView) getView().findViewById(R.id.details_contact_phone_field)).setText(emptyField);
            ((TextView) getView().findViewById(R.id.details_contact_email_field)).setText(emptyField);
            ((TextView) getView().findViewById(R.id.details_artist_website_field)).setText(emptyField);
            ((TextView) getView().findViewById(R.id.details_label_website_field)).setText(emptyField);
            ((CheckedTextView) getView().findViewById(R.id.drm_stream_checkview)).setChecked(false);
            ((CheckedTextView) getView().findViewById(R.id.drm_download_checkview)).setChecked(false);
            ((CheckedTextView) getView().findViewById(R.id.drm_export_checkview)).setChecked(false);
            ((CheckedTextView) getView().findViewById(R.id.drm_burn_checkview)).setChecked(false);
            ((EditText) getView().findViewById(R.id.details_feedback_text)).setText("");
        }
    }

    /**
     * The details view has no list, so programmatic item clicks do nothing.
     */
    @Override
    public void performListItemClick(int position) {
    }

    /**
     * Null or empty text becomes the same placeholder that clearFields uses. Anything else is
     * parsed as HTML, so tags render and entities are decoded.
     */
    private CharSequence getFormattedText(String text) {
        if (text == null || text.isEmpty()) {
            return getResources().getString(R.string.details_empty_field);
        }
        return Html.fromHtml(text);
    }

    /**
     * Takes a View visibility constant such as View.GONE. It is ignored while the fragment is not
     * attached.
     */
    public void setProgressBarVisibility(int visibilityFlag) {
        if (isAdded()) {
            ((ProgressBar) getView().findViewById(R.id.bundle_details_progress)).setVisibility(visibilityFlag);
        }
    }

}
