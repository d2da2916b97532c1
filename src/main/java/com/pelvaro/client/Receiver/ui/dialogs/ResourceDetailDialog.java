/*
 * Builds and shows a dialog describing one resource. It inflates the resource_detail layout and
 * fills its icon, title, summary and favourite toggle from the Resource. It forwards the open and
 * favourite buttons to the caller's listener, then hands the view to the dialog.
 * showResourceDialog builds the custom view before calling showDialog, so the dialog opens with
 * that view in place. The favourite button is hidden when the resource is a mandatory SfResource.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.ui.FavoriteButton;

public class ResourceDetailDialog extends BaseDialog
{
	public ResourceDetailDialog(@NonNull final Context context, @NonNull final LayoutInflater inflater)
	{
		super(context, inflater);
	}

	public void showResourceDialog(Resource r, final ButtonListener clickListener)
	{
		// If the inflater or the layout cannot be obtained, no custom view is set and the dialog
		// is still shown.
		createCustomView(r, clickListener);
		showDialog(clickListener, true);
	}

	private void createCustomView(Resource resource, final ButtonListener clickListener)
	{
		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null)
		{
			// Inflated without a parent because the dialog, not a view group, will host it; each
			// lookup below is null-checked so a missing id just leaves that part unfilled.
			final View resourceView = inflater.inflate(R.layout.resource_detail, null);
			if (resourceView != null)
			{
				ImageView iTitleIcon = (ImageView)resourceView.findViewById(R.id.res_title_icon);
				if (iTitleIcon != null)
				{
					iTitleIcon.setImageBitmap(resource.getImage());
				}
				TextView txtTitle = (TextView)resourceView.findViewById(R.id.res_title_text);
				if (txtTitle != null)
				{
					txtTitle.setText(resource.getTitle());
				}
				FavoriteButton mFavButton = (FavoriteButton)resourceView.findViewById(R.id.res_title_fav_icon);
				if (mFavButton != null)
				{
					// The toggle state mirrors isFavourite(); visibility is decided separately
					// right after.
					if (resource.isFavourite())
					{
						mFavButton.setFavorite(true);
					} else
					{
						mFavButton.setFavorite(false);
					}
					updateFavButton(resource, mFavButton);
				}
				TextView txtSummary = (TextView)resourceView.findViewById(R.id.res_summary_text);
				if (txtSummary != null)
				{
					txtSummary.setText(resource.getSummary());
				}
				// Both buttons forward to the same listener, which can tell them apart by the
				// clicked view's id.
				setClickListener(resourceView, R.id.res_open_button, clickListener);
				setClickListener(resourceView, R.id.res_title_fav_icon, clickListener);
				setCustomView(resourceView);
			}
		}
	}

	/**
	 * Only an SfResource can be mandatory; any other Resource always shows the favourite button.
	 */
	private void updateFavButton(Resource resource, FavoriteButton button)
	{
		boolean isMandatory = false;
		if (resource instanceof SfResource)
		{
			isMandatory = ((SfResource) resource).isMandatory();
		}

		// GONE also removes the button's space, so a mandatory resource offers no way to change
		// its favourite state.
		if (isMandatory)
		{
			button.setVisibility(View.GONE);
		}
		else
		{
			button.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only views that resolve to a Button get a handler; the wrapper passes the clicked view
	 * through unchanged to clickListener.
	 */
	private void setClickListener(@NonNull View v, @NonNull int id, @NonNull final ButtonListener clickListener)
	{
		Button button = (Button)v.findViewById(id);
		if (button != null)
		{
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickListener.onClick(v);
				}
			});
		}
	}
}
