/*
 * Shows up to 15 saved history entries read from the local history_table and lets the user open
 * one in HistoryDetailActivity or delete one or all of them. When the "save_db" preference is set,
 * onCreate starts a SyncTask. On Android M and later it waits until READ_PHONE_STATE is granted.
 * The task posts a device id to one of two servers, parses the JSON reply into History records and
 * pairs them with local items by save time. Paired items have their contents rewritten from the
 * server record through syncRecord, and unpaired items with codeType -1 lose their database row.
 * The background pass and the delete dialogs lock the activity instance, so only one of them
 * touches historyList and the database at a time. localOnlyCount, serverSynced and dataChanged
 * together decide which historyList index a tapped row maps to.
 */
package com.milenex.hurom.history;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.history.HistoryDbHelper;
import app.history.model.HistoryItem;
import app.network.HttpConnector;
import app.util.AnalyticsManager;
import app.util.CharTable;
import app.util.DeviceHelper;
import app.util.PreferenceUtils;
import app.util.Utils;

import com.milenex.hurom.R;
import com.milenex.hurom.vo.History;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends Activity {
    public boolean saveToDb;
    public boolean created;
    public boolean dataChanged;
    /**
     * Number of leading historyList entries counted in onCreate, from the first cursor row with
     * empty contents onward; openDetail and the single-delete dialog use it as the row offset.
     */
    public int localOnlyCount;
    /**
     * Incremented in doInBackground once for each equal save-time pair and once for each item
     * whose codeType is not -1; only onCreate sets it back to zero.
     */
    public int matchCount;
    public int rowCounter;
    /**
     * One flag per historyList index, rebuilt after a non-empty reply; true only for a codeType -1
     * item that matches zero server records, or more than one, by save time.
     */
    public boolean[] pendingSync;
    /**
     * True only after a non-empty reply has been processed without an exception; while it and
     * dataChanged are both false, tapped positions are shifted by localOnlyCount.
     */
    public boolean serverSynced;
    /**
     * Parsed server reply; set to null when Gson throws.
     */
    public List<History> serverHistory = null;
    /**
     * Holds the newest cursor row at index 0, because onCreate inserts each row at the front.
     */
    public ArrayList<HistoryItem> historyList = null;
    public ProgressBar historyProgress;
    Context context;
    Tracker tracker;
    /**
     * Identifies the READ_PHONE_STATE request when onRequestPermissionsResult is called.
     */
    public final int permissionRequestCode = 123456;
    private ListView historyListView = null;
    private HistoryAdapter adapter = null;
    private LinearLayout backButton = null;
    private LinearLayout deleteButton = null;
    private ImageView tipImage = null;
    private AnimationDrawable tipAnimation;
    /**
     * The most recently created delete dialog.
     */
    private Dialog dialog;

    /**
     * Runs the server pairing off the main thread and hands the raw reply to onPostExecute.
     */
    private class SyncTask extends AsyncTask<Void, Void, String> {
        final int NONE = 0;
        final int PRIMARY_SERVER = 1;
        final int BACKUP_SERVER = 2;

        private SyncTask() {
        }

        @Override
        protected String doInBackground(Void... none) {
            String result = "";
            String ret;
            HttpConnector httpConnector = new HttpConnector(context);
            int connectedServer = NONE;
            // The primary address from the "h_u" preference is probed first; the "h_u2" address is
            // probed only if the first one fails.
            if (httpConnector.isReachable(PreferenceUtils.getStringPref(context, "h_u") + "/check_connectivity.html")) {
                connectedServer = PRIMARY_SERVER;
            } else if (httpConnector.isReachable(PreferenceUtils.getStringPref(context, "h_u2") + "/check_connectivity.html")) {
                connectedServer = BACKUP_SERVER;
            }
            DeviceHelper helper = DeviceHelper.getInstance(context);
            String uniqueId = helper.getPhoneStateId();

            // The id from DeviceHelper goes into the form body, and the body is passed through
            // CharTable.encode before posting.
            String params = "uniq=" + uniqueId + "&app_gubun=8";
            String enc_params = CharTable.encode(context, params);
            // Only a reachable primary receives the post; both NONE and BACKUP_SERVER post to the
            // "h_u2" address.
            if (connectedServer == PRIMARY_SERVER) {
                ret = httpConnector.postForResponse(PreferenceUtils.getStringPref(context, "h_u") + "/history.asp", enc_params);
            } else {
                ret = httpConnector.postForResponse(PreferenceUtils.getStringPref(context, "h_u2") + "/history.asp", enc_params);
            }
            // A reply that Gson cannot parse leaves serverHistory null, and then the pairing loop
            // below is skipped.
            try {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<History>>() {
                }.getType();
                serverHistory = gson.fromJson(ret, listType);
            } catch (Exception e) {
                e.printStackTrace();
                serverHistory = null;
            }
            // The list and the database are not changed by a delete while this runs: the delete
            // dialogs wait for the same lock.
            synchronized (HistoryActivity.this) {
                try {
                    if (serverHistory != null) {
                        // Records are paired by saveTime equal to the server's time. The first equal
                        // server record wins.
                        for (int i = 0; i < historyList.size(); i++) {
                            String matchStr = historyList.get(i).saveTime;
                            int serverIndex = 0;
                            for (serverIndex = 0; serverIndex < serverHistory.size(); serverIndex++) {
                                String target = serverHistory.get(serverIndex).gettime();
                                if (matchStr.equals(target)) {
                                    break;
                                }
                            }
                            // serverIndex is -1 when no server record has the same time.
                            if (serverIndex == serverHistory.size()) serverIndex = -1;
                            // A codeType -1 item with no server match has its database row deleted
                            // but stays in historyList, so indexes do not shift while the loop
                            // runs.
                            if (historyList.get(i).codeType == -1 && serverIndex == -1) {
                                deleteRecord(i);
                            } else {
                                // Every other item, matched or not, goes through syncRecord; with
                                // serverIndex -1 it keeps its current contents.
                                syncRecord(i, serverIndex);
                            }
                        }
                    }
                    // An empty reply leaves serverSynced false and does not rebuild pendingSync.
                    if (ret.equals("")) {
                        serverSynced = false;
                    } else {
                        pendingSync = new boolean[historyList.size()];
                        int innerMatch;
                        for (int i = 0; i < historyList.size(); i++) {
                            innerMatch = 0;
                            // innerMatch counts the server records whose time differs from this
                            // item's. For example, with 4 server records and one equal time,
                            // innerMatch ends at 3.
                            for (int j = 0; j < serverHistory.size(); j++) {
                                String matchStr = historyList.get(i).saveTime;
                                String target = serverHistory.get(j).gettime();
                                if (matchStr.equals(target)) {
                                    matchCount++;
                                } else {
                                    innerMatch++;
                                }
                            }
                            if (historyList.get(i).codeType == -1) {
                                // For a codeType -1 item, exactly one equal time gives innerMatch
                                // == size - 1 and clears the flag; zero equal times, or several,
                                // set it.
                                if (serverHistory.size() - 1 == innerMatch) {
                                    pendingSync[i] = false;
                                } else {
                                    pendingSync[i] = true;
                                }
                            } else {
                                // Items with any other codeType count as matched and are never
                                // left pending.
                                matchCount++;
                                pendingSync[i] = false;
                            }
                        }
                        serverSynced = true;
                    }
                    // result is set only when the block reaches this point; an exception earlier
                    // returns the empty string and leaves serverSynced false.
                    result = ret;
                } catch (Exception e) {
                    e.printStackTrace();
                    serverSynced = false;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread: hides the spinner and redraws the list with any contents
            // changed in the background.
            downloadProgress.setVisibility(View.GONE);
            // adapter is null once onDestroy has run, and the catch absorbs the exception this
            // throws.
            try {
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Shared by the back and delete buttons, which are told apart by view id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.back_btn) {
                finish();
            } else if (v.getId() == R.id.del_btn) {
                showDeleteAllDialog();
            }

        }
    };

    /**
     * Not cancelable, so only the delete or cancel button closes it. The theme depends on the SDK
     * level: the light alert theme from M on, the dark device-default theme from ICS up to M, and
     * the plain builder below ICS.
     */
    private void showDeleteAllDialog() {
        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            }
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.history_text_all_delete);
        builder.setPositiveButton(R.string.history_text_delete, deleteAllConfirmListener);
        builder.setNegativeButton(R.string.history_text_cancel, cancelListener);
        dialog = builder.create();
        dialog.setTitle(R.string.history_text_delete);
        dialog.show();
    }

    /**
     * position is the long-pressed row. Taps stay disabled until either button is pressed, because
     * both buttons restore the click listener.
     */
    private void showDeleteOneDialog(final int position) {
        AlertDialog.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            }
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setCancelable(false);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(R.string.history_text_select_delete);
        builder.setPositiveButton(R.string.history_text_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                synchronized (HistoryActivity.this) {
                    // position is the list row as shown; it is shifted by localOnlyCount as in
                    // openDetail.
                    int index = !serverSynced && !dataChanged ? position + localOnlyCount : position;
                    int id = historyList.get(index).id;

                    // The database row and the list entry are removed together under the lock, so
                    // a running SyncTask never sees one without the other.
                    SQLiteDatabase db = HistoryDbHelper.getInstance(HistoryActivity.this).getWritableDatabase();
                    HistoryDbHelper.deleteById(db, id);
                    db.close();

                    historyList.remove(index);
                }

                adapter.notifyDataSetChanged();

                // After any single delete, later taps and deletes use the position unshifted,
                // because dataChanged stays true.
                dataChanged = true;
                historyListView.setOnItemClickListener(itemClickListener);
            }
        });
        builder.setNegativeButton(R.string.history_text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                historyListView.setOnItemClickListener(itemClickListener);
            }
        });
        dialog = builder.create();
        dialog.setTitle(R.string.history_text_delete);
        dialog.show();
    }

    /**
     * Empties the table through resetTable and replaces historyList with a new empty list under
     * the lock, then builds a fresh adapter and sets it on the list view.
     */
    private DialogInterface.OnClickListener deleteAllConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            synchronized (HistoryActivity.this) {
                SQLiteDatabase db = HistoryDbHelper.getInstance(HistoryActivity.this).getWritableDatabase();
                HistoryDbHelper.resetTable(db, historyList);
                db.close();

                historyList = new ArrayList<HistoryItem>();
            }

            adapter = new HistoryAdapter(HistoryActivity.this, R.layout.history_list_row1);
            historyListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // Here dialog is the callback's parameter, not the field.
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            openDetail(i);
        }
    };

    /**
     * Returning false leaves the long press unconsumed, so the tap listener is cleared first to
     * keep the same press from also opening the detail screen.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            historyListView.setOnItemClickListener(null);
            showDeleteOneDialog(i);
            return false;
        }
    };

    /**
     * The row removed is the one holding the database id of the item at this historyList position.
     */
    private void deleteRecord(int position) {
        // Only the database row is removed; the caller keeps the historyList entry.
        SQLiteDatabase db = HistoryDbHelper.getInstance(context).getWritableDatabase();
        HistoryDbHelper.deleteById(db, historyList.get(position).id);
        db.close();
    }

    /**
     * Before a successful sync, while the list is unchanged, the tapped position is shifted by
     * localOnlyCount. For example, with localOnlyCount 3, tapping row 0 opens historyList index 3.
     */
    private void openDetail(int position) {
        if (!serverSynced && !dataChanged) {
            position += localOnlyCount;
        }
        // The item's image goes through Utils.compressToJpeg and is passed as a byte array,
        // together with the time, contents and codeType extras.
        byte[] image = Utils.compressToJpeg(historyList.get(position).image);
        Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
        intent.putExtra("g_image", image);
        intent.putExtra("g_uniqtime", historyList.get(position).saveTime);
        intent.putExtra("g_contents", historyList.get(position).saveContents);
        intent.putExtra("g_codetype", historyList.get(position).codeType);

        startActivity(intent);
    }

    /**
     * matchNum -1 writes the item's current contents back unchanged. Otherwise contents are
     * rebuilt from the server record by wmoption code "1" to "7", as a prefix plus fields joined
     * with "&&".
     */
    private void syncRecord(int position, int matchNum) {
        // The size is taken before any change and is used below to detect the last position.
        int dbSize = historyList.size();
        HistoryItem updateItem = new HistoryItem();

        if (matchNum == -1) {
            updateItem.saveContents = historyList.get(position).saveContents;
        } else {
            String wmoption = serverHistory.get(matchNum).getwmoption();

            // For example, wmoption "4" with lat "1.5" and lon "2.5" yields "gps=1.5&&2.5"; the
            // "3", "5" and "7" forms end with a trailing "&&".
            if (wmoption.equals("1")) {
                updateItem.saveContents = "iqr=" + serverHistory.get(matchNum).getcondition() + "&&"
                        + serverHistory.get(matchNum).getdata() + "&&"
                        + serverHistory.get(matchNum).getaddress_a() + "&&" + serverHistory.get(matchNum).getscancnt() + "&&"
                        + serverHistory.get(matchNum).getcustomer();
            } else if (wmoption.equals("2")) {
                updateItem.saveContents = "vcard=" + serverHistory.get(matchNum).getoffice() + "&&" + serverHistory.get(matchNum).getfax() + "&&"
                        + serverHistory.get(matchNum).gettel() + "&&" + serverHistory.get(matchNum).geturl() + "&&"
                        + serverHistory.get(matchNum).getemail() + "&&" + serverHistory.get(matchNum).getaddress() + "&&"
                        + serverHistory.get(matchNum).getname() + "&&" + serverHistory.get(matchNum).getnote() + "&&"
                        + serverHistory.get(matchNum).getmobile();
            } else if (wmoption.equals("3")) {
                updateItem.saveContents = "email=" + serverHistory.get(matchNum).getdata() + "&&";
            } else if (wmoption.equals("4")) {
                updateItem.saveContents = "gps=" + serverHistory.get(matchNum).getlat() + "&&" + serverHistory.get(matchNum).getlon();
            } else if (wmoption.equals("5")) {
                updateItem.saveContents = "tel=" + serverHistory.get(matchNum).getdata() + "&&";
            } else if (wmoption.equals("6")) {
                updateItem.saveContents = "sms=" + serverHistory.get(matchNum).gettel() + "&&"
                        + serverHistory.get(matchNum).getcontent();
            } else if (wmoption.equals("7")) {
                updateItem.saveContents = "message=" + serverHistory.get(matchNum).getdata() + "&&";
            }
            // The in-memory item takes the rebuilt contents only when its own are empty, but the
            // database row below is always updated with them.
            if (historyList.get(position).saveContents.equals("")) {
                historyList.get(position).saveContents = updateItem.saveContents;
            }
        }

        SQLiteDatabase db = HistoryDbHelper.getInstance(context).getWritableDatabase();
        updateItem.id = historyList.get(position).id;
        HistoryDbHelper.updateContents(db, updateItem, updateItem.saveContents, updateItem.id);
        db.close();

        // Reaching the last list index clears "save_db", so the next onCreate does not sync again;
        // if the last item was deleted through deleteRecord instead, the flag stays set.
        if (position + 1 == dbSize) {
            saveToDb = false;
            PreferenceUtils.putBooleanPref(context, "save_db", false);
        }
    }

    private ProgressBar downloadProgress;

    /**
     * Wires up the list view, the buttons and the tip animation; onCreate calls it only after
     * historyList has been filled.
     */
    private void initViews() {
        historyListView = findViewById(R.id.listview);
        adapter = new HistoryAdapter(HistoryActivity.this, R.layout.history_list_row1);

        historyListView.setAdapter(adapter);
        historyListView.setOnItemClickListener(itemClickListener);
        historyListView.setOnItemLongClickListener(itemLongClickListener);
        backButton = findViewById(R.id.back_btn);
        deleteButton = findViewById(R.id.del_btn);
        tipImage = findViewById(R.id.text_image);

        // The animation is taken from the view's background, so the drawable resource must be set
        // before getBackground is cast.
        tipImage.setBackgroundResource(R.drawable.history_tip_ani);
        tipAnimation = (AnimationDrawable) tipImage.getBackground();

        backButton.setOnClickListener(buttonClickListener);
        deleteButton.setOnClickListener(buttonClickListener);

        tipAnimation.start();
    }

    /**
     * Sends one screen-view hit for the history screen through the shared tracker.
     */
    void trackScreen() {
        tracker = AnalyticsManager.getInstance(this).getTracker();
        tracker.setScreenName(AnalyticsManager.historyScreen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_activity1);
        created = true;
        dataChanged = false;
        historyProgress = findViewById(R.id.progress_history);
        downloadProgress = findViewById(R.id.progress_down);
        historyProgress.setVisibility(View.VISIBLE);
        localOnlyCount = 0;
        rowCounter = 0;
        matchCount = 0;
        serverSynced = false;
        context = this;

        // Decides further down whether a sync runs in this session.
        saveToDb = PreferenceUtils.getBooleanPref(this, "save_db");

        historyList = new ArrayList<HistoryItem>();

        SQLiteDatabase dbRead = HistoryDbHelper.getInstance(HistoryActivity.this).getWritableDatabase();
        HistoryDbHelper.createTable(dbRead);
        Cursor selection = dbRead.query("history_table", new String[]{
                        "_id",
                        "code_type",
                        "result_type",
                        "image",
                        "save_time",
                        "save_contents"},
                null, null, null, null, null);

        selection.moveToFirst();
        while (selection.isAfterLast() == false) {
            HistoryItem item = new HistoryItem();
            item.id = selection.getInt(0);
            // code_type is read as a string and parsed; a non-numeric value throws
            // NumberFormatException out of onCreate.
            item.codeType = Integer.parseInt(selection.getString(1));
            item.resultType = selection.getString(2);
            item.image = Utils.decodeBytes(selection.getBlob(3));
            item.saveTime = selection.getString(4);
            item.saveContents = selection.getString(5);
            // Once a row with empty contents has been seen, every later row also counts. For
            // example, contents "a", "", "b", "" give localOnlyCount 3, covering the three newest
            // entries at historyList indexes 0 to 2.
            if (item.saveContents.equals("")) {
                localOnlyCount++;
            } else {
                if (localOnlyCount != 0) {
                    localOnlyCount++;
                }
            }
            // Inserting at the front reverses the cursor order.
            historyList.add(0, item);

            selection.moveToNext();
        }
        // Keep at most 15 entries; the surplus is also deleted from the database.
        if (historyList.size() > 15) {
            // Removes entries from the end, which are the oldest cursor rows. For example, with 18
            // entries, i takes the values 18, 17 and 16 and removes indexes 17, 16 and 15, leaving
            // 15.
            for (int i = historyList.size(); i > 15; i--) {
                HistoryDbHelper.deleteById(dbRead, historyList.get(i - 1).id);
                historyList.remove(i - 1);
            }
        }
        selection.close();
        dbRead.close();

        initViews();
        trackScreen();

        // On M and later the sync waits for READ_PHONE_STATE, because the task reads a phone-state
        // id; onRequestPermissionsResult starts it once the permission is granted.
        if (saveToDb) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
                } else {
                    downloadProgress.setVisibility(View.VISIBLE);
                    new SyncTask().execute();
                }
            } else {
                downloadProgress.setVisibility(View.VISIBLE);
                new SyncTask().execute();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops references; if a SyncTask finishes later, its onPostExecute finds a null adapter
        // and catches the exception.
        adapter = null;
        historyListView = null;
        tipImage = null;
        historyList = null;
        serverHistory = null;

        if (tipAnimation.isRunning()) {
            tipAnimation.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // A denial closes the screen with a toast instead of showing the list unsynced.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadProgress.setVisibility(View.VISIBLE);
                new SyncTask().execute();
            } else {
                Toast.makeText(this, R.string.denied, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

}
