/*
 * Fills a list of certificate rows, each showing who the certificate was issued to and by, plus a
 * radio button. Only one radio button is kept checked at a time. A tap on the row, either text
 * view or the radio button goes through handleClick. handleClick unchecks the previously checked
 * button and forwards the tap to the parent ListView's item-click listener. It then records the
 * tapped button and position, and getView reads that position back when it binds rows.
 */
package com.pelvaro.client.Receiver.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.repository.smartcard.CertificateInfo;

public class CertificateListViewAdapter extends ArrayAdapter<CertificateInfo>
{
	private final Context mContext;
	private final CertificateInfo[] mCertificates;
	/**
	 * Marks that no row has been selected yet, so no radio button starts checked.
	 */
	private final int SELECTED_POSITION_INVALID = -1;

	private RadioButton mLastCheckedButton = null;
	/**
	 * Row index of the last tapped certificate, or -1 before any tap.
	 */
	private int mLastSelectedPosition = SELECTED_POSITION_INVALID;

	public CertificateListViewAdapter(Context context, CertificateInfo[] certificates)
	{
		super(context, R.layout.certlistrow, certificates);

		this.mContext = context;
		this.mCertificates = certificates;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent)
	{
		// The position indexes straight into the array passed to the constructor.
		CertificateInfo certificateInfo = mCertificates[position];

		// A null view means there is no recycled row to reuse, so a new one is inflated from the
		// same row layout given to the superclass.
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.certlistrow, parent, false);
		}

		TextView issuedToView = (TextView) view.findViewById(R.id.issuedTo);
		issuedToView.setText(certificateInfo.getIssuedToCommonName());

		TextView issuedByView = (TextView) view.findViewById(R.id.issuedBy);
		issuedByView.setText(certificateInfo.getIssuedByCommonName());

		final RadioButton certSelectRadioBtn = (RadioButton) view.findViewById(R.id.certSelectRadio);
		// The checked state is set on every bind, because a recycled row may still show the check
		// from the row it held before.
		if (position == mLastSelectedPosition)
		{
			certSelectRadioBtn.setChecked(true);
		}
		else
		{
			certSelectRadioBtn.setChecked(false);
		}

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleClick((ListView) parent, v, certSelectRadioBtn, position);
			}
		});

		issuedToView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleClick((ListView) parent, v, certSelectRadioBtn, position);
			}
		});

		issuedByView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleClick((ListView) parent, v, certSelectRadioBtn, position);
			}
		});

		certSelectRadioBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ListView listview = (ListView)parent;
				handleClick(listview, v, certSelectRadioBtn, position);
			}
		});

		return view;
	}

	/**
	 * The parent must be a ListView with an item-click listener set: the cast fails otherwise, and
	 * a missing listener makes the forwarded call throw.
	 */
	private void handleClick(ListView listview, View v, RadioButton certSelectRadioBtn, int position)
	{
		if (mLastCheckedButton != null)
		{
			mLastCheckedButton.setChecked(false);
		}

		// The id passed is the tapped view's resource id widened to long, not a row id.
		listview.getOnItemClickListener().onItemClick(listview, v, position, (long)v.getId());

		certSelectRadioBtn.setChecked(true);
		mLastCheckedButton = certSelectRadioBtn;
		mLastSelectedPosition = position;
	}
}
