/*
 * Contract for the screen that hosts the player: it exposes the video surface, dialogs, the info
 * text view and overlay control, lifecycle checks such as finishing and picture-in-picture, and a
 * way to run work on the UI thread. FragmentHost only gives access to the fragment manager.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentManager;

import ru.bellevio.android.iptv.common.dialog.DialogShower;

public interface PlayerHost {

    interface FragmentHost {
        FragmentManager getSupportFragmentManager();
    }

    boolean isFinishing();

    DialogShower getDialogManager();

    SurfaceView getSurfaceView();

    void finish();

    boolean isInPictureInPictureMode();

    void addSurfaceCallback(int num, SurfaceHolder.Callback callback);

    /**
     * Registers a surface callback; the consumer gets the video surface once it is ready.
     */
    int registerSurface(SurfaceHolder.Callback holder, Consumer onReady);

    void hideOverlay();

    FragmentHost getHost();

    void runOnUiThread(Runnable runnable);


    TextView getInfoView();
}
