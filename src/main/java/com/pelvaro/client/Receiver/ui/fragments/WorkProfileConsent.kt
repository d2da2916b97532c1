/*
 * Presents a two-page, full-screen work-profile consent dialog and reports the user's choice
 * through listener. onCreateView inflates the layout, binds the views and configures the toolbar,
 * in that order, because setupToolbar uses views that bindViews assigns. The next button swaps
 * page one for page two. The enroll button emits 1 and the toolbar's navigation icon emits 0 and
 * then dismisses. The caller must assign listener before any button is pressed.
 */
package com.pelvaro.client.Receiver.ui.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import app.resources2.DrawableIds
import app.resources2.LayoutIds
import resources.ResourceIds
import app.resources2.ViewIds
import io.reactivex.subjects.PublishSubject
import styles.StyleIds

class WorkProfileConsent : DialogFragment() {
    /**
     * Must be set by the caller; a click before assignment throws because the property is
     * lateinit.
     */
    lateinit var listener: PublishSubject<Int>
    private lateinit var parentView: View
    private lateinit var toolbar: Toolbar
    private lateinit var page1: LinearLayout;
    private lateinit var page2: LinearLayout;
    private lateinit var nextBtn: Button;
    private lateinit var enrollBtn: Button;
    private lateinit var bulletTV1: TextView;

    private fun bindViews() {
        toolbar = parentView.requireViewById(ViewIds.consentToolbar) as Toolbar
        page1 = parentView.requireViewById(ViewIds.consentPage1) as LinearLayout;
        page2 = parentView.requireViewById(ViewIds.consentPage2) as LinearLayout;
        bulletTV1 = parentView.requireViewById(ViewIds.bulletText1) as TextView;
        nextBtn = parentView.requireViewById(ViewIds.nextButton) as Button;
        enrollBtn = parentView.requireViewById(ViewIds.enrollButton) as Button;


        enrollBtn.setOnClickListener {
            // Emits 1 but does not dismiss; closing the dialog is left to whoever listens.
            listener.onNext(1);
        }
        nextBtn.setOnClickListener {
            //second page
            showPageTwo();
        }
    }

    private fun showPageTwo() {
        // Hides page one and shows page two, so only one page is visible at a time.
        page1.setVisibility(View.GONE);
        page2.setVisibility(View.VISIBLE);
    }

    private fun setupToolbar() {
        toolbar.setTitle(getString(ResourceIds.workProfileTitle))
        toolbar.setNavigationIcon(DrawableIds.navigationIcon)
        toolbar.setNavigationOnClickListener { view: View? ->
            listener.onNext(0)
            dismiss()
        }
        // The bullet string is parsed as HTML, so markup in that resource renders as styled text.
        bulletTV1.setText(HtmlCompat.fromHtml(getString(ResourceIds.workProfileBullet1),HtmlCompat.FROM_HTML_MODE_LEGACY))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        parentView = inflater.inflate(LayoutIds.workProfileConsent, container, false);
        bindViews()
        setupToolbar()
        return parentView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set before super.onCreateDialog so the no-frame dialog theme applies when the dialog is
        // built.
        setStyle(DialogFragment.STYLE_NO_FRAME, StyleIds.dialogTheme)
        return super.onCreateDialog(savedInstanceState)
    }
}
