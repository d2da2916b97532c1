/*
 * Renders one saved store as a list row: a coloured letter badge, a title line and the store URL.
 * setStore must run before any click or redraw, because the text helpers read the bound store and
 * its preferred store, and the badge colour comes from the row position cycled through the
 * supplied palette. Tapping the row, the delete button or the edit button reports the bound store
 * to one of three listeners; the edit listener also gets the badge colour, letter and title
 * computed at tap time.
 */
package com.pelvaro.client.Receiver.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.FeatureFlag.FeatureFlagManager;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

public class StoreViewItem extends RecyclerView.ViewHolder implements View.OnClickListener
{
	private static final int SET_IMAGE = 1;

	private static final String TAG = "StoreViewItem";

	@NonNull
	private final StoreClickListener mClickListener;

	@NonNull
	private final EditStoreClickListener mEditStoreClickListener;

	@NonNull
	private final RemoveStoreClickListener mRemoveStoreClickListener;

	@NonNull
	private final TextView mStoreImage;

	@NonNull
	private final TextView mTitle;

	@NonNull
	private final TextView mUrl;

	@NonNull
	private ImageButton mBtnDeletStore;

	@NonNull
	private ImageButton mBtnEditStore;

	@NonNull
	private IStoreRepository.UserStoreInput mStore;

	private String mAlphabetForImage;

	/**
	 * Stays -1 until setStore supplies a real position.
	 */
	private int mPosition = -1;

	@NonNull
	private int [] m_storeColors;

	/**
	 * Cycles through the palette by position; a negative position, as before setStore, uses the
	 * first colour. With five colours, position 7 gives index 7 % 5 = 2. The palette must be
	 * non-empty.
	 */
	private int getColorForPosition (int position)
	{
		if (position < 0)
			return (m_storeColors[0]);
		else
			return (m_storeColors[position % m_storeColors.length]);
	}

	@NonNull
	private final Handler mHandler;

	public StoreViewItem(
			@NonNull View itemView,
			@NonNull int[] storeColors,
			@NonNull StoreClickListener clickListener,
			@NonNull RemoveStoreClickListener removeStoreClickListener,
			@NonNull EditStoreClickListener editStoreClickListener)
	{
		super(itemView);

		m_storeColors = storeColors;

		itemView.setOnClickListener(this);
		mStoreImage = (TextView) itemView.findViewById(R.id.store_img);
		mTitle = (TextView) itemView.findViewById(R.id.store_tv_title);
		mUrl = (TextView) itemView.findViewById(R.id.store_tv_url);
		mBtnDeletStore = (ImageButton) itemView.findViewById(R.id.store_delete);
		// mStore is read when the button is tapped, so the listener gets the most recently bound
		// store, and the listener field only needs to be set before the first tap.
		mBtnDeletStore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mRemoveStoreClickListener.onRemoveStoreClicked(mStore);
			}
		});
		mRemoveStoreClickListener = removeStoreClickListener;
		mClickListener = clickListener;

		// Redraws the badge on the main thread when a SET_IMAGE message is delivered.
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
							setImageStore();
						}
					});
				}
			}
		};

		mEditStoreClickListener = editStoreClickListener;
		mBtnEditStore = (ImageButton) itemView.findViewById(R.id.store_edit);
		mBtnEditStore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mEditStoreClickListener.onEditStoreClicked(mStore, getColorForPosition(mPosition), getAlphabetForStore(), getFirstLineForStore());
			}
		});

		String storeid = "";
		if (mStore != null)
		{
			if (mStore.getPreferredStore() != null)
			{
				storeid = mStore.getPreferredStore().getStoreId();
			}
		}

		Context applicationContext = CitrixApplication.getInstance().getContext();

		// Decided once per holder; binding a different store later does not change the edit
		// button's visibility.
		if (FeatureFlagManager.getInstance().IsFeatureEnabled(applicationContext.getString(R.string.rfandroid_edit_store), storeid) == Boolean.FALSE)
		{
			mBtnEditStore.setVisibility(View.GONE);
		}
		else
		{
			mBtnEditStore.setVisibility(View.VISIBLE);
		}
	}

	@NonNull
	private String getAlphabetForStore()
	{
		String valueToReturn;

		// Badge letter: fixed labels for PNA and Web Interface stores, the upper-cased first
		// character of the title for StoreFront, or the StoreFront label when that title is empty;
		// other types get an empty string. A StoreFront titled "sales" shows "S".
		switch (mStore.getPreferredStore().getStoreType())
		{
			case CITRIX_PNA:
				valueToReturn = mBtnDeletStore.getContext().getResources().getString(R.string.store_list_PNA);
				break;
			case CITRIX_WI_STORE:
				valueToReturn = mBtnDeletStore.getContext().getResources().getString(R.string.store_list_WI);
				break;

			case CITRIX_STOREFRONT:
				valueToReturn = getFirstLineForStore();
				valueToReturn = (valueToReturn != null && !valueToReturn.isEmpty()) ? valueToReturn.toUpperCase().substring(0, 1) : mBtnDeletStore.getContext().getResources().getString(R.string.store_list_SF);
				break;

			default:
				valueToReturn = "";
		}

		return valueToReturn;
	}

	@NonNull
	private String getFirstLineForStore()
	{
		String valueToReturn;

		switch (mStore.getPreferredStore().getStoreType())
		{
			case CITRIX_PNA:
				valueToReturn = mBtnDeletStore.getContext().getResources().getString(R.string.store_list_PNA_full);
				break;

			case CITRIX_WI_STORE:
				valueToReturn = mBtnDeletStore.getContext().getResources().getString(R.string.store_list_WI_full);
				break;

			case CITRIX_STOREFRONT:

				// StoreFront title: the demo label for the demo address prefix (matched
				// case-insensitively), else the display name, else the text after the last slash,
				// else the whole address. An address ending in "/Store" gives "Store"; with a
				// trailing slash that segment is empty, so the full address is used. With no
				// slash, lastIndexOf gives -1 and the whole string is kept.
				String fullAddress = mStore.getPreferredStore().getAddress();

				if (fullAddress.toLowerCase().startsWith("https://testdrive.example"))
				{
					valueToReturn = mBtnDeletStore.getContext().getResources().getString(R.string.store_list_DemoAccount_full);
				}
				else
				{
					valueToReturn = mStore.getPreferredStore().getDisplayName();

					if (valueToReturn == null || valueToReturn.isEmpty())
					{
						valueToReturn = fullAddress.substring(fullAddress.lastIndexOf('/') + 1);

						if (valueToReturn == null || valueToReturn.isEmpty())
							valueToReturn = fullAddress;
					}
				}

				break;

			default:
				// Other store types show the text the user entered.
				valueToReturn = mStore.getUserInput();
		}

		return valueToReturn;
	}

	public void setStore(@NonNull IStoreRepository.UserStoreInput store, int position)
	{
		// The store is assigned first because both text helpers read it, and the position is
		// stored before drawing so the badge takes this row's colour.
		mStore = store;
		mTitle.setText(getFirstLineForStore());
		mUrl.setText(mStore.getPreferredStore().getUrl().toString());

		mAlphabetForImage = getAlphabetForStore();

		mPosition = position;
		setImageStore();
	}

	private void setImageStore()
	{
		mStoreImage.setText(mAlphabetForImage);


		int color = getColorForPosition (mPosition);
		Drawable background = mStoreImage.getBackground();
		// Tints only shape, gradient or solid-colour backgrounds; any other drawable keeps its own
		// colour.
		if (background instanceof ShapeDrawable)
		{
			((ShapeDrawable) background).getPaint().setColor(color);
		}
		else if (background instanceof GradientDrawable)
		{
			((GradientDrawable) background).setColor(color);
		}
		else if (background instanceof ColorDrawable)
		{
			((ColorDrawable) background).setColor(color);
		}
	}

	@Override
	public void onClick(View v)
	{
		mClickListener.onStoreClicked(mStore);
	}

	public interface StoreClickListener
	{
		void onStoreClicked(@NonNull IStoreRepository.UserStoreInput store);
	}

	public interface RemoveStoreClickListener
	{
		void onRemoveStoreClicked(@NonNull IStoreRepository.UserStoreInput store);
	}

	public interface EditStoreClickListener
	{
		void onEditStoreClicked(@NonNull IStoreRepository.UserStoreInput store, int color, String alphaChar, String firstLine);
	}
}
