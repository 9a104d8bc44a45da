/*
 * Dialog with a video button and an audio button that reports a boolean back to the hosting
 * activity and then closes itself. The title comes from a static field, which setDialogTitle must
 * fill before the dialog is shown.
 */
package jf.twitultimate.application;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class VideoAudioDialog extends DialogFragment {

    public interface YesNoDialogListener {
        void onFinishYesNoDialog(boolean result);
    }
    Button btnVideo;
    Button btnAudio;
    /**
     * Static, so one title is shared by every instance; the last setDialogTitle call wins.
     */
    static String DialogBoxTitle;

    public void setDialogTitle(String title) {
        DialogBoxTitle = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(
                R.layout.video_audio_dialogfragment, container);

        btnVideo = (Button) rootView.findViewById(R.id.buttonVideo);
        btnAudio = (Button) rootView.findViewById(R.id.buttonAudio);

        // add listener to buttons
        btnVideo.setOnClickListener(btnListener);
        btnAudio.setOnClickListener(btnListener);
        // set dialog title
        getDialog().setTitle(DialogBoxTitle);

        return rootView;
    }

    // button listener
    private View.OnClickListener btnListener = new View.OnClickListener() {
        public void onClick(View view) {
            Button btnClicked = (Button) view;
            // retrieve choice from button text
            boolean choice = btnClicked.getText().toString().equals("Yes");
            // send result to Activity
            ((YesNoDialogListener) getActivity()).onFinishYesNoDialog(choice);
            // dismiss dialog
            dismiss();
        }
    };

}
