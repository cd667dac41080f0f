// Stand-in for the AVLoadingIndicatorView library (see README, "Stand-ins").
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Stand-in for the AVLoadingIndicatorView library (not served by any registry here): the
 * platform's spinning progress indicator under the library's name.
 */
class AVLoadingIndicatorView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)
