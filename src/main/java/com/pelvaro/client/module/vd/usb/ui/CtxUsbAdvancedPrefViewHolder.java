/*
 * View holder for adapter items that are not CtxUsbDevice, inflated from the advanced-preferences
 * layout; the adapter binds no data to it.
 */
package com.pelvaro.client.module.vd.usb.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class CtxUsbAdvancedPrefViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  private Context context;
  private View view;

  public CtxUsbAdvancedPrefViewHolder(View itemView, Context context) {
    super(itemView);
    this.view = itemView;
    this.context = context;
  }

  @Override public void onClick(View v) {

  }


}
