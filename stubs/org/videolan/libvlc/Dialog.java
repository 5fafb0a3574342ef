/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries are Android-only builds: the questions the library asks the user. The
 * stand-in asks none. */
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.ILibVLC;

/**
 * No dialog ever arrives here: setCallbacks stores nothing and never calls back, and dismiss and
 * postAction do nothing, whereas libVLC hands its dialogs to the registered Callbacks and sends
 * the answers back to the library.
 */
public abstract class Dialog {
    private final String title;
    private final String text;
    private Object context;

    protected Dialog(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public interface Callbacks {
        void onDisplay(ErrorMessage dialog);

        void onDisplay(LoginDialog dialog);

        void onDisplay(QuestionDialog dialog);

        void onDisplay(ProgressDialog dialog);

        void onCanceled(Dialog dialog);

        void onProgressUpdate(ProgressDialog dialog);
    }

    public static void setCallbacks(ILibVLC libVLC, Callbacks callbacks) {
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public void dismiss() {
    }

    public static class ErrorMessage extends Dialog {
        public ErrorMessage(String title, String text) {
            super(title, text);
        }
    }

    public static class LoginDialog extends Dialog {
        public LoginDialog(String title, String text) {
            super(title, text);
        }
    }

    public static class ProgressDialog extends Dialog {
        public ProgressDialog(String title, String text) {
            super(title, text);
        }
    }

    public static class QuestionDialog extends Dialog {
        private final String action1Text;
        private final String action2Text;

        public QuestionDialog(String title, String text, String action1Text, String action2Text) {
            super(title, text);
            this.action1Text = action1Text;
            this.action2Text = action2Text;
        }

        public String getAction1Text() {
            return action1Text;
        }

        public String getAction2Text() {
            return action2Text;
        }

        public void postAction(int action) {
        }
    }
}
