/*
 * Shows a dialog describing one store resource. showResource inflates the resourceItem layout and
 * fills its icon, title, summary and favourite state from the Resource. Clicks on the launch,
 * favourite and action buttons all go to one ButtonListener, and the view becomes the dialog's
 * custom view before the dialog is shown. Deciding whether the action button is visible requires
 * the context to be a StoreBrowserActivity.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.ui.FavoriteButton;
import com.pelvaro.client.Receiver.ui.activities.ShortcutHelper;
import com.pelvaro.client.Receiver.ui.activities.StoreBrowserActivity;

public class ResourceDialog extends BaseDialog {
	
	public ResourceDialog(Context context, LayoutInflater inflater) {
		super(context, inflater);
	}
	
	/**
	 * Inflates with the system inflater taken from the context rather than with the one passed to
	 * the constructor. Each view lookup is null-checked and a missing view is skipped, except the
	 * action button, which is passed to hideButtonIfNotAllowed as found.
	 */
	private void bindResourceView(Resource resource, final ButtonListener listener) {

		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (li != null){
			View v = li.inflate(LayoutIds.resourceItem, null);
			
			if(v != null) {
				ImageView imageView = (ImageView)v.findViewById(ViewIds.resourceIcon);
				if(imageView != null) imageView.setImageBitmap(resource.getImage());
				
				TextView titleView = (TextView)v.findViewById(ViewIds.resourceTitle);
				if(titleView != null) titleView.setText(resource.getTitle());
				
				FavoriteButton favoriteButton = (FavoriteButton)v.findViewById(ViewIds.favoriteButton);
				if(favoriteButton != null) {
					if(resource.isFavourite())
					{
						favoriteButton.setFavorite(true);
					}
					else
					{
						favoriteButton.setFavorite(false);
					}
					bindFavorite(resource, favoriteButton);
				}
					
				Button actionButton = (Button)v.findViewById(ViewIds.actionButton);
				hideButtonIfNotAllowed(actionButton);
				
				TextView summaryView = (TextView)v.findViewById(ViewIds.resourceSummary);
				if(summaryView != null) summaryView.setText(resource.getSummary());
				
				// All three buttons share one listener, which has to tell them apart by the
				// clicked view it receives.
				bindClick(v, ViewIds.launchButton, listener);
				bindClick(v, ViewIds.favoriteButton, listener);
				bindClick(v, ViewIds.actionButton, listener);
				setCustomView(v);
			}
		}
	}

	private static void invokeClick(ButtonListener listener, View view) {
		listener.onClick(view);
	}

	private void bindClick(View v, int viewId, final ButtonListener listener) {
		Button actionButton = (Button)v.findViewById(viewId);
		if(actionButton != null) actionButton.setOnClickListener(view -> invokeClick(listener, view));
	}

	private void hideButtonIfNotAllowed(Button actionButton) {
		// Casts the context to StoreBrowserActivity, so any other context throws
		// ClassCastException here; the button is hidden when pinning a shortcut for that
		// activity's store is not allowed or when the activity is in tablet mode.
		if((!ShortcutHelper.canPinShortcut(context, ((StoreBrowserActivity)context).getStoreId()) && actionButton != null) || ((StoreBrowserActivity)context).isTabletMode())
		{
			actionButton.setVisibility(View.GONE);
		}
	}

	private void bindFavorite(Resource resource, FavoriteButton favoriteButton) {
		// A mandatory SfResource hides the favourite button; every other resource shows it.
		if(resource instanceof SfResource && ((SfResource) resource).isMandatory())
			favoriteButton.setVisibility(View.GONE);
		else
			favoriteButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The view is bound before showDialog so that the custom view is already in place when the
	 * dialog appears.
	 */
	public void showResource(Resource resource, final ButtonListener listener)
	{
		bindResourceView(resource, listener);
		showDialog(listener, true);
	}
}
