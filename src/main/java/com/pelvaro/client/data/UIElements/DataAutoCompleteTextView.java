/*
 * A multi-address auto-complete text field that completes only the segment after the last
 * separator, which is ";" by default. When that segment reaches two characters, a background
 * contact fetch starts. The fetch callback merges the results by email into a static contact list
 * shared by all instances, then re-runs filtering on the last typed text. The inner adapter's
 * filter matches that list against the segment and caps suggestions at ten plus a footer row. The
 * chosen contact's lower-cased email is appended after the earlier segments, followed by a
 * separator. The view's tag, read once in initialise, picks folder-share mode and the EMPLOYEE
 * contact type.
 */
package com.pelvaro.client.data.UIElements;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.DataAsyncTaskEventHandler;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.SFContacts;
import com.pelvaro.client.data.ShareFileService;
import com.pelvaro.client.data.dataasynctasks.DataAsyncCallbackInterfaces;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskResult;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTasks;
import com.pelvaro.client.data.dataasynctasks.SFContactsFetchTask;
import com.pelvaro.client.data.dataasynctasks.parameters.SFContactsFetchTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

@TargetApi(11)
public class DataAutoCompleteTextView extends AutoCompleteTextView implements
		DataAsyncCallbackInterfaces.GetContactsTask {
	/**
	 * Passed to setThreshold so the widget filters from the first typed character; the remote
	 * fetch has its own two-character rule in performFiltering.
	 */
	private static final int THRESHOLD_VALUE = 1;
	private SFContactsFetchTaskParams.CONTACT_TYPE m_contactType;
	private DataAsyncTaskEventHandler m_DataUIEventHandler;
	/**
	 * True once a fetch for the current prefix has succeeded, so later keystrokes filter locally
	 * instead of fetching again; it is cleared by deleting down to two or fewer characters, by
	 * replaceText, and by task failure or cancellation.
	 */
	private boolean m_isContactFetched;

	/**
	 * Static, so the contact cache is shared by every instance; m_items serves normal mode and
	 * m_itemsFolderShare serves folder-share mode. addAllEx replaces them, and
	 * flushAutoCompleteContacts empties and nulls them.
	 */
	private static ArrayList<SFContacts> m_items;
	private static ArrayList<SFContacts> m_itemsFolderShare;
	private DataAutoCompleteTextViewAdapter m_adapter;
	private DataService m_dataService;
	/**
	 * m_currentFilterText is the segment after the last separator; m_text keeps the whole
	 * untrimmed text so the fetch callback can filter it again.
	 */
	private String m_currentFilterText;
	private String m_text;
	private String previous = "";
	private String seperator = ";";
	
	private  Context m_context;
	public DataAutoCompleteTextView(Context context) {
		super(context);
		m_context = context;
		initialise();
	}

	public DataAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_context = context;
		initialise();
	}

	public DataAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		m_context = context;
		initialise();
	}

	/**
	 * Creates the shared lists only when they are missing, so a new view keeps contacts loaded by
	 * earlier instances.
	 */
	private void initialise() {
		if (m_items == null) {
			m_items = new ArrayList<SFContacts>();
		}
		if (m_itemsFolderShare == null) {
			m_itemsFolderShare = new ArrayList<SFContacts>();
		}
		setThreshold(THRESHOLD_VALUE);
		setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A tag of "1" selects the folder-share adapter and the EMPLOYEE type; a null or any other
		// tag selects the normal list and the DEFAULT type.
		String viewTag = (String) this.getTag();
		// if tag is set to 1 then isFolderShare is true else by default it is
		// false
		if (viewTag != null && viewTag.equalsIgnoreCase("1")) {
			m_adapter = new DataAutoCompleteTextViewAdapter(m_context,
					R.layout.fmdemailautocompleterow_tablet,
					new ArrayList<SFContacts>(), true);
			m_contactType = SFContactsFetchTaskParams.CONTACT_TYPE.EMPLOYEE;
		} else {
			m_adapter = new DataAutoCompleteTextViewAdapter(m_context,
					R.layout.fmdemailautocompleterow_tablet,
					new ArrayList<SFContacts>(), false);
			m_contactType = SFContactsFetchTaskParams.CONTACT_TYPE.DEFAULT;
		}

		m_dataService = ShareFileService.getInstance(m_context);
		m_DataUIEventHandler = new DataAsyncTaskEventHandler(m_context);
		m_isContactFetched = false;
		setAdapter(m_adapter);
	}

	/**
	 * Only the contact fetch is handled; it runs on the thread pool executor rather than
	 * AsyncTask's default serial one, with this view receiving the success, failure and cancel
	 * callbacks.
	 */
	private void executeAsynctask(final DataAsyncTasks asyncTask,
			final TaskParamsBuilder params) {
		switch (asyncTask) {
		case SFContactsFetchTask:
			new SFContactsFetchTask(m_DataUIEventHandler,
					(DataAsyncCallbackInterfaces.GetContactsTask) this, null)
			         .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			break;
		default:
			break;
		}
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {

		String filterText = text.toString().trim();

		this.previous = filterText.substring(0,filterText.lastIndexOf(getSeperator()) + 1);
		filterText = filterText.substring(filterText.lastIndexOf(getSeperator()) + 1);
		m_currentFilterText = filterText;
		m_text = text.toString();

		// Clearing the flag here means that typing back up to two characters fetches again for the
		// new prefix.
		if (KeyEvent.KEYCODE_DEL == keyCode && m_currentFilterText.length() <= 2) {
			m_isContactFetched = false;
		}

		// A fetch is sent only at exactly two characters; longer segments narrow the list that was
		// already fetched, on the device.
		if (m_currentFilterText.length() == 2 && !m_isContactFetched) {
			final SFContactsFetchTaskParams params = new SFContactsFetchTaskParams.Builder(
					m_currentFilterText).dataService(m_dataService)
					.SFContactType(m_contactType).build();
			executeAsynctask(DataAsyncTasks.SFContactsFetchTask, params);
		}

		// An empty segment, such as text ending in the separator, skips the widget's filtering, so
		// nothing is suggested for it.
		if (!Util.isEmpty(filterText)) {
			super.performFiltering(filterText, keyCode);
		}
	}

	@Override
	protected void replaceText(CharSequence text){

		String temp = text.toString().trim();

		m_isContactFetched = false;
		if(!Util.isNullOrEmptyString(temp)){
			super.replaceText(this.previous+temp+getSeperator());
		}
	}

	@Override
	public void onGetContactsTaskSuccess(
			final ArrayList<SFContacts> contacts,
			final DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		// Setting the flag before re-running performFiltering with keyCode -1, which is not DEL,
		// means the re-run shows suggestions from the new data without sending a second fetch. A
		// null list leaves everything unchanged.
		if (contacts != null) {
			// wait until any running completion has finished
			while (isPerformingCompletion()) {
			}
			m_adapter.addAllEx(contacts);
			m_adapter.notifyDataSetChanged();
			m_isContactFetched = true;
			performFiltering(m_text, -1);
		}
	}

	@Override
	public void onGetContactsTaskFailure(final DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		m_isContactFetched = false;
	}

	public String getSeperator() {
		return seperator;
	}

	/**
	 * Changes both where performFiltering splits the text and what replaceText appends after a
	 * choice.
	 */
	public void setSeperator(String seperator) {
		this.seperator = seperator;
	}

	@Override
	public void onGetContactsTaskCancelled() {
		m_DataUIEventHandler.dismiss();
		m_isContactFetched = false;
	}

	/**
	 * After this call, initialise recreates both lists when the next view is constructed.
	 */
	public static void flushAutoCompleteContacts() {
		if (m_items != null) {
			m_items.clear();
			m_items = null;
		}
		if (m_itemsFolderShare != null) {
			m_itemsFolderShare.clear();
			m_itemsFolderShare = null;
		}
	}

	/**
	 * Caches a row's two TextViews in its tag, so a reused row skips findViewById.
	 */
	private static class ViewHolder {
		TextView name;
		TextView primaryemail;
	}

	/**
	 * The adapter's own list, the one given to ArrayAdapter, holds the dropdown rows that
	 * publishResults replaces; the static list for the current mode is the source that filtering
	 * searches.
	 */
	private class DataAutoCompleteTextViewAdapter extends
			ArrayAdapter<SFContacts> {

		private Context m_context;
		private ArrayList<SFContacts> m_contacts;
		private ArrayList<SFContacts> m_suggestions;
		
		/**
		 * Chooses which static list both filtering and merging use.
		 */
		public boolean m_isFolderShareOperation; 
		private int m_resource;

		public DataAutoCompleteTextViewAdapter(Context context,
				int textViewResourceId, ArrayList<SFContacts> objects,
				boolean isFolderShare) {
			super(context, textViewResourceId, objects);
			m_isFolderShareOperation = false;
			m_context = context;
			m_contacts = objects;
			m_suggestions = new ArrayList<SFContacts>();
			m_resource = textViewResourceId;
			m_isFolderShareOperation = isFolderShare;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Inflates a new row when there is no view to reuse or its tag is not a ViewHolder.
			if (v == null
					|| (v.getTag() == null)
					|| (!v.getTag().getClass().equals(ViewHolder.class))) {
				LayoutInflater li = (LayoutInflater) m_context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(m_resource, null);

				ViewHolder holder = new ViewHolder();
				holder.name = (TextView) v.findViewById(R.id.fmdSfName);
				holder.primaryemail = (TextView) v
						.findViewById(R.id.fmdSFemail);
				v.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) v.getTag();
			SFContacts contact = m_contacts.get(position);
			holder.name.setText(contact.name);
			holder.primaryemail.setText(contact.primaryemail);

			return v;
		}

		@Override
		public Filter getFilter() {
			return emailFilter;
		}

		Filter emailFilter = new Filter() {

			@Override
			public String convertResultToString(Object resultValue) {
				// This text goes into the field for a chosen row: the lower-cased email, or "" for
				// the footer row.
				return ((SFContacts) resultValue).primaryemail.toLowerCase().toString();
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				@SuppressWarnings("unchecked")
				ArrayList<SFContacts> filteredList = (ArrayList<SFContacts>) results.values;
				// Only a non-empty result replaces the shown rows; an empty one leaves the
				// previous suggestions in place.
				if (results != null && results.count > 0) {
					clear();
					for (final SFContacts c : filteredList) {
						add(c);
					}
					notifyDataSetChanged();
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results;

				// A contact matches, ignoring case, when its email starts with the segment or its
				// name contains it. Copies of the first ten matches in list order are sorted by
				// SFContacts' ordering. Reaching ten matches, even exactly ten, appends the footer
				// row after sorting. Example: 25 matches give ten sorted rows plus the footer,
				// eleven in all.
				if (constraint != null) {
					m_suggestions = new ArrayList<SFContacts>();
					ArrayList<SFContacts> tempArrayList;
					if (m_isFolderShareOperation) {
						tempArrayList = m_itemsFolderShare;
					} else {
						tempArrayList = m_items;
					}
					int count = 0;
					final int Max_AUTOCOMPLETE_ITEMS = 10;
					SFContacts enterMoreCharacterPlaceHolder = new SFContacts();
					enterMoreCharacterPlaceHolder.name = m_context.getString(com.pelvaro.Receiver.R.string.strfmdAutoCompleteFooter);
					enterMoreCharacterPlaceHolder.primaryemail = "";
					for (final SFContacts contact : tempArrayList) {
						if (contact.primaryemail.toLowerCase().startsWith(constraint
								.toString().toLowerCase()) || contact.name.toLowerCase().contains(constraint
								.toString().toLowerCase())) {
							if (count < Max_AUTOCOMPLETE_ITEMS) {
								m_suggestions.add(new SFContacts(contact));
								count++;
							} else {
								break;
							}
						}
					}

					Collections.sort(m_suggestions);
					if (count >= Max_AUTOCOMPLETE_ITEMS) {
						m_suggestions.add(enterMoreCharacterPlaceHolder);
					}
					results = new FilterResults();
					results.values = m_suggestions;
					results.count = m_suggestions.size();
				} else {
					results = new FilterResults();
				}
				return results;
			}

		};

		/**
		 * Replaces the current mode's static list with a new list holding the merged result; the
		 * rows on screen change only on the next filtering.
		 */
		public void addAllEx(ArrayList<SFContacts> collection) {
			ArrayList<SFContacts> list = resultmerge(collection);
			if (m_isFolderShareOperation) {
				m_itemsFolderShare = new ArrayList<SFContacts>(list);
			} else {
				m_items = new ArrayList<SFContacts>(list);
			}
		}

		@Override
		public void clear() {
			super.clear();
		}

		/**
		 * Puts cached contacts first and fetched ones second into a map keyed by primaryemail, so
		 * a fetched contact replaces a cached one with the same email. Example: cache {a, b},
		 * fetch {b', c} gives a, b', c. The output follows the HashMap's iteration order, and each
		 * entry is copied.
		 */
		private ArrayList<SFContacts> resultmerge(
				ArrayList<SFContacts> contacts) {
			ArrayList<SFContacts> returnList = new ArrayList<SFContacts>();

			HashMap<String, SFContacts> map = new HashMap<String, SFContacts>();
			ArrayList<SFContacts> tempArrayList;
			if (m_isFolderShareOperation) {
				tempArrayList = m_itemsFolderShare;
			} else {
				tempArrayList = m_items;
			}
			for (int i = 0; i < tempArrayList.size(); i++) {
				map.put(tempArrayList.get(i).primaryemail, tempArrayList.get(i));
			}

			if (contacts != null) {
				for (final SFContacts ctx : contacts) {
					map.put(ctx.primaryemail, ctx);
				}
			}

			for (String i : map.keySet()) {
				final SFContacts temp = new SFContacts(map.get(i));
				returnList.add(temp);
			}
			return returnList;
		}

		@Override
		public void add(SFContacts object) {
			super.add(object);

		}
		
	}
}
