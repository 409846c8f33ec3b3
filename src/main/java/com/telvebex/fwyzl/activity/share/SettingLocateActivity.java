/*
 * Lets the user tick entries of four types and keeps the ticked entries in a local database table.
 * onCreate wires the search box, the clear buttons and two RecyclerViews, then asks
 * LocatePresenter for PosLocateInfo. The callback stores the result and, on the UI thread,
 * rebuilds allItems from its four lists, overlays the saved Status values from LocateInfoDao, and
 * selects the first category. The left list picks a Type: selectCategory filters allItems into
 * categoryItems, and filterItems narrows that by the search text into searchResults for the right
 * list. Back or the toolbar arrow calls confirm, which replaces the stored rows with the ticked
 * ones.
 */
package com.telvebex.fwyzl.activity.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvebex.core.domain.NameNoPair;
import com.telvebex.core.domain.PosLocateInfo;
import com.telvebex.fwyzl.model.LocateInfo;
import com.telvebex.fwyzl.saas.R;
import com.tencent.wcdb.core.Database;

import app.adapter.LocateCateAdapter;
import app.adapter.LocateInfoAdapter;
import dao.LocateInfoDao;
import app.cashier.LocatePresenterImpl;
import presenter.LocatePresenter;
import presenter.LocateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.StringUtils;

public class SettingLocateActivity extends BaseActivity implements LocateView {

    private EditText searchEdit;
    private RecyclerView leftListView;
    private RecyclerView rightListView;

    private LocateCateAdapter leftAdapter;
    private LocateInfoAdapter rightAdapter;
    /**
     * Labels from R.array.locateCats. selectCategory maps a label to a Type only if it equals one
     * of four string resources; a label matching none gives an empty right list.
     */
    private List<String> categories;
    /**
     * Holds the entries with Status 0 or 1. categoryItems and searchResults hold these same
     * objects, so a tick on the right changes the entry that confirm reads here.
     */
    private List<LocateInfo> allItems;
    private List<LocateInfo> categoryItems;
    private List<LocateInfo> searchResults;
    /**
     * The last successful server response; it is null until the callback succeeds.
     */
    private PosLocateInfo locateInfo;

    private LocatePresenter presenter;

    /**
     * The context is cast to Activity, so it must be one.
     */
    public static void actionStartForResult(Context context, int requestCode, boolean isOrderPack, boolean isDetail) {
        Intent intent = new Intent(context, SettingLocateActivity.class);
        intent.putExtra("isOrderPack", isOrderPack);
        intent.putExtra("isDetail", isDetail);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Reads the saved rows first, then returns without touching allItems while no server data has
     * arrived. Each call builds fresh entries with Status 0, so ticks not yet saved by confirm are
     * dropped. Type is 1 for BCatList, 2 for SCatList, 3 for DeskList and 4 for RoomList.
     */
    private void loadLocateInfos() {
        List<LocateInfo> posLocateInfos =getLocateDao(application.getDatabase()).getList();

        if (locateInfo == null) {
            return;
        }

        allItems = new ArrayList<>();
        if (locateInfo.BCatList != null) {
            for (NameNoPair item : locateInfo.BCatList) {
                LocateInfo newPosLi = new LocateInfo();
                newPosLi.Name = item.Name;
                newPosLi.No = item.No;
                newPosLi.Type = 1;
                newPosLi.Status = 0;
                allItems.add(newPosLi);
            }
        }
        if (locateInfo.SCatList != null) {
            for (NameNoPair item : locateInfo.SCatList) {
                LocateInfo newPosLi = new LocateInfo();
                newPosLi.Name = item.Name;
                newPosLi.No = item.No;
                newPosLi.Type = 2;
                newPosLi.Status = 0;
                allItems.add(newPosLi);
            }
        }
        if (locateInfo.DeskList != null) {
            for (NameNoPair item : locateInfo.DeskList) {
                LocateInfo newPosLi = new LocateInfo();
                newPosLi.Name = item.Name;
                newPosLi.No = item.No;
                newPosLi.Type = 3;
                newPosLi.Status = 0;
                allItems.add(newPosLi);
            }
        }
        if (locateInfo.RoomList != null) {
            for (NameNoPair item : locateInfo.RoomList) {
                LocateInfo newPosLi = new LocateInfo();
                newPosLi.Name = item.Name;
                newPosLi.No = item.No;
                newPosLi.Type = 4;
                newPosLi.Status = 0;
                allItems.add(newPosLi);
            }
        }

        // Restore the selection saved earlier
        if (posLocateInfos != null && posLocateInfos.size() > 0) {
            for (LocateInfo item : posLocateInfos) {
                mergeStatus(item);
            }
        }
    }

    /**
     * Deletes the stored rows before reloading, so with server data loaded every entry returns to
     * Status 0. Setting the search text fires the TextWatcher, which filters again.
     */
    private void clearAll() {
        getLocateDao(application.getDatabase()).deleteAll();
        loadLocateInfos();
        selectCategory(0);
        searchEdit.setText(StringUtils.emptyString());
    }

    /**
     * The result is set to OK in every case. When allItems is null or empty the stored rows are
     * left as they are. Otherwise the table is replaced by the Status 1 entries only: with 5
     * entries and 2 ticked, the table ends with those 2, and with none ticked it ends empty.
     */
    private void confirm() {
        setResult(RESULT_OK, new Intent());

        if (allItems != null && allItems.size() > 0) {
            getLocateDao(application.getDatabase()).deleteAll();

            List<LocateInfo> posLocateInfos = new ArrayList<>();
            for (LocateInfo posLi : allItems) {
                if (posLi.Status == 1) {
                    posLocateInfos.add(posLi);
                }

            }
            if (posLocateInfos.size() > 0) {
                getLocateDao(application.getDatabase()).addList(posLocateInfos);
            }
        }

        finish();
    }

    private void releasePresenter() {
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    /**
     * Created on the first call. Later calls return the same instance and do not use their db
     * argument.
     */
    private LocateInfoDao locateDao;
    private LocateInfoDao getLocateDao(Database db) {
        if (locateDao == null) {
            locateDao = new LocateInfoDao(db);
        }

        return locateDao;
    }

    /**
     * showLoading is matched by hideLoading at the start of the callback, on success and on
     * failure alike.
     */
    private void requestLocateInfo() {
        showLoading();
        presenter.getPosLocateInfo(getAppConfig().DogNo);
    }

    private void readIntentExtras() {
        getIntent();
    }

    private void initPresenter(){
        if (presenter == null) {
            presenter = new LocatePresenterImpl(this, this);
        }
    }

    private void applyLocateInfo() {
        loadLocateInfos();
        selectCategory(0);
    }

    /**
     * An item is kept if the keyword equals its No or Name, or appears in either without regard to
     * case; the else-if keeps a match from being added twice. For example, "a1" matches No "A12".
     * A blank or whitespace keyword shows all of categoryItems, and a null categoryItems gives an
     * empty list.
     */
    private void filterItems() {
        String keyword = searchEdit.getText().toString();

        searchResults = new ArrayList<>();
        if (categoryItems != null) {
            if (!StringUtils.isNullOrTrimEmpty(keyword)) {
                for (LocateInfo item : categoryItems) {
                    if (keyword.equals(item.No) || keyword.equals(item.Name)) {
                        searchResults.add(item);
                    } else if (StringUtils.notNullString(item.No).toLowerCase().contains(keyword.toLowerCase()) || StringUtils.notNullString(item.Name).toLowerCase().contains(keyword.toLowerCase())) {
                        searchResults.add(item);
                    }
                }
            } else {
                searchResults.addAll(categoryItems);
            }
        }

        rightAdapter.updateDatasource(searchResults);
        rightAdapter.notifyDataSetChanged();
    }

    /**
     * An entry must match on No, Type and Name together, and only the first match is updated.
     * Saved rows with no matching entry are ignored.
     */
    private void mergeStatus(LocateInfo item) {
        for (LocateInfo posLi : allItems) {
            if (posLi.No.equals(item.No) && posLi.Type == item.Type && posLi.Name.equals(item.Name)) {
                posLi.Status = item.Status;
                break;
            }
        }
    }

    /**
     * The highlight is updated even for an out-of-range index, but the lists change only when the
     * index is in range. If allItems is empty, this returns before filterItems and the right list
     * keeps what it showed.
     */
    private void selectCategory(int index) {

        leftAdapter.updateSelectedCateIndex(index);
        leftAdapter.notifyDataSetChanged();

        if (index >= 0 && index < categories.size()) {
            categoryItems = new ArrayList<>();

            if (allItems == null || allItems.isEmpty()) {
                return;
            }

            // Labels map to Types in order: by_bcat_no to 1, by_scat_no to 2, by_table_type_no to
            // 3, by_room_no to 4.
            String gname = categories.get(index);
            if (gname.equals(getString(R.string.by_bcat_no))) {
                for (LocateInfo item : allItems) {
                    if (item.Type == 1) {
                        categoryItems.add(item);
                    }
                }
            } else if (gname.equals(getString(R.string.by_scat_no))) {
                for (LocateInfo item : allItems) {
                    if (item.Type == 2) {
                        categoryItems.add(item);
                    }
                }
            } else if (gname.equals(getString(R.string.by_table_type_no))) {
                for (LocateInfo item : allItems) {
                    if (item.Type == 3) {
                        categoryItems.add(item);
                    }
                }
            } else if (gname.equals(getString(R.string.by_room_no))) {
                for (LocateInfo item : allItems) {
                    if (item.Type == 4) {
                        categoryItems.add(item);
                    }
                }
            }

            filterItems();
        }
    }

    private void initLeftList() {
        leftListView = (RecyclerView) findViewById(R.id.leftListView);
        leftListView.setLayoutManager(new LinearLayoutManager(this));
        leftAdapter = new LocateCateAdapter(this, new LocateCateAdapter.CateSelectListener() {
            @Override
            public void onLocateCateSelected(int index) {
                selectCategory(index);
            }
        });

        leftListView.setAdapter(leftAdapter);

        leftAdapter.updateDatasource(categories);
    }

    private void initRightList() {
        rightListView = (RecyclerView) findViewById(R.id.rightListView);
        rightListView.setLayoutManager(new LinearLayoutManager(this));
        rightAdapter = new LocateInfoAdapter(this, new LocateInfoAdapter.CheckListener() {
            @Override
            public void onCheckChanged(int index) {
                // The index is a position in searchResults, not in allItems. Flipping Status on
                // the shared object, from 0 to 1 or back, also changes it in allItems.
                if (searchResults != null && !searchResults.isEmpty() && index >= 0 && index < searchResults.size()) {
                    LocateInfo posLi = searchResults.get(index);
                    posLi.Status = posLi.Status == 0 ? 1 : 0;
                    rightAdapter.notifyItemChanged(index);
                }
            }
        });
        rightListView.setAdapter(rightAdapter);
    }

    @Override
    protected boolean isBackAllowed() {
        confirm();
        return true;
    }

    @Override
    public void getPosLocateInfoCallback(boolean isSuccess, String msg, PosLocateInfo locateInfo) {
        hideLoading();

        if (!isSuccess) {
            showToastOrMsgBox(msg);
            return;
        }

        this.locateInfo = locateInfo;
        runOnUiThread(() -> applyLocateInfo());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentExtras();
        setContentView(R.layout.activity_setting_locate);

        searchEdit = (EditText) findViewById(R.id.edtSch);
        findViewById(R.id.btnClearSch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.setText(StringUtils.emptyString());
                filterItems();
            }
        });

        findViewById(R.id.tvClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAll();
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                filterItems();
            }
        });

        initToolbar(null)
                .setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirm();
                    }
                });

        // The categories must be loaded before initLeftList, which hands them to the left adapter.
        categories = Arrays.asList(getResources().getStringArray(R.array.locateCats));

        initLeftList();
        initRightList();

        // The presenter must exist before requestLocateInfo uses it; it is released in onDestroy.
        initPresenter();
        requestLocateInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePresenter();
    }
}
