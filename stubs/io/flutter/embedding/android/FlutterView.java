// Stand-in for Flutter's embedding (io.flutter.*), which no registry here serves: the view that
// Flutter draws into, here a plain FrameLayout.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
    }
}
