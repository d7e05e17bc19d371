/*
 * Lets the user pair the device with a seat by typing a code, then shows the paired seat with
 * buttons to unpair or request control. The fragment is itself the touch listener for three
 * buttons and the editor listener for the code field; all of these attach in onResume() and detach
 * in onPause(). Each action goes to the PairingManager singleton, then updateState() shows one of
 * three views: progress, paired or unpaired. While pairing is pending or the device is paired,
 * updateState() re-polls itself every second through a Handler. State changes and control requests
 * go to the host activity when it implements PairListener.
 */
package com.zenritec.rave.ife.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.siemens.m4x.airtransat.R;
import com.zenritec.rave.ife.application.AppEnvironment;
import com.zenritec.rave.ife.enums.UiResourceKey;
import com.zenritec.rave.ife.pairing.PairingManager;
import com.zenritec.rave.ife.server.ServerConfig;
import com.zenritec.rave.ife.utils.FontUtils;
import com.zenritec.rave.ife.utils.KeyboardUtils;
import com.zenritec.rave.ife.utils.ThemeUtils;

public class PairDeviceFragment extends CategoryFragment implements View.OnTouchListener,
        TextView.OnEditorActionListener {
    /**
     * Passed to AppEnvironment.cancelRequests in onDestroyView and before each pair or unpair
     * action.
     */
    private static final String TAG = PairDeviceFragment.class.getSimpleName();

    private LinearLayout unpairedLayout;
    private LinearLayout pairedLayout;
    private LinearLayout progressFrame;

    private Button pairButton;
    private Button unpairButton;
    private Button controlButton;

    private EditText pairCodeInput;

    private TextView seatNumberText;
    private TextView pairText;
    private TextView unpairTitle;

    /**
     * Each rectangle is set when its button is pressed. On ACTION_UP a null value skips the inside
     * check, so the action runs. onPause treats a non-null value as a sign that the button may
     * still be dimmed.
     */
    private Rect pairButtonBounds;
    private Rect unpairButtonBounds;
    private Rect controlButtonBounds;

    /**
     * Null when the host activity does not implement PairListener; every use checks for null
     * first.
     */
    private PairListener pairListener;

    /**
     * A Handler built with no arguments uses the looper of the constructing thread, normally the
     * main thread, so pollRunnable can update views.
     */
    private Handler handler = new Handler();
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            updateState();
        }
    };

    public static PairDeviceFragment newInstance() {
        return new PairDeviceFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PairListener) {
            pairListener = (PairListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rw_fragment_pair_device, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The usable height leaves out the status bar, and the top spacer gets a quarter of it
        // minus the action bar height. Example: a 1920 px screen with a 75 px status bar and a 112
        // px action bar gives 1845 * 0.25 - 112 = 349.25, cast to 349 px.
        float screenHeight = metrics.heightPixels - statusBarHeight();

        view.findViewById(R.id.rw_device_pair_top_view).getLayoutParams().height =
                (int) (screenHeight * 0.25 - getResources().getDimension(R.dimen.rw_action_bar_height));

        ThemeUtils.applyBackground((FrameLayout) view.findViewById(R.id.rw_device_pair_frame),
                UiResourceKey.COLOR_PAIR_STRIPE);

        pairedLayout = (LinearLayout) view.findViewById(R.id.rw_device_pair_paired_layout);
        unpairedLayout = (LinearLayout) view.findViewById(R.id.rw_device_pair_unpaired_layout);

        TextView title = (TextView) view.findViewById(R.id.rw_device_pair_title);
        title.setTextColor(ThemeUtils.resolveColor(getActivity(),
                UiResourceKey.COLOR_PAIR_TEXT));
        FontUtils.applyFont(title, ServerConfig.lightFontFile);

        unpairTitle = (TextView) view.findViewById(R.id.rw_device_unpair_title);
        unpairTitle.setTextColor(ThemeUtils.resolveColor(getActivity(),
                UiResourceKey.COLOR_PAIR_TEXT));
        FontUtils.applyFont(unpairTitle, ServerConfig.lightFontFile);

        seatNumberText = (TextView) view.findViewById(R.id.rw_device_unpair_seat_nr_in_picture);
        seatNumberText.setTextColor(Color.WHITE);

        TextView subtitle = (TextView) view.findViewById(R.id.rw_device_pair_subtitle);
        subtitle.setTextColor(ThemeUtils.resolveColor(getActivity(),
                UiResourceKey.COLOR_PAIR_TEXT));
        FontUtils.applyFont(subtitle, ServerConfig.lightFontFile);

        pairButton = (Button) view.findViewById(R.id.rw_device_pair_button);

        ThemeUtils.applyBackground(pairButton, UiResourceKey.PAIR_BUTTON);
        FontUtils.applyFont(pairButton, ServerConfig.lightFontFile);

        unpairButton = (Button) view.findViewById(R.id.rw_device_unpair_button);
        ThemeUtils.applyBackground(unpairButton, UiResourceKey.PAIR_BUTTON);
        FontUtils.applyFont(unpairButton, ServerConfig.lightFontFile);

        controlButton = (Button) view.findViewById(R.id.rw_device_control_button);
        ThemeUtils.applyBackground(controlButton, UiResourceKey.PAIR_BUTTON);
        FontUtils.applyFont(controlButton, ServerConfig.lightFontFile);

        pairCodeInput = (EditText) view.findViewById(R.id.rw_device_pair_code);
        ThemeUtils.applyBackground(pairCodeInput, UiResourceKey.PAIR_INPUT);
        FontUtils.applyFont(pairCodeInput, ServerConfig.lightFontFile);
        pairCodeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pairCodeInput.setImeActionLabel(getString(R.string.rw_device_pair_button),
                EditorInfo.IME_ACTION_DONE);

        pairText = (TextView) view.findViewById(R.id.rw_device_pair_text);
        pairText.setTextColor(ThemeUtils.resolveColor(getActivity(),
                UiResourceKey.COLOR_PAIR_TEXT));
        FontUtils.applyFont(pairText, ServerConfig.lightFontFile);

        ImageView seatImageView = (ImageView) view.findViewById(R.id.rw_device_unpair_picture);
        ThemeUtils.setImageThemed(seatImageView, UiResourceKey.PAIR_SUCCESS);

        progressFrame = (LinearLayout) view.findViewById(R.id.rw_device_pair_progress_frame);
        // The indeterminate drawable must be a LayerDrawable whose background and progress layers
        // are RotateDrawables wrapping GradientDrawables; any other structure makes these casts
        // throw ClassCastException.
        LayerDrawable progressDrawable = (LayerDrawable) ((ProgressBar) view.findViewById(R.id
                .rw_device_pair_progress_bar)).getIndeterminateDrawable();
        ((GradientDrawable) ((RotateDrawable)
                progressDrawable.findDrawableByLayerId(android.R.id.background))
                .getDrawable()).setColor(ThemeUtils.resolveColor(getActivity(),
                UiResourceKey.COLOR_PAIR_PROGRESS));
        ((GradientDrawable) ((RotateDrawable)
                progressDrawable.findDrawableByLayerId(android.R.id.progress))
                .getDrawable()).setColor(ThemeUtils.resolveColor(getActivity(),
                UiResourceKey.COLOR_PAIR_PROGRESS_ACTIVE));

        return view;
    }

    /**
     * Looks up the platform dimension status_bar_height. getIdentifier returns 0 when the name is
     * not found, and the method then returns 0.
     */
    public int statusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops requests still pending under TAG once the views are gone.
        AppEnvironment.getInstance().cancelRequests(TAG);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the Done action submits the code; returning true then consumes the editor action.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitPairCode();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press dims the button to 0.5 alpha and records its bounds. The release restores full
        // alpha and runs submitPairCode, onUnpairClicked or onControlClicked. ACTION_MOVE and
        // ACTION_CANCEL are not handled and return false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v.getId() == R.id.rw_device_pair_button) {
                    v.setAlpha(0.5f);
                    pairButtonBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    return true;
                } else if (v.getId() == R.id.rw_device_unpair_button) {
                    v.setAlpha(0.5f);
                    unpairButtonBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    return true;
                } else if (v.getId() == R.id.rw_device_control_button) {
                    v.setAlpha(0.5f);
                    controlButtonBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    return true;
                } else {
                    break;
                }

            case MotionEvent.ACTION_UP:
                // A release outside the pressed button's bounds is consumed without triggering the action
                if (v.getId() == R.id.rw_device_pair_button) {
                    v.setAlpha(1.0f);
                    // Touch coordinates are relative to the button, so adding getLeft()/getTop()
                    // moves them into the parent space of the recorded bounds.
                    if (pairButtonBounds != null
                            && !pairButtonBounds.contains((int) event.getX() + v.getLeft(),
                            (int) event.getY() + v.getTop())) {
                        return true;
                    }
                    submitPairCode();
                    return true;
                } else if (v.getId() == R.id.rw_device_unpair_button) {
                    v.setAlpha(1.0f);
                    if (unpairButtonBounds != null
                            && !unpairButtonBounds.contains((int) event.getX() + v.getLeft(),
                            (int) event.getY() + v.getTop())) {
                        return true;
                    }
                    onUnpairClicked();
                    return true;
                } else if (v.getId() == R.id.rw_device_control_button) {
                    v.setAlpha(1.0f);
                    if (controlButtonBounds != null
                            && !controlButtonBounds.contains((int) event.getX() + v.getLeft(),
                            (int) event.getY() + v.getTop())) {
                        return true;
                    }
                    onControlClicked();
                    return true;
                } else {
                    break;
                }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        pairButton.setOnTouchListener(this);
        unpairButton.setOnTouchListener(this);
        controlButton.setOnTouchListener(this);
        pairCodeInput.setOnEditorActionListener(this);

        // Polling restarts here because onPause() removes the pending runnable.
        updateState();
    }

    @Override
    public void onPause() {
        super.onPause();

        pairButton.setOnTouchListener(null);
        unpairButton.setOnTouchListener(null);
        controlButton.setOnTouchListener(null);
        pairCodeInput.setOnEditorActionListener(null);

        // Stops polling so updateState no longer runs on the views after onPause().
        handler.removeCallbacks(pollRunnable);

        // Restores full alpha on any button that was ever pressed, covering a pause that arrives
        // between press and release.
        if (pairButtonBounds != null) {
            pairButton.setAlpha(1.0f);
        }

        if (unpairButtonBounds != null) {
            unpairButton.setAlpha(1.0f);
        }

        if (controlButtonBounds != null) {
            controlButton.setAlpha(1.0f);
        }
    }

    private void submitPairCode() {
        AppEnvironment.getInstance().cancelRequests(TAG);

        KeyboardUtils.hideKeyboard(getActivity());
        pairCodeInput.clearFocus();

        String pairCode = pairCodeInput.getText().toString();
        // An empty code only hides the keyboard and clears focus; no pairing starts and the view
        // is not refreshed.
        if (!TextUtils.isEmpty(pairCode)) {
            PairingManager.getInstance().startPairing(pairCode);
            updateState();
        }
    }

    private void onUnpairClicked() {
        AppEnvironment.getInstance().cancelRequests(TAG);

        // The paired layout is hidden and the spinner shown at once, before updateState reads the
        // manager's new state.
        pairedLayout.setVisibility(View.INVISIBLE);
        progressFrame.setVisibility(View.VISIBLE);

        PairingManager.getInstance().unpair();
        updateState();
    }

    private void onControlClicked() {
        // Control is requested only while paired and when the host implements PairListener;
        // otherwise the tap does nothing.
        if (PairingManager.getInstance().isPaired() && pairListener != null) {
            pairListener.onControlRequested();
        }
    }

    // Polls the pairing state every second while a request is pending or the device is paired
    private void updateState() {
        // Removing any queued run first keeps at most one pollRunnable pending when a click calls
        // this while a poll is already scheduled. Pending is tested before paired, so an unpair in
        // progress shows the progress view rather than the paired one.
        handler.removeCallbacks(pollRunnable);

        if (PairingManager.getInstance().isPending()) {
            showLoading();
            handler.postDelayed(pollRunnable, 1000);
        } else if (PairingManager.getInstance().isPaired()) {
            showPaired();
            handler.postDelayed(pollRunnable, 1000);
        } else {
            showUnpaired();
        }
    }

    private void showLoading() {
        pairedLayout.setVisibility(View.GONE);
        unpairedLayout.setVisibility(View.GONE);
        progressFrame.setVisibility(View.VISIBLE);
        // The progress view serves both directions: it shows the unpair text while still paired
        // and the pair text otherwise.
        pairText.setText(PairingManager.getInstance().isPaired() ? R.string.rw_device_unpair_load_text : R.string
                .rw_device_pair_load_text);
    }

    private void showUnpaired() {
        // Reached on every updateState that finds neither pending nor paired, including each
        // onResume(), so the listener can receive false more than once.
        if (pairListener != null) {
            pairListener.onPairStateChanged(false);
        }

        unpairedLayout.setVisibility(View.VISIBLE);
        pairedLayout.setVisibility(View.GONE);
        progressFrame.setVisibility(View.GONE);

        // The typed code is cleared every time the unpaired view is shown, including on each onResume().
        pairCodeInput.setText("");
    }

    private void showPaired() {
        // Runs on each one-second poll while paired, so the listener gets onPairStateChanged(true)
        // repeatedly, not only when the state changes.
        if (pairListener != null) {
            pairListener.onPairStateChanged(true);
        }

        unpairedLayout.setVisibility(View.GONE);
        pairedLayout.setVisibility(View.VISIBLE);
        progressFrame.setVisibility(View.GONE);

        // The seat id fills both the formatted success title and the number shown over the seat
        // picture.
        unpairTitle.setText(getString(R.string.rw_device_pair_success,
                PairingManager.getInstance().getSeatId()));
        seatNumberText.setText(PairingManager.getInstance().getSeatId());
    }

    /**
     * Implemented by the host activity to receive pairing results and control-button requests.
     */
    public interface PairListener {
        void onPairStateChanged(boolean isPaired);

        void onControlRequested();
    }
}
