/*
 * Backs the app list: each row shows an app's icon, its label and an IrisSwitch set to the item's
 * checked state. The constructor drops the entry for one fixed contacts package and keeps that
 * app's label, which is then appended to a fixed dialer package's label so one row stands for
 * both. Each bound switch carries its row position and the shared change listener, which the
 * owning preference uses to find and update the item.
 */
package com.ralsalia.iris.apps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.iris.App;
import com.vng.pubgmobile.R;

import java.util.ArrayList;
import java.util.List;

public class IrisAppsListAdapter extends BaseAdapter {

  private final Context mContext;
  private List<App.IrisResolveInfo> mInfos;
  private final LayoutInflater mInflater;
  private boolean displayNoSwitch;
  private final PackageManager mPM;
  private String CONTACT_NAME;
  private String DIALER_NAME;
  /**
   * Taken from the dropped list entry, or else from the installed package; stays null if both
   * fail.
   */
  private CharSequence contactAppLabel;

  public CompoundButton.OnCheckedChangeListener mChangeListener;


  public IrisAppsListAdapter(Context context, List<App.IrisResolveInfo> list,
      CompoundButton.OnCheckedChangeListener listener, boolean displayNoSwitch) {
    mContext = context;
    mPM = context.getPackageManager();
    mInflater = LayoutInflater.from(mContext);
    CONTACT_NAME = "com.ralsalia.contacts.transfer";
    DIALER_NAME = "com.ralsalia.dialer";
    // Runs after the package-name fields are set, because it compares against CONTACT_NAME.
    mInfos = removeForContactDialer(list);
    this.displayNoSwitch = displayNoSwitch;
    this.mChangeListener = listener;
  }

  private List<App.IrisResolveInfo> removeForContactDialer(List<App.IrisResolveInfo> list) {
    // Builds a new list and leaves the input untouched; for [dialer, contacts, mail] it returns
    // [dialer, mail] and records the contacts label.
    List<App.IrisResolveInfo> result = new ArrayList<>();
    for (App.IrisResolveInfo info : list) {
      if (CONTACT_NAME.equals(info.getPackageInfo().getComponentInfo().packageName)) {
        contactAppLabel = info.getPackageInfo().activityInfo.loadLabel(mPM);
      } else {
        result.add(info);
      }
    }

    // Any exception, such as the package not being installed, leaves the label null, so dialer
    // rows show only their own label.
    if (contactAppLabel == null) {
      try {
        PackageInfo packageInfo = mPM.getPackageInfo(CONTACT_NAME, 0);
        contactAppLabel = packageInfo.applicationInfo.loadLabel(mPM);
      } catch (Exception e) {
      }
    }
    return result;
  }

  public int getCount() {
    return mInfos.size();
  }

  public App.IrisResolveInfo getItem(int position) {
    return mInfos.get(position);
  }

  public long getItemId(int position) {
    return position;
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    // Inflates a row once and caches its child views in the tag, so a recycled row skips the
    // findViewById calls.
    if (convertView == null) {
      holder = new ViewHolder();
      convertView = mInflater.inflate(R.layout.iris_apps_item, parent, false);
      holder.icon = (ImageView) convertView.findViewById(R.id.icon);
      holder.label = (TextView) convertView.findViewById(R.id.lable);
      holder.iris = (IrisSwitch) convertView.findViewById(R.id.clone);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    App.IrisResolveInfo bean = mInfos.get(position);
    boolean isDialer =  DIALER_NAME.equals(bean.getPackageInfo().getComponentInfo().packageName);

    // A recycled row still holds another item's state, so each view is reset here.
    holder.icon.clearColorFilter();
    holder.icon.setImageDrawable(bean.getPackageInfo().activityInfo.loadIcon(mPM));
    holder.icon.setVisibility(View.VISIBLE);

    // With dialer label X and contacts label Y, the row reads "X/Y".
    CharSequence lable = (isDialer && contactAppLabel != null) ? bean.getPackageInfo().activityInfo.loadLabel(mPM) + "/" + contactAppLabel : bean.getPackageInfo().activityInfo.loadLabel(mPM);

    holder.label.setText(lable);
    holder.label.setVisibility(View.VISIBLE);
    holder.iris.setVisibility(displayNoSwitch ? View.GONE : View.VISIBLE);
    holder.iris.setFocusable(false);
    // Detaching the listener first keeps setChecked during binding from firing the preference's
    // callback.
    holder.iris.setOnCheckedChangeListener(null);
    holder.iris.setChecked(bean.isChecked());
    // Lets the listener map this switch back to getItem(position).
    holder.iris.setIndex(position);
    holder.iris.setOnCheckedChangeListener(mChangeListener);

    return convertView;
  }

  public void updateIrisAppsItemData(App.IrisResolveInfo data, int index) {
    // The index must lie within 0 to getCount()-1.
    mInfos.set(index, data);
    this.notifyDataSetChanged();
  }

  public void updateInfos(List<App.IrisResolveInfo> list){
    // The list is stored as given, without removing the contacts entry.
    this.mInfos = list;
    notifyDataSetChanged();
  }

  private final class ViewHolder {

    ImageView icon;
    TextView label;
    IrisSwitch iris;
  }
}
