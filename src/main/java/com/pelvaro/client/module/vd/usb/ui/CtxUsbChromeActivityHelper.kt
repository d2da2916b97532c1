/*
 * Brings the given activity to the front by handing it to ChromeCompatActivityHelper and calling
 * bringToFront.
 */
package com.pelvaro.client.module.vd.usb.ui

import androidx.appcompat.app.AppCompatActivity

import usb.chrome.activity.helper.ChromeCompatActivityHelper

fun bringActivityToFront(activity: AppCompatActivity) {
    val chromeCompatAH = ChromeCompatActivityHelper(activity)
    chromeCompatAH.bringToFront()
}
