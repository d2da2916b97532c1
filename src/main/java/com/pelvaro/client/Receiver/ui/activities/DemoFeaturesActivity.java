/*
 * Shows the demo registration success screen inside a base activity's content frame and closes it
 * when the continue button is pressed. On tablets, onCreate and onConfigurationChanged apply the
 * same padding and text-size adjustments, choosing padding by the current orientation, so the
 * screen looks the same after a rotation as at first launch. Menu inflation and item handling
 * defer to the base activity's handleMenuItem.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvaro.Receiver.R;
import com.pelvaro.util.LogFacade;

public class DemoFeaturesActivity extends BaseActivity {

	private boolean isTablet=false;
	
	/**
	 * Finishing the activity is the whole continue action; the clicked view is not used.
	 */
	private void onContinueClick(View v) {
		finish();
	}
	
	@Override
   public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Recomputed here as well as in onCreate; phones skip the whole block and keep the sizes
		// the layout defines.
		isTablet = isTabletDevice();
		if(isTablet)
		{
			// The orientation comes from the activity's resources after the super call, not from
			// newConfig.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				RelativeLayout mRegisterLayout = (RelativeLayout)this.findViewById(R.id.demo_register_success_layout);
				// Portrait uses the portrait side padding on left and right, the title top margin
				// as top padding, and no bottom padding.
				mRegisterLayout.setPadding(this.getResources().getDimensionPixelOffset(R.dimen.demo_LayoutPadding_portarit),
						this.getResources().getDimensionPixelOffset(R.dimen.demosuccess_title_top_margin), 
						this.getResources().getDimensionPixelOffset(R.dimen.demo_LayoutPadding_portarit), 0);
			}
			else
			{
				RelativeLayout mRegisterLayout = (RelativeLayout)this.findViewById(R.id.demo_register_success_layout);
				// Landscape uses the landscape side padding on both sides and no top or bottom
				// padding.
				mRegisterLayout.setPadding(this.getResources().getDimensionPixelOffset(R.dimen.demo_LayoutPadding_landscape), 0, 
						this.getResources().getDimensionPixelOffset(R.dimen.demo_LayoutPadding_landscape), 0);
			}
			
			 TextView titleText = (TextView)this.findViewById(R.id.SuccessText);
			 // getDimensionPixelSize has already converted the dimension to pixels, so the size is
			 // passed as COMPLEX_UNIT_PX; a unit such as SP here would scale the value a second
			 // time.
			 titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.demosuccess_titleSize_tablet));
			 
			 TextView mailText = (TextView)this.findViewById(R.id.mailText);
			 mailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.demosuccess_descSize_tablet));

			 Button continueTex = (Button)this.findViewById(R.id.demo_continue);
			 continueTex.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.demosuccess_continuetext_tablet));					
		}
	}
private Button continueButton;	 
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	final FrameLayout parentLayout = (FrameLayout) this.findViewById(R.id.contentFrame);
	// The success layout is attached under the contentFrame view rather than set as the content
	// view, so the views looked up below come from this inflation.
	this.getLayoutInflater().inflate(R.layout.activity_demo_registration_success, parentLayout);
	configureBackToolbar("white");
	continueButton = (Button)findViewById(R.id.demo_continue);
	// The lambda routes clicks to onContinueClick.
	continueButton.setOnClickListener(v -> onContinueClick(v));
	setupToolbar();
	
	isTablet = isTabletDevice();
	// These are the same tablet adjustments as in onConfigurationChanged, so a change to one block
	// needs the matching change in the other.
	if(isTablet)
	{
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			RelativeLayout mRegisterLayout = (RelativeLayout)this.findViewById(R.id.demo_register_success_layout);
			mRegisterLayout.setPadding(this.getResources().getDimensionPixelOffset(R.dimen.demo_LayoutPadding_portarit), 
					this.getResources().getDimensionPixelOffset(R.dimen.demosuccess_title_top_margin), 
					this.getResources().getDimensionPixelOffset(R.dimen.demo_LayoutPadding_portarit), 0);
		}
		else
		{
			RelativeLayout mRegisterLayout = (RelativeLayout)this.findViewById(R.id.demo_register_success_layout);
			mRegisterLayout.setPadding(this.getResources().getDimensionPixelOffset(R.dimen.demo_LayoutPadding_landscape), 0, 
					this.getResources().getDimensionPixelOffset(R.dimen.demo_LayoutPadding_landscape), 0);
		}
		
		 TextView titleText = (TextView)this.findViewById(R.id.SuccessText);
		 titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.demosuccess_titleSize_tablet));
		 
		 TextView mailText = (TextView)this.findViewById(R.id.mailText);
		 mailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.demosuccess_descSize_tablet));
		 
		 Button continueTex = (Button)this.findViewById(R.id.demo_continue);
		 continueTex.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.demosuccess_continuetext_tablet));				
	}	
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	// Returning true keeps the inflated menu displayed.
	this.getMenuInflater().inflate(R.menu.add_store_nav_menu, menu);

	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
    LogFacade.i("DemoFeaturesActivity", "Menu Item selected:"+item.toString());
    // The base activity's handleMenuItem decides whether the selection was consumed, and its
    // result is returned unchanged.
    return handleMenuItem(item.getItemId());        
}
}
