/*
 * Shows one program's details in a bottom-sheet dialog: title, time range, live progress, image,
 * subtitle, description, category chips and a catch-up play button. newInstance stores the
 * channel's play command as intent extras and the parcelable details in the arguments.
 * onViewCreated rebuilds the command from those extras and fills the views, or dismisses the sheet
 * when the arguments, the current playlist, the program or the command is missing. The sheet
 * expands on its first layout and dismisses itself once it collapses. Play requests go through
 * PlayProgramClickListener to the parent fragment or activity, which must implement
 * PlayRequestListener.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import epg.Program;

import free.load.dimon.tv.R;

import java.util.Date;
import java.util.List;

import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.icons.CategoryPalette;
import ru.bellevio.android.iptv.common.icons.ImageLoader;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.util.ViewUtils;
import ru.bellevio.android.iptv.common.PlaybackController;

public class ProgramDetailsFragment extends BottomSheetDialogFragment {

    private static final String PROGRAM_KEY = "program";
    private static final String CHANNEL_OPTIONS_KEY = "channel_options";

    private ProgressBar progressBar;
    private TextView titleView;
    private TextView timeView;
    private TextView subtitleView;
    private TextView descriptionView;
    private LinearLayoutCompat categoriesLayout;
    private Button scheduleButton;
    private Picasso imageLoader;
    private ImageView iconView;

    /**
     * The host must implement this interface; onAttach casts to it and throws ClassCastException
     * otherwise.
     */
    public interface PlayRequestListener {
        void onPlayRequested(PlaybackRequest request);
    }

    /**
     * Set in onAttach and cleared in onDetach. It is package-private so that
     * PlayProgramClickListener can call it.
     */
    PlayRequestListener listener;

    /**
     * The command is written into a blank Intent and the Intent's extras are stored in the
     * arguments. onViewCreated reverses this with PlayCommand.fromIntent.
     */
    public static ProgramDetailsFragment newInstance(@NonNull PlayCommand channelOptions, ProgramDetails details) {
        ProgramDetailsFragment fragment = new ProgramDetailsFragment();

        Bundle bundle = new Bundle();
        Intent i = new Intent();
        channelOptions.fillIntent(i);
        bundle.putBundle(CHANNEL_OPTIONS_KEY, i.getExtras());
        bundle.putParcelable(PROGRAM_KEY, details);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Null or empty text hides the view, and the text is still assigned, so a hidden view also
     * drops its old text.
     */
    private static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    // Dismisses the sheet once it collapses
    private final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Only the collapsed state dismisses the dialog. Because the peek height is set to 0,
            // collapsing leaves nothing of the sheet visible.
            switch (newState) {
                case BottomSheetBehavior.STATE_COLLAPSED: {
                    dismissAllowingStateLoss();
                    break;
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            /* Not implemented */
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Expands the sheet on its first layout only; later passes leave it as the user
                    // moves it.
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Dialog dialog = getDialog();
                    // The sheet container is looked up by the Material library's bottom-sheet id,
                    // and the dialog is cast to the BottomSheetDialog that
                    // BottomSheetDialogFragment creates.
                    FrameLayout bottomSheet = ((BottomSheetDialog) dialog)
                            .findViewById(R.id.design_bottom_sheet);

                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    // A zero peek height makes the collapsed state fully hidden, and the callback
                    // below turns that state into a dismissal.
                    behavior.setPeekHeight(0);
                    behavior.setBottomSheetCallback(sheetCallback);
                }
            };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        imageLoader = ImageLoader.getPicasso(context);

        // A parent fragment takes precedence over the activity as the receiver of play requests.
        Fragment parent = getParentFragment();
        if (parent != null) {
            listener = (PlayRequestListener) parent;
        } else {
            listener = (PlayRequestListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = requireContext();

        // Views are inflated through a wrapper carrying the context's current theme.
        final LayoutInflater themedInflater = inflater.cloneInContext(
                new ContextThemeWrapper(context, context.getTheme()));

        return themedInflater.inflate(R.layout.fragment_program_details, container, false);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // For a retained fragment, the dialog's dismiss message is cleared before the view goes
        // away, so tearing the view down does not send it.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Both references are dropped so that nothing reaches the image loader or the host after
        // detachment.
        imageLoader = null;
        listener = null;

        super.onDetach();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // titleTextView
        titleView = view.findViewById(R.id.title);

        // time view
        timeView = view.findViewById(R.id.time);

        // progress bar
        progressBar = view.findViewById(R.id.progress);
        ViewUtils.tintProgressBar(progressBar);
        // The maximum matches the 1000-step scale that the running program's progress is computed
        // against.
        progressBar.setMax(1000);

        // icon view
        iconView = view.findViewById(R.id.icon);

        // subtitle view
        subtitleView = view.findViewById(R.id.subtitle);

        // description view
        descriptionView = view.findViewById(R.id.description);

        // category layer view
        categoriesLayout = view.findViewById(R.id.categories);

        // schedule button
        scheduleButton = view.findViewById(R.id.schedule_play);

        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Setup program data
        Bundle args = getArguments();

        // Each nested check must pass for the views to be filled. Any missing piece falls through
        // to the dismissal at the end of the method.
        if (args != null) {
            PlaybackController controller = PlaybackController.getInstance();
            Playlist playlist = controller.getPlaylist();
            if (playlist != null) {
                ProgramDetails program = args.getParcelable(PROGRAM_KEY);

                if (program != null) {
                    Bundle bundle = args.getBundle(CHANNEL_OPTIONS_KEY);

                    if (bundle != null) {

                        Intent intent = new Intent().putExtras(bundle);
                        PlayCommand channelOptions = PlayCommand.fromIntent(intent, getContext());

                        if (channelOptions != null) {
                            setTextOrHide(titleView, program.getTitle());
                            
                            long start = program.getStartTime();

                            // The formatter follows the device's 12- or 24-hour setting, giving a
                            // range such as "10:00 - 11:30".
                            java.text.DateFormat timeFormat = android.text.format.DateFormat
                                    .getTimeFormat(getActivity());

                            String timeString = timeFormat.format(
                                    new Date(start))
                                    + " - " + timeFormat.format(new Date(program.getEndTime()));
                            timeView.setText(timeString);


                            long millis = System.currentTimeMillis();

                            // The bar appears only while the current time lies within the
                            // program's start (inclusive) and end (exclusive).
                            if (start <= millis && program.getEndTime() > millis) {
                                // show progress of the running program
                                progressBar.setProgress(program.getProgress(millis, progressBar.getMax()));
                                progressBar.setVisibility(View.VISIBLE);
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }

                            String imageUrl = program.getImageUrl();
                            if (imageUrl != null) {
                                imageLoader.load(imageUrl).into(iconView, null);
                                iconView.setVisibility(View.VISIBLE);
                            } else {
                                // Cancelling the pending load keeps an earlier image request from
                                // filling the hidden view later.
                                imageLoader.cancelRequest(iconView);
                                iconView.setVisibility(View.GONE);
                            }

                            setTextOrHide(subtitleView, program.getSubtitle());
                            setTextOrHide(descriptionView, program.getDescription());

                            List<String> categories = program.getCategories();
                            if (categories.isEmpty()) {
                                categoriesLayout.setVisibility(View.GONE);
                            } else {
                                LayoutInflater inflater = getLayoutInflater();
                                // Chips are inflated and attached until there is one per category.
                                // Existing chips are reused, and any surplus ones are hidden by
                                // the loop below.
                                while (categoriesLayout.getChildCount() <  categories.size()) {
                                    inflater.inflate(R.layout.item_schedule_category, categoriesLayout);
                                }

                                for (int i = 0; i < categories.size(); i++) {
                                    TextView categoryView = ((TextView) categoriesLayout.getChildAt(i));
                                    String category = categories.get(i);
                                    setTextOrHide(categoryView, category);
                                    ((GradientDrawable) categoryView.getBackground()).setColor(
                                            CategoryPalette.DEFAULT.getColor(category));
                                }

                                for (int i = categories.size(); i < categoriesLayout.getChildCount(); i++) {
                                    setTextOrHide(((TextView) categoriesLayout.getChildAt(i)), null);
                                }

                                categoriesLayout.setVisibility(View.VISIBLE);
                            }

                            // Schedule play button
                            CatchupOptions catchupOptions = CatchupHelper.createOptions(
                                    playlist,
                                    channelOptions,
                                    program.getStartTime(),
                                    millis,
                                    new Program(program.getStartTime(), program.getEndTime(),
                                            program.getTitle(), program.getProgramId()));

                            // The button is shown only when catch-up options exist, the program
                            // started before now, and either the catch-up days are zero or less
                            // (no limit) or the start lies inside the window. Example: with 3 days
                            // the start must be no earlier than now minus 259,200,000 ms. The 24L
                            // literal keeps that product in long arithmetic.
                            if (catchupOptions != null &&
                                    catchupOptions.getProgram().getStartTime() < millis
                                    && (catchupOptions.getCatchupDays() <= 0 ||
                                        catchupOptions.getProgram().getStartTime() >=
                                                millis - catchupOptions.getCatchupDays() * 24L * 60 * 60 * 1000)) {
                                scheduleButton.setOnClickListener(
                                        new PlayProgramClickListener(this, channelOptions, catchupOptions));
                                scheduleButton.setVisibility(View.VISIBLE);
                                scheduleButton.requestFocus();
                            } else {
                                scheduleButton.setVisibility(View.GONE);
                            }

                            // Returning here skips the dismissal below, which only runs when some
                            // required input was missing.
                            return;
                        }
                    }
                }
            }
        }

        // Dismiss if the arguments or the current playlist are missing.
        dismissAllowingStateLoss();
    }
}
