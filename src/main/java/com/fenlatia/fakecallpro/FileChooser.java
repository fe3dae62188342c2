/*
 * Builds one dialog around one list at construction and reuses both for every folder shown.
 * showDialog starts at external storage through refresh, which records the folder in currentPath
 * and swaps in a new adapter of names. The click handler resolves the tapped name against
 * currentPath and either calls refresh again or dismisses and reports the file. The extensions
 * must be set before showDialog, since refresh reads them for each non-folder entry, and a
 * listener must be set before a file is tapped.
 */
package com.fenlatia.fakecallpro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Dialog that browses the device's external storage. It lists the folders and the files whose
 * ending is one of the given extensions; tapping a folder opens it, ".." goes up a folder, and
 * tapping a file closes the dialog and hands that file to the listener.
 */
public class FileChooser {

    /**
     * Receives the tapped non-folder entry, after the dialog has been dismissed.
     */
    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    /**
     * Listed only when the shown folder has a parent; the click handler compares each tapped name
     * against it to go up rather than open a child of that name.
     */
    private static final String PARENT_DIR = "..";

    private final Activity activity;
    private final Dialog dialog;
    private final ListView list;
    /**
     * The folder now listed; names in the adapter are relative to it, so refresh must set it
     * before they are tapped.
     */
    private File currentPath;
    private String[] extensions;
    private FileSelectedListener fileListener;

    public FileChooser(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        list = new ListView(activity);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                String fileChosen = (String) list.getItemAtPosition(which);
                // For example, in /storage with "Photos" tapped this yields /storage/Photos, while
                // ".." yields /storage's own parent.
                File chosenFile = fileChosen.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, fileChosen);
                // isDirectory is false both for plain files and for paths that no longer exist, so
                // both reach the listener.
                if (chosenFile.isDirectory()) {
                    refresh(chosenFile);
                } else {
                    dialog.dismiss();
                    fileListener.fileSelected(chosenFile);
                }
            }
        });
        dialog.setContentView(list);
    }

    public void setExtensions(String[] extensions) {
        this.extensions = extensions;
    }

    public void setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
    }

    public void showDialog() {
        refresh(Environment.getExternalStorageDirectory());
        dialog.show();
    }

    private void refresh(File path) {
        currentPath = path;
        List<String> names = new ArrayList<String>();
        // The file-system root has no parent, so its list starts without a "..".
        if (path.getParentFile() != null) {
            names.add(PARENT_DIR);
        }
        // listFiles returns null when the folder can't be read, leaving at most the ".." entry.
        File[] files = path.listFiles();
        if (files != null) {
            // File ordering compares whole pathnames, case-sensitively on Unix, so "Photos" and
            // "SHOT.JPG" sort before "notes.txt".
            Arrays.sort(files);
            for (File file : files) {
                // Folders are listed whatever their name, so any branch can be opened.
                if (file.isDirectory() || hasExtension(file.getName())) {
                    names.add(file.getName());
                }
            }
        }
        dialog.setTitle(path.getPath());
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
    }

    private boolean hasExtension(String fileName) {
        // Only the file name is lowercased, so extensions must be given in lower case and without
        // a dot: "SHOT.JPG" matches "jpg", but nothing matches "JPG".
        String name = fileName.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            // The dot is added here, so "x.tar.gz" matches "gz" while a file named just "png"
            // matches nothing.
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }
}
