/*
 * Shows a list of launchable apps, each with a switch, inside one preference row, and passes user
 * toggles to subclass hooks. getView asks the package manager for launcher activities, sorts them
 * by label, drops a fixed set of excluded packages and marks each entry checked through
 * isInWhiteList. Checked entries go to the front, and the list is handed to an
 * IrisAppsListAdapter. The preference is the adapter's switch listener, so a press updates the
 * item and calls addIrisApp or removeIrisApp.
 */
package com.ralsalia.iris.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.ralsalia.iris.App;
import com.vng.pubgmobile.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class AbsIrisAppChoosePreference extends Preference implements CompoundButton.OnCheckedChangeListener {

  /**
   * Used by onCheckedChanged to look up the toggled item by row index.
   */
  private IrisAppsListAdapter mListAdapter;
  private PackageManager mPm;


  /**
   * Packages never shown in the list, matched against each entry's package name.
   */
  private static List<String> BLACK_READINGMODE_APP = new ArrayList<>();

  static {
    BLACK_READINGMODE_APP.add("com.tcl.camera");
    BLACK_READINGMODE_APP.add("com.android.settings");
    BLACK_READINGMODE_APP.add("com.ralsalia.iris");
  }

  public AbsIrisAppChoosePreference(Context context) {
    this(context, null);
  }

  public AbsIrisAppChoosePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    setLayoutResource(R.layout.iris_apps_layout);
  }

  @Override
  protected View onCreateView(ViewGroup parent) {
    View view = super.onCreateView(parent);
    return view;
  }

  @Override
  public View getView(View convertView, ViewGroup parent) {
    View view = super.getView(convertView, parent);
    // Must be assigned before initIrisItemDatas, because getAllPackages and the label comparator
    // both use it.
    mPm = getContext().getPackageManager();
    ListView mIrisApps = (ListView) view.findViewById(R.id.iris_apps_list);
    if (getHeadView() != null) {
      mIrisApps.addHeaderView(getHeadView());
    }

    mIrisApps.setEnabled(true);
    // A new adapter is built every time the view is bound, replacing any adapter made earlier by
    // setdata.
    mListAdapter = new IrisAppsListAdapter(getContext(), initIrisItemDatas(), this,
        dispalyNoSwitch());
    mIrisApps.setAdapter(mListAdapter);
    return view;
  }

  //init the adapterBean data for the listview
  protected List<App.IrisResolveInfo> initIrisItemDatas() {
    // Checked entries are inserted at index 0, so they end up first in reverse sorted order.
    // Sorted checked apps A, B, C come out as C, B, A, followed by the unchecked apps in sorted
    // order.
    List<App.IrisResolveInfo> infos = new ArrayList<App.IrisResolveInfo>();
    List<ResolveInfo> resolveInfos = getAllPackages();
    for (ResolveInfo r : resolveInfos) {
      App.IrisResolveInfo app = new App.IrisResolveInfo(isInWhiteList(r.activityInfo.packageName),
          r);
      if (BLACK_READINGMODE_APP.contains(app.getPackageInfo().getComponentInfo().packageName)) {
        //do not show in list
        continue;
      }

      if (app.isChecked()) {
        //add the checked info to the top.
        infos.add(0, app);
      } else {
        infos.add(app);
      }
    }
    return infos;
  }


  /**
   * Returning true hides the switch in every row.
   */
  protected boolean dispalyNoSwitch() {
    return false;
  }

  private List<ResolveInfo> getAllPackages() {
    List<ResolveInfo> launcherActivities = new ArrayList<>();
    Intent intent = new Intent(Intent.ACTION_MAIN, null);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    try {
      // If the query or the sort throws, the method logs the error and returns the empty list, or
      // the unsorted query result if only the sort failed.
      launcherActivities = mPm.queryIntentActivities(intent, 0);
      launcherActivities.sort(mResolveInfoComparator);
    } catch (Exception e) {
      Log.e("IrisAppsPreference", "get intent packages wrong exception=" + e.getMessage());
    }
    return launcherActivities;
  }

  /**
   * Orders entries with the default locale's Collator, loading each activity's label again on
   * every comparison.
   */
  private Comparator<ResolveInfo> mResolveInfoComparator = new Comparator<ResolveInfo>() {
    private final Collator sCollator = Collator.getInstance();
    @Override
    public int compare(ResolveInfo lhs, ResolveInfo rhs) {
      return sCollator.compare(lhs.activityInfo.loadLabel(mPm).toString(),
          rhs.activityInfo.loadLabel(mPm).toString());
    }
  };

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only changes made by a user press get through; the adapter's own setChecked calls while
    // binding rows are ignored.
    if (!buttonView.isPressed()) {
      return;
    }
    // The adapter attaches this listener only to IrisSwitch rows, and the index is the row
    // position it set.
    IrisSwitch sw = (IrisSwitch) buttonView;
    int index = sw.getIndex();
    App.IrisResolveInfo data = mListAdapter.getItem(index);
    data.setChecked(isChecked);
    if (isChecked) {
      addIrisApp(data);
    } else {
      removeIrisApp(data);
    }
    mListAdapter.updateIrisAppsItemData(data, index);
  }

  protected View getHeadView() {
    return null;
  }

  /**
   * With no adapter yet, it creates one that isn't attached to any ListView; otherwise it swaps
   * the list in as given.
   */
  public void setdata(List<App.IrisResolveInfo> list) {
    if (mListAdapter == null) {
      mListAdapter = new IrisAppsListAdapter(getContext(), list, this,
          dispalyNoSwitch());
    } else {
      mListAdapter.updateInfos(list);
    }
  }

  /**
   * Decides each app's initial checked state.
   */
  public abstract boolean isInWhiteList(String packageName);

  public abstract void addIrisApp(App.IrisResolveInfo info);

  public abstract void removeIrisApp(App.IrisResolveInfo info);
}
