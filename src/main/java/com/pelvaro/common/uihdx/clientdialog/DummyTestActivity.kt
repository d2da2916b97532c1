/*
 * Empty activity with no behaviour beyond the AppCompatActivity it extends.
 */
package com.pelvaro.common.uihdx.clientdialog

import androidx.appcompat.app.AppCompatActivity

class DummyTestActivity : AppCompatActivity() {

}
