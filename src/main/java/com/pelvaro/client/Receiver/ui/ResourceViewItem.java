/*
 * Binds one resource to a list row and keeps its image current: setResource swaps the observed
 * resource, fills the title and favourite state, and draws the image at once. Later change
 * notifications from that resource, which may arrive on any thread, pass through a main-looper
 * handler so the image is redrawn on the UI thread. Taps on the image, title, info button and
 * favourite button go to one ResourceClickListener, whose answer decides whether the favourite
 * button switches to a spinner.
 */
package com.pelvaro.client.Receiver.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;

import java.util.Observable;
import java.util.Observer;

public class ResourceViewItem extends RecyclerView.ViewHolder implements Observer, View.OnClickListener
{
	private static final int SET_IMAGE = 1;

	private static final String TAG = "ResViewItem";

	@NonNull
	private final ResourceClickListener mClickListener;

	@NonNull
	private final ImageView mImage;

	@NonNull
	private final TextView mTitle;

	@NonNull
	private final FavoriteButton mFavButton;

	@NonNull
	private final Button mInfoButton;

	@NonNull
	private Resource mResource;

	@NonNull
	private final Handler mHandler;

	public ResourceViewItem(@NonNull View itemView, @NonNull ResourceClickListener clickListener)
	{
		super(itemView);
		itemView.setOnClickListener(this);
		mImage = (ImageView) itemView.findViewById(R.id.res_img);
		mTitle = (TextView) itemView.findViewById(R.id.res_tv_title);
		mFavButton = (FavoriteButton) itemView.findViewById(R.id.res_fav_button);
		mInfoButton = (Button) itemView.findViewById(R.id.res_info_button);
		mFavButton.setOnClickListener(this);
		mInfoButton.setOnClickListener(this);
		mImage.setOnClickListener(this);
		mTitle.setOnClickListener(this);
		mFavButton.setVisibility(View.VISIBLE);
		if ((mResource != null) && (mResource instanceof SfResource) && (((SfResource) mResource).isMandatory()))
			mFavButton.setVisibility(View.GONE);
		mClickListener = clickListener;
		// Bound to the main looper so setImageResource runs on the UI thread even when update is
		// called from a background thread.
		mHandler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == SET_IMAGE)
				{
					post(new Runnable()
					{
						@Override
						public void run()
						{
							setImageResource();
						}
					});
				}
			}
		};
	}

	public void setResource(@NonNull Resource res)
	{
		Boolean isMandatory = false;
		// Detaching from the previous resource stops a recycled row from redrawing on
		// notifications meant for the item it showed before.
		if (mResource != null)
			mResource.deleteObserver(this);
		mResource = res;
		mResource.addObserver(this);
		mTitle.setText(mResource.getTitle());
		mFavButton.setFavorite(res.isFavourite());

		// Only SfResource can hide the favourite button; other resources keep whatever visibility
		// the holder last had.
		if (mResource instanceof SfResource)
		{
			isMandatory = ((SfResource) mResource).isMandatory();

			if (isMandatory.booleanValue() == true)
				mFavButton.setVisibility(View.GONE);
			else
				mFavButton.setVisibility(View.VISIBLE);
		}
		setImageResource();
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// Ignores notifications from any resource other than the one currently bound.
		if (o.equals(mResource))
		{
			Message msg = mHandler.obtainMessage(SET_IMAGE);
			msg.sendToTarget();
		}
	}

	private void setImageResource()
	{
		// Falls back to the default image while the resource has no bitmap, so a recycled row does
		// not keep the previous item's picture.
		Bitmap bitmap = mResource.getImage();
		if (bitmap != null)
			mImage.setImageBitmap(bitmap);
		else
			mImage.setImageResource(R.mipmap.ic_default_resource_image);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == mFavButton.getId())
		{
			// The spinner appears only when the listener returns true; a false return leaves the
			// button as it was.
			if (mClickListener.onFavButtonClicked(mResource))
			{
				mFavButton.setSpinner();
			}
		}
		else if (v.getId() == mInfoButton.getId())
		{
			mClickListener.onInfoButtonClicked(mResource);
		}
		else if (v.getId() == mImage.getId() || v.getId() == mTitle.getId())
			mClickListener.onResourceClicked(mResource);
	}

	public interface ResourceClickListener
	{
		void onResourceClicked(@NonNull Resource resource);

		void onInfoButtonClicked(@NonNull Resource resource);

		/**
		 * Returns whether the row should show the favourite button's spinner.
		 */
		boolean onFavButtonClicked(@NonNull Resource resource);
	}
}
