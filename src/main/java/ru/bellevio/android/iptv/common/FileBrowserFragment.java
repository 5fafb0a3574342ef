/*
 * Lists the contents of one directory so the hosting activity can pick a file. The directory comes
 * from the "path" argument or defaults to external storage. A FileListLoader lists it on a
 * background thread, sorts it and puts the parent directory first, and reloads whenever a
 * FileObserver reports a change. The callbacks copy each result into the FileListAdapter, which
 * shows the parent as ".." and gives each entry a folder or file icon. Clicks go to the activity,
 * which must implement OnFileSelectedListener.
 */
package ru.bellevio.android.iptv.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import free.load.dimon.tv.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import ru.bellevio.android.iptv.common.util.ViewUtils;

public class FileBrowserFragment extends ListFragment {
    /**
     * Puts directories before files, then orders by lower-cased name; for example, a directory
     * docs, a file Z and a file x.txt sort as docs, x.txt, Z.
     */
    private static Comparator fileComparator = new Comparator() {

        @Override
        public int compare(Object first, Object second) {
            final File a = (File) first;
            final File b = (File) second;
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            } else {
                return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
            }
        }
    };
    /**
     * Hides dot-prefixed names only for files; hidden directories still show.
     */
    private static final FileFilter visibleFilesFilter = new FileFilter() {

        @Override
        public boolean accept(File file) {
            final String name = file.getName();
            return file.isDirectory() || !name.startsWith(".");
        }
    };
    
    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }

    private final FileLoaderCallbacks loaderCallbacks = new FileLoaderCallbacks();

    private FileListAdapter adapter;

    private OnFileSelectedListener listener;

    private File directory;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here, after onCreate has set directory and before the loader can
        // deliver into it; the list stays hidden until the first result arrives.
        setListAdapter(adapter = new FileListAdapter(getActivity(), directory));
        setListShown(false);
        getLoaderManager().initLoader(0, null, loaderCallbacks);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host does not implement
        // OnFileSelectedListener.
        listener = (OnFileSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        final String path = args != null ? args.getString("path") : null;
        // With no path argument the browser opens at the external storage root.
        directory = path != null ? new File(path) : Environment.getExternalStorageDirectory();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final FileListAdapter adapter = (FileListAdapter) l.getAdapter();
        if (adapter != null) {
            // When a parent exists it sits at position 0, so choosing it hands the parent File to
            // the listener.
            final File file = (File) adapter.getItem(position);
            listener.onFileSelected(file);        
        }
    }

    public void reload() {
        // Drops the current result and lists directory again under loader id 0.
        getLoaderManager().restartLoader(0, null, loaderCallbacks);
    }

    private class FileLoaderCallbacks implements LoaderManager.LoaderCallbacks {

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            return new FileListLoader(getActivity(), directory);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            final File[] files = (File[]) data;
            final FileListAdapter adapter = FileBrowserFragment.this.adapter;
            // Cleared on every result so a reload replaces the list; a null result, from a missing
            // path or a plain file, leaves the list empty.
            adapter.clear();
            if (files != null) {
                adapter.addAll(files);
            }
            // The show animation is used only while resumed; otherwise the list appears at once.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
            adapter.clear();
        }

    }

    private static class FileListLoader extends AsyncTaskLoader {

        private final File directory;

        private File[] files;

        private FileObserver observer;

        public FileListLoader(Context context, File directory) {
            super(context);
            this.directory = directory;
        }

        @Override
        public void deliverResult(Object data) {
            // The result is cached even while stopped, so onStartLoading can hand it over later.
            this.files = (File[]) data;
            if (isStarted()) {
                super.deliverResult(files);
            }
        }

        @Nullable
        @Override
        public Object loadInBackground() {
            final File[] result;
            // A missing path or a plain file yields null instead of an array.
            if (directory != null && directory.exists() && directory.isDirectory()) {
                final File[] listed = directory.listFiles(visibleFilesFilter);
                if (listed != null) {
                    Arrays.sort(listed, fileComparator);
                    result = listed;
                } else {
                    // listFiles gives null on an I/O error or when access is denied; that becomes
                    // an empty list so the parent entry can still be offered.
                    result = new File[0];
                }
                // Prepends the parent, so for /a/b holding x.txt the result is /a then /a/b/x.txt;
                // at the file-system root there is no parent and nothing is added.
                final File parent = directory.getParentFile();
                if (parent != null) {
                    final File[] array = new File[result.length + 1];
                    array[0] = parent;
                    System.arraycopy(result, 0, array, 1, result.length);
                    return array;
                } else {
                    return result;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onReset() {
            super.onReset();
            // Reset cancels any running load, drops the cache and stops the observer, so the next
            // start lists and watches afresh.
            cancelLoad();

            files = null;

            if (observer != null) {
                observer.stopWatching();
                observer = null;
            }
        }
        
        @Override
        protected void onStartLoading() {
            // A cached list is delivered at once, before any new load.
            if (files != null) {
                if (isStarted()) {
                    super.deliverResult(files);
                }
            }

            // One observer is created on the first start and kept across stop and start; it fires
            // on creates, deletes, moves and modifications inside the directory and on the
            // directory itself being deleted or moved.
            if (observer == null) {
                observer = new FileObserver(directory.getAbsolutePath(), FileObserver.MODIFY
                        | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE
                        | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
                    @Override
                    public void onEvent(int event, String path) {
                        // The watcher runs on its own thread; the loader is told on the main one.
                        new Handler(Looper.getMainLooper()).post(() -> onContentChanged());
                    }
                };
                observer.startWatching();
            }

            // A new load runs only if a change was flagged while stopped or nothing is cached yet.
            if (takeContentChanged() || files == null) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels the load but keeps the observer and the cache.
            cancelLoad();
        }
    }


    private static class FileListAdapter extends ArrayAdapter {

        private final LayoutInflater inflater;

        private final File parentDirectory;

        public FileListAdapter(Context context, File directory) {
            super(context, android.R.layout.simple_list_item_1);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The shown directory's own parent, compared against each item to decide when to show
            // "..".
            parentDirectory = directory.getParentFile();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // Recycled rows are reused; a new one is inflated from item_text_list, whose root must
            // be a TextView for the cast below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_text_list, parent, false);
            } 
            view = (TextView) convertView;
            final File file = (File) getItem(position);
            view.setText(file.equals(parentDirectory) ? ".." : file.getName());
            
            final Drawable drawable = ContextCompat.getDrawable(getContext(),
                    file.isDirectory() ? R.drawable.ic_folder_white_36dp : R.drawable.ic_file_white_36dp);

            // The icon is tinted through ViewUtils and placed to the left of the text.
            final Drawable tinted = ViewUtils.wrapAndTint(drawable, getContext());
            view.setCompoundDrawablesWithIntrinsicBounds(tinted, null, null, null);
            return view;
        }
        
    }
}
