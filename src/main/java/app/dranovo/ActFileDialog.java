/*
 * Lets the user browse folders and pick a file to open, or a name to save under, and returns a
 * path to the caller. onCreate reads the launch extras (mode, filter, start and root paths). Then
 * navigateTo and listDirectory rebuild the list for one folder. They keep entryPaths in the same
 * row order as the adapter, so a clicked position maps straight to a path. A folder click descends
 * and remembers the scroll position, so climbing back restores it; a file click selects the file
 * or fills the name field. Saving goes through trySave, which asks before overwriting an existing
 * file; finishWithResult then stores the folder and returns RESULT_PATH.
 */
package app.dranovo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class ActFileDialog extends ListActivity {

    /**
     * Full paths of the rows now listed, folders first and then files, in the same order as
     * adapterData, so a row position indexes this list directly.
     */
    private List entryPaths = null;

    /**
     * Folder shown now; listDirectory replaces the requested path with rootPath when the request
     * cannot be listed.
     */
    String currentPath = "/";

    /**
     * A value of 1 shows the open layout; any other value, 0 by default, shows the save layout.
     */
    private int selectionMode;

    /**
     * File name suffixes to show, compared case-insensitively; null shows every file. Folders are
     * never filtered.
     */
    private String[] formatFilter = null;

    private boolean canSelectDir = false;

    private ArrayList adapterData;

    /**
     * Maps a folder path to the row position clicked in it before descending, so navigateTo can
     * restore that position when coming back up.
     */
    private HashMap scrollPositions = new HashMap();

    Button openButton;

    Button saveButton;
    EditText fileNameEdit;

    private TextView pathView;
    private LinearLayout openLayout;
    private LinearLayout saveLayout;
    private ImageButton upButton;

    /**
     * Fallback folder for a path that cannot be listed; onCreate sets it from ROOT_PATH, or to "/"
     * when that extra is absent.
     */
    private String rootPath = null;

    boolean selectionMade = false;

    /**
     * Parent of currentPath, set by listDirectory; it stays "/" at the top.
     */
    String parentDir;

    File selectedFile;


    /**
     * The typed name is taken relative to the folder now shown. An existing file gets a yes/no
     * dialog whose answer SaveConfirmListener handles; any other name finishes at once with this
     * path.
     */
    final void trySave() {
        String fileName = this.currentPath+"/"+fileNameEdit.getText();
        // Check existence
        File saveFile = new File(fileName);
        // If file exists, request confirmation
        if (saveFile.exists()) {
        	DialogInterface.OnClickListener listener = new SaveConfirmListener(this);
        	new AlertDialog.Builder(this)
            	.setMessage(String.format(getString(R.string.confirm_save_fmt), fileNameEdit.getText()))
            	.setIcon(R.drawable.help_logo)
            	.setTitle(R.string.title_activity_main)
            	.setPositiveButton(getString(R.string.btn_yes), listener)
            	.setNegativeButton(getString(R.string.btn_no), listener)
            	.show();
        } else {
        	// Else return result
        	finishWithResult();
        }
    }

    /**
     * Restores a saved scroll position only on a move to a shorter path, which counts as going up.
     * Example: in /sdcard/music, with 7 saved for /sdcard, navigateTo("/sdcard") lists that folder
     * and selects row 7.
     */
    final void navigateTo(String dirPath) {
        // Test if approaching from below
        boolean approaching = dirPath.length()<currentPath.length();
        // Must be read before listDirectory, which overwrites parentDir with the new folder's
        // parent.
        Integer savedPos = (Integer)scrollPositions.get(parentDir);
        listDirectory(dirPath);
        if (savedPos!=null && approaching) {
            getListView().setSelection(savedPos);
        }
    }

    /**
     * Adds one row map whose "key" and "image" entries fill the row text and icon views bound in
     * listDirectory.
     */
    private void addEntry(String text, int imageResId) {
        HashMap item = new HashMap();
        item.put( "key", text );
        item.put( "image", imageResId);
        adapterData.add( item );
    }

    /**
     * Hands back the folder plus the typed name in the launching intent as RESULT_PATH. It also
     * stores the folder as lastPath, so the next launch without START_PATH opens there.
     */
    final void finishWithResult() {
        getIntent().putExtra("RESULT_PATH",currentPath+"/"+fileNameEdit.getText());
        saveLastPath();
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Rebuilds entryPaths, adapterData and the path label for one folder. A folder whose listFiles
     * returns null falls back to rootPath. Folders and files are sorted apart in TreeMaps by
     * case-sensitive String order, so "Zeta" comes before "alpha", and folders are listed first.
     */
    private void listDirectory(String dirPath) {
        currentPath = dirPath;
        final List fileList = new ArrayList();
        entryPaths = new ArrayList();

        adapterData = new ArrayList();

        File f = new File(currentPath);
        File[] files = f.listFiles();
        if (files==null) {
            currentPath = rootPath;
            f = new File(currentPath);
            files = f.listFiles();
            // Neither folder can be listed: the dialog shows it empty.
            if (files==null) files = new File[0];
        }
        pathView.setText(getText(R.string.location)+": "+currentPath);

        // Only the literal "/" counts as the top: the up button is disabled there and parentDir
        // stays "/".
        boolean isRoot =  currentPath.equals("/");
        upButton.setEnabled(!isRoot);
        parentDir = isRoot ? "/" : f.getParent();


        // Sort files by filename
        TreeMap<String, String> dirs = new TreeMap<String, String>();
        TreeMap<String, String> dirsPaths = new TreeMap<String, String>();
        TreeMap<String, String> fls = new TreeMap<String, String>();
        TreeMap<String, String> flsPaths = new TreeMap<String, String>();
        for (File file : files) {
            if (file.isDirectory()) {
                String fn = file.getName();
                dirs.put(fn,fn);
                dirsPaths.put(fn, file.getPath());
            } else {
                String fn = file.getName();
                String fnl = fn.toLowerCase();
                // Case-insensitive suffix match: a filter ".sgf" keeps "Game.SGF" and drops
                // "game.txt".
                if (formatFilter != null) {
                    boolean contains = false;
                    for (int i = 0; i < formatFilter.length; i++) {
                        if (fnl.endsWith(formatFilter[i].toLowerCase())) {
                            contains = true;
                            break;
                        }
                    }
                    if (contains) {
                        fls.put(fn, fn);
                        flsPaths.put(fn, file.getPath());
                    }
                } else {
                    fls.put(fn, fn);
                    flsPaths.put(fn, file.getPath());
                }
            }
        }
        // Folders and then files are taken in the same key order for entryPaths and for the rows
        // built below, which keeps positions aligned.
        fileList.addAll(dirs.tailMap("").values());
        fileList.addAll(fls.tailMap("").values());
        entryPaths.addAll(dirsPaths.tailMap("").values());
        entryPaths.addAll(flsPaths.tailMap("").values());

        // The rows are added after the adapter is built; it reads from the same adapterData list.
        SimpleAdapter fileListAdapter = new SimpleAdapter(this,
                adapterData, // List of files and icons
                R.layout.file_dialog_row,
                new String[] {"key", "image"}, // add the finished items from this list..
                new int[] {R.id.fdrowtext, R.id.fdrowimage} // to these views
        );
        for (String dir : dirs.tailMap("").values()) {
            addEntry(dir, R.drawable.folder);
        }
        for (String file : fls.tailMap("").values()) {
            addEntry(file, R.drawable.file);
        }

        fileListAdapter.notifyDataSetChanged();

        setListAdapter(fileListAdapter);
    }
    
    /**
     * commit writes synchronously, before finish runs, under the file and key that onCreate reads
     * back.
     */
    final void saveLastPath() {
        // Store last open path in preferences
    	final SharedPreferences.Editor editor =
    		getSharedPreferences("FileDlgSettings", MODE_PRIVATE).edit();
		editor.putString("lastPath", currentPath);
		editor.commit();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set first so that leaving without finishWithResult, for example with back, reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED, getIntent());

        selectionMode = getIntent().getIntExtra("SELECTION_MODE", 0);
        setContentView(R.layout.file_dialog_main);
        pathView = findViewById(R.id.path);
        fileNameEdit = findViewById(R.id.fdEditTextFile);
        openLayout = findViewById(R.id.fdLinearLayoutOpen);
        saveLayout = findViewById(R.id.fdLinearLayoutSave);
        openButton = findViewById(R.id.fdButtonOpen);
        saveButton = findViewById(R.id.fdButtonSave);

        // Open mode starts with the open button disabled until a file is picked, or until a folder
        // is picked when CAN_SELECT_DIR is set.
        if (selectionMode == 1) {
            openButton.setEnabled(false);
            openButton.setOnClickListener(new OpenClickListener(this));
            openButton.setText(getIntent().getStringExtra("OPEN_BUTTON"));
            saveLayout.setVisibility(View.GONE);
            openLayout.setVisibility(View.VISIBLE);
        } else {
			saveButton.setOnClickListener(new SaveClickListener(this));
			saveButton.setText(getIntent().getStringExtra("SAVE_BUTTON"));
            String startFile =  getIntent().getStringExtra("START_FILE");
            fileNameEdit.setText("");
            // Only the name part of START_FILE is used; the folder comes from the start path
            // chosen below.
            if (startFile != null) {
                final File f = new File(startFile);
            	final String fn = f.getName();
            	if (fn!=null && fn.length() > 0) {
            		fileNameEdit.setText(fn);
            	}
            }
        	// Save stays disabled while the name is empty; later edits go to FileNameWatcher,
        	// attached below.
        	saveButton.setEnabled(fileNameEdit.getText().length() > 0);
            openLayout.setVisibility(View.GONE);
            saveLayout.setVisibility(View.VISIBLE);
        }
        // Only mode 1 shows the open layout and takes its up button. Every other mode takes the save
        // layout's.
        upButton = selectionMode != 1 ?
                findViewById(R.id.fdButtonUpSave) :
                findViewById(R.id.fdButtonUpOpen);

        upButton.setOnClickListener(new UpClickListener(this));
    	fileNameEdit.addTextChangedListener(new FileNameWatcher(this));
    	
        TextView title = findViewById(R.id.fdTitle);
        title.setText(getIntent().getStringExtra(selectionMode==1 ?
        		"OPEN_TITLE" : "SAVE_TITLE"));

        formatFilter = getIntent().getStringArrayExtra(
        		"FORMAT_FILTER");
        canSelectDir = getIntent().getBooleanExtra(
        		"CAN_SELECT_DIR", false);

        // Check last open path
		String lp = getIntent().getStringExtra("START_PATH");
		// Start folder precedence: START_PATH, then the stored lastPath, then ROOT_PATH, then "/".
		if (lp==null)
			lp = getSharedPreferences("FileDlgSettings", MODE_PRIVATE)
					.getString("lastPath", null);
		rootPath = getIntent().getStringExtra("ROOT_PATH");
		rootPath = rootPath==null ? "/" : rootPath;
		if (lp==null) lp = rootPath;

		// With folder selection allowed, the start folder itself can be chosen at once.
		if (canSelectDir) {
            selectedFile = new File(lp);
            openButton.setEnabled(true);
        }

		if (getIntent().getBooleanExtra("FULL_SCREEN", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Runs last because listing needs the up button, path label, filter and rootPath set
		// above. On this first call parentDir is still null and scrollPositions is empty, so no
		// position is restored.
		navigateTo(lp);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }
    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The row position indexes entryPaths because both were filled in the same order.
    	final File file = new File((String) entryPaths.get(position));
        if (file.isDirectory()) {
            openButton.setEnabled(false);
            // An unreadable folder is not entered; a toast names it and the list stays as it is.
            if (file.canRead()) {
                selectionMade = true;
                // Remembers where the folder was clicked in the current list, so coming back up
                // selects that row again.
                scrollPositions.put(currentPath, position);
                navigateTo((String) entryPaths.get(position));
                if (canSelectDir) {
                    selectedFile = file;
                    v.setSelected(true);
                    openButton.setEnabled(true);
                }
            } else {
                Toast.makeText(this.getApplicationContext(),
                		String.format(getString(R.string.cant_read_folder_fmt),
                				file.getName()), Toast.LENGTH_SHORT).show();
            }
        } else {
        	// When this is a file dialog and a file is clicked, pick it up
        	if (this.selectionMode == 1) {
        		// In open mode a file click selects the file and enables the open button.
        		selectedFile = file;
        		v.setSelected(true);
        		openButton.setEnabled(true);
        	} else {
        		// When save in a file dialog, put this filename in filename edit
                selectionMade = true;
        		// In save mode the clicked file's name fills the name field, so saving targets
        		// that file and trySave asks before overwriting it.
        		selectedFile = file;
        		fileNameEdit.setText(file.getName());
        	}
        }
    
    }
    
}
