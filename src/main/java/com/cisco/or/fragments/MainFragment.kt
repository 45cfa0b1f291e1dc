/*
 * Declares one public top-level nullable ProgressBar, starting as null.
 */
package com.cisco.or.fragments

import android.widget.ProgressBar

var progressBar: ProgressBar? = null
