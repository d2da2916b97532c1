/*
 * Binds certificate details to list rows, each with a radio button, and keeps a single row
 * selected. getView fills a row and routes clicks on the row, on both text views and on the radio
 * to handleClick. handleClick unchecks the previously checked button, forwards the click to the
 * list's item click listener, then checks the new button and records its position.
 */
package com.pelvaro.client.smartcard.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.certificatehandling.CertificateInfo;

public class CertificateListViewAdapter extends ArrayAdapter<CertificateInfo>
{
  private final Context m_context;
  private final CertificateInfo[] m_certificates;
  /**
   * Marks that no row has been chosen yet, so no radio starts checked.
   */
  private final int SELECTED_POSITION_INVALID = -1;

  private RadioButton  m_lastCheckedButton = null;
  private int m_lastSelectedPosition = SELECTED_POSITION_INVALID;

  public CertificateListViewAdapter(Context context, CertificateInfo[] certs)
  {
    super(context, R.layout.certlistrow, certs);
    m_context = context;
    m_certificates = certs;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent)
  {
    View rowView = convertView;
    CertificateInfo certInfo = m_certificates[position];

    if (rowView == null)
    {
      LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rowView = inflater.inflate(R.layout.certlistrow, parent, false);
    }

    final TextView issuedToTextView = (TextView) rowView.findViewById(R.id.issuedTo);
    issuedToTextView.setText(certInfo.issuedToCommonName);

    final TextView issuedByTextView = (TextView) rowView.findViewById(R.id.issuedBy);
    issuedByTextView.setText(certInfo.issuedByCommonName);

    final RadioButton radioButton = (RadioButton) rowView.findViewById(R.id.certSelectRadio);
    // Check state is set from the stored position on every bind, because a recycled convertView
    // may carry the radio state of another row.
    if (position == m_lastSelectedPosition)
    {
      radioButton.setChecked(true);
    }
    else
    {
      radioButton.setChecked(false);
    }

    rowView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        handleClick((ListView)parent, v, radioButton, position);
      }
    });

    issuedToTextView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        handleClick((ListView)parent, v, radioButton, position);
      }
    });

    issuedByTextView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        handleClick((ListView)parent, v, radioButton, position);
      }
    });

    radioButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        handleClick((ListView)parent, v, radioButton, position);
      }
    });

    return rowView;
  }

  /**
   * The list passed in must already have an OnItemClickListener, since the returned listener is
   * called directly; the id given is the clicked view's id, not a row id.
   */
  private void handleClick(ListView listView, View v, RadioButton radioButton, int position)
  {
    if (m_lastCheckedButton != null)
    {
      m_lastCheckedButton.setChecked(false);
    }
    AdapterView.OnItemClickListener itemClickListener = listView.getOnItemClickListener();
    itemClickListener.onItemClick(listView, v, position, v.getId());

    // The new button is checked after the old one is cleared, so clicking the same row twice still
    // leaves it checked.
    radioButton.setChecked(true);
    m_lastCheckedButton = radioButton;
    m_lastSelectedPosition = position;
  }
}
