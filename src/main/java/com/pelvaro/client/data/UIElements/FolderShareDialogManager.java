/*
 * Builds and runs a two-tab folder-sharing dialog. One tab invites new people by email with a
 * read/write or read-only choice and an optional note. The other lists users who already have
 * access and lets each be changed or revoked. The constructor sets up the tabs, shows the dialog
 * and requests the folder's access list. Every server call goes through executeAsynctask, which
 * runs a FolderShareTask with this object as the callback. The results come back through the
 * onFolderShareTask* methods, which use the m_isRevoke and actionAclItem values set before each
 * request to decide how to update the list.
 */
package com.pelvaro.client.data.UIElements;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.DataAsyncTaskEventHandler;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataBackplane;
import com.pelvaro.client.data.DataDialogBuilder;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.DataUtils;
import com.pelvaro.client.data.SFAclList;
import com.pelvaro.client.data.SFContacts;
import com.pelvaro.client.data.ShareFileService;
import com.pelvaro.client.data.dataasynctasks.DataAsyncCallbackInterfaces;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskResult;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTaskStatus;
import com.pelvaro.client.data.dataasynctasks.DataAsyncTasks;
import com.pelvaro.client.data.dataasynctasks.FolderShareTask;
import com.pelvaro.client.data.dataasynctasks.parameters.FolderShareTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import org.apache.commons.validator.routines.EmailValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the callback for both folder-share and get-contacts tasks. The contacts callbacks are
 * empty, so only the folder-share results change the UI.
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FolderShareDialogManager implements DataAsyncCallbackInterfaces.FolderShareTask,
		DataAsyncCallbackInterfaces.GetContactsTask {

	private Dialog m_dialog;
	private Activity m_activity;
	private DataService m_service;
	private DataItem m_folderDataItem;
	private DataUIParams m_uiParams;
	private DataAsyncTaskEventHandler m_DataUIEventHandler;
	/**
	 * Non-owner users with access to the folder. This is the list the permissions adapter shows,
	 * and it is replaced on every full access-list result.
	 */
	private ArrayList<SFAclList> m_aclList;
	/**
	 * Users whose isowner flag is "true". They are kept apart so they never appear as editable
	 * rows.
	 */
	private ArrayList<SFAclList> m_adminAclList;
	/**
	 * Set to true only between confirming a revoke and its success callback. It tells the
	 * single-item success handler to remove the row instead of updating it.
	 */
	private boolean m_isRevoke;
	/**
	 * The row a revoke or permission change is pending for. A null value in the single-item
	 * success callback means the result belongs to an invite.
	 */
	private SFAclList actionAclItem;
	private DataFolderShareManagePermissionsAdapter m_adapter;
	private View m_layoutView;
	private ListView m_permissionslistView;
	private TextView m_noUserAddedTextView;
	private InputMethodManager m_imm;
	private DataBackplane m_dataBackPlane;

	/**
	 * Key placed in each invite's parameter map, always with the value "0".
	 */
	private static String isContactEmployee = "isContactEmployee";

	/**
	 * The dialog is shown before this constructor returns, and the access-list request is already
	 * under way.
	 */
	public FolderShareDialogManager(Activity activity, DataItem folderItem,
			View layoutview, AlertDialog.Builder builder) {
		m_activity = activity;
		m_service = ShareFileService.getInstance(m_activity);
		m_folderDataItem = folderItem;
		m_uiParams = new DataUIParams();
		m_DataUIEventHandler = new DataAsyncTaskEventHandler(m_activity);
		m_isRevoke = false;
		m_layoutView = layoutview;
		m_imm = (InputMethodManager) m_activity.getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		m_dataBackPlane = DataBackplane.INSTANCE;

		TabHost tabhost = (TabHost) m_layoutView.findViewById(R.id.tabhost);
		tabhost.setup();
		TabHost.TabSpec spec = tabhost.newTabSpec("tag1");
		spec.setContent(R.id.tab1);
		spec.setIndicator(m_activity.getString(com.pelvaro.Receiver.R.string.strfmdInvite)
				.toUpperCase());
		tabhost.addTab(spec);
		spec = tabhost.newTabSpec("tag2");
		spec.setContent(R.id.tab2);
		spec.setIndicator(m_activity.getString(com.pelvaro.Receiver.R.string.strfmdPermissons)
				.toUpperCase());
		tabhost.addTab(spec);

		builder.setTitle(DataUtils.formatBuilderTitletext(m_activity
				.getString(com.pelvaro.Receiver.R.string.strfmdShareFolderTitle)
				+ " : "
				+ m_folderDataItem.getDisplayName()));
		// The dialog must exist before the button listeners are wired, because each listener
		// dismisses m_dialog.
		m_dialog = builder.create();
		setViewCallBacks(tabhost);

		// These progress settings are shared by the access-list, revoke and modify requests. They
		// give a blocking progress dialog that cannot be cancelled. Invites pass null instead and
		// show no progress.
		m_uiParams.showProgress = true;
		m_uiParams.progressBar = null;
		m_uiParams.progressType = TaskParamsBuilder.ProgressType.PROGRESS_DIALOG;
		m_uiParams.isTaskCancellable = false;
		m_uiParams.message = m_activity
				.getString(R.string.strConnectionDialogMsg);
		m_dialog.setCanceledOnTouchOutside(false);
		m_dialog.show();
		// Requested after show(). The permissions list is filled only when
		// onFolderShareTaskSuccess receives the list.
		getAclForDialog();

	}

	/**
	 * Wires the invite form, its permission spinner, the four buttons and the permissions list
	 * views inside the inflated layout.
	 */
	private void setViewCallBacks(final TabHost tabhost) {

		final Spinner spinner = (Spinner) m_layoutView
				.findViewById(R.id.accesspermissionsinvite);

		ArrayAdapter<CharSequence> groupaccessadapter = ArrayAdapter
				.createFromResource(m_activity, com.pelvaro.Receiver.R.array.fmdfoldersharepermission,
						android.R.layout.simple_spinner_item);
		groupaccessadapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(groupaccessadapter);

		final EditText customNoteonInviteNewUser = (EditText) m_layoutView
				.findViewById(R.id.fmdBody);
		final DataAutoCompleteTextView to = (DataAutoCompleteTextView) m_layoutView
				.findViewById(R.id.fmdTo);

		customNoteonInviteNewUser.setHint(com.pelvaro.Receiver.R.string.strfmdOptionalCustomNote);

		m_permissionslistView = (ListView) m_layoutView
				.findViewById(R.id.editPermissionsRow);
		m_noUserAddedTextView = (TextView) m_layoutView
				.findViewById(R.id.noUserText);
		// Stays hidden until an access-list result comes back with no non-owner users.
		m_noUserAddedTextView.setVisibility(View.INVISIBLE);

		Button invitesendbtn = (Button) m_layoutView
				.findViewById(R.id.fmdInvite);
		Button editpermissionbtn = (Button) m_layoutView
				.findViewById(R.id.fmdEditPermissions);
		Button cancelbtn = (Button) m_layoutView.findViewById(R.id.fmdShareCancel);
		Button closebtn = (Button) m_layoutView.findViewById(R.id.fmdShareClose);

		invitesendbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// after clicking on the button hide the keypad.
				m_imm.hideSoftInputFromWindow(to.getWindowToken(), 0);
				m_imm.hideSoftInputFromWindow(
						customNoteonInviteNewUser.getWindowToken(), 0);

				// check the corner cases - if the to address is empty or
				// invalid.

				String strTo = to.getText().toString().trim();
				String[] strRecipientHolder = strTo.split("[\\;,]");
				int noOfRecipients = strRecipientHolder.length;

				// Input made only of separators, such as ",", splits into zero elements and
				// reaches the final else branch.
				if (noOfRecipients >= 1) {

					// An empty field still splits into one empty element, so it is caught here
					// instead of by the count check.
					if (Util.isNullOrEmptyString(strTo) == false) {

						EmailValidator validator = EmailValidator.getInstance();
						// A single invalid address aborts the whole invite, and no request is sent
						// for any recipient.
						for (int i = 0; i < noOfRecipients; i++) {

							if (validator.isValid(strRecipientHolder[i]) == false) {
								displayToastMsg(com.pelvaro.Receiver.R.string.strFmdFileShareInvalidMailMsg);
								return;
							}
						}
					} else {
						displayToastMsg(com.pelvaro.Receiver.R.string.strFmdFileShareInvalidMailMsg);
						return;
					}
				} else {
					displayToastMsg(com.pelvaro.Receiver.R.string.strFmdFileShareInvalidMailMsg);
					return;
				}

				String strBody = customNoteonInviteNewUser.getText().toString()
						.trim();
				// Read before the loop, so every recipient gets the same permission level.
				int itemSelectedPosition = spinner.getSelectedItemPosition();

				// Starts one separate ADD_USER task per recipient. For example, two addresses
				// start two tasks, and each reports its own result toast.
				for (int i = 0; i < noOfRecipients; i++) {

					HashMap<String, String> map = new HashMap<String, String>();
					map.put(FolderShareTask.FOLDER_SHARE_EMAIL_ID, strRecipientHolder[i]);
					map.put(FolderShareTask.FOLDER_SHARE_ISREVOKE, "0");

					// if read & write is selected
					if (itemSelectedPosition == 0) {
						map.put(FolderShareTask.FOLDER_SHARE_READ_AND_WRITE, "1");
						map.put(FolderShareTask.FOLDER_SHARE_READ_ONLY, "0");
					} else {
						map.put(FolderShareTask.FOLDER_SHARE_READ_ONLY, "1");
						map.put(FolderShareTask.FOLDER_SHARE_READ_AND_WRITE, "0");
					}

					if (Util.isNullOrEmptyString(strBody) == false) {
						map.put(FolderShareTask.FOLDER_SHARE_CUSTOM_NOTE, strBody);
					}
					map.put(isContactEmployee, "0");

					inviteNewUserToFolderAccess(map);
				}
				// The dialog closes right after the tasks start, without waiting for their
				// results. Success or failure is reported only by toasts from the callbacks.
				m_activity
						.removeDialog(DataDialogBuilder.DialogType.FOLDER_SHARE_PROMPT
								.getId());
				m_dialog.dismiss();
			}
		});

		// Like cancel and close, this button only removes and dismisses the dialog. Permission
		// edits are sent from the list rows as soon as they are made.
		editpermissionbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_activity
						.removeDialog(DataDialogBuilder.DialogType.FOLDER_SHARE_PROMPT
								.getId());
				m_dialog.dismiss();
			}
		});

		cancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_activity
						.removeDialog(DataDialogBuilder.DialogType.FOLDER_SHARE_PROMPT
								.getId());
				m_dialog.dismiss();
			}
		});

		closebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_activity
						.removeDialog(DataDialogBuilder.DialogType.FOLDER_SHARE_PROMPT
								.getId());
				m_dialog.dismiss();
			}
		});

	}

	/**
	 * Runs with null UI params, so no progress dialog appears. Because actionAclItem is not set,
	 * its success is reported as a generic share success.
	 */
	private void inviteNewUserToFolderAccess(HashMap<String, String> map) {

		FolderShareTaskParams params = new FolderShareTaskParams.Builder(
				m_folderDataItem, map,
				FolderShareTaskParams.FolderShareOperation.ADD_USER)
				.dataService(m_service).build();

		executeAsynctask(DataAsyncTasks.FolderShareTask, params, null);

	}

	/**
	 * Fetches the folder's full access list. The result arrives in the list overload of
	 * onFolderShareTaskSuccess.
	 */
	private void getAclForDialog() {

		FolderShareTaskParams params = new FolderShareTaskParams.Builder(
				m_folderDataItem,
				FolderShareTaskParams.FolderShareOperation.GET_ACL)
				.dataService(m_service).build();

		executeAsynctask(DataAsyncTasks.FolderShareTask, params, m_uiParams);

	}

	/**
	 * Only the FolderShareTask id starts anything; any other id is silently ignored. Using
	 * THREAD_POOL_EXECUTOR lets several tasks, such as per-recipient invites, run in parallel
	 * instead of one after another.
	 */
	private void executeAsynctask(DataAsyncTasks asynctaskId,
			TaskParamsBuilder parameters, DataUIParams uiparams) {
		switch (asynctaskId) {

		case FolderShareTask:
			new FolderShareTask(m_DataUIEventHandler, this, uiparams)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new TaskParamsBuilder[] { parameters });
			break;

		default:
			break;
		}

	}

	/**
	 * Asks for confirmation before revoking. It always returns true, whichever button is pressed.
	 */
	public boolean onItemSelectedForRevoking(final SFAclList acllist) {

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					HashMap<String, String> map = new HashMap<String, String>();
					map.put(FolderShareTask.FOLDER_SHARE_EMAIL_ID,
							acllist.useremail);
					map.put(FolderShareTask.FOLDER_SHARE_ISREVOKE, "1");

					FolderShareTaskParams params = new FolderShareTaskParams.Builder(
							m_folderDataItem, map,
							FolderShareTaskParams.FolderShareOperation.REVOKE)
							.dataService(m_service).build();

					// Both values must be set before the task starts, because the single-item
					// success callback reads them to remove the right row.
					m_isRevoke = true;
					actionAclItem = acllist;
					executeAsynctask(DataAsyncTasks.FolderShareTask, params,
							m_uiParams);
					dialog.dismiss();

					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);

		// Falls back to the email only when both name parts are empty. For example, first name
		// "Ann" with an empty last name shows "Ann " with a trailing space.
		String name = acllist.userfname + " " + acllist.userlname;
		String holder = null;
		if (Util.isNullOrEmptyString(acllist.userfname)
				&& Util.isNullOrEmptyString(acllist.userlname)) {
			holder = acllist.useremail;
		} else {
			holder = name;
		}

		String messageFormat = m_activity
				.getString(com.pelvaro.Receiver.R.string.strFmdRemoveFolderPermmisionMsg);
		String yesString = m_activity.getString(com.pelvaro.Receiver.R.string.yes);
		String noString = m_activity.getString(com.pelvaro.Receiver.R.string.no);

		builder.setMessage(String.format(messageFormat, holder))
				.setPositiveButton(yesString, dialogClickListener)
				.setNegativeButton(noString, dialogClickListener)
				.setTitle(m_activity.getString(R.string.app_name)).show();

		return true;
	}

	/**
	 * Called from a row's spinner once the choice differs from the stored permission. Position 0
	 * means read and write, and position 1 means read only. It always returns true.
	 */
	public boolean onItemSelectedForModifyingPermissions(SFAclList acllist,
			int spinnerItemPosition) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FolderShareTask.FOLDER_SHARE_EMAIL_ID, acllist.useremail);
		// actionAclItem is the same object as the list entry, so its canupload value changes here,
		// before the server replies.
		actionAclItem = acllist;
		if (spinnerItemPosition == 0) {
			map.put(FolderShareTask.FOLDER_SHARE_READ_AND_WRITE, "1");
			map.put(FolderShareTask.FOLDER_SHARE_READ_ONLY, "0");
			actionAclItem.canupload = "true";
		} else if (spinnerItemPosition == 1) {
			map.put(FolderShareTask.FOLDER_SHARE_READ_AND_WRITE, "0");
			map.put(FolderShareTask.FOLDER_SHARE_READ_ONLY, "1");
			actionAclItem.canupload = "false";
		}
		// Asks the server not to notify the user whose permission changed.
		map.put(FolderShareTask.FOLDER_SHARE_NOTIFYADDEDUSER, "0");

		FolderShareTaskParams params = new FolderShareTaskParams.Builder(
				m_folderDataItem,
				map,
				FolderShareTaskParams.FolderShareOperation.MODIFY_FOLDER_PERMISSIONS)
				.dataService(m_service).SFAclItem(acllist).build();

		executeAsynctask(DataAsyncTasks.FolderShareTask, params, m_uiParams);

		return true;

	}

	/**
	 * Handles the access-list result. Only entries whose type is "user" (case-insensitive) are
	 * kept: owners go to m_adminAclList and everyone else to m_aclList. A null list leaves the
	 * views unchanged.
	 */
	@Override
	public void onFolderShareTaskSuccess(ArrayList<SFAclList> acllist,
			DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		if (acllist != null) {
			m_adminAclList = new ArrayList<SFAclList>();
			m_aclList = new ArrayList<SFAclList>();
			for (SFAclList item : acllist) {
				if (item.type.equalsIgnoreCase("user")) {
					if (item.isowner.equalsIgnoreCase("true")) {
						m_adminAclList.add(item);
					} else {
						m_aclList.add(item);
					}
				}
			}

			// With no non-owner users, the empty-state text replaces the list.
			if (m_aclList.isEmpty()) {
				m_permissionslistView.setVisibility(View.GONE);
				m_noUserAddedTextView.setVisibility(View.VISIBLE);
			} else {
				m_adapter = new DataFolderShareManagePermissionsAdapter(this,
						m_activity, R.layout.fmdsharefolderpermissionsrow_tablet,
						m_aclList);
				m_permissionslistView.setAdapter(m_adapter);
			}
		}

	}

	/**
	 * Handles single-operation results: revoke, permission change or invite, chosen by
	 * actionAclItem and m_isRevoke.
	 */
	@Override
	public void onFolderShareTaskSuccess(SFAclList aclListItem,
			DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		if (actionAclItem != null) {
			if (m_isRevoke) {
				m_aclList.remove(actionAclItem);
				m_adapter.notifyDataSetChanged();
				m_isRevoke = false;
				Toast t = Toast.makeText(m_activity,
						m_activity.getString(com.pelvaro.Receiver.R.string.strfmdFolderShareRevokeSuccess),
						Toast.LENGTH_LONG);
				t.show();
			} else if (aclListItem != null) {
				// Finds the returned entry in the shown list and copies the canupload value
				// recorded when the change was requested.
				int pos = m_aclList.indexOf(aclListItem);
				m_aclList.get(pos).canupload = actionAclItem.canupload;
				m_adapter.notifyDataSetChanged();
				Toast t = Toast.makeText(m_activity,
						m_activity.getString(com.pelvaro.Receiver.R.string.strfmdFolderSharePermissionModifiedSuccess),
						Toast.LENGTH_LONG);
				t.show();
			}
			// Cleared so that a later callback with no pending row action is treated as an invite
			// result.
			actionAclItem = null;
		} else {
			// Invites never set actionAclItem, so each successful invited recipient gets this
			// toast.
			Toast t = Toast.makeText(m_activity,
					m_activity.getString(com.pelvaro.Receiver.R.string.strfmdFolderShareSuccess),
					Toast.LENGTH_LONG);
			t.show();
		}
	}

	@Override
	public void onFolderShareTaskFailure(DataAsyncTaskResult taskResult) {
		m_DataUIEventHandler.dismiss();
		Toast t = null;

		// an invalid auth status or error code 124 means the auth id has to
		// be fetched again.
		if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_INVALID_AUTH
				|| taskResult.getErrorCode() == 124) {
			// Checked because an invite closes the dialog before its tasks report back.
			if (m_dialog.isShowing()) {
				m_activity
						.removeDialog(DataDialogBuilder.DialogType.FOLDER_SHARE_PROMPT
								.getId());
				m_dialog.dismiss();
			}
			m_dataBackPlane.requestAuthIdRefetch();
		} else {
			// An IO failure shows a network error. ERROR_OTHER shows the detail text only if it is
			// non-empty, and otherwise shows no toast. Any other status shows the detail text as
			// it is.
			if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_IO_EXCEPTION) {
				t = Toast.makeText(m_activity,
						m_activity.getString(com.pelvaro.Receiver.R.string.dataNetworkError),
						Toast.LENGTH_LONG);
			} else if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_ERROR_OTHER) {
				String statusmsg = taskResult.getAdditionalDetail();
				if (Util.isNullOrEmptyString(statusmsg) == false) {
					t = Toast.makeText(m_activity,
							statusmsg, Toast.LENGTH_LONG);
				}
			} else {
				t = Toast.makeText(m_activity,
						taskResult.getAdditionalDetail(), Toast.LENGTH_LONG);
			}
		}

		// The exception and detail are logged in every failure case, including auth failures that
		// show no toast.
		Exception e = taskResult.getException();
		if (e != null) {
			e.printStackTrace();
		}

		Log.e("FolderShareManager", taskResult.getAdditionalDetail());
		if (t != null) {
			t.show();
		}

	}

	/**
	 * Only clears the progress indicator. The dialog and the list stay as they are.
	 */
	@Override
	public void onFolderShareTaskCancelled() {
		m_DataUIEventHandler.dismiss();
	}

	/**
	 * Caches a permissions row's child views so a recycled row is not searched with findViewById
	 * again.
	 */
	private static class ViewHolder {
		TextView name;
		Spinner readwrite;
		ImageButton imgbtn;
	}

	/**
	 * Binds each non-owner user to a row with a name, a permission spinner and a revoke button.
	 * Changes are routed back to m_callback.
	 */
	private class DataFolderShareManagePermissionsAdapter extends
			ArrayAdapter<SFAclList> {

		private FolderShareDialogManager m_callback;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View rowview = convertView;
			// Inflates a new row when there is nothing to recycle, or when the recycled view's tag
			// is not a ViewHolder.
			if ((rowview == null)
					|| (rowview.getTag() == null)
					|| (rowview.getTag().getClass()
							.equals(ViewHolder.class) == false)) {
				LayoutInflater li = (LayoutInflater) m_context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowview = li.inflate(m_resource, null);


				holder = new ViewHolder();
				holder.name = (TextView) rowview
						.findViewById(R.id.aclSFname);
				holder.readwrite = (Spinner) rowview
						.findViewById(R.id.aclSFpermissionsgrantspinner);
				holder.imgbtn = (ImageButton) rowview
						.findViewById(R.id.aclSFrevokeButton);
				// One click listener is shared by every row's revoke button. It finds the row from
				// the position tag set on each bind.
				holder.imgbtn.setOnClickListener(m_imgBtnListener);
				ArrayAdapter<CharSequence> adapter = ArrayAdapter
						.createFromResource(m_context,
								com.pelvaro.Receiver.R.array.fmdfoldersharepermission,
								android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				holder.readwrite.setAdapter(adapter);

				rowview.setTag(holder);

			} else {
				holder = (ViewHolder) rowview.getTag();
			}

			// The tags are reset on every bind because a recycled row may now show a different
			// position.
			holder.imgbtn.setTag(Integer.valueOf(position));
			holder.readwrite.setTag(Integer.valueOf(position));
			holder.readwrite
					.setOnItemSelectedListener(new OnPermissionsChangedItemSelectedListener());

			SFAclList currentItem = getItem(position);

			// canupload "true" selects position 0 (read and write). Any other value selects
			// position 1 (read only).
			if (currentItem.canupload.equalsIgnoreCase("true")) {
				holder.readwrite.setSelection(0);
			} else {
				holder.readwrite.setSelection(1);
			}

			// first name and last name doesnt exist, display email-id.
			String uname = currentItem.userfname + " " + currentItem.userlname;
			if (Util.isNullOrEmptyString(currentItem.userfname)
					&& Util.isNullOrEmptyString(currentItem.userlname)) {
				holder.name.setText(currentItem.useremail);
			} else {
				holder.name.setText(uname);
			}

			return rowview;
		}

		/**
		 * Reacts to a row's spinner choice, using the position stored in the spinner's tag to find
		 * the user.
		 */
		private class OnPermissionsChangedItemSelectedListener implements

		AdapterView.OnItemSelectedListener {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {

				int position = ((Integer) parent.getTag()).intValue();
				SFAclList item = getItem(position);

				// Sends a request only when the choice disagrees with the stored permission. For
				// example, canupload "true" with pos 1 starts a change to read only, while
				// canupload "true" with pos 0 does nothing. This also keeps setSelection during
				// binding from starting requests.
				if ((item.canupload.equalsIgnoreCase("true") && pos == 1)
						|| (item.canupload.equalsIgnoreCase("false") && pos == 0)) {
					m_callback.onItemSelectedForModifyingPermissions(item, pos);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		}

		private Context m_context;
		private int m_resource;

		private DataFolderShareManagePermissionsAdapter(
				FolderShareDialogManager callback, Context context,
				int textViewResourceId, List<SFAclList> objects) {
			super(context, textViewResourceId, objects);
			m_context = context;
			m_resource = textViewResourceId;
			m_callback = callback;
		}

		/**
		 * Reads the row position from the button's tag and starts the revoke confirmation for that
		 * user.
		 */
		private View.OnClickListener m_imgBtnListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				SFAclList item = getItem(position);
				m_callback.onItemSelectedForRevoking(item);
			}
		};
	}



	/**
	 * Get-contacts results are accepted but ignored. No code here starts that task.
	 */
	@Override
	public void onGetContactsTaskSuccess(ArrayList<SFContacts> contacts,
			DataAsyncTaskResult results) {

	}

	@Override
	public void onGetContactsTaskFailure(DataAsyncTaskResult result) {

	}

	@Override
	public void onGetContactsTaskCancelled() {

	}
	
	/**
	 * Looks up the string resource and shows it as a long toast on the activity.
	 */
	public void displayToastMsg(int resId)
    {
          String msg=m_activity.getResources().getString(resId);
          Toast t = Toast.makeText(m_activity, msg, Toast.LENGTH_LONG);
          t.show();
    }

}
