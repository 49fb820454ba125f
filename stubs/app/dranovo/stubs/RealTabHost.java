// The device's own TabHost, for tests: Robolectric's ShadowTabHost keeps tabs in a list and adds no
// view for a text indicator, so a tab title cannot be read. This shadow shadows nothing, so the
// framework's TabHost code runs. A test names it in @Config(shadows = ...).
package app.dranovo.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
