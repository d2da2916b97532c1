/*
 * Drives two tablet list views for browsing categories. The default list is fixed: an "all" row,
 * plus a "featured" row when featured apps are present. The folder list is backed by a
 * ProfileDatabase cursor of the folders at the current path. m_folderPath is a stack of folder
 * names walked into. A folder click pushes a name and reports the joined path; the subfolder
 * indicator pushes a name and re-queries; the back key pops a level or, at the root, reports exit.
 * The handler and its adapter share m_cursor, which refreshView replaces and destroy closes.
 */
package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.ArrayList;

public class PNAgentTabletCategoryListHandler implements PNAgentTabletCategoryListCallback {

	/**
	 * Number of default rows when featured apps are present. It is also added to folder-list
	 * positions in onCategory so that 0 and 1 stay reserved for the default rows; folder row 3 is
	 * reported as 5.
	 */
	public static final int		DEFAULT_CATEGORIES	= 2;
	private ProfileDatabase		m_db;
	private int					m_profileId;
	private CategoryListHandlerCallback		m_callback;
	/**
	 * Folders at the current path, read by the adapter and the click handlers, so its row order
	 * must match what the folder list shows.
	 */
	private Cursor				m_cursor;
	private Activity			m_activity;

	/**
	 * Folder names from the root down to the current folder; an empty list means the root level.
	 */
	private ArrayList<String>	m_folderPath;
	private boolean				m_bFeaturedAppsPresent;
	private ListView			m_defaultListView;
	private ListView			m_categoryListView;
	private PNAgentBackplane	m_backPlane;
	private PNAgentTabletCategoryListAdapter m_categoryAdapter;

	public PNAgentTabletCategoryListHandler(Activity activity, ListView defaultCategoryList, ListView categoryListView,
			int profileId, ProfileDatabase db, boolean bFeaturedAppsPresent, CategoryListHandlerCallback callback) {

		m_callback = callback;
		m_activity = activity;
		m_defaultListView = defaultCategoryList;
		m_categoryListView = categoryListView;

		m_bFeaturedAppsPresent = bFeaturedAppsPresent;
		m_backPlane = PNAgentBackplane.getInstance();
		// Forwards only back-key presses to the activity's onKeyDown and returns its result; other
		// keys and back-key releases return false.
		m_backPlane.registerAppListKeyHandler(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {

				boolean bResult = false;

				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

					bResult = m_activity.onKeyDown(keyCode, event);
				}
				return bResult;
			}
		});

		m_profileId = profileId;
		m_db = db;
		m_folderPath = new ArrayList<String>();

		// A null path queries the root folders, and this must happen before the folder adapter is
		// set because getCount reads m_cursor.
		m_cursor = m_db.getFoldersInAPath(m_profileId, null);

		m_categoryAdapter = new PNAgentTabletCategoryListAdapter(false, this);
		m_categoryListView.setAdapter(m_categoryAdapter);
		m_defaultListView.setAdapter(new PNAgentTabletCategoryListAdapter(true, this));

		setDefaultCategoryListViewOnItemClickCallback();
		setCategoryListViewOnItemClickCallback();
	}

	public void destroy() {

		if(m_cursor != null) {
			m_cursor.close();
		}
		m_folderPath.clear();
	}

	/**
	 * Joins the names with a single backslash between them, so ["A","B"] becomes "A\B". An empty
	 * stack gives null rather than "", and null is what the database query takes as the root.
	 */
	private String getCurrentFolderPath() {

		StringBuilder folderPathBuilder = new StringBuilder(128);
		String folderPath = null;
		int elements = m_folderPath.size();
		int cur = 0;
		for (String s : m_folderPath) {
			++cur;
			folderPathBuilder.append(s);
			if (cur < elements) {
				folderPathBuilder.append("\\");
			}
		}

		if (folderPathBuilder.length() != 0) {
			folderPath = folderPathBuilder.toString();
		}
		return folderPath;
	}

	private void setDefaultCategoryListViewOnItemClickCallback() {

		m_defaultListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// No folder name is passed here; position 0 is the "all" row and 1 is the
				// "featured" row.
				m_callback.onCategory(null, position);
			}
		});

	}

	private void setCategoryListViewOnItemClickCallback() {

		m_categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				m_cursor.moveToPosition(position);
				// The name is pushed before the path is built, so the reported path includes it;
				// at path "A", clicking "B" in row 0 reports "A\B" with position 2.
				m_folderPath.add(m_cursor.getString(m_cursor.getColumnIndex("fName")));
				m_callback.onCategory(getCurrentFolderPath(), position + DEFAULT_CATEGORIES);
			}
		});
	}

	/**
	 * Empties the path and detaches the folder adapter; m_cursor stays open until refreshView or
	 * destroy.
	 */
	public void clear() {

		m_folderPath.clear();
		m_categoryListView.setAdapter(null);
	}

	/**
	 * At the root, back returns true after onCategoryListExit. Deeper down, it pops one name,
	 * reports the new current folder (null at the root) through onSubCategory, re-queries, and
	 * returns false. Any other key returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean bResult = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (m_folderPath.size() == 0) {

				bResult = true;
				m_callback.onCategoryListExit();
			}
			else {

				m_folderPath.remove(m_folderPath.size() - 1);
				if (m_folderPath.size() == 0) {

					m_callback.onSubCategory(null);
				}
				else {

					m_callback.onSubCategory(m_folderPath.get(m_folderPath.size() - 1));
				}

				refreshView();
			}
		}
		return bResult;
	}

	/**
	 * The position comes from the indicator's tag, which holds the cursor row the indicator was
	 * bound to.
	 */
	public void onSubCategoryIndicatorBtnClick(int position) {
		m_cursor.moveToPosition(position);

		String categoryName = m_cursor.getString(m_cursor.getColumnIndex("fName"));
		m_folderPath.add(categoryName);

		m_callback.onSubCategory(categoryName);

		refreshView();
	}

	/**
	 * The old cursor is closed before it is replaced, and the adapter is notified afterwards so it
	 * re-reads rows from the new cursor.
	 */
	private void refreshView() {

		if(m_cursor != null) {
			m_cursor.close();
		}
		m_cursor = m_db.getFoldersInAPath(m_profileId, getCurrentFolderPath());
		m_categoryAdapter.notifyDataSetChanged();
	}

	private class PNAgentTabletCategoryListAdapter extends BaseAdapter {
		class ViewHolder {
			TextView	categoryName;
			ImageView	subCategoryIndicator;
		} 

		private PNAgentTabletCategoryListCallback m_callback;
		private boolean m_isDefaultCategoryList;

		public PNAgentTabletCategoryListAdapter(boolean isDefaultCategoryList, PNAgentTabletCategoryListCallback callback) {
			m_callback = callback;
			m_isDefaultCategoryList = isDefaultCategoryList;
		}

		/**
		 * The default list shows 2 rows with featured apps and 1 without, which drops the
		 * "featured" row at position 1; the folder list shows one row per cursor row.
		 */
		public int getCount() {
			int ret = 0;
			if(m_isDefaultCategoryList) {
				ret =  m_bFeaturedAppsPresent ? DEFAULT_CATEGORIES : DEFAULT_CATEGORIES-1;
			}else {
				ret =  m_cursor.getCount();
			}
			return ret;
		}

		/**
		 * No per-row item or id is exposed; click handlers look rows up through the position and
		 * m_cursor instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			ViewHolder holder;

			// New rows are inflated once and keep their child views in a ViewHolder tag, so
			// recycled rows skip findViewById.
			if (rowView == null) {

				rowView = m_activity.getLayoutInflater().inflate(R.layout.pnagent_tablet_categories_row, null);

				holder = new ViewHolder();
				holder.categoryName = (TextView)rowView.findViewById(R.id.pnagent_tablet_category_name);
				holder.subCategoryIndicator = (ImageView)rowView.findViewById(R.id.pnagent_tablet_sub_category_indicator);

				rowView.setTag(holder);

			}
			else {

				holder = (ViewHolder) rowView.getTag();
			}

			populateFrom(position, holder);

			return rowView;
		}

		private View.OnClickListener m_subCategoryBtnListener = new View.OnClickListener()
		{

			public void onClick(View v) {
				m_callback.onSubCategoryIndicatorBtnClick(((Integer) v.getTag()).intValue());
			}
		};

		private void populateFrom(int position, ViewHolder holder) {

			String categoryName;
			// The indicator is hidden first because a recycled row may still show it from another
			// folder; it is shown again only when this folder has subfolders.
			holder.subCategoryIndicator.setVisibility(View.GONE);

			if (m_isDefaultCategoryList) {

				if (position == 0) {

					holder.categoryName.setText(R.string.pnagentTabletAllCategories);
				}

				else {

					holder.categoryName.setText(R.string.pnagentTabletFeaturedCategories);
				}
			} else {

				m_cursor.moveToPosition(position);
				categoryName = m_cursor.getString(m_cursor.getColumnIndex("fName"));
				holder.categoryName.setText(categoryName);

				if (m_db.areSubfoldersExistInAFolder(m_profileId, categoryName)) {					
					ImageView subCategoryIndicator = holder.subCategoryIndicator;
					
					subCategoryIndicator.setVisibility(View.VISIBLE);
					// Stores the row index so that m_subCategoryBtnListener can pass it to
					// onSubCategoryIndicatorBtnClick.
					subCategoryIndicator.setTag(Integer.valueOf(m_cursor.getPosition()));
					subCategoryIndicator.setOnClickListener(m_subCategoryBtnListener);
				}
			}
		}
	}
}
